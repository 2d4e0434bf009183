package com.norvavel.postern;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

//The JAVA object corresponding to mappings storage in struct of native code

public class Hosts {
	private InetAddress ip;
	private String domain;
	
	public Hosts() {
		ip = null;
		domain = null;
	}
	
	public void setIp(InetAddress ipaddress) {
		ip = ipaddress;
	}
	
	public InetAddress getIp() {
		return ip;
	}
	
	/**
	 * A domain of 256 characters or more is refused and the previous value is kept.
	 */
	public boolean setDomain(String dm) {
		if (dm.length()>=256) {
			return false;
		} else {
			domain = dm;
			return true;
		}
	}
	
	public String getDomain() {
		return domain;
	}
	
	//The serialize routine will be used to convert JAVA object to native code storage format
	public byte []serialize() {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream(); 
		byte bip[] = ip.getAddress();
		bStream.write(bip,0,bip.length);
		byte bDomain[] = domain.getBytes(StandardCharsets.UTF_8);
		byte len = (byte)(bDomain.length + 1);
		bStream.write(len);
		bStream.write(bDomain, 0, bDomain.length);
		bStream.write(0);
		return bStream.toByteArray();
	}
	
	//The deserialize routine will be used to convert native code storage format to JAVA object
	public static Hosts deserialize(byte []buf) {
		// Fewer than 5 bytes cannot hold a 4-byte address plus the length byte.
		if (buf.length<5) {
			return null;
		}
		byte []ipbuf = new byte[4];
		Hosts h = null;
		ipbuf[0] = buf[0];
		ipbuf[1] = buf[1];
		ipbuf[2] = buf[2];
		ipbuf[3] = buf[3];
		h = new Hosts();
		try {
			h.setIp(InetAddress.getByAddress(ipbuf));
		} catch (UnknownHostException e) {
			return null;
		}
		// Here the length byte counts the trailing zero, so a value of 4 with "abc" and a zero
		// yields 3 characters. A zero length, or a buffer shorter than 5 plus the length, returns
		// null.
		int len = buf[4] & 0xFF;
		if (len != 0 && buf.length>= len+5) {
			h.setDomain(new String(buf, 5, len - 1, StandardCharsets.UTF_8));
		} else {
			return null;
		}
		return h;
	}
}
