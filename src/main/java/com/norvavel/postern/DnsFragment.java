/*
 * Shows and edits the tunnel's DNS settings, which are held in native code. On creation it reads
 * the server address bytes and the auto flag through native calls and fills an EditText and a
 * CheckBox; ticking the box disables the address field. Save checks the typed address, hands the
 * flag and text back to native code, asks the application to save its configuration and then
 * switches to the proxy chain list page. Cancel switches to that page without writing anything.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;

//The DNS config fragment, through this fragment, user can edit tunnel's DNS settings

public class DnsFragment extends Fragment {
	/**
	 * Root view kept so the click listeners can look the widgets up again after onCreateView has
	 * returned.
	 */
	private View fragmentRootView;
	/**
	 * Returns the configured server address as raw bytes; InetAddress.getByAddress accepts only 4
	 * or 16 bytes.
	 */
	private native byte []getdnsserver();
	private native int getdnsisauto();
	/**
	 * isauto is passed as 1 when the checkbox is ticked and 0 otherwise.
	 */
	private native int setdns(int isauto, String server);
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dns_fragment,
				container, false);
		fragmentRootView = rootView;
		final CheckBox cb = (CheckBox)rootView.findViewById(R.id.dns_auto);
		final EditText ed = (EditText)rootView.findViewById(R.id.dns_edit);
		Button btnsave = (Button)rootView.findViewById(R.id.save_dns); 
		Button btncancel = (Button)rootView.findViewById(R.id.cancel_dns); 
		
		//The IP buffer received from native code, it is shown in the EditText
		byte []bip = getdnsserver();
		// A byte array of any other length throws UnknownHostException, so the field stays blank
		// and the view is still built.
		try {
			InetAddress dnsserver = InetAddress.getByAddress(bip);
			ed.setText(dnsserver.getHostAddress());
		} catch (UnknownHostException e1){
			//IGNORES ERROR
		}
		
		//The isauto flag received from native code, it is shown in the CheckBox
		if (getdnsisauto()!=0) {
			// In auto mode the address field cannot be edited; the click listener below keeps it
			// in step with later ticks.
			cb.setChecked(true);
			ed.setEnabled(false);
		} else {
			cb.setChecked(false);
			ed.setEnabled(true);
		}
		
		cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				EditText ed = (EditText)fragmentRootView.findViewById(R.id.dns_edit);
				if (cb.isChecked()) {
					ed.setEnabled(false);
				} else {
					ed.setEnabled(true);
				}
			}
		});
		
		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox)fragmentRootView.findViewById(R.id.dns_auto);
				EditText ed = (EditText)fragmentRootView.findViewById(R.id.dns_edit);
				// Validation runs whether or not auto is ticked, so an empty or invalid address
				// blocks saving in both modes.
				if (!PosternUtils.validateIp(ed.getText().toString().trim())) {
					Toast toast = Toast.makeText(getActivity(), 
							getActivity().getResources().getString(R.string.ip_warning), 
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					if (cb.isChecked() ) {
						setdns(1, ed.getText().toString());
					} else {
						setdns(0, ed.getText().toString());
					}
					// Saving happens only after setdns, so the new DNS values are already in
					// native code when the configuration is written.
					PosternApp appState = ((PosternApp)getActivity().getApplicationContext());
					appState.saveConfiguration();
					PageManager pgMgr = PageManager.getPageManager();
					// Save and cancel both return to the proxy chain list.
					pgMgr.setPage(getActivity(), PageManager.PAGE_PROXY_CHAIN_LIST);
				}
			}
		});
		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageManager pgMgr = PageManager.getPageManager();
				pgMgr.setPage(getActivity(), PageManager.PAGE_PROXY_CHAIN_LIST);
			}
		});
		return rootView;
	}
}
