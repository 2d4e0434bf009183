/*
 * Keeps an ordered list of Proxy objects under a numeric id and a name, and serializes them as one
 * record. toBytes writes a 4-byte big-endian id, a length byte counting the name plus its trailing
 * NUL, the name and NUL, a proxy count byte, and then each proxy record after a 2-byte big-endian
 * length. fromBytes checks bounds before each section, rebuilds the proxies through
 * Proxy.fromBytes, and returns null instead of a partial chain.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ProxyChain {
    /**
     * toBytes writes this reserved id as FF FF FF FF, the same bytes the general branch produces
     * for -1.
     */
    public static final int PC_ID_RSVD = -1;
    private int pID;
    private String pcname;
    /**
     * Counter maintained beside pList by addProxy and delProxy; toBytes writes it as the single
     * count byte, and getProxy uses it as the index bound.
     */
    private byte pCount;
    private List<Proxy> pList;

    public ProxyChain() {
        pCount = 0;
        pList = new ArrayList<Proxy>(8);
    }

    public void setProxyChainId(int id) {
        pID = id;
    }

    public int getProxyChainId() {
        return pID;
    }

    public int setName(String name) {
        // Caps the name at 31 UTF-8 bytes, so the serialized length with its NUL stays at most 32.
        if (name.getBytes(StandardCharsets.UTF_8).length >= 32) {
            return -1;
        }
        pcname = name;
        return 0;
    }

    public String getName() {
        return pcname;
    }

    public void addProxy(Proxy p) {
        pList.add(p);
        pCount++;
    }

    public void delProxy(Proxy p) {
        pList.remove(p);
        pCount--;
    }

    public Proxy getProxy(int idx) {
        if (idx >= pCount) {
            return null;
        }
        return pList.get(idx);
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        byte[] fourByte = new byte[4];
        byte[] twoByte = new byte[2];

        if (pID != PC_ID_RSVD) {
            fourByte[3] = (byte)(pID & 0xFF);
            fourByte[2] = (byte)((pID >> 8) & 0xFF);
            fourByte[1] = (byte)((pID >> 16) & 0xFF);
            fourByte[0] = (byte)((pID >> 24) & 0xFF);
        } else {
            fourByte[0] = (byte)0xFF;
            fourByte[1] = (byte)0xFF;
            fourByte[2] = (byte)0xFF;
            fourByte[3] = (byte)0xFF;
        }
        bStream.write(fourByte, 0, fourByte.length);

        // name length includes the trailing NUL
        byte[] bPcname2 = pcname.getBytes(StandardCharsets.UTF_8);
        bStream.write(bPcname2.length + 1);
        byte[] bPcname = new byte[bPcname2.length + 1];
        for (int i = 0; i < bPcname2.length; i++) {
            bPcname[i] = bPcname2[i];
        }
        bPcname[bPcname2.length] = 0;
        bStream.write(bPcname, 0, bPcname.length);
        bStream.write(pCount);

        // Each proxy record is preceded by its length in two big-endian bytes; for example, a
        // 16-byte record gets 00 10.
        for (byte i = 0; i < pList.size(); i++) {
            Proxy p = pList.get(i);
            byte[] buf = p.toBytes();
            twoByte[0] = (byte)((buf.length >> 8) & 0xFF);
            twoByte[1] = (byte)(buf.length & 0xFF);
            bStream.write(twoByte, 0, twoByte.length);
            bStream.write(buf, 0, buf.length);
        }

        return bStream.toByteArray();
    }

    public static ProxyChain fromBytes(byte[] buf) {
        ProxyChain ret;

        if (buf.length < 5) {
            return null;
        }

        ret = new ProxyChain();

        int byte0 = buf[0] & 0xFF;
        int byte1 = buf[1] & 0xFF;
        int byte2 = buf[2] & 0xFF;
        int byte3 = buf[3] & 0xFF;
        ret.pID = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

        // Example: name "ab" gives buf[4] = 3, the text at offsets 5 and 6, its NUL at 7 and the
        // proxy count at 8, which is pcnameLen + 5.
        int pcnameLen = buf[4];
        if (pcnameLen <= 1 || (pcnameLen + 5) > buf.length) {
            return null;
        }

        // Decoding pcnameLen - 1 bytes leaves out the trailing NUL.
        ret.setName(new String(buf, 5, pcnameLen - 1, StandardCharsets.UTF_8));

        if ((pcnameLen + 6) > buf.length) {
            return null;
        }

        int proxyCount = buf[pcnameLen + 5];

        int proced = pcnameLen + 6;
        // A cut-off length field, a record running past the end or a proxy Proxy.fromBytes rejects
        // makes the whole result null.
        for (int i = 0; i < proxyCount; i++) {
            if (proced >= buf.length) {
                return null;
            }

            byte0 = buf[proced];
            byte1 = buf[proced + 1];

            int pLength = ((byte0 & 0xFF) << 8) | (byte1 & 0xFF);

            proced += 2;
            if ((proced + pLength) > buf.length) {
                return null;
            }

            byte[] sub = new byte[pLength];
            for (int j = 0; j < pLength; j++) {
                sub[j] = buf[proced + j];
            }

            Proxy p = Proxy.fromBytes(sub);
            if (p == null) {
                return null;
            }

            proced += pLength;
            ret.addProxy(p);
        }

        return ret;
    }
}
