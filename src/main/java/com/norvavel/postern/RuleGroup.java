/*
 * Holds one rule group: an action, one rule type for all its rules, an optional proxy chain or
 * proxy group name, ids and an ordered list of Rule objects. Setters check their ranges and return
 * -1 to refuse a value, and deserialize relies on those returns to reject bad input. serialize
 * writes 4-byte big-endian fields, a 32-byte NUL-padded name, then each rule with an index and a
 * 2-byte length. deserialize reads gid, id, count, type, action and the same name field, then
 * parses each rule through Rule.deserialize.
 */
package com.norvavel.postern;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class RuleGroup {
	/**
	 * Action codes run 0 to 6, and actionValid accepts exactly the contiguous range
	 * TARGET_RULE_MIN..TARGET_RULE_MAX, so a new code must lie inside those bounds or they must
	 * move.
	 */
	public static final int TARGET_RULE_PTHRU = 0;
	public static final int TARGET_RULE_TUNNEL = 2;

	public static final int TARGET_RULE_TUNNEL_RECORD = 3;
	public static final int TARGET_RULE_PTHRU_RECORD = 1;

	public static final int TARGET_RULE_BLOCK = 4;
	public static final int TARGET_RULE_SMART = 5;
	public static final int TARGET_RULE_PROXY_GROUP = 6;
	public static final int TARGET_RULE_MIN = TARGET_RULE_PTHRU;
	public static final int TARGET_RULE_MAX = TARGET_RULE_PROXY_GROUP;
	public static final int RULE_ID_INVALID = -1;
	/**
	 * Size of the name field in the serialized form; setPcpgname refuses names of this many
	 * characters or more, leaving room for a terminating NUL.
	 */
	public static final int MAX_PROXYNAME = 32;

	public static boolean actionValid(int action) {
		if((action < TARGET_RULE_MIN) || (action > TARGET_RULE_MAX)) {
			return false;
		}

		return true;
	}

	private ArrayList<Rule> list = new ArrayList<Rule>();
	/**
	 * The id starts invalid, and setId refuses RULE_ID_INVALID, so a group returned by deserialize
	 * always carries some other id.
	 */
	private int id = RULE_ID_INVALID;
	private int gid;
	private String pcpgname = null;
	/**
	 * Position in the list built by RuleFragment, set there after decoding; it is not part of the
	 * serialized form.
	 */
	private int index;
	private int type;
	private int action;

	public int getAction() { return action; }

	/**
	 * Maps the action to a string resource; any value outside the known codes maps to
	 * rule_action_unknown.
	 */
	public int getActionNameID() {
		int id;

		switch(action) {
			case TARGET_RULE_PTHRU:
				id = R.string.rule_action_direct;
				break;
			case TARGET_RULE_PTHRU_RECORD:
				id = R.string.rule_action_direct_sniffer;
				break;
			case TARGET_RULE_TUNNEL:
				id = R.string.rule_action_proxy;
				break;
			case TARGET_RULE_TUNNEL_RECORD:
				id = R.string.rule_action_proxy_sniffer;
				break;
			case TARGET_RULE_BLOCK:
				id = R.string.rule_action_block;
				break;
			case TARGET_RULE_SMART:
				id = R.string.rule_action_smart;
				break;
			case TARGET_RULE_PROXY_GROUP:
				id = R.string.rule_action_proxy_group;
				break;
			default:
				id = R.string.rule_action_unknown;
				break;
		}

		return id;
	}

	/**
	 * Returns 0 when the action is stored; returns -1 and keeps the old action when it is out of
	 * range.
	 */
	public int setAction(int action) {
		int ret = -1;

		if(actionValid(action)) {
			this.action = action;
			ret = 0;
		}

		return ret;
	}

	/**
	 * Type codes run from Rule.RULE_TYPE_MIN to RULE_TYPE_MAX, the same range setType accepts.
	 */
	public int getTypeNameID() {
		int id;

		switch(type) {
			case Rule.RULE_TYPE_GEOIP:
				id = R.string.rule_type_geoip;
				break;
			case Rule.RULE_TYPE_IPCIDR:
				id = R.string.rule_type_ipcidr;
				break;
			case Rule.RULE_TYPE_DOMAIN_KEYWORD:
				id = R.string.rule_type_domain_keyword;
				break;
			case Rule.RULE_TYPE_DOMAIN_SUFFIX:
				id = R.string.rule_type_domain_suffix;
				break;
			case Rule.RULE_TYPE_DOMAIN:
				id = R.string.rule_type_domain;
				break;
			case Rule.RULE_TYPE_DEFAULT:
				id = R.string.rule_type_default;
				break;
			default:
				id = R.string.rule_type_unknown;
				break;
		}

		return id;
		}

	public int getType() { return type; }

	/**
	 * Returns 0 when stored; returns -1 and keeps the old type when outside
	 * Rule.RULE_TYPE_MIN..RULE_TYPE_MAX.
	 */
	public int setType(int type) {
		int ret = -1;

		if((type < Rule.RULE_TYPE_MIN) ||
				(type > Rule.RULE_TYPE_MAX)) {
			ret = -1;
		} else {
			this.type = type;
			ret = 0;
		}

		return ret;
	}

	public int getGID() { return gid; }

	public void setGID(int gid) { this.gid = gid; }

	public int getId() { return id; }

	public int setId(int id) {
		if(id==RULE_ID_INVALID) {
			return -1;
		}

		this.id = id;
		return 0;
	}

	public int getIndex() { return index; }

	public void setIndex(int index) { this.index = index; }

	public String getPcpgname() { return pcpgname; }

	/**
	 * null is accepted and stored, meaning the group names no chain or group; serialize then
	 * writes the name field as padding only.
	 */
	public int setPcpgname(String pcpgname) {
		if((pcpgname!=null) && (pcpgname.length()>=MAX_PROXYNAME)) {
			return -1;
		}
		this.pcpgname = pcpgname;

		return 0;
	}

	public void addRule(Rule r) {
		list.add(r);
	}

	public void clear() {
		list.clear();
	}

	public int getRuleCount() { return list.size(); }
	public Rule getRule(int i) { return list.get(i); }

	/**
	 * Writes val most significant byte first, so 258 becomes 00 00 01 02 at offset through
	 * offset+3.
	 */
	private void serializeInt(byte[] buf,int offset,int val) {
		buf[offset+3] = (byte)(val & 0xFF);
		buf[offset+2] = (byte)((val>>8) & 0xFF);
		buf[offset+1] = (byte)((val>>16) & 0xFF);
		buf[offset  ] = (byte)((val>>24) & 0xFF);
	}

	/**
	 * Writes only the low 16 bits, high byte first: 300 becomes 01 2C, and bits above 16 are
	 * dropped.
	 */
	private void serializeShort(byte[] buf,int offset,int val) {
		buf[offset+1] = (byte)(val & 0xFF);
		buf[offset  ] = (byte)((val>>8) & 0xFF);
	}

	public byte[] serialize() {
		byte[] fourByte = new byte[4];
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();

		// first store rule count plus one
		serializeInt(fourByte,0,list.size()+1);
		bStream.write(fourByte,0,fourByte.length);

		// then write out rule group id
		serializeInt(fourByte,0,id);
		bStream.write(fourByte,0,fourByte.length);

		// store rule count
		serializeInt(fourByte,0,list.size());
		bStream.write(fourByte,0,fourByte.length);

		// store type
		serializeInt(fourByte,0,type);
		bStream.write(fourByte,0,fourByte.length);

		// store action
		serializeInt(fourByte,0,action);
		bStream.write(fourByte,0,fourByte.length);

		// store proxychain/proxygroup
		// this needs to be fixed size
		byte[] proxyNameByte = new byte[MAX_PROXYNAME];

		// Padding with NUL leaves a terminator after short names, which parseString stops at when
		// reading.
		for(int i=0;i<proxyNameByte.length;i++) {
			proxyNameByte[i] = '\0';
		}

		if(pcpgname != null) {
			byte[] bName = pcpgname.getBytes(StandardCharsets.UTF_8);
			for(int i=0;i<bName.length;i++) {
				proxyNameByte[i] = bName[i];
			}
		}
		bStream.write(proxyNameByte,0,proxyNameByte.length);

		// write out all rules
		for(int i=0;i<list.size();i++) {
			Rule r = list.get(i);
			byte[] ruleSerialize = r.serialize();

			// store rule index, 4 bytes
			serializeInt(fourByte,0,i+1);
			bStream.write(fourByte,0,fourByte.length);

			// store rule length, 2 bytes
			serializeShort(fourByte,0,ruleSerialize.length);
			bStream.write(fourByte,0,2);

			// finally write out rule itself
			bStream.write(ruleSerialize,0,ruleSerialize.length);
		}

		return bStream.toByteArray();
	}

	/**
	 * Reads up to max bytes, stops at the first NUL and decodes them as UTF-8; returns null both
	 * for an empty field and for one with no NUL within max bytes.
	 */
	private static String parseString(byte[] buf,int offset,int max) {
		int len = 0;

		while((len<max) && (buf[offset+len]!='\0')) {
			len++;
		}

		if((len==0)||(len==max)) {
			return null;
		}

		return new String(buf,offset,len,StandardCharsets.UTF_8);
	}

	/**
	 * Parses one group and returns null on a short buffer, a field its setter rejects, or a rule
	 * that fails. The header is gid, id, count, type and action at 4 bytes each, then the 32-byte
	 * name, 52 bytes in all, which the first check requires.
	 */
	public static RuleGroup deserialize(byte[] buf) {
		final int RULE_GID_LEN = 4; // uint32_t gid;
		final int RULE_ID_LEN = 4; // uint32_t id;
		final int RULE_COUNT_LEN = 4; // uint32_t count;
		final int RULE_TYPE_LEN = 4;
		final int RULE_ACTION_LEN = 4;
		final int RULE_OFF_BASE = RULE_GID_LEN + RULE_ID_LEN;
		final int RULE_PCPGNAME_LEN = 32;
		final int RULE_INDEX_LEN = 4; // uint32_t index;
		final int RULE_LENGTH_LEN = 2; // uint16_t len;
		final int RULE_OFFSET_BASE = RULE_OFF_BASE + RULE_COUNT_LEN +
			RULE_TYPE_LEN + RULE_ACTION_LEN + RULE_PCPGNAME_LEN;

		if(buf.length<RULE_OFFSET_BASE) {
			Log.d("Postern","RuleGroup.deserialize,fail1\n");
			return null;
		}

		RuleGroup rg = new RuleGroup();

		int offset = 0;

		// read group id
		rg.setGID(PosternUtils.ntohl(buf,offset));
		offset += RULE_GID_LEN;

		if(buf.length<(offset+RULE_ID_LEN)) {
			return null;
		}
		// read rule group id
		if(rg.setId(PosternUtils.ntohl(buf,offset))<0) {
			return null;
		}
		offset += RULE_ID_LEN;

		if(buf.length<(offset+RULE_COUNT_LEN)) {
			return null;
		}
		// read rule count
		int ruleCount = PosternUtils.ntohl(buf,offset);
		offset += RULE_COUNT_LEN;

		if(buf.length<(offset+RULE_TYPE_LEN)) {
			return null;
		}

		if(rg.setType(PosternUtils.ntohl(buf,offset))<0) {
			return null;
		}
		offset += RULE_TYPE_LEN;

		if(buf.length<(offset+RULE_ACTION_LEN)) {
			return null;
		}
		if(rg.setAction(PosternUtils.ntohl(buf,offset))<0) {
			return null;
		}

		offset += RULE_ACTION_LEN;

		if(buf.length<(offset+RULE_PCPGNAME_LEN)) {
			return null;
		}
		// A null name, from an empty field or one with no NUL in 32 bytes, passes setPcpgname, so
		// the group decodes with no name.
		String pcpgname = parseString(buf,offset,RULE_PCPGNAME_LEN);
		
		if(rg.setPcpgname(pcpgname)<0) {
			Log.d("Postern","RuleGroup.deserialize,fail2\n");
			return null;
		}

		offset += RULE_PCPGNAME_LEN;

		// finally we arrive at variable array
		for(int i=0;i<ruleCount;i++) {
			if((offset+RULE_INDEX_LEN+RULE_LENGTH_LEN)>buf.length) {
				String dbg = String.format("RuleGroup deserialize fail3,ruleCount %d,i %d\n",
						ruleCount,i);
				Log.d("Postern",dbg);
				return null;
			}
			// extract this rule, the index is skipped
			PosternUtils.ntohl(buf,offset);
			offset += RULE_INDEX_LEN;

			int ruleLen = PosternUtils.ntohs(buf,offset);
			offset += RULE_LENGTH_LEN;

			if((offset+ruleLen)>buf.length) {
				String dbg = String.format("RuleGroup deserialize fail4,ruleLen %d,i %d\n",
						ruleLen,i);
				Log.d("Postern",dbg);
				return null;
			}

			// The group's type is passed so each rule is decoded as that type.
			Rule r = Rule.deserialize(rg.getType(),buf,offset,ruleLen);
			if(r==null) {
				String dbg = String.format("RuleGroup deserialize fail5,ruleLen %d,i %d,ruleC %d\n",
						ruleLen,i,ruleCount);
				Log.d("Postern",dbg);
				return null;
			}

			offset += ruleLen;
			rg.addRule(r);
		}

		return rg;
	}
}
