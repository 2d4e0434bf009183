package com.norvavel.postern;

public class ProxyGroupOption {
	public int action;
	public String pcname;

	/**
	 * Actions 0/1 and 2/3 share labels, so the label cannot tell them apart. Any other value gets
	 * the unknown label.
	 */
	public int getStringID() {
		int strId;

		switch(action) {
			case 0:
			case 1:
				strId = R.string.rule_action_direct;
				break;

			case 2:
			case 3:
				strId = R.string.rule_action_proxy;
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
