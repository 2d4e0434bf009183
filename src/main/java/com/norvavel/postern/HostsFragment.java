/*
 * Lists the page of host mappings cached in HostsManager as tappable rows, followed by previous,
 * next and add buttons. Tapping a row stores that Hosts as the application's current entry and
 * opens the edit page; add stores null to start a new one. The paging buttons move HostsManager's
 * offset by 20, reload that slice from native code and reopen the hosts list page, which rebuilds
 * this fragment. Each button's enabled state is computed once, from the offset and the cached
 * total, when the view is built.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

//The hosts config fragment, through this fragment, user can edit tunnel's hosts settings(DNS hosts)

public class HostsFragment extends Fragment {
	/**
	 * refreshHostipView looks up the layout through this field, so it must be set before that
	 * method runs.
	 */
	private View rootFragmentView;

	private void refreshHostipView() {
		LinearLayout layout = (LinearLayout)rootFragmentView.findViewById(R.id.hosts_layout);
		HostsManager hostsMgr = HostsManager.getHostsManager();
		
		// Clears the layout so it holds only the cached rows. onCreateView appends the paging and
		// add buttons after this call, so they always come last.
		layout.removeAllViews();
		for (int i=0;i<hostsMgr.getHostsCount();i++) {
			//Constructs fragment UI with Hosts cached in JAVA
			final Hosts h = hostsMgr.getHosts(i);
			String dbg = String.format("HostsIP added, %s --> %s\n", h.getDomain(), h.getIp().getHostAddress());
			Log.d("Postern", dbg);
			RelativeLayoutButton btn = new RelativeLayoutButton(getActivity());
			btn.setImageRes(R.drawable.ic_hosts_black);

			// The Hosts is attached as the tag so the click handler can recover the tapped entry
			// without tracking indexes.
			btn.setTag(h);
			btn.setText1(h.getDomain());
			btn.setText2(h.getIp().getHostAddress());
			//Handle onClick event
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayoutButton btn = (RelativeLayoutButton)v;
					final Hosts h = (Hosts)btn.getTag();
					PosternApp appState = ((PosternApp)getActivity().getApplicationContext());
					appState.setCurrHosts(h);
					PageManager pgMgr = PageManager.getPageManager();
					pgMgr.setPage(getActivity(), PageManager.PAGE_HOSTS_EDIT);
				}
			});
			layout.addView(btn);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.hosts_fragment,
				container, false);
		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.hosts_layout);
		HostsManager hostsMgr = HostsManager.getHostsManager();
		// Assigned before refreshHostipView, which reads it.
		rootFragmentView = rootView;
		//Fill the layout with the HOSTS mappings cached in HostsManager
		refreshHostipView();
		
		Button btnPrevPage;
		
		//Prev page button generate
		btnPrevPage = new Button(getActivity());
		btnPrevPage.setText(R.string.prevpage);
		btnPrevPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HostsManager hostsMgr = HostsManager.getHostsManager();
				int newoffset = 0;
				// Clamped at zero: from offset 30 the new offset is 10, and from offset 10 it is 0
				// rather than -10.
				if (hostsMgr.getHostOffset()>=20) {
					newoffset = hostsMgr.getHostOffset() - 20;
				} else {
					newoffset = 0;
				}
				hostsMgr.setHostOffset(newoffset);
				hostsMgr.refreshHosts(newoffset, 20);
				PageManager pgMgr = PageManager.getPageManager();
				// Reopening the hosts list rebuilds this fragment with the reloaded list and fresh
				// button states.
				pgMgr.setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
			}
		});
		layout.addView(btnPrevPage);
		// On the first page there is nothing earlier to show.
		if (hostsMgr.getHostOffset()==0)
			btnPrevPage.setEnabled(false);
		
		
		//Next page button generate
		Button btnNextPage = new Button(getActivity());
		btnNextPage.setText(R.string.nextpage);
		btnNextPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HostsManager hostsMgr = HostsManager.getHostsManager();
				// No upper bound is applied here; the button is disabled below when no further
				// page exists.
				int newoffset = hostsMgr.getHostOffset() + 20;
				hostsMgr.setHostOffset(newoffset);
				hostsMgr.refreshHosts(newoffset, 20);
				PageManager pgMgr = PageManager.getPageManager();
				pgMgr.setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
			}
		});
		layout.addView(btnNextPage);
		// Uses the total from the last refreshHostsTotalCount. With offset 20 and a total of 40,
		// 40>=40, so next is disabled; with a total of 41 it stays enabled to reach the entry at
		// offset 40.
		if ((hostsMgr.getHostOffset()+20)>=hostsMgr.getHostsTotalCount())
			btnNextPage.setEnabled(false);
		
		//Add button generate
		Button btnAdd = new Button(getActivity());
		btnAdd.setText(R.string.addhosts);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PosternApp appState = ((PosternApp)getActivity().getApplicationContext());
				// Null tells the edit page this is a new mapping, which leaves its delete button
				// disabled.
				appState.setCurrHosts(null);
				PageManager pgMgr = PageManager.getPageManager();
				pgMgr.setPage(getActivity(), PageManager.PAGE_HOSTS_EDIT);
			}
		});
		layout.addView(btnAdd);
		
		return rootView;
	}
}
