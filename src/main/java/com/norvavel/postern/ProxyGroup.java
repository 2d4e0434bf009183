/*
 * Holds a named group of up to 16 options, each pairing a rule action with a proxy chain name that
 * is kept only for actions that need a proxy, plus the index of the selected option. serialize
 * writes a fixed layout: a 32-byte zero-padded UTF-8 name, a 4-byte big-endian option count, a
 * 4-byte big-endian selection, and then one record per option made of a 4-byte action and a
 * 32-byte chain name. deserialize checks that layout and rebuilds the group through setPgname,
 * addOption and selectOption, so the same limits apply to parsed data.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ProxyGroup {
    public static final int PROXY_GROUP_MAX_OPTIONS = 16;
    
    /**
     * Slots 0 to optionCount-1 are filled in the order the options were added.
     */
    private ProxyGroupOption[] options = new ProxyGroupOption[PROXY_GROUP_MAX_OPTIONS];
    private int optionCount = 0;
    /**
     * selectOption refuses any index at or past optionCount, and it starts at 0.
     */
    private int currentSel = 0;
    private String pgname = null;
                     
    /**
     * The limit of 31 UTF-8 bytes leaves room for the zero in the 32-byte name field that
     * serialize writes and parseString reads back. Returns -1 and keeps the old name when the
     * limit is hit.
     */
    public int setPgname(String pgname) {
    	if (pgname.getBytes(StandardCharsets.UTF_8).length >= 32)
    		return -1;
    	this.pgname = pgname;
    	return 0;
    }
    
    public String getPgname() {
    	return pgname;
    }
    
    /**
     * Only these three actions send traffic through a proxy chain, so only their options keep a
     * chain name.
     */
    public static boolean needProxy(int action) {
    	return (action == RuleGroup.TARGET_RULE_TUNNEL ||
    			action == RuleGroup.TARGET_RULE_TUNNEL_RECORD ||
    			action == RuleGroup.TARGET_RULE_SMART); 
    }
    
    /**
     * Returns -1 once 16 options are held. For actions that need no proxy the name is set to null,
     * so serialize writes 32 zero bytes for it.
     */
    public int addOption(int action, String pcname) {
    	if (optionCount >= PROXY_GROUP_MAX_OPTIONS)
    		return -1;
    	
    	if (!needProxy(action))
    		pcname = null;
    	
    	ProxyGroupOption option = new ProxyGroupOption();
    	option.action = action;  
    	option.pcname = pcname;
    	options[optionCount] = option;
    	optionCount++;
    	return 0;
    }
    
    public ProxyGroupOption getOption(int index) {
    	return options[index];
    }
    
    public int getOptionCount() {
    	return optionCount;
    }
    
    public int selectOption(int sel) {
    	if (sel >= optionCount)
    		return -1;
    	currentSel = sel;
    	return 0;
    }
    
    public int getSelect() {
    	return currentSel;
    }
    
    /**
     * The output size is 40 + 36 × optionCount, so a group with 2 options gives 32 + 4 + 4 + 72 =
     * 112 bytes.
     */
    public byte[] serialize() {
    	ByteArrayOutputStream bStream = new ByteArrayOutputStream();
    	byte[] bPgname = new byte[32];
    	for (int i = 0; i < 32; i++)
    		bPgname[i] = 0;
    	byte[] bPgname0 = pgname.getBytes(StandardCharsets.UTF_8);
    	for (int i = 0; i < bPgname0.length; i++)
    		bPgname[i] = bPgname0[i];
    	bStream.write(bPgname, 0, bPgname.length);
    	
    	byte[] fourByte = new byte[4];
    	// The most significant byte is written first, so a count of 3 becomes 00 00 00 03, which
    	// is the order ntohl reads in deserialize.
    	fourByte[3] = (byte)(optionCount & 0xff);
        fourByte[2] = (byte)((optionCount >> 8) & 0xff);
        fourByte[1] = (byte)((optionCount >> 16) & 0xff);
        fourByte[0] = (byte)((optionCount >> 24) & 0xff);
        bStream.write(fourByte, 0, fourByte.length);
        
    	fourByte[3] = (byte)(currentSel & 0xff);
        fourByte[2] = (byte)((currentSel >> 8) & 0xff);
        fourByte[1] = (byte)((currentSel >> 16) & 0xff);
        fourByte[0] = (byte)((currentSel >> 24) & 0xff);
        bStream.write(fourByte, 0, fourByte.length);
        
        for (int i = 0; i < optionCount; i++) {
        	ProxyGroupOption option = options[i];
        	fourByte[3] = (byte)(option.action & 0xff);
            fourByte[2] = (byte)((option.action >> 8) & 0xff);
            fourByte[1] = (byte)((option.action >> 16) & 0xff);
            fourByte[0] = (byte)((option.action >> 24) & 0xff);
            bStream.write(fourByte, 0, fourByte.length);
            
            byte[] bPcname = new byte[32];
            for (int j = 0; j < 32; j++)
        		bPcname[j] = 0;
        	if (option.pcname != null) {
        		byte[] bPcname0 = option.pcname.getBytes(StandardCharsets.UTF_8);
        		for (int j = 0; j < bPcname0.length; j++)
        			bPcname[j] = bPcname0[j];
        	}
        	bStream.write(bPcname, 0, bPcname.length);
        }
        
        return bStream.toByteArray();
    }
    
    /**
     * Reads bytes up to the first zero within max. Returns null when the field is empty or has no
     * zero byte inside max. The bytes are decoded as UTF-8.
     */
    private static String parseString(byte[] buf, int offset, int max) {
    	int length = 0;
    	for (int i = 0; i < max; i++)
    		if (buf[offset + i] == 0)
    			break;
    		else
    			length++;
    	// With max 32, a field whose first byte is zero gives length 0, and 32 non-zero bytes give
    	// length 32; both return null.
    	if (length == 0 ||
    			length == max)
    		return null;
    	return new String(buf, offset, length, StandardCharsets.UTF_8);
    }
    
    public static ProxyGroup deserialize(byte[] buf) {
    	// 40 bytes is the smallest header: the 32-byte name plus the count and the selection.
    	if (buf.length < 40)
    		return null;
    	
    	String pgname = parseString(buf, 0, 32);
    	if (pgname == null)
    		return null;
    	
    	ProxyGroup pg = new ProxyGroup();
    	pg.setPgname(pgname);
    	
    	int optionCount = PosternUtils.ntohl(buf, 32);
    	if (optionCount > PROXY_GROUP_MAX_OPTIONS)
    		return null;
    	
    	int currentSel = PosternUtils.ntohl(buf, 32 + 4);
    	// This also rejects a group with no options, since a selection of 0 is not below a count
    	// of 0.
    	if (currentSel >= optionCount)
    		return null;
    	
    	// Each option record: 4-byte action followed by a 32-byte proxy chain name
    	int fixedOffset = 32 + 8;
    	for (int i = 0; i < optionCount; i++) {
    		// Each record is checked before it is read. For example, i = 1 needs 40 + 2 × 36 = 112
    		// bytes.
    		if (buf.length < fixedOffset + (i + 1) * (4 + 32))
    			return null;
    		int action = PosternUtils.ntohl(buf, fixedOffset + i * (4 + 32));
    		if (!RuleGroup.actionValid(action))
    			return null;
    		String pcname = null;
    		// The name bytes of a record whose action needs no proxy are skipped, while a proxy
    		// action with an empty name makes the whole parse fail.
    		if (needProxy(action)) {
    			pcname = parseString(buf, fixedOffset + i * (4 + 32) + 4, 32);
        		if (pcname == null)
        			return null;
    		}
    		pg.addOption(action, pcname);
    	}
    	// This runs after all the options are added, so the index already checked against
    	// optionCount is accepted.
    	pg.selectOption(currentSel);
    	return pg;
    }
}
