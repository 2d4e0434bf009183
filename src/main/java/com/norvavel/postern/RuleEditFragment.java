/*
 * Edits one rule group: in edit mode the form is filled from the app state's current rule group,
 * otherwise it starts empty and the new group is added after getRuleEditID. The action spinner's
 * positions map through ACTIONS, and the sniffer box turns Direct and Proxy into their record
 * variants. showProxyList refills the name spinner with chains or groups whenever the action
 * changes. Save parses the comma-separated targets into rules of the chosen type, builds a
 * RuleGroup and sends its serialized bytes to ruleupdate or ruleadd; success saves the
 * configuration and shows the rule list.
 */
package com.norvavel.postern;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

//The rule group edit fragment. It adds a new group after getRuleEditID(), or edits getCurrEditRule().

public class RuleEditFragment extends Fragment {
	private View fragmentRootView;
	/**
	 * One adapter for proxy_list_spinner whose contents showProxyList replaces for each action, so
	 * it must exist before the first showProxyList call.
	 */
	private ArrayAdapter<CharSequence> listAdapter;

	/**
	 * All three return 0 on success; ruleadd takes the id of the group the new one goes after.
	 */
	private native int ruleadd(int previd, byte []rg);
	private native int ruleupdate(byte []rg);
	private native int ruledel(int id);

	// Action spinner positions: Direct, Proxy, Block, Smart, Proxy group.
	private static final int[] ACTIONS = {
		RuleGroup.TARGET_RULE_PTHRU, RuleGroup.TARGET_RULE_TUNNEL, RuleGroup.TARGET_RULE_BLOCK,
		RuleGroup.TARGET_RULE_SMART, RuleGroup.TARGET_RULE_PROXY_GROUP };

	// Every action but Direct and Block names a chain or a group.
	private static boolean takesName(int pos) {
		// For example position 3 (Smart) needs a chain name and returns true, while position 2
		// (Block) returns false.
		return ACTIONS[pos] != RuleGroup.TARGET_RULE_PTHRU && ACTIONS[pos] != RuleGroup.TARGET_RULE_BLOCK;
	}

