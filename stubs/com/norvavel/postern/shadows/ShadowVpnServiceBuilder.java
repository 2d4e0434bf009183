// Stand-in for the tun device under Robolectric: establish() gives a FIFO instead of a tun interface.
package com.norvavel.postern.shadows;

import android.net.VpnService;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * VpnService.Builder's String overloads call libcore's InetAddress.parseNumericAddress,
 * which the JVM lacks (NoSuchMethodError). Route them to the InetAddress overloads.
 * Registered globally in robolectric.properties (shadows=...) so every test keeps one sandbox.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder real;

    private static InetAddress parse(String a) {
        try {
            return InetAddress.getByName(a); // numeric literal: no lookup
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(parse(address), prefixLength);
    }

    public static java.io.File tun;
    @Implementation
    protected android.os.ParcelFileDescriptor establish() throws Exception {
        tun = java.io.File.createTempFile("tun", ".fifo");
        tun.delete();
        Runtime.getRuntime().exec(new String[]{"mkfifo", tun.getPath()}).waitFor();
        final android.os.ParcelFileDescriptor pfd = android.os.ParcelFileDescriptor.open(tun, android.os.ParcelFileDescriptor.MODE_READ_WRITE);
        final java.lang.reflect.Field f = java.io.FileDescriptor.class.getDeclaredField("fd");
        f.setAccessible(true);
        final int n = f.getInt(pfd.getFileDescriptor());
        return new android.os.ParcelFileDescriptor(pfd) {
            @Override public int detachFd() { return n; }
        };
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(parse(address));
    }
}
