/*
 * Rule holding a single domain name, stored as UTF-8 bytes followed by a zero byte.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class RuleDomain extends Rule {
	String domain;

	@Override
	public String toString() {
		return domain;
	}

	@Override
	public byte[] serialize() {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();

		byte[] bDomain = domain.getBytes(StandardCharsets.UTF_8);

		bStream.write(bDomain, 0, bDomain.length);

		bStream.write(0); /* null terminator */

		return bStream.toByteArray();
	}

	public static Rule deserialize(byte[] buf, int offset, int len) {
		RuleDomain r = new RuleDomain();

		int i = 0;

		for(i = 0; i < len; i++) {
			if(buf[offset + i] == (byte)0) {
				break;
			}
		}

		// No zero within len, or a zero as the first byte, yields null; for bytes a, b, 0 with len
		// 3 the loop stops at i 2 and gives ab.
		if(i == len || i == 0) {
			return null;
		}

		r.domain = new String(buf, offset, i, StandardCharsets.UTF_8);
		return r;
	}

	public static Rule buildRuleFromString(String str) {
		RuleDomain r;
		// The limit counts chars, not UTF-8 bytes.
		if(str.length() >= 256) {
			return null;
		}
		r = new RuleDomain();
		r.domain = str;
		return r;
	}
}