	private void warn(int id) {
		Toast.makeText(getActivity(), getActivity().getResources().getString(id),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Fills proxy_list_spinner for the action at pos (chains for Proxy and Smart, groups for Proxy
	 * group) and selects name if listed; hides it for Direct and Block. The sniffer box shows only
	 * for Direct and Proxy.
	 */
	private void showProxyList(int pos, Object name) {
		View v = fragmentRootView;
		Spinner splist = (Spinner)v.findViewById(R.id.proxy_list_spinner);
		// Cleared first so switching from Proxy to Proxy group never leaves chain names among the
		// groups.
		listAdapter.clear();
		if (ACTIONS[pos] == RuleGroup.TARGET_RULE_TUNNEL || ACTIONS[pos] == RuleGroup.TARGET_RULE_SMART) {
			ProxyChainManager pcMgr = ProxyChainManager.getProxyChainManager();
			for (int i = 0; i < pcMgr.getProxyChainCount(); i++) {
				listAdapter.add(pcMgr.getProxyChain(i).getName());
			}
		} else if (ACTIONS[pos] == RuleGroup.TARGET_RULE_PROXY_GROUP) {
			ProxyGroupManager pgMgr = ProxyGroupManager.getProxyGroupManager();
			for (int i = 0; i < pgMgr.getProxyGroupCount(); i++) {
				listAdapter.add(pgMgr.getProxyGroup(i).getPgname());
			}
		}
		int sel = 0;
		// The last entry equal to name wins; a null name or no match selects entry 0.
		for (int i = 0; name != null && i < listAdapter.getCount(); i++) {
			if (listAdapter.getItem(i).toString().equals(name.toString())) {
				sel = i;
			}
		}
		// With no chains or groups the list stays empty, getSelectedItem returns null, and save
		// stops with rule_warning3.
		if (listAdapter.getCount() > 0) {
			splist.setSelection(sel);
		}
		boolean needList = takesName(pos);
		splist.setVisibility(needList ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.rule_proxy_str).setVisibility(needList ? View.VISIBLE : View.GONE);
		boolean sniffer = (ACTIONS[pos] == RuleGroup.TARGET_RULE_PTHRU || ACTIONS[pos] == RuleGroup.TARGET_RULE_TUNNEL);
		v.findViewById(R.id.sniffer_enable).setVisibility(sniffer ? View.VISIBLE : View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rule_edit, container, false);
		fragmentRootView = rootView;
		final PosternApp appState = ((PosternApp)getActivity().getApplicationContext());
		// Only RULE_EDIT_S_EDIT counts as editing; any other state adds a group and leaves rg
		// null.
		final boolean isEdit = (appState.getRuleEditState() == PosternApp.RULE_EDIT_S_EDIT);
		RuleGroup rg = isEdit ? appState.getCurrEditRule() : null;

		Spinner sptype = (Spinner)rootView.findViewById(R.id.rule_type_spinner);
		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.rule_type_array, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sptype.setAdapter(typeAdapter);

		Spinner spaction = (Spinner)rootView.findViewById(R.id.rule_action_spinner);
		ArrayAdapter<CharSequence> actionAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.rule_action_array, android.R.layout.simple_spinner_item);
		actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spaction.setAdapter(actionAdapter);

		listAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item);
		listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner)rootView.findViewById(R.id.proxy_list_spinner)).setAdapter(listAdapter);

		Button btnsave = (Button)rootView.findViewById(R.id.save_rule);
		Button btncancel = (Button)rootView.findViewById(R.id.cancel_rule);
		Button btndel = (Button)rootView.findViewById(R.id.delete_rule);

		int pos = 0;
		if (rg != null) {
			// The spinner position is the rule type value, as it is again on save.
			sptype.setSelection(rg.getType());
			// The -sniffer actions share the spinner position of their plain action.
			int action = rg.getAction();
			// For example a group saved as TARGET_RULE_TUNNEL_RECORD shows as Proxy, position 1,
			// with the sniffer box checked.
			if (action == RuleGroup.TARGET_RULE_PTHRU_RECORD) {
				action = RuleGroup.TARGET_RULE_PTHRU;
			} else if (action == RuleGroup.TARGET_RULE_TUNNEL_RECORD) {
				action = RuleGroup.TARGET_RULE_TUNNEL;
			}
			// An action that is not in ACTIONS leaves pos at 0, showing Direct.
			for (int i = 0; i < ACTIONS.length; i++) {
				if (ACTIONS[i] == action) {
					pos = i;
				}
			}
			((CheckBox)rootView.findViewById(R.id.sniffer_enable)).setChecked(
					rg.getAction() == RuleGroup.TARGET_RULE_PTHRU_RECORD ||
					rg.getAction() == RuleGroup.TARGET_RULE_TUNNEL_RECORD);
			// The targets are joined with commas, the same separator save splits on.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < rg.getRuleCount(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(rg.getRule(i).toString());
			}
			((EditText)rootView.findViewById(R.id.target_edit)).setText(sb.toString());
		}
		spaction.setSelection(pos);
		// Fills the name list for the first action with the group's saved chain or group; when the
		// listener later fires for this selection it passes the name already selected, so the
		// choice is kept.
		showProxyList(pos, rg != null ? rg.getPcpgname() : null);
		// Delete works only on an existing group, so it stays disabled when adding.
		btndel.setEnabled(isEdit);

		spaction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Spinner splist = (Spinner)fragmentRootView.findViewById(R.id.proxy_list_spinner);
				// The current name is passed on: switching from Proxy to Smart keeps the same
				// chain, and switching to Proxy group keeps it only if a group has the same name.
				showProxyList(position, splist.getSelectedItem());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				View v = fragmentRootView;
				int type = ((Spinner)v.findViewById(R.id.rule_type_spinner)).getSelectedItemPosition();
				ArrayList<Rule> rules = new ArrayList<Rule>();
				// Empty pieces are skipped, so "a.com,,b.com," gives two rules.
				String[] targets = ((EditText)v.findViewById(R.id.target_edit)).getText().toString().split(",");
				for (String t : targets) {
					t = t.trim();
					if (t.length() == 0) {
						continue;
					}
					Rule r;
					try {
						// A NumberFormatException from parsing is treated like a null result, with
						// the same warning.
						r = Rule.buildRuleFromString(type, t);
					} catch (NumberFormatException e) {
						r = null;
					}
					if (r == null) {
						warn(R.string.rule_warning);
						return;
					}
					rules.add(r);
				}
				// Text that holds only commas or spaces leaves no rules and is refused.
				if (rules.isEmpty()) {
					warn(R.string.rule_warning2);
					return;
				}

				int pos = ((Spinner)v.findViewById(R.id.rule_action_spinner)).getSelectedItemPosition();
				int action = ACTIONS[pos];
				// The checkbox changes only Direct and Proxy; for any other action a checked box
				// is ignored.
				if (((CheckBox)v.findViewById(R.id.sniffer_enable)).isChecked()) {
					if (action == RuleGroup.TARGET_RULE_PTHRU) {
						action = RuleGroup.TARGET_RULE_PTHRU_RECORD;
					} else if (action == RuleGroup.TARGET_RULE_TUNNEL) {
						action = RuleGroup.TARGET_RULE_TUNNEL_RECORD;
					}
				}
				String name = null;
				// Direct and Block save a null name; the other actions need a selected entry.
				if (takesName(pos)) {
					Object item = ((Spinner)v.findViewById(R.id.proxy_list_spinner)).getSelectedItem();
					if (item == null) {
						warn(R.string.rule_warning3);
						return;
					}
					name = item.toString();
				}

				RuleGroup nrg = new RuleGroup();
				nrg.setType(type);
				nrg.setAction(action);
				nrg.setPcpgname(name);
				for (Rule r : rules) {
					nrg.addRule(r);
				}
				int ret;
				// getRuleEditID is the group's own id when editing, but the id of the preceding
				// group when adding.
				if (isEdit) {
					nrg.setId(appState.getRuleEditID());
					ret = ruleupdate(nrg.serialize());
				} else {
					ret = ruleadd(appState.getRuleEditID(), nrg.serialize());
				}
				if (ret != 0) {
					warn(R.string.rule_warning4);
					return;
				}
				appState.saveConfiguration();
				PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_LIST);
			}
		});

		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_LIST);
			}
		});

		btndel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.del_rule_confirm)
						.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes the group whose id the app state holds for this edit,
								// then saves and returns to the list.
								ruledel(appState.getRuleEditID());
								appState.saveConfiguration();
								PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_LIST);
							}
						})
						.setNegativeButton(R.string.confirm_no, null)
						.show();
			}
		});
		return rootView;
	}
}
