/*
 * Pairs a rule action code with a proxy name and maps the action to a label string resource.
 */
package com.norvavel.postern;

public class ProxyGroupOption {
	public int action;
	/**
	 * Shown after the label in the group edit spinner, only for actions where ProxyGroup.needProxy
	 * is true.
	 */
	public String pcname;

	/**
	 * Each action has its own label; any other value gets the unknown label.
	 */
	public int getStringID() {
		int strId;

		switch(action) {
			case RuleGroup.TARGET_RULE_PTHRU:
				strId = R.string.rule_action_direct;
				break;

			case RuleGroup.TARGET_RULE_PTHRU_RECORD:
				strId = R.string.rule_action_direct_sniffer;
				break;

			case RuleGroup.TARGET_RULE_TUNNEL:
				strId = R.string.rule_action_proxy;
				break;

			case RuleGroup.TARGET_RULE_TUNNEL_RECORD:
				strId = R.string.rule_action_proxy_sniffer;
				break;

			case RuleGroup.TARGET_RULE_BLOCK:
				strId = R.string.rule_action_block;
				break;

			case RuleGroup.TARGET_RULE_SMART:
				strId = R.string.rule_action_smart;
				break;

			default:
				strId = R.string.rule_action_unknown;
				break;
		}
		return strId;
	}
}
