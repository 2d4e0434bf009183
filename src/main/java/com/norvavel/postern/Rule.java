/*
 * Base type for routing rules, with each kind identified by an integer type code. Subclasses
 * supply a text form and a byte form. The two static factories turn a type code plus bytes or text
 * back into the matching subclass. They return null for an unknown code, or when the subclass
 * factory itself returns null.
 */
package com.norvavel.postern;

public abstract class Rule {
	/**
	 * MIN and MAX mark the ends of the code range and share their values with GEOIP and DEFAULT.
	 */
	public static final int RULE_TYPE_MIN = 0;
	public static final int RULE_TYPE_GEOIP = 0;
	public static final int RULE_TYPE_IPCIDR = 1;
	public static final int RULE_TYPE_DOMAIN_KEYWORD= 2;
	public static final int RULE_TYPE_DOMAIN_SUFFIX = 3;
	public static final int RULE_TYPE_DOMAIN = 4;
	public static final int RULE_TYPE_DEFAULT = 5;
	public static final int RULE_TYPE_MAX = 5;

	public abstract String toString();
	public abstract byte[] serialize();

	/**
	 * Reads length bytes starting at offset in buf; for example, type 3 goes to RuleDomainSuffix,
	 * while type 6 falls through to null.
	 */
	public static Rule deserialize(int rule_type, byte[] buf, int offset, int length) {
		Rule r = null;
		switch(rule_type) {
			case Rule.RULE_TYPE_GEOIP:
				r = RuleGeoip.deserialize(buf, offset, length);
				break;
			case Rule.RULE_TYPE_IPCIDR:
				r = RuleIpcidr.deserialize(buf, offset, length);
				break;
			case Rule.RULE_TYPE_DOMAIN_KEYWORD:
				r = RuleDomainKeyword.deserialize(buf, offset, length);
				break;
			case Rule.RULE_TYPE_DOMAIN_SUFFIX:
				r = RuleDomainSuffix.deserialize(buf, offset, length);
				break;
			case Rule.RULE_TYPE_DOMAIN:
				r = RuleDomain.deserialize(buf, offset, length);
				break;
			case Rule.RULE_TYPE_DEFAULT:
				r = RuleDefault.deserialize(buf, offset, length);
				break;
			default:
				break;
		}
		return r;
	}

	public static Rule buildRuleFromString(int rule_type, String str) {
		Rule r = null;

		switch(rule_type) {
			case Rule.RULE_TYPE_GEOIP:
				r = RuleGeoip.buildRuleFromString(str);
				break;
			case Rule.RULE_TYPE_IPCIDR:
				r = RuleIpcidr.buildRuleFromString(str);
				break;
			case Rule.RULE_TYPE_DOMAIN_KEYWORD:
				r = RuleDomainKeyword.buildRuleFromString(str);
				break;
			case Rule.RULE_TYPE_DOMAIN_SUFFIX:
				r = RuleDomainSuffix.buildRuleFromString(str);
				break;
			case Rule.RULE_TYPE_DOMAIN:
				r = RuleDomain.buildRuleFromString(str);
				break;
			case Rule.RULE_TYPE_DEFAULT:
				r = RuleDefault.buildRuleFromString(str);
				break;
			default:
				break;
		}
		return r;
	}
}
