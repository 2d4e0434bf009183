/*
 * Holds one proxy endpoint (a domain or IPv4 address, port, numeric protocol type, optional
 * username, password and encryption name, and an OTA flag) and converts it to and from a compact
 * byte record. The length-checked setters return -1 and leave the field unchanged when input is
 * too long. setDomain and setIp each set addrType, which decides whether toBytes and
 * getHostPortString use domain or ip. toBytes writes addrType, address length, address, big-endian
 * port, type, three length-prefixed UTF-8 strings and a 4-byte OTA value, and fromBytes reads that
 * same layout back.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class Proxy {
    public static final int PROXY_TYPE_SSH2 = 0x00;
    public static final int PROXY_TYPE_SHADOWSOCKS = 0x01;
    public static final int PROXY_TYPE_SOCKS5 = 0x02;
    public static final int PROXY_TYPE_HTTPS = 0x03;
    public static final int PROXY_TYPE_GFWPRESS = 0x04;
    public static final int PROXY_TYPE_INVALID = 0x05;

    public static final byte PROXY_ADDR_DOMAIN = 0x01;
    public static final byte PROXY_ADDR_IPV4 = 0x02;
    public static final byte PROXY_ADDR_IPV6 = 0x03;
    public static final byte PROXY_ADDR_INVALID = 0x04;

    /**
     * Starts as PROXY_ADDR_INVALID, so toBytes returns null and getHostPortString gives "Unknown"
     * until setDomain or setIp succeeds; whichever of those ran last decides the address used.
     */
    private byte addrType = PROXY_ADDR_INVALID;
    private String domain = null;
    private InetAddress ip = null;
    private int port = 0;
    private int type = PROXY_TYPE_SSH2;
    private String username = null;
    private String password = null;
    private String encryption = null;
    /**
     * Kept at 0 or 1 by setOta; toBytes writes it as four bytes and fromBytes uses only its lowest
     * bit.
     */
    private int ota = 0;

    /**
     * These are upper bounds on String.length() for the setters below; 0xFF is also the largest
     * value of the one-byte length prefix toBytes writes before each field.
     */
    private static final int PROXY_USERNAME_MAX = 0xFF;
    private static final int PROXY_PASSWORD_MAX = 0xFF;
    private static final int PROXY_DOMAIN_MAX = 0xFF;
    private static final int PROXY_ENCRYPTION_MAX = 0xFF;

    public byte getAddrType() {
        return addrType;
    }

    /**
     * Returns -1 and keeps the previous domain when d has more than 255 chars; on success returns
     * 0 and switches addrType to domain, so toBytes ignores any ip set before. A null d throws
     * NullPointerException.
     */
    public int setDomain(String d) {
        if (d.length() > PROXY_DOMAIN_MAX) {
            return -1;
        } else {
            domain = d;
            addrType = PROXY_ADDR_DOMAIN;
            return 0;
        }
    }

    public String getDomain() {
        return domain;
    }

    /**
     * The string is resolved with InetAddress.getByName only after PosternUtils.validateIp accepts
     * it; if either step fails it returns false and leaves ip and addrType unchanged.
     */
    public boolean setIp(String i) {
        if (!PosternUtils.validateIp(i)) {
            return false;
        } else {
            try {
                ip = InetAddress.getByName(i);
                addrType = PROXY_ADDR_IPV4;
                return true;
            } catch (UnknownHostException e) {
                return false;
            }
        }
    }

    /**
     * Stores a without any check and marks it as IPv4, as fromBytes does with its four decoded
     * bytes.
     */
    public void setIp(InetAddress a) {
        ip = a;
        addrType = PROXY_ADDR_IPV4;
    }

    public InetAddress getIp() {
        return ip;
    }

    /**
     * Accepts 0 through 65534; negatives and 0xFFFF itself return -1 and leave the port unchanged.
     */
    public int setPort(int p) {
        if (p < 0 || p >= 0xFFFF) {
            return -1;
        } else {
            port = p;
            return 0;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * No range check here; fromBytes rejects codes of PROXY_TYPE_INVALID or above before calling
     * it.
     */
    public void setType(int t) {
        type = t;
    }

    public int getType() {
        return type;
    }

    /**
     * Gives labels only for the five known type codes; any other value, PROXY_TYPE_INVALID
     * included, yields null.
     */
    public String getTypeString() {
        switch (type) {
            case PROXY_TYPE_SSH2:
                return "SSH2";
            case PROXY_TYPE_SHADOWSOCKS:
                return "Shadowsocks";
            case PROXY_TYPE_SOCKS5:
                return "SOCKS5";
            case PROXY_TYPE_HTTPS:
                return "HTTPS";
            case PROXY_TYPE_GFWPRESS:
                return "GFW.press";
            default:
                return null;
        }
    }

    public int setUsername(String username) {
        if (username.length() > PROXY_USERNAME_MAX) {
            return -1;
        } else {
            this.username = username;
            return 0;
        }
    }

    public String getUsername() {
        return username;
    }

    public int setPassword(String password) {
        if (password.length() > PROXY_PASSWORD_MAX) {
            return -1;
        } else {
            this.password = password;
            return 0;
        }
    }

    public String getPassword() {
        return password;
    }

    public int setEncryption(String encryption) {
        if (encryption.length() > PROXY_ENCRYPTION_MAX) {
            return -1;
        } else {
            this.encryption = encryption;
            return 0;
        }
    }

    public String getEncryption() {
        return encryption;
    }

    public String getHostPortString() {
        if (getAddrType() == PROXY_ADDR_DOMAIN) {
            return String.format("%s:%d", getDomain(), getPort());
        } else if (getAddrType() == PROXY_ADDR_IPV4) {
            InetAddress ip = getIp();
            return String.format("%s:%d", ip.getHostAddress(), getPort());
        } else {
            return "Unknown";
        }
    }

    public int getOta() {
        return ota;
    }

    public void setOta(boolean o) {
        if (o) {
            ota = 1;
        } else {
            ota = 0;
        }
    }

    /**
     * Example: domain "a.io", port 1080, type SOCKS5, no strings set and OTA off give 01 04 'a'
     * '.' 'i' 'o' 04 38 02 00 00 00 00 00 00 00, which is 16 bytes.
     */
    public byte[] toBytes() {
        // IPv6 has no encoding here, so no record is built for it.
        if (addrType == PROXY_ADDR_INVALID || addrType == PROXY_ADDR_IPV6) {
            return null;
        }

        byte addrLen;

        if (addrType == PROXY_ADDR_IPV4) {
            addrLen = 4;
        } else {
            addrLen = (byte)domain.getBytes(StandardCharsets.UTF_8).length;
        }

        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bStream.write(addrType);
        bStream.write(addrLen);

        byte[] bDomain;
        if (addrType == PROXY_ADDR_IPV4) {
            byte[] ipv4 = ip.getAddress();
            bStream.write(ipv4, 0, ipv4.length);
        } else {
            bDomain = domain.getBytes(StandardCharsets.UTF_8);
            bStream.write(bDomain, 0, bDomain.length);
        }

        // The port goes high byte first, so 1080 (0x0438) is written as 04 38.
        byte[] bPort = new byte[2];
        bPort[0] = (byte)((port >> 8) & 0xFF);
        bPort[1] = (byte)(port & 0xFF);
        bStream.write(bPort, 0, bPort.length);

        bStream.write(type);

        // Each optional string is one length byte followed by its UTF-8 bytes; null writes just a
        // 0 length, which fromBytes reads back as null.
        if (username != null) {
            byte[] un = username.getBytes(StandardCharsets.UTF_8);
            bStream.write((byte)un.length);
            bStream.write(un, 0, un.length);
        } else {
            bStream.write(0);
        }

        if (password != null) {
            byte[] pw = password.getBytes(StandardCharsets.UTF_8);
            bStream.write((byte)pw.length);
            bStream.write(pw, 0, pw.length);
        } else {
            bStream.write(0);
        }

        if (encryption != null) {
            byte[] enc = encryption.getBytes(StandardCharsets.UTF_8);
            bStream.write((byte)enc.length);
            bStream.write(enc, 0, enc.length);
        } else {
            bStream.write(0);
        }

        // OTA flag as a big-endian 32-bit value
        byte[] fourByte = new byte[4];
        fourByte[3] = (byte)(ota & 0xFF);
        fourByte[2] = (byte)((ota >> 8) & 0xFF);
        fourByte[1] = (byte)((ota >> 16) & 0xFF);
        fourByte[0] = (byte)((ota >> 24) & 0xFF);
        bStream.write(fourByte, 0, fourByte.length);

        return bStream.toByteArray();
    }

    /**
     * Decodes len bytes as UTF-8, the charset toBytes writes.
     */
    private static String getStringFromBuf(byte[] buf, int p, int len) {
        return new String(buf, p, len, StandardCharsets.UTF_8);
    }

    /**
     * Walks the record with the cursor next, in the same field order toBytes writes, and returns
     * null for an unknown address or type code. Setter return values are not checked here, so a
     * value a setter rejects leaves that field at its default.
     */
    public static Proxy fromBytes(byte[] buf) {
        Proxy p = new Proxy();
        int next = 0;
        int uLen;
        int pLen;
        int eLen;

        // Address types 4 and up return at once; 0, 3 and bytes of 0x80 or more, which are
        // negative as Java bytes, reach the else branch below and also return null.
        if (buf[next] >= PROXY_ADDR_INVALID) {
            return null;
        }

        if (buf[next] == PROXY_ADDR_IPV4) {
            byte[] ip = new byte[4];
            // Skips the type byte and the length byte; an IPv4 address is always read as exactly
            // four bytes.
            next += 2;
            ip[0] = buf[next++];
            ip[1] = buf[next++];
            ip[2] = buf[next++];
            ip[3] = buf[next++];

            try {
                // getByAddress throws only for an array of illegal length, and this array always
                // has four bytes.
                p.setIp(InetAddress.getByAddress(ip));
            } catch (UnknownHostException e) {
            }
        } else if (buf[next] == PROXY_ADDR_DOMAIN) {
            next++;
            // next is 1 here, so the length is buf[1] and the text starts at fixed offset 2; next
            // then moves past the length byte and the text.
            uLen = buf[next] & 0xFF;
            p.setDomain(getStringFromBuf(buf, 2, uLen));
            next += (uLen + 1);
        } else {
            return null;
        }

        int p0 = buf[next] & 0xFF;
        int p1 = buf[next+1] & 0xFF;
        int pVal = (p0 << 8) | p1;
        p.setPort(pVal);
        next += 2;

        if (buf[next] >= PROXY_TYPE_INVALID) {
            return null;
        }

        p.setType(buf[next++]);

        // A zero length skips the setter, so the field stays null, matching how toBytes encodes
        // null.
        uLen = buf[next] & 0xFF;
        if (uLen > 0) {
            p.setUsername(getStringFromBuf(buf, next+1, uLen));
        }
        next += (uLen + 1);

        pLen = buf[next] & 0xFF;
        if (pLen > 0) {
            p.setPassword(getStringFromBuf(buf, next+1, pLen));
        }
        next += (pLen + 1);

        eLen = buf[next] & 0xFF;
        if (eLen > 0) {
            p.setEncryption(getStringFromBuf(buf, next+1, eLen));
        }
        next += (eLen + 1);

        int otai = 0;
        // Each shifted byte has a zero lowest bit, so the flag depends only on the last byte read.
        otai |= (buf[next++] << 24);
        otai |= (buf[next++] << 16);
        otai |= (buf[next++] << 8);
        otai |= buf[next++] & 0x000000FF;
        p.setOta((otai & 0x00000001) == 1);

        return p;
    }
}
