/*
 * Fills an edit form from the first proxy of the chain that the app state holds as the current
 * edit, or leaves it empty when that chain is null and a new chain is being added. Save checks the
 * name, port and address in that order, stops at the first failure with a toast, and builds a new
 * ProxyChain with the form's proxy first and the edited chain's remaining proxies after it. Its
 * bytes go to the native setpc; on success the managers are refreshed, the configuration saved and
 * the chain list shown. Delete asks for confirmation before calling delpc with the chain's id.
 */
package com.norvavel.postern;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

//The proxy chain edit fragment. It edits the first proxy of a chain; the chain's other proxies are kept.

public class ProxyEditFragment extends Fragment {
	/**
	 * Kept so the click handlers read the form's fields as they are at click time, not as first
	 * filled.
	 */
	private View fragmentRootView;

	/**
	 * Both return 0 on success; delpc returning -2 is reported to the user as the chain being in
	 * use.
	 */
	private native int setpc(byte []pc);
	private native int delpc(int id);

	private void warn(int id) {
		Toast.makeText(getActivity(), getActivity().getResources().getString(id),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.proxy_edit, container, false);
		fragmentRootView = rootView;
		PosternApp appState = ((PosternApp)getActivity().getApplicationContext());

		// A null chain means a new one is being added, and the delete button stays disabled.
		final ProxyChain pc = appState.getCurrEditPC();

		// The spinner position is used as the proxy type value both when filling and when saving,
		// so the order of proxy_type_array has to match the type numbers.
		Spinner sptype = (Spinner)rootView.findViewById(R.id.proxy_type_spinner);
		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.proxy_type_array, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sptype.setAdapter(typeAdapter);

		Spinner spenc = (Spinner)rootView.findViewById(R.id.encryption_spinner);
		ArrayAdapter<CharSequence> encAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.encryption_array, android.R.layout.simple_spinner_item);
		encAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spenc.setAdapter(encAdapter);

		Button btnsave = (Button)rootView.findViewById(R.id.save_proxy);
		Button btncancel = (Button)rootView.findViewById(R.id.cancel);
		Button btndel = (Button)rootView.findViewById(R.id.delete);

		if (pc != null) {
			btndel.setEnabled(true);
			// A chain without a first proxy fills only its name; the remaining fields keep their
			// layout defaults.
			Proxy p = pc.getProxy(0);
			((EditText)rootView.findViewById(R.id.proxyname)).setText(pc.getName());
			if (p != null) {
				EditText edaddr = (EditText)rootView.findViewById(R.id.address);
				// A domain address shows the domain text; an IP address shows its host address,
				// and a null IP leaves the field empty.
				if (p.getAddrType() == Proxy.PROXY_ADDR_DOMAIN) {
					edaddr.setText(p.getDomain());
				} else if (p.getIp() != null) {
					edaddr.setText(p.getIp().getHostAddress());
				}
				((EditText)rootView.findViewById(R.id.port)).setText(String.valueOf(p.getPort()));
				sptype.setSelection(p.getType());
				if (p.getUsername() != null) {
					((EditText)rootView.findViewById(R.id.username)).setText(p.getUsername());
				}
				if (p.getPassword() != null) {
					((EditText)rootView.findViewById(R.id.password)).setText(p.getPassword());
				}
				// An encryption that is not in the list shows the first item.
				int pos = 0;
				// The stored encryption is matched by its text against each spinner entry; a null
				// or unknown value keeps pos at 0.
				for (int i = 0; i < encAdapter.getCount(); i++) {
					if (encAdapter.getItem(i).toString().equals(p.getEncryption())) {
						pos = i;
						break;
					}
				}
				spenc.setSelection(pos);
				((CheckBox)rootView.findViewById(R.id.ota_enable)).setChecked(p.getOta() == 1);
			}
		} else {
			btndel.setEnabled(false);
		}

		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				View v = fragmentRootView;
				// A fresh chain is built on every save; the chain being edited is never changed in
				// place.
				ProxyChain npc = new ProxyChain();
				String name = ((EditText)v.findViewById(R.id.proxyname)).getText().toString().trim();
				if (name.length() == 0) {
					warn(R.string.proxy_name_warning1);
					return;
				}
				// The name is checked for emptiness first, then setName's own check, then
				// uniqueness, each with its own warning.
				if (npc.setName(name) != 0) {
					warn(R.string.proxy_name_warning2);
					return;
				}
				ProxyChain same = ProxyChainManager.getProxyChainManager().getProxyChainByName(name);
				// A taken name passes only when its owner is the chain being edited: renaming
				// chain 3 to the name of chain 5 fails, keeping chain 3's own name passes.
				if (same != null && (pc == null || same.getProxyChainId() != pc.getProxyChainId())) {
					warn(R.string.proxy_name_warning3);
					return;
				}

