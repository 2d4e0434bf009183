/*
 * Holds one shared page of Hosts decoded from native code, along with the page offset and the
 * total mapping count used for paging. refreshHosts asks native code for up to count entries from
 * offset and decodes the buffer it returns. The buffer is a 4-byte entry count read with
 * PosternUtils.ntohl, followed by length-prefixed Hosts records. refreshHostsTotalCount reads the
 * total separately. The fragments change the offset, call these refreshes and then rebuild the
 * list from the cache.
 */
package com.norvavel.postern;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

//The manager for Hosts JAVA object, as a bridge between Hosts JAVA object and native code struct

public class HostsManager {
	private ArrayList<Hosts> list;
	/**
	 * Created on the first getHostsManager call and shared by every fragment afterwards.
	 */
	private static HostsManager instance = null;
	/**
	 * Set only by refreshHostsTotalCount, so it stays 0 until that method is first called.
	 */
	private int hostipTotalCount;
	private int hostipOffset;

	private native byte []enumhosts(int offset, int numLimit);
	private native int gethostscount();

	private HostsManager() {
		list = new ArrayList<Hosts>();
		hostipOffset = 0;
	}

	
	public static HostsManager getHostsManager() {
		if (instance == null) {
			instance = new HostsManager();
		}
		return instance;
	}

	public void addHosts(Hosts h) {
		list.add(h);
	}

	public int getHostsCount() {
		return list.size();
	}

	public Hosts getHosts(int index) {
		return list.get(index);
	}

	
	public void clear() {
		list.clear();
	}

	public void setHostOffset(int offset) {
		hostipOffset = offset;
	}

	public int getHostOffset() {
		return hostipOffset;
	}

	
	public int getHostsTotalCount() {
		return hostipTotalCount;
	}

	public void refreshHostsTotalCount() {
		hostipTotalCount = gethostscount();
	}

	//Refill cached JAVA Hosts objects
	public void refreshHosts(int offset, int count) {
		int proced = 0;
		byte []bytes = enumhosts(offset, count);
		// A null buffer leaves the previous cache untouched.
		if (bytes!=null) {
			clear();
			byte []hostsBytesLenBuf;
			int hostsBytesLen;
			byte []hostsBytes;
			int hostsCount = PosternUtils.ntohl(bytes, 0);
			proced += 4;
			Hosts h;
			// Each record is a 4-byte length followed by that many bytes, in the layout
			// Hosts.deserialize reads. For example, 4 IP bytes, a length byte, a 10-byte domain
			// and its terminating zero give a length of 16.
			for (int i=0;i<hostsCount;i++) {
				hostsBytesLenBuf = Arrays.copyOfRange(bytes, proced, proced+4);
				proced += 4;
				hostsBytesLen = PosternUtils.ntohl(hostsBytesLenBuf, 0);
				hostsBytes = Arrays.copyOfRange(bytes, proced, proced + hostsBytesLen);
				proced += hostsBytesLen;
				h = Hosts.deserialize(hostsBytes);
				// A record that fails to decode ends the loop, and the entries decoded before it
				// stay in the cache.
				if (h==null) 
					return;
				String dbg = String.format("Hosts %s-->%s added\n", h.getDomain(), h.getIp().getHostAddress());
				Log.d("Postern",dbg);
				addHosts(h);
			}
		} else {
			Log.d("Postern", "enumhosts return null\n");
		}
	}
}
