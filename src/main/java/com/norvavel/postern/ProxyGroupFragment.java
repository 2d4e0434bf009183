/*
 * Lists every proxy group in ProxyGroupManager as a tappable button inside proxy_group_layout.
 * Each button keeps its ProxyGroup as its tag. A tap stores that group in PosternApp as the
 * current edit group and switches to the edit page, whose fragment reads it back. The list shows
 * the manager's contents at the moment the view is created.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ProxyGroupFragment  extends Fragment {

	private void putPgIntoView(View rootView) {
		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.proxy_group_layout);

		ProxyGroupManager pgMgr = ProxyGroupManager.getProxyGroupManager();
		for(int i = 0; i < pgMgr.getProxyGroupCount(); i++) {
			ProxyGroup pg = pgMgr.getProxyGroup(i);

			String dbg = String.format("ProxyGroup %s added\n", pg.getPgname());
			Log.d("Postern", dbg);

			RelativeLayoutButton btn = new RelativeLayoutButton(getActivity());
			btn.setImageRes(R.drawable.ic_proxy_group_black);
			btn.setTag(pg);

			// Numbering is one-based: a group at index 0 named g shows the proxy_group_string text
			// followed by 1: g.
			String text = String.format("%s%d: %s",
					getActivity().getResources().getString(R.string.proxy_group_string),
					i + 1,
					pg.getPgname());
			btn.setText1(text);

			// The second line previews only the first option: empty with no options, that option's
			// label alone with one option, and its label plus an ellipsis with two or more.
			if(pg.getOptionCount() == 0) {
				text = "";
			} else if(pg.getOptionCount() == 1) {
				ProxyGroupOption option = pg.getOption(0);
				text = String.format("%s",
						getActivity().getResources().getString(option.getStringID()));
			} else {
				ProxyGroupOption option = pg.getOption(0);
				text = String.format("%s ...",
						getActivity().getResources().getString(option.getStringID()));
			}
			btn.setText2(text);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayoutButton btn = (RelativeLayoutButton)v;
					ProxyGroup pg = (ProxyGroup)btn.getTag();

					PosternApp app_state = (PosternApp) getActivity().getApplicationContext();
					app_state.setCurrEditPG(pg);

					PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_PROXY_GROUP_EDIT);
				}
			});
			layout.addView(btn);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.proxy_group_fragment, container, false);

		putPgIntoView(rootView);

		return rootView;
	}
}
