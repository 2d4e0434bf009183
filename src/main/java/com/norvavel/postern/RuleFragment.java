/*
 * Builds the rule list page. It pulls the rule groups from native code as one byte buffer, decodes
 * each with RuleGroup.deserialize, and shows one button per group followed by an add button. A tap
 * stores the chosen group and an edit mode in the PosternApp instance, then switches to the edit
 * page through PageManager. A long press opens a menu to insert a group before or after this one,
 * or to delete it. The long-press handler and the menu's dismiss handler share currBtn and
 * currColor, so the highlight set on press is undone when the menu closes.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

public class RuleFragment extends Fragment {
	/**
	 * Native call that returns the rule groups as one buffer: a 4-byte group count, then for each
	 * group a 4-byte length followed by that many bytes of the group's serialized form; null means
	 * the call failed.
	 */
	private native byte[] enumrulegroup();
	/**
	 * Native delete of the group with this id; the delete menu item ignores its int result.
	 */
	private native int ruledel(int id);
	private ArrayList<RuleGroup> rgList = new ArrayList<RuleGroup>();
	/**
	 * Button highlighted by the last long press and its background color before that, kept so the
	 * popup's dismiss listener can restore it.
	 */
	private RelativeLayoutButton currBtn = null;
	private int currColor = -1;

	/**
	 * Builds a button's first line: resource rule_string, the 1-based position, ": " and an action
	 * label. Passthrough and its record variant share the direct label, and tunnel and its record
	 * variant share the proxy label. Any action not matched, including TARGET_RULE_BLOCK, gets the
	 * block label. For example, index 2 with a tunnel group gives the rule string, "3", ": ", the
	 * proxy label and the host:port of the chain's first proxy.
	 */
	private String generateBtnText1(RuleGroup rg,int index) {
		String text1;

		if((rg.getAction()==RuleGroup.TARGET_RULE_PTHRU) ||
				(rg.getAction()==RuleGroup.TARGET_RULE_PTHRU_RECORD)) {
			text1 = getActivity().getResources().getString(
					R.string.rule_action_direct);
		} else if ((rg.getAction()==RuleGroup.TARGET_RULE_TUNNEL) ||
				(rg.getAction()==RuleGroup.TARGET_RULE_TUNNEL_RECORD)) {
			// retrieve first proxy of the chain
			ProxyChainManager pcMgr = ProxyChainManager.getProxyChainManager();
			// The chain is looked up by the group's name; if no chain has that name, the
			// unknown-proxy text is shown instead.
			ProxyChain pc = pcMgr.getProxyChainByName(rg.getPcpgname());

			if(pc!=null) {
				Proxy p = pc.getProxy(0);
				text1 = String.format("%s: %s",
						getActivity().getResources().getString(
							R.string.rule_action_proxy),
							p.getHostPortString());
			} else {
				text1 = getActivity().getResources().getString(
						R.string.rule_unknown_proxy);
			}
		} else if(rg.getAction()==RuleGroup.TARGET_RULE_SMART) {
			// retrieve first proxy of the chain
			ProxyChainManager pcMgr = ProxyChainManager.getProxyChainManager();
			ProxyChain pc = pcMgr.getProxyChainByName(rg.getPcpgname());

			if(pc!=null) {
				Proxy p = pc.getProxy(0);
				text1 = String.format("%s: %s",
						getActivity().getResources().getString(
							R.string.rule_action_smart),
							p.getHostPortString());
			} else {
				text1 = getActivity().getResources().getString(
						R.string.rule_unknown_proxy);
			}
		} else if(rg.getAction()==RuleGroup.TARGET_RULE_PROXY_GROUP) {
			// retrieve first option of the group
			ProxyGroupManager pgMgr = ProxyGroupManager.getProxyGroupManager();
			// Only the group's first option is shown, with "..." appended to mark that more may
			// follow.
			ProxyGroup pg = pgMgr.getProxyGroupByName(rg.getPcpgname());

			if(pg!=null) {
				ProxyGroupOption pgOpt = pg.getOption(0);
				text1 = String.format("%s: %s ...",
						getActivity().getResources().getString(
							R.string.rule_action_proxy_group),
							getActivity().getResources().getString(
								pgOpt.getStringID()));
			} else {
				text1 = getActivity().getResources().getString(
						R.string.rule_unknown_proxy_group);
			}

		} else {
			text1 = getActivity().getResources().getString(
					R.string.rule_action_block);
		}

		// index is 0 based internally, but 1 based externally
		// so add 1
		return String.format("%s%d: %s",
				getActivity().getResources().getString(
					R.string.rule_string),
					index+1,
					text1);
	}

	/**
	 * Second line of a button: the type name alone when the group has no rules or is the default
	 * type. Otherwise it is the type name, " - " and the first rule's text, with " ..." added for
	 * two or more rules, so rules after the first never appear here.
	 */
	private String generateBtnText2(RuleGroup rg) {
		String text2;

		if((rg.getRuleCount()==0)||(rg.getType()==Rule.RULE_TYPE_DEFAULT)) {
			text2 = getActivity().getResources().getString(rg.getTypeNameID());
		} else if (rg.getRuleCount()==1) {
			Rule r = rg.getRule(0);
			text2 = String.format("%s - %s",
					getActivity().getResources().getString(
						rg.getTypeNameID()),
					r.toString());
		} else {
			// length is >1
			Rule r = rg.getRule(0);
			text2 = String.format("%s - %s ...",
					getActivity().getResources().getString(
						rg.getTypeNameID()),
					r.toString());
		}

		return text2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rule_fragment, container, false);

		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.rule_layout);

		byte[] bytes = enumrulegroup();
		int proced;
		int rgCount;
		// Both counters are set to zero so the loop below never reads the null buffer.
		if(bytes==null) {
			// enumrulegroup failed!
			Log.d("Postern", "enumrulegroup() failed\n");
			proced = 0;
			rgCount = 0;
		} else {
			// first 4 bytes of return value hold the rule group count
			rgCount = PosternUtils.ntohl(bytes, 0);

			proced = 4;
		}

		int i;
		// Each pass reads a 4-byte length, copies that many bytes and moves proced past both; a
		// group of 68 bytes, for example, advances proced by 72.
		for(i=0;i<rgCount;i++) {
			byte[] rgBytesLenBuf = Arrays.copyOfRange(bytes, proced,
					proced+4);
			proced += 4;
			int rgBytesLen = PosternUtils.ntohl(rgBytesLenBuf, 0);

			byte[] rgBytes = Arrays.copyOfRange(bytes, proced,
					proced+rgBytesLen);
			proced += rgBytesLen;

			RuleGroup rg = RuleGroup.deserialize(rgBytes);
			// Decoding stops at the first group that fails; groups decoded before it stay in
			// rgList and are still shown, and later ones are dropped.
			if(rg==null) {
				String dbg = String.format("RuleGroup.deserialize() failed, i=%d,rgCount=%d\n",
						i,rgCount);
				Log.d("Postern", dbg);
				break;
			}

			// The index is the group's position in rgList; the insert-before menu item uses it to
			// find the preceding group.
			rg.setIndex(i);
			rgList.add(rg);
		}

		for(i=0;i<rgList.size();i++) {
			final RuleGroup rg = rgList.get(i);
			final RelativeLayoutButton btn = new RelativeLayoutButton(getActivity());

			String text1 = generateBtnText1(rg,i);
			String text2 = generateBtnText2(rg);

			btn.setImageRes(R.drawable.ic_rule_black);
			// remember the rule group of this button
			btn.setTag(rg);
			btn.setText1(text1);
			btn.setText2(text2);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RelativeLayoutButton btn = (RelativeLayoutButton)v;
					RuleGroup rg = (RuleGroup)btn.getTag();
					PosternApp appState = (PosternApp)(getActivity().getApplicationContext());
					// Edit mode together with the group's id tells the edit page to open this
					// existing group.
					appState.setCurrEditRule(rg);
					appState.setRuleEdit(PosternApp.RULE_EDIT_S_EDIT,
							rg.getId());

					PageManager.getPageManager().setPage(getActivity(),
							PageManager.PAGE_RULE_EDIT);
				}
			});
			btn.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					RelativeLayoutButton btn = (RelativeLayoutButton)v;
					RuleGroup rg = (RuleGroup)btn.getTag();
					PosternApp appState = (PosternApp)(getActivity().getApplicationContext());
					// The menu handler below reads the group back from appState, not from this
					// closure.
					appState.setCurrEditRule(rg);

					// save current color
					currBtn = btn;
					// 0 is kept when the background is not a plain color, so dismissing then sets
					// color 0, which is transparent.
					currColor = 0;
					Drawable background = btn.getBackground();
					if (background instanceof ColorDrawable)
						currColor = ((ColorDrawable) background).getColor();

					// mark btn
					btn.setBackgroundColor(Color.parseColor("#FFC0C0C0"));

					// set up popup menu
					PopupMenu popupMenu = new PopupMenu(getActivity(),v);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							PosternApp appState = (PosternApp)(getActivity().getApplicationContext());
							RuleGroup rg = appState.getCurrEditRule();
							int prev_rule_id;
							int i;

							switch(item.getItemId()) {
							case R.id.rule_insert_before:
								// Each new-group request passes the id of the group the new one
								// follows, as insert-after and the add button also do. The first
								// group has no predecessor, so RULE_ID_INVALID is sent; a long
								// press on index 3 passes the id of rgList item 2.
								i = rg.getIndex();
								if(i==0) {
									prev_rule_id = RuleGroup.RULE_ID_INVALID;
								} else {
									rg = rgList.get(i-1);
									prev_rule_id = rg.getId();
								}
								// Clearing the current edit rule marks that a new group is being
								// created rather than an existing one edited.
								appState.setCurrEditRule(null);
								appState.setRuleEdit(PosternApp.RULE_EDIT_S_NEW,
										prev_rule_id);
								PageManager.getPageManager().setPage(getActivity(),
										PageManager.PAGE_RULE_EDIT);
								return false;
							case R.id.rule_insert_after:
								appState.setCurrEditRule(null);
								appState.setRuleEdit(PosternApp.RULE_EDIT_S_NEW,
										rg.getId());
								PageManager.getPageManager().setPage(getActivity(),
										PageManager.PAGE_RULE_EDIT);
								return false;
							case R.id.rule_delete:
								// delete the rule, save and reload the rule page
								ruledel(rg.getId());
								// The configuration is saved after the native delete, then the
								// list page is set again so the page is rebuilt from a fresh
								// enumrulegroup call.
								appState.saveConfiguration();
								PageManager.getPageManager().setPage(getActivity(),
										PageManager.PAGE_RULE_LIST);
								return false;
							default:
								break;
							}

							return false;
						}
					});

					popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
						public void onDismiss(PopupMenu menu) {
							Log.d("Postern","Menu Dismissed");
							// Restores the color saved at long press; this runs however the menu
							// closes, including after an item is picked.
							currBtn.setBackgroundColor(currColor);
						}
					});

					MenuInflater inflater = popupMenu.getMenuInflater();
					inflater.inflate(R.menu.rule_view,popupMenu.getMenu());

					popupMenu.show();
					return true;
				}
			});

			layout.addView(btn);
		}

		// add a 'add' button
		Button btnAdd = new Button(getActivity());
		btnAdd.setText(R.string.addrule);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PosternApp appState = (PosternApp)(getActivity().getApplicationContext());

				int rule_id;
				// The add button appends at the end by passing the last group's id, or
				// RULE_ID_INVALID when the list is empty.
				if(rgList.isEmpty()) {
					rule_id = RuleGroup.RULE_ID_INVALID;
				} else {
					RuleGroup rg = rgList.get(rgList.size()-1);
					rule_id = rg.getId();
				}

				appState.setCurrEditRule(null);
				appState.setRuleEdit(PosternApp.RULE_EDIT_S_NEW,
						rule_id);

				PageManager.getPageManager().setPage(getActivity(),
						PageManager.PAGE_RULE_EDIT);
			}
		});
		layout.addView(btnAdd);

		return rootView;
	}
}