				Proxy p = new Proxy();
				int port;
				try {
					// An empty or non-numeric port becomes -1 and is left to setPort's check, so
					// it shows the same warning as any other port setPort refuses.
					port = Integer.parseInt(((EditText)v.findViewById(R.id.port)).getText().toString().trim());
				} catch (NumberFormatException e) {
					port = -1;
				}
				if (p.setPort(port) != 0) {
					warn(R.string.port_warning);
					return;
				}
				String addr = ((EditText)v.findViewById(R.id.address)).getText().toString().trim();
				if (PosternUtils.validateIp(addr)) {
					p.setIp(addr);
				} else if (addr.length() == 0 || p.setDomain(addr) != 0) {
					warn(R.string.hostip_warning);
					return;
				}
				p.setType(((Spinner)v.findViewById(R.id.proxy_type_spinner)).getSelectedItemPosition());
				String username = ((EditText)v.findViewById(R.id.username)).getText().toString();
				// An empty username or password is not passed on, leaving the new Proxy's own
				// value.
				if (username.length() > 0) {
					p.setUsername(username);
				}
				String password = ((EditText)v.findViewById(R.id.password)).getText().toString();
				if (password.length() > 0) {
					p.setPassword(password);
				}
				Object enc = ((Spinner)v.findViewById(R.id.encryption_spinner)).getSelectedItem();
				if (enc != null && enc.toString().length() > 0) {
					p.setEncryption(enc.toString());
				}
				p.setOta(((CheckBox)v.findViewById(R.id.ota_enable)).isChecked());

				// The new first proxy goes before the proxies 1..n of the edited chain.
				npc.addProxy(p);
				if (pc != null) {
					npc.setProxyChainId(pc.getProxyChainId());
					// Copies from index 1 until getProxy returns null: an edited chain of 3
					// proxies becomes the form's proxy followed by the old proxies 1 and 2, and
					// the old proxy 0 is dropped.
					for (int i = 1; pc.getProxy(i) != null; i++) {
						npc.addProxy(pc.getProxy(i));
					}
				} else {
					// A new chain carries the reserved id PC_ID_RSVD instead of an existing
					// chain's id.
					npc.setProxyChainId(ProxyChain.PC_ID_RSVD);
				}
				// Any nonzero result from setpc shows the same warning as a duplicate name, and
				// nothing is saved.
				if (setpc(npc.toBytes()) != 0) {
					warn(R.string.proxy_name_warning3);
					return;
				}
				// Both managers re-read their lists from the native side before the configuration
				// is written out.
				ProxyChainManager.getProxyChainManager().refreshProxyChain();
				ProxyGroupManager.getProxyGroupManager().refreshProxyGroup();
				((PosternApp)getActivity().getApplicationContext()).saveConfiguration();
				PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_PROXY_CHAIN_LIST);
			}
		});

		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_PROXY_CHAIN_LIST);
			}
		});

		btndel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.del_proxy_confirm)
						.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// pc is non-null here, because the delete button is enabled only
								// when a chain was given.
								int ret = delpc(pc.getProxyChainId());
								if (ret == -2) {
									warn(R.string.pc_being_used);
								} else if (ret != 0) {
									warn(R.string.pc_delete_fail);
								} else {
									// Only after a 0 result are the chain list refreshed, the
									// configuration saved and the list shown; on failure the edit
									// page stays.
									ProxyChainManager.getProxyChainManager().refreshProxyChain();
									((PosternApp)getActivity().getApplicationContext()).saveConfiguration();
									PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_PROXY_CHAIN_LIST);
								}
							}
						})
						.setNegativeButton(R.string.confirm_no, null)
						.show();
			}
		});
		return rootView;
	}
}
