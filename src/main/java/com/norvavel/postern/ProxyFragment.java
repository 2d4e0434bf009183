/*
 * Shows every proxy chain as a tappable button, followed by one button that adds a new chain. It
 * reads the chains from the ProxyChainManager singleton in index order. Each chain button carries
 * its ProxyChain as the view tag. Tapping a chain button stores that chain in PosternApp as the
 * chain to edit. Tapping the add button stores null there instead, and both buttons then switch to
 * the proxy chain edit page.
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

import java.net.InetAddress;

public class ProxyFragment extends Fragment { 
	private void putPcIntoView(View rootView) {
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.proxy_layout);
		ProxyChainManager pcMgr = ProxyChainManager.getProxyChainManager();
		for (int i = 0; i < pcMgr.getProxyChainCount(); i++) {
            ProxyChain pc = pcMgr.getProxyChain(i);
            String dbg = String.format("ProxyChain added, idx %d\n", pc.getProxyChainId());
            Log.d("Postern", dbg);
          
            // The second text line describes only the chain's first proxy, so each listed chain
            // must hold at least one proxy.
            Proxy p = pc.getProxy(0);
            RelativeLayoutButton btn = new RelativeLayoutButton(getActivity());
            btn.setImageRes(R.drawable.ic_vpn_black);
          
            // The click handler reads the chain back from this tag, so it gets the chain of the
            // tapped button rather than a loop variable.
            btn.setTag(pc);
            // The number shown is the index plus one, so the chain at index 0 is labelled with the
            // proxy string followed by "1: " and its name.
            String text = String.format(
                    "%s%d: %s",
                    getActivity().getResources().getString(R.string.proxy_string),
                    i + 1, pc.getName());
            btn.setText1(text);
            // The address type decides the second line: a domain gives "type - domain", an IPv4
            // address gives "type - dotted address", and any other type gives "Unknown".
            if (p.getAddrType() == Proxy.PROXY_ADDR_DOMAIN) {
                text = String.format("%s - %s", p.getTypeString(), p.getDomain());
                btn.setText2(text);
            } else if (p.getAddrType() == Proxy.PROXY_ADDR_IPV4) {
                InetAddress ip = p.getIp();
                text = String.format("%s - %s", p.getTypeString(), ip.getHostAddress());
                btn.setText2(text);
            } else
                btn.setText2("Unknown");
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RelativeLayoutButton btn = (RelativeLayoutButton) v;
                    ProxyChain pc = (ProxyChain) btn.getTag();
                    PosternApp appState = 
                            (PosternApp) getActivity().getApplicationContext();
                    appState.setCurrEditPC(pc);
                    PageManager.getPageManager().setPage(
                            getActivity(), PageManager.PAGE_PROXY_CHAIN_EDIT);
                }
            }); 
            layout.addView(btn);
        }       
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.proxy_fragment, container, false);
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.proxy_layout);
		
		// Chain buttons are added before the add button, so the add button sits last in the
		// layout.
		putPcIntoView(rootView);
		Button btnAdd = new Button(getActivity());
		btnAdd.setText(R.string.addproxy);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving currEditPC null helps to
				// signal a new ProxyChain
				PosternApp appState = 
		                (PosternApp) getActivity().getApplicationContext();
				appState.setCurrEditPC(null);
				PageManager.getPageManager().setPage(
		    			getActivity(), PageManager.PAGE_PROXY_CHAIN_EDIT);
			}});
		layout.addView(btnAdd);
		
		return rootView;
	}
}
