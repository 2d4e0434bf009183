/*
 * Default rule with no parameters: its text form is an asterisk and its byte form is one marker
 * byte.
 */
package com.norvavel.postern;

public class RuleDefault extends Rule {
	public static final int DEFAULT_RULE_SERIALIZE_LEN = 1;
	public static final byte DEFAULT_RULE_SERIALIZE_DUMMY = (byte) 0xff;

	@Override
	public String toString() {
		return "*";
	}

	@Override
	public byte[] serialize() {
		byte[] buf = new byte[1];
		buf[0] = DEFAULT_RULE_SERIALIZE_DUMMY;
		return buf;
	}

	public static Rule deserialize(byte[] buf, int offset, int len) {
		// Returns null unless at least one byte is given and the first byte equals the marker.
		if(len >= DEFAULT_RULE_SERIALIZE_LEN &&
			buf[offset] == DEFAULT_RULE_SERIALIZE_DUMMY) {
			return new RuleDefault();
		} else {
			return null;
		}
	}

	public static Rule buildRuleFromString(String str) {
		return new RuleDefault();
	}
}
