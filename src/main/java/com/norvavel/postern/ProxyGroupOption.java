package com.norvavel.postern;

public class ProxyGroupOption {
	public int action;
	public String pcname;

	/**
	 * Each action has its own label; any other value gets the unknown label.
	 */
	public int getStringID() {
		int strId;

		switch(action) {
			case 0:
				strId = R.string.rule_action_direct;
				break;

			case 1:
				strId = R.string.rule_action_direct_sniffer;
				break;

			case 2:
				strId = R.string.rule_action_proxy;
				break;

			case 3:
				strId = R.string.rule_action_proxy_sniffer;
				break;

			case 4:
				strId = R.string.rule_action_block;
				break;

			case 5:
				strId = R.string.rule_action_smart;
				break;

			default:
				strId = R.string.rule_action_unknown;
				break;
		}
		return strId;
	}
}
