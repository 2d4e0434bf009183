/*
 * Rule that matches a two-letter country code. buildRuleFromString validates user text, serialize
 * writes both letters upper-cased as two bytes, deserialize reads two bytes back, and toString
 * returns the stored country text.
 */
package com.norvavel.postern;

public class RuleGeoip extends Rule {
	String country = null;
	char[] ch = new char[2];

	public String toString() {
		return country;
	}

	public byte[] serialize() {
		byte[] buf = new byte[2];
		buf[0] = (byte)Character.toUpperCase(ch[0]);
		buf[1] = (byte)Character.toUpperCase(ch[1]);
		return buf;
	}

	public static Rule deserialize(byte[] buf,int offset,int len) {
		if(buf.length < 2) {
			return null;
		}

		RuleGeoip r = new RuleGeoip();
		r.ch[0] = (char)buf[offset];
		r.ch[1] = (char)buf[offset+1];
		r.country = new String(r.ch);
		return r;
	}

	/**
	 * Accepts exactly two ASCII letters. "us" is kept as "us" for toString but serialized as
	 * 'U','S', so after a round trip it reads "US".
	 */
	public static Rule buildRuleFromString(String countryCode) {
		RuleGeoip r = null;
		final int COUNTRY_LEN = 2;

		if(countryCode.length() != COUNTRY_LEN) {
			return null;
		}

		for(int i=0;i<COUNTRY_LEN;i++) {
			char c = countryCode.charAt(i);
			if((c>='a') && (c<='z')) {
				continue;
			}
			if((c>='A') && (c<='Z')) {
				continue;
			}
			return null;
		}

		r = new RuleGeoip();
		r.ch[0] = countryCode.charAt(0);
		r.ch[1] = countryCode.charAt(1);
		r.country = countryCode;

		return r;
	}
}
