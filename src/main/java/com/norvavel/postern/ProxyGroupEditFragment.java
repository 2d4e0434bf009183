/*
 * Shows one proxy group for editing and hands the chosen option back to native code. onCreateView
 * reads the current edit group from PosternApp, shows its name read-only, fills a spinner with one
 * label per option in option order and preselects the group's current selection. backPressed must
 * run after onCreateView, because it needs the saved root view. It passes the group name and
 * spinner position to setproxygroup, then reloads every group through ProxyGroupManager and saves
 * the configuration.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class ProxyGroupEditFragment extends Fragment {
	/**
	 * Kept so backPressed can find the spinner; null until onCreateView runs.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.proxy_group_edit_fragment, container, false);

		EditText editProxyGroupName = (EditText)rootView.findViewById(R.id.proxy_group_name);
		Spinner spinnerOptions = (Spinner)rootView.findViewById(R.id.proxy_group_option_spinner);

		PosternApp app_state = (PosternApp) getActivity().getApplicationContext();
		ProxyGroup pg = app_state.getCurrEditPG();

		editProxyGroupName.setText(pg.getPgname());
		editProxyGroupName.setEnabled(false);

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
		            getActivity(),
		            android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Spinner positions equal option indices because entries are added one per option in
		// order, so the selected position can be sent as an option index.
		for(int i = 0; i < pg.getOptionCount(); i++) {
			ProxyGroupOption option = pg.getOption(i);
			String str = getActivity().getResources().getString(option.getStringID());

			/* proxy, proxy with sniffer and smart options also show the proxy name */
			if(ProxyGroup.needProxy(option.action)) {
				str += ": " + option.pcname;
			}
			adapter.add(str);
		}
		spinnerOptions.setAdapter(adapter);

		spinnerOptions.setSelection(pg.getSelect());

		return rootView;
	}

	public void backPressed() {
		Spinner spinnerOptions = (Spinner)rootView.findViewById(R.id.proxy_group_option_spinner);
		PosternApp app_state = (PosternApp) getActivity().getApplicationContext();
		ProxyGroup pg = app_state.getCurrEditPG();

		setproxygroup(pg.getPgname(), spinnerOptions.getSelectedItemPosition());

		ProxyGroupManager.getProxyGroupManager().refreshProxyGroup();
		app_state.saveConfiguration();
	}

	private native int setproxygroup(String pgName, int index);
}
