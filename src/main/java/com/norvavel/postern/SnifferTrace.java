/*
 * Parses the flat byte buffer produced by the native layer into connections and records, linking
 * each record to its connection and each connection to its records. The buffer holds two four-byte
 * counts, connections then records, followed by each connection as a four-byte size plus that many
 * bytes, and then each record in the same form. Connections must be parsed first because records
 * refer to them by index. A malformed or truncated part makes fromBytes return null rather than a
 * partial trace.
 */
package com.norvavel.postern;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sniffer Trace holder implementation
 *
 */
public class SnifferTrace {
	
	/**
	 * A record header is three four-byte fields: connection index, direction and data length.
	 */
	private static final int SERI_RECORD_HDR = 12;
	/**
	 * Fixed connection bytes: protocol 4, state 4, downIp 4, downPort 2, addrType 4, address
	 * length 4 and remotePort 2, which adds up to 24.
	 */
	private static final int SERI_CONN_FIXED_HDR = 24;
	private static final int SERI_CONN_HDR = SERI_CONN_FIXED_HDR+256;
	/**
	 * Trace header is the two four-byte counts.
	 */
	private static final int SERI_TRACE_HDR = 8;
	private static final int FOUR_BYTE = 4;
	
	//records
	public ArrayList<SnifferRecord> records = new ArrayList<SnifferTrace.SnifferRecord>();	
	//connections
	public ArrayList<SnifferConn> conns = new ArrayList<SnifferConn>();
	

	/* Sniffer classes specifications */
	
	public static class SnifferConn{
		
		/**
		 * Filled by fromBytes in buffer order as records pointing at this connection are parsed.
		 */
		public ArrayList<SnifferRecord> records = new ArrayList<SnifferTrace.SnifferRecord>();
		public int protocol, state, totalLen;
		public int downPort, remotePort;
		public InetAddress downIp;
		
		
		//target address type
		public static final int ADDR_IPV4 = 1;
		public static final int ADDR_DOMAIN = 2;
		public static final int ADDR_INVALID = 3;
		
		/**
		 * parseSnifferConn replaces this with DOMAIN or IPV4, or rejects the connection.
		 */
		public int addrType = ADDR_INVALID;
		/**
		 * Exactly one of remoteDomain and remoteIp is set, as addrType says.
		 */
		public String remoteDomain = null;
		public InetAddress remoteIp = null;
		
	}
	
	public static class SnifferRecord{
		
		//direction
		public static final int VPROXY_DIR_UPLINK = 0;
		public static final int VPROXY_DIR_DOWNLINK = 1;
		
		public int dir;
		/**
		 * Equals data.length for parsed records, since exactly this many bytes are copied into
		 * data.
		 */
		public int data_len;
		byte[] data;
		public SnifferConn conn;
	}
	
	
	/* Serialization/deserialization implementation */
	private static String getStringFromBuf(byte[] buf, int offset, int len){
		// Reads len-1 bytes, widening each to a char; a field of length 12 gives an 11-character
		// string.
		char[] tmp = new char[len-1];
		for (int i = 0; i < len-1; i++) {
			tmp[i] = (char)buf[offset+i];
		}
		return new String(tmp);
	}
	
