/*
 * Shows the bytes of one record, or of every record on one connection, in a single text view as
 * hex, as ASCII, or as hex and ASCII side by side. Whether a record or a connection is shown is
 * decided once in onCreateView from the application object, which also supplies the object itself.
 * After that the menu only changes viewMethod and redraws the same target. Only one of record and
 * conn is set, and viewWhat says which, so the redraw must follow viewWhat.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment for showing sniffer record or connection data
 *
 */
public class SnifferViewFragment extends Fragment {
	
	/**
	 * Display formats picked from the menu; hex with ASCII is the default.
	 */
	private static final int VIEW_HEX			= 0x0000;
	private static final int VIEW_ASCII			= 0x0001;
	private static final int VIEW_HEX_ASCII		= 0x0002;
	
	/**
	 * Values of viewWhat, set once in onCreateView.
	 */
	private static final int VIEW_RECORD		= 0x0000;
	private static final int VIEW_CONN			= 0x0001;
	
	private int viewMethod = VIEW_HEX_ASCII;
	private SnifferTrace.SnifferRecord record = null;
	private SnifferTrace.SnifferConn conn = null;
	private View rootView;
	private int viewWhat;
	

	/* Utility methods */
	private boolean bytePrintable(byte c){
		if(c >= 32 && c <= 126)
			return true;
		return false;
	}
	
	private String recordHexAndAscii(SnifferTrace.SnifferRecord record){
		String text = "";
		
		String ascii = "";
		// Spacer between the hex column and the ASCII column.
		String brac = "      ";
		String enter = "\n";
		
		for (int i = 0; i < record.data_len; i++) {
			// With a byte argument %02x prints the unsigned value, so -1 appears as ff.
			String t = String.format("%02x ", record.data[i]);
			text += (t);
			if(bytePrintable(record.data[i]))
				ascii += (char)record.data[i];
			else
				ascii += ".";
			
			// A line closes after every 16 bytes or at the last byte: 20 bytes give one line of 16
			// hex values and 16 characters, then one of 4 and 4.
			if((i+1) % 16 == 0 || (i+1 == record.data_len)){
				text += (brac+ascii+enter);
				ascii = "";
			}
		}
		
		return text;
	}
	
	private String recordHex(SnifferTrace.SnifferRecord record){
		String text = "";		
		String enter = "\n";
		
		for (int i = 0; i < record.data_len; i++) {
			String t = String.format("%02x ", record.data[i]);
			text += (t);
			// Same 16 values per line as the combined view, without an ASCII column.
			if((i+1) % 16 == 0 || (i+1 == record.data_len)){
				text += (enter);
			}
		}
		return text;
	}
	
	private String recordAscii(SnifferTrace.SnifferRecord record){
		String text = "";
		
		for (int i = 0; i < record.data_len; i++) {
			// CR and LF are kept so line breaks in the data show as line breaks; other unprintable
			// bytes become dots.
			if(bytePrintable(record.data[i]) || record.data[i] == '\r' || record.data[i] == '\n')
				text += (char)record.data[i];
			else
				text += ".";
		}
		return text;
	}
	
	
	/* HEX and ASCII helpers */
	
	private void updateSnifferRecordHexAndAscii(){
		
		// All three formats write into the same sniffer_packet view and replace its whole text.
		TextView textView = (TextView)rootView.findViewById(R.id.sniffer_packet);
		textView.setText(recordHexAndAscii(record));
	}
	
	private void updateSnifferRecordHex(){
		
		TextView textView = (TextView)rootView.findViewById(R.id.sniffer_packet);
		textView.setText(recordHex(record));
		
	}
	
	private void updateSnifferRecordAscii(){
		TextView textView = (TextView)rootView.findViewById(R.id.sniffer_packet);
		textView.setText(recordAscii(record));
	}
	
	private void updateSnifferRecord(){
		
		// An unknown viewMethod leaves the text unchanged.
		switch (viewMethod) {
		case VIEW_HEX:
			updateSnifferRecordHex();
			break;
		case VIEW_ASCII:
			updateSnifferRecordAscii();
			break;
		case VIEW_HEX_ASCII:
			updateSnifferRecordHexAndAscii();
			break;
		default:
			break;
		}
		 
	}
	

	private void updateSnifferConnHexAndAscii(){
		
		TextView textView = (TextView)rootView.findViewById(R.id.sniffer_packet);
		String text = "";
		// Records appear in conn.records order, which is buffer order; each is headed Send for
		// uplink or Recv for downlink.
		for (int i = 0; i < conn.records.size(); i++) {
			SnifferTrace.SnifferRecord record = conn.records.get(i);
			if(record.dir == SnifferTrace.SnifferRecord.VPROXY_DIR_UPLINK)
				text += ("\nSend:\n");
			else
				text += ("\nRecv:\n");
			text += recordHexAndAscii(record);
		}

		textView.setText(text);
	}
	
	private void updateSnifferConnHex(){
		
		TextView textView = (TextView)rootView.findViewById(R.id.sniffer_packet);
		String text = "";
		for (int i = 0; i < conn.records.size(); i++) {
			SnifferTrace.SnifferRecord record = conn.records.get(i);
			if(record.dir == SnifferTrace.SnifferRecord.VPROXY_DIR_UPLINK)
				text += ("Send:\n");
			else
				text += ("Recv:\n");
			text += recordHex(record);
		}
		textView.setText(text);
		
	}
	
	private void updateSnifferConnAscii(){
		TextView textView = (TextView)rootView.findViewById(R.id.sniffer_packet);
		String text = "";
		for (int i = 0; i < conn.records.size(); i++) {
			SnifferTrace.SnifferRecord record = conn.records.get(i);
			if(record.dir == SnifferTrace.SnifferRecord.VPROXY_DIR_UPLINK)
				text += ("Send:\n");
			else
				text += ("Recv:\n");
			text += recordAscii(record);
		}
		textView.setText(text);
	}
	
	private void updateSnifferConn(){
		
		switch (viewMethod) {
		case VIEW_HEX:
			updateSnifferConnHex();
			break;
		case VIEW_ASCII:
			updateSnifferConnAscii();
			break;
		case VIEW_HEX_ASCII:
			updateSnifferConnHexAndAscii();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sniffer_view, menu);
		super.onCreateOptionsMenu(menu, inflater); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.view_hex:
			// Only the format changes here; the redraw happens after the switch.
			viewMethod = VIEW_HEX;
			break;
		case R.id.view_ascii:
			viewMethod = VIEW_ASCII;
			break;
		case R.id.view_hex_ascii:
			viewMethod = VIEW_HEX_ASCII;
			break;
		default:
			// Other items go to the superclass and cause no redraw.
			return super.onOptionsItemSelected(item);
		}
		
		// viewWhat picks which of record or conn is redrawn in the new format.
		if(viewWhat == VIEW_RECORD){
			updateSnifferRecord();
		} else {
			updateSnifferConn();
		}
		
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sniffer_view, container, false);
		PosternApp app = (PosternApp)getActivity().getApplicationContext();
		
		// Must be set before the update calls, which find the text view through it.
		this.rootView = rootView;
		// The application's flag decides whether a record or a connection is fetched and shown.
		if(app.getIsSnifferRecord()){
			this.record = app.getCurrSnifferRecord();
			viewWhat = VIEW_RECORD;
			updateSnifferRecord();
		} else {
			this.conn = app.getCurrSnifferConn();
			viewWhat = VIEW_CONN;
			updateSnifferConn();
		}
		
		
		this.setHasOptionsMenu(true);
		
		return rootView;		
	}

}
