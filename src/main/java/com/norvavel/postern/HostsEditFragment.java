/*
 * Edits one domain-to-IP mapping: the Hosts stored as the application's current entry, where null
 * means a new mapping. The fields are filled from that entry, and delete is enabled only when an
 * entry exists. Save checks the domain length and the IP, removes the old mapping by its domain
 * and adds the new one through native code. It then reloads HostsManager's total count and its
 * current page of 20, saves the configuration and returns to the hosts list. Delete does the same
 * reload after removing the entry; cancel just returns.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;

//The hosts entry edit fragment, through the fragment, user can modify an hosts mapping(domain to ip)

public class HostsEditFragment extends Fragment {
	private View fragmentRootView;
	
	private native int addhostip(String domain, byte []ip);
	private native int delhostip(String domain);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.hosts_edit_fragment,
				container, false);
		fragmentRootView = rootView;
		PosternApp appState = ((PosternApp)getActivity().getApplicationContext());
		
		// Set by HostsFragment just before switching here: the tapped row's entry, or null from
		// the add button.
		final Hosts h = appState.getCurrHosts();
		
		Button btnsave = (Button)rootView.findViewById(R.id.save_hostip); 
		Button btncancel = (Button)rootView.findViewById(R.id.cancel_hostip);
		Button btndel = (Button)rootView.findViewById(R.id.delete_hostip);
		EditText eddomain = (EditText)rootView.findViewById(R.id.host_edit);
		EditText edip = (EditText)rootView.findViewById(R.id.ip_edit);
		
		if (h!=null) {
			btndel.setEnabled(true);
			eddomain.setText(h.getDomain());
			edip.setText(h.getIp().getHostAddress());
		} else {
			btndel.setEnabled(false);
		}
		
		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText eddomain = (EditText)fragmentRootView.findViewById(R.id.host_edit);
				String domain = eddomain.getText().toString().trim();
				// The same bound that Hosts.setDomain enforces: a 255-character domain is
				// accepted, a 256-character one is rejected.
				if (domain.length()==0 || domain.length()>=256) {
					Toast toast = Toast.makeText(getActivity(), 
							getActivity().getResources().getString(R.string.domain_warning), 
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					EditText edip = (EditText)fragmentRootView.findViewById(R.id.ip_edit);
					String ip = edip.getText().toString().trim();
					if (!PosternUtils.validateIp(ip)) {
						Toast toast = Toast.makeText(getActivity(), 
								getActivity().getResources().getString(R.string.hostip_warning), 
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						PosternApp appState = ((PosternApp)getActivity().getApplicationContext());
						// An edit is a delete followed by an add, so renaming a domain removes the
						// old key instead of leaving both mappings; for a new entry nothing is
						// deleted.
						if (appState.getCurrHosts()!=null) {
							delhostip(appState.getCurrHosts().getDomain());
						}
						try {
							// getAddress supplies the raw bytes that native code stores. If
							// resolution throws, no mapping is added, but the refresh and the page
							// switch below still run.
							addhostip(domain, InetAddress.getByName(ip).getAddress());
						} catch (UnknownHostException e) {
							//IGNORES ERROR
						}
						// The total is refreshed so the rebuilt list enables its next button
						// correctly. The page is reloaded at the same offset with size 20, which
						// matches HostsFragment's page size.
						HostsManager hostsMgr = HostsManager.getHostsManager();
						hostsMgr.refreshHostsTotalCount();
						hostsMgr.refreshHosts(hostsMgr.getHostOffset(), 20);
						appState.saveConfiguration();
						PageManager pgMgr = PageManager.getPageManager();
						pgMgr.setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
					}
				}
			}
		});
		
		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageManager pgMgr = PageManager.getPageManager();
				pgMgr.setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
			}
		});

		btndel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PosternApp appState = ((PosternApp)getActivity().getApplicationContext());
				// This button is enabled only when the fragment opened with an existing entry, so
				// the current Hosts is expected to be non-null here.
				delhostip(appState.getCurrHosts().getDomain());
				HostsManager hostsMgr = HostsManager.getHostsManager();
				hostsMgr.refreshHostsTotalCount();
				hostsMgr.refreshHosts(hostsMgr.getHostOffset(), 20);
				appState.saveConfiguration();
				PageManager pgMgr = PageManager.getPageManager();
				pgMgr.setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
			}
		});
		return rootView;
	}
}
