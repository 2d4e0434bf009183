/*
 * Holds the app-wide list of proxy groups in one lazily created instance. refreshProxyGroup
 * replaces the list with groups decoded from the byte array returned by the native enumpg. The
 * fragments then read the list by index, or look up a group by name.
 */
package com.norvavel.postern;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ProxyGroupManager {
	private static ProxyGroupManager instance = null;
	private ArrayList<ProxyGroup> list;

	private ProxyGroupManager() {
		list = new ArrayList<ProxyGroup>();
	}

	public static ProxyGroupManager getProxyGroupManager() {
		if(instance == null) {
			instance = new ProxyGroupManager();
		}
		return instance;
	}

	public void addProxyGroup(ProxyGroup pg) {
		list.add(pg);
	}

	public int getProxyGroupCount() {
		return list.size();
	}

	public ProxyGroup getProxyGroup(int index) {
		return list.get(index);
	}

	public ProxyGroup getProxyGroupByName(String name) {
		for(int i = 0; i < getProxyGroupCount(); i++) {
			ProxyGroup pg = getProxyGroup(i);

			if(pg.getPgname().equals(name)) {
				return pg;
			}
		}
		return null;
	}

	public void clear() {
		list.clear();
	}

	public void refreshProxyGroup() {
		byte[] result = enumpg();
		// A null result leaves the current list untouched, because clear runs only after this
		// check.
		if(result == null) {
			return;
		}
		clear();
		// Layout: a 4-byte group count, then for each group a 4-byte length followed by that many
		// bytes for ProxyGroup.deserialize.
		int pgCount =  PosternUtils.ntohl(result, 0);

		int proced = 4;
		for(int i = 0; i < pgCount; i++) {
			byte[] pgBytesLenBuf = Arrays.copyOfRange(result, proced, proced + 4);
			proced += 4;

			int pgBytesLen = PosternUtils.ntohl(pgBytesLenBuf, 0);
			byte[] pgBytes = Arrays.copyOfRange(result, proced, proced + pgBytesLen);
			proced += pgBytesLen;

			ProxyGroup pg = ProxyGroup.deserialize(pgBytes);
			// A group that fails to decode ends the refresh, so the list keeps only the groups
			// decoded before it.
			if(pg == null) {
				return;
			}

			String dbg = String.format("ProxyGroup %s added\n", pg.getPgname());
			Log.d("Postern", dbg);

			addProxyGroup(pg);
		}
	}

	private native byte[] enumpg();
}