	private static InetAddress getIpAddressFromBuf(byte[] buf, int offset){
		// Four consecutive bytes form an IPv4 address.
		byte[] bytes = new byte[] {
				buf[offset++],
				buf[offset++],
				buf[offset++],
				buf[offset++]
		};
		
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	private static SnifferTrace.SnifferConn parseSnifferConn(byte[] buf, int offset, int length){
		
		// off keeps the start so the bytes consumed can be measured against length.
		int off = offset;
		
		if(length < SERI_CONN_FIXED_HDR){
			return null;
		}
		
		SnifferTrace.SnifferConn conn = new SnifferTrace.SnifferConn();
		conn.protocol = PosternUtils.ntohl(buf, offset);
		offset += FOUR_BYTE;
		conn.state = PosternUtils.ntohl(buf, offset);
		offset += FOUR_BYTE;
		conn.downIp = getIpAddressFromBuf(buf, offset);
		offset += FOUR_BYTE;
		if(conn.downIp == null){
			return null;
		}
		// The port is a two-byte field, so the offset advances by 2 instead of FOUR_BYTE.
		conn.downPort = PosternUtils.ntohs(buf, offset);
		offset += 2;
		
		int t_addrType = PosternUtils.ntohl(buf, offset);
		offset += FOUR_BYTE;
		
		// Any other address type rejects the connection, and with it the whole trace.
		if(t_addrType == SnifferTrace.SnifferConn.ADDR_DOMAIN 
				|| t_addrType == SnifferTrace.SnifferConn.ADDR_IPV4){
			conn.addrType = t_addrType;
		} else {
			return null;
		}
		
		// t_addr_len is the size of the address field in bytes; the offset skips it for either
		// address kind.
		int t_addr_len = PosternUtils.ntohl(buf, offset);
		offset += FOUR_BYTE;

		if(conn.addrType == SnifferTrace.SnifferConn.ADDR_DOMAIN)
			conn.remoteDomain = getStringFromBuf(buf, offset, t_addr_len);
		else {
			conn.remoteIp = getIpAddressFromBuf(buf, offset);
			if(conn.remoteIp == null){
				return null;
			}
		}
		offset += t_addr_len;
		
		// Checks room for the trailing two-byte remotePort: a 10-byte domain puts the offset
		// 22+10=32 bytes in, so length must be at least 34.
		if((offset - off + 2) > length){
			return null;
		} else {
			conn.remotePort = PosternUtils.ntohs(buf, offset);
		}
		
		return conn;
	}
	
	private static SnifferTrace.SnifferRecord parseSnifferRecord(SnifferTrace trace, byte[] buf, int offset, int length){
		
		int off = offset;
		
		if(length < SERI_RECORD_HDR){
			return null;
		}
		
		SnifferTrace.SnifferRecord record = new SnifferTrace.SnifferRecord();
		
		// conn_idx indexes trace.conns, which is already complete because connections come before
		// records in the buffer.
		int conn_idx = PosternUtils.ntohl(buf, offset);
		offset += FOUR_BYTE;
		if(conn_idx > trace.conns.size()){
			return null;
		} else{
			record.conn = trace.conns.get(conn_idx);
		}
		
		record.dir = PosternUtils.ntohl(buf, offset);
		offset += FOUR_BYTE;
		// Direction must be 0 (uplink) or 1 (downlink).
		if(record.dir != SnifferRecord.VPROXY_DIR_UPLINK
				&& record.dir != SnifferRecord.VPROXY_DIR_DOWNLINK){
			return null;
		}
		
		record.data_len = PosternUtils.ntohl(buf, offset);
		offset += FOUR_BYTE;
		// The data must fit in the record's declared size; a record of size 20 allows up to 8 data
		// bytes after the 12-byte header.
		if((offset - off + record.data_len) > length){
			return null;
		}
		
		record.data = Arrays.copyOfRange(buf, offset, offset+record.data_len);
		
		return record;
	}
	
	public static SnifferTrace fromBytes(byte[] buf){
		
		// Number of buffer bytes consumed so far.
		int proced = 0;
		
		if(buf.length < SnifferTrace.SERI_TRACE_HDR){
			return null;
		}
		
		int conn_count = PosternUtils.ntohl(buf, 0);
		int record_count = PosternUtils.ntohl(buf, FOUR_BYTE);
		proced += SnifferTrace.SERI_TRACE_HDR;
		
		SnifferTrace trace = new SnifferTrace();
			
		for (int i = 0; i < conn_count; i++) {
			// Each size prefix and the block it announces are checked against the buffer end
			// before anything is read.
			if(proced+FOUR_BYTE > buf.length){
				return null;
			}
			
			int conn_size = PosternUtils.ntohl(buf, proced);
			proced += FOUR_BYTE;
			
			if(proced + conn_size > buf.length){
				return null;
			}
			
			SnifferTrace.SnifferConn conn = SnifferTrace.parseSnifferConn(buf, proced, conn_size);
			if(conn == null){
				return null;
			}
			// proced advances by the declared size, not by what the parser actually read.
			proced += conn_size;
			
			trace.conns.add(conn);
		}
		
		for (int i = 0; i < record_count; i++) {
			if(proced+FOUR_BYTE > buf.length){
				return null;
			}
			
			int record_size = PosternUtils.ntohl(buf, proced);
			proced += FOUR_BYTE;
			
			if(proced + record_size > buf.length){
				return null;
			}
			
			SnifferTrace.SnifferRecord record = SnifferTrace.parseSnifferRecord(trace, buf, proced, record_size);
			if(record == null){
				return null;
			}
			proced += record_size;
			
			trace.records.add(record);
			// Links the record back into its connection so a connection view can list its traffic.
			record.conn.records.add(record);
		}			

		return trace;
	}
	
}//SnifferTrace
