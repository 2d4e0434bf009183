/*
 * Keeps one shared list of proxy chains, created on first request, and refills it from the native
 * enumpc method. The other methods read that list by index or name, and clear empties it.
 */
package com.norvavel.postern;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ProxyChainManager {
    private ArrayList<ProxyChain> list;

    private static ProxyChainManager instance = null;

    private ProxyChainManager() {
        list = new ArrayList<ProxyChain>();
    }

    public static ProxyChainManager getProxyChainManager() {
        if (instance == null) {
            instance = new ProxyChainManager();
        }
        return instance;
    }

    private void addProxyChain(ProxyChain pc) {
        list.add(pc);
    }

    public int getProxyChainCount() {
        return list.size();
    }

    public ProxyChain getProxyChain(int index) {
        return list.get(index);
    }

    /**
     * Linear scan that returns the first chain whose name equals name, or null if none does.
     */
    public ProxyChain getProxyChainByName(String name) {
        for (int i = 0; i < getProxyChainCount(); i++) {
            ProxyChain pc = getProxyChain(i);

            if (pc.getName().equals(name)) {
                return pc;
            }
        }

        return null;
    }

    public void clear() {
        list.clear();
    }

    /**
     * Expects a 32-bit count, then for each chain a 32-bit length followed by that many ProxyChain
     * bytes. A null result from enumpc leaves the list as it was; otherwise the list is cleared
     * first, and a chain that fails to decode ends the loop, keeping the chains added before it.
     */
    public void refreshProxyChain() {
        byte[] bytes = enumpc();
        if (bytes != null) {
            clear();
            int pcCount = PosternUtils.ntohl(bytes, 0);
            int proced = 4;
            for (int i = 0; i < pcCount; i++) {
                byte[] pcBytesLenBuf = Arrays.copyOfRange(bytes, proced, proced + 4);
                proced += 4;
                int pcBytesLen = PosternUtils.ntohl(pcBytesLenBuf, 0);
                byte[] pcBytes = Arrays.copyOfRange(bytes, proced, proced + pcBytesLen);
                proced += pcBytesLen;
                ProxyChain pc = ProxyChain.fromBytes(pcBytes);
                if (pc == null) {
                    return;
                }

                String dbg = String.format("ProxyChain %s added\n", pc.getName());
                Log.d("Postern", dbg);

                addProxyChain(pc);
            }
        }
    }

    private native byte[] enumpc();
}
