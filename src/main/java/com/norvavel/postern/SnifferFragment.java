/*
 * Lists a captured traffic trace either with one row per data record or with one row per
 * connection, and opens the detail page for the tapped row. The trace bytes come from the native
 * enumstrace call and are parsed by SnifferTrace.fromBytes. The parsed trace is cached on the
 * application object, so later listings reuse it until a refresh is asked for. snifferListWay
 * remembers which listing is on screen, so choosing the listing already shown does not rebuild its
 * rows. onCreateView must run before any listing method, because those methods find the row
 * container through fragmentRootView.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Fragment for listing sniffer records or connections
 *
 */
public class SnifferFragment extends Fragment {

	
	/**
	 * Listing modes held in snifferListWay; NONE means no rows have been built yet, so either
	 * listing will rebuild.
	 */
	private static final int SNIFFER_LIST_NONE		= 0x0000;
	private static final int SNIFFER_LIST_RECORD	= 0x0001;
	private static final int SNIFFER_LIST_CONN		= 0x0002;
	/**
	 * Root view inflated in onCreateView; both listing methods look up the row container through
	 * it.
	 */
	private View fragmentRootView;
	
	private int snifferListWay = SNIFFER_LIST_NONE;
	
	/**
	 * judge a char if printable
	 * @param c
	 * @return
	 */
	private boolean bytePrintable(byte c){
		// Printable ASCII is 32 (space) through 126; Java bytes are signed, so values above 127
		// arrive negative and also count as unprintable.
		if(c >= 32 && c <= 126)
			return true;
		return false;
	}
	
	
	/**
	 * get first 8 bytes as ascii or '.', then add "  ..."  
	 * @param btn
	 * @param record
	 */
	private void setRecordBtnText2(RelativeLayoutButton btn, SnifferTrace.SnifferRecord record){
		
		String text = "";
		
		// The preview is capped at 8 bytes; a 3-byte record 'a','b',0x0a yields "ab." and then
		// "ab.  ...".
		int num = record.data_len > 8 ? 8: record.data_len;
		for (int i = 0; i < num; i++) {
			if(bytePrintable(record.data[i]))
				text += (char)record.data[i];
			else
				text += ".";
		}
		text += "  ...";
		btn.setText2(text);
	}
	
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies the refresh, record and connection items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.sniffer_list, menu);
        super.onCreateOptionsMenu(menu, inflater); 
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sniffer_refresh:
			// Refresh re-reads the trace from the native side and rebuilds whichever listing is
			// current.
			refreshSnifferTrace(true);
			return true;
		case R.id.sniffer_record:
			// Passing false rebuilds only if the record listing is not already on screen.
			setViewByRecord(false);
			return true;
		case R.id.sniffer_conn:
			setViewByConn(false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * get the SnifferTrace object
	 * @param refresh if refresh prev stored now 
	 * @return SnifferTrace object
	 */
	private SnifferTrace getSnifferTrace(boolean refresh){
		
		// The parsed trace lives on the application context, so it outlives this fragment's view
		// and is reachable from the detail page.
		PosternApp app = (PosternApp)getActivity().getApplicationContext();		
		SnifferTrace snifferTrace = app.getCurrSnifferTrace();
		
		// The native side is called only when nothing is cached or a refresh is requested;
		// otherwise the cached trace is returned as is.
		if(snifferTrace == null || refresh){
			byte[] bytes = enumstrace();
			if(bytes == null){
				// On failure the cached trace is left untouched and null tells the caller to show
				// the failure toast.
				return null;
			}
			
			snifferTrace = SnifferTrace.fromBytes(bytes);
			if(snifferTrace == null){
				Log.d("Postern", "SnifferTrace.fromBytes failed");
				return null;
			}			
		} 
		
		app.setCurrSnifferTrace(snifferTrace);
		
		return snifferTrace;
		
	}
	
	/**
	 * retrieve and refresh sniffer trace list
	 * @param refresh if refresh currently
	 */
	private void refreshSnifferTrace(boolean refresh){
		
		SnifferTrace snifferTrace = getSnifferTrace(refresh);
		
		if(snifferTrace == null){
			// A null trace means either enumstrace returned null or the bytes did not parse.
			Toast.makeText(this.getActivity(), this.getActivity().getResources().getString(R.string.sniffer_fail), Toast.LENGTH_LONG).show();
		} else {			
			//show them per previous way
			if(snifferListWay == SNIFFER_LIST_CONN){
				// Only the connection mode keeps the connection listing; NONE and RECORD both fall
				// to the record listing, so the first display is by record.
				setViewByConn(refresh);
			} else {
				setViewByRecord(refresh);
			}
		}
	}
	
	/**
	 * show sniffer records, clicking a record will show a sniffer view fragment
	 * @param refresh if refresh prevs
	 */
	private void setViewByRecord(boolean refresh){
				
		PosternApp app = (PosternApp)getActivity().getApplicationContext();		
		SnifferTrace snifferTrace = app.getCurrSnifferTrace();
		
		final LinearLayout layout = (LinearLayout)fragmentRootView.findViewById(R.id.sniffer_layout);
		
		// Rows are rebuilt only when a trace exists and either a refresh was asked for or the mode
		// is changing; picking records while records are shown does nothing.
		if(snifferTrace != null && (refresh || snifferListWay != SNIFFER_LIST_RECORD)){
			//remove all views under layout
			layout.removeAllViews();
			
			// One row per record in trace order; the remote side of each row comes from the
			// record's connection.
			for (int i = 0; i < snifferTrace.records.size(); i++) {
				SnifferTrace.SnifferRecord record = snifferTrace.records.get(i);
				SnifferTrace.SnifferConn conn = record.conn;
								
				RelativeLayoutButton btn = new RelativeLayoutButton(this.getActivity());
				
				String localAddr, remoteAddr;
				// The local side is shown as a label plus the connection's downPort; downIp is not
				// displayed.
				localAddr = String.format("%s:%d", this.getActivity().getResources().getString(R.string.sniffer_local), conn.downPort);
				// Parsed connections are always DOMAIN or IPV4, so in the else branch remoteIp is
				// set.
				if(conn.addrType == SnifferTrace.SnifferConn.ADDR_DOMAIN){
					remoteAddr = String.format("%s:%d", conn.remoteDomain, conn.remotePort);
				} else {
					remoteAddr = String.format("%s:%d", conn.remoteIp.getHostAddress(), conn.remotePort);
				}
				
				String text;
				// The arrow follows the data direction: uplink reads local-->remote, downlink
				// reads remote-->local.
				if(record.dir == SnifferTrace.SnifferRecord.VPROXY_DIR_UPLINK){
					text = String.format("%s-->%s", localAddr, remoteAddr);
				} else {
					text = String.format("%s-->%s", remoteAddr, localAddr);
				}
				
				// The record is stored on the row as its tag, so the click handler gets it back
				// without an index lookup.
				btn.setTag(record);
				btn.setText1(text);
				btn.setImageRes(R.drawable.ic_sniffer_black);
				this.setRecordBtnText2(btn, record);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						RelativeLayoutButton btn = (RelativeLayoutButton)v;
						SnifferTrace.SnifferRecord record = (SnifferTrace.SnifferRecord)btn.getTag();

						PosternApp app = (PosternApp)getActivity().getApplicationContext();		
						// The chosen record is handed to the detail page through the application
						// object before PageManager switches pages.
						app.setCurrSnifferRecord(record);
						PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_SNIFFER_DETAIL);
					}
				});
				
				layout.addView(btn);
				
			}
			snifferListWay = SNIFFER_LIST_RECORD;
		}

	}
	
	/**
	 * show sniffer connection, clicking a connection will show a list of records per direction
	 * @param refresh if refresh
	 */
	private void setViewByConn(boolean refresh){
		
		PosternApp app = (PosternApp)getActivity().getApplicationContext();		
		SnifferTrace snifferTrace = app.getCurrSnifferTrace();
		
		final LinearLayout layout = (LinearLayout)fragmentRootView.findViewById(R.id.sniffer_layout);
		
		if(snifferTrace != null && (refresh || snifferListWay != SNIFFER_LIST_CONN)){
			//remove all views under layout
			layout.removeAllViews();
			
			// One row per connection; a connection carries both directions, hence the two-way
			// arrow.
			for (int i = 0; i < snifferTrace.conns.size(); i++) {
				SnifferTrace.SnifferConn conn = snifferTrace.conns.get(i);
								
				RelativeLayoutButton btn = new RelativeLayoutButton(this.getActivity());
				
				String localAddr, remoteAddr;
				localAddr = String.format("%s:%d", this.getActivity().getResources().getString(R.string.sniffer_local), conn.downPort);
				if(conn.addrType == SnifferTrace.SnifferConn.ADDR_DOMAIN){
					remoteAddr = String.format("%s:%d", conn.remoteDomain, conn.remotePort);
				} else {
					remoteAddr = String.format("%s:%d", conn.remoteIp.getHostAddress(), conn.remotePort);
				}
				
				String text;
				text = String.format("%s<---->%s", localAddr, remoteAddr);
				
				btn.setTag(conn);
				btn.setText1(text);
				btn.setImageRes(R.drawable.ic_sniffer_black);
				
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						RelativeLayoutButton btn = (RelativeLayoutButton)v;
						SnifferTrace.SnifferConn conn = (SnifferTrace.SnifferConn)btn.getTag();

						PosternApp app = (PosternApp)getActivity().getApplicationContext();		
						// The detail page receives the whole connection and can show all of its
						// records.
						app.setCurrSnifferConn(conn);
						PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_SNIFFER_DETAIL);
					}
				});
				
				layout.addView(btn);
			}
			snifferListWay = SNIFFER_LIST_CONN;
		}		
		
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.sniffer_fragment, container, false);
    	
    	//save the links for later use
    	fragmentRootView = rootView;
    	// A freshly inflated view has no rows, so the mode is reset; with the old mode kept, the
    	// check in the listing methods would skip the rebuild and leave the list empty.
    	snifferListWay = SNIFFER_LIST_NONE;
    	
    	// false reuses a cached trace when there is one, so enumstrace is called only if nothing
    	// has been parsed yet.
    	refreshSnifferTrace(false);
		setHasOptionsMenu(true);
		
		return rootView;
	}
    
    /* Native methods */
    
    private native byte[] enumstrace();
   
    
}//SnifferFragment
