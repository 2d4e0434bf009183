/*
 * IP range rule made of an address and a prefix length. Its serialized form is 8 bytes: the 4
 * address bytes, then the mask as a big-endian int. buildRuleFromString parses "address/mask"
 * text, and deserialize rebuilds the address with InetAddress.getByAddress.
 */
package com.norvavel.postern;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RuleIpcidr extends Rule {
	private InetAddress ip = null;
	private int mask = 0;

	public String toString() {
		String strIp = ip.getHostAddress();

		return String.format("%s/%d", strIp, mask);
	}

	public byte[] serialize() {
		// first four bytes store 4 bytes ip(return by getAddress).
		// other four bytes store mask length
		byte[] buf = new byte[8];

		byte[] ipBuf = ip.getAddress();
		buf[0] = ipBuf[0];
		buf[1] = ipBuf[1];
		buf[2] = ipBuf[2];
		buf[3] = ipBuf[3];

		// The mask is written high byte first, so 24 becomes 00 00 00 18.
		buf[4] = (byte)((mask >> 24) & 0xFF);
		buf[5] = (byte)((mask >> 16) & 0xFF);
		buf[6] = (byte)((mask >> 8) & 0xFF);
		buf[7] = (byte)(mask & 0xFF);

		return buf;
	}

	public static Rule deserialize(byte[] buf,int offset,int len) {
		// At least 8 bytes are needed; bytes beyond the first 8 are ignored.
		if(len<8) {
			return null;
		}

		byte[] ip = new byte[4];
		RuleIpcidr r = new RuleIpcidr();

		ip[0] = buf[offset];
		ip[1] = buf[offset+1];
		ip[2] = buf[offset+2];
		ip[3] = buf[offset+3];

		try {
			r.ip = InetAddress.getByAddress(ip);
		} catch(UnknownHostException e) {
			return null;
		}
		r.mask = PosternUtils.ntohl(buf,offset+4);

		return r;
	}

	public static Rule buildRuleFromString(String cidr) {
		String ip;
		int mask;
		String[] parts = cidr.split("/");
		ip = parts[0];

		if(parts.length<2) {
			// /0 if we do not specify mask
			mask = 0;
		} else if(parts.length==2) {
			mask = Integer.parseInt(parts[1]);
		} else {
			return null;
		}

		RuleIpcidr r;

		if(PosternUtils.validateIp(ip) &&
				(mask>=0) && (mask<=32)) {
			r = new RuleIpcidr();
		} else {
			return null;
		}

		try {
			r.ip = InetAddress.getByName(ip);
		} catch(UnknownHostException e) {
			return null;
		}
		r.mask = mask;

		return r;
	}
}
