/*
 * Exercises the VPN toggle and the packet sniffer. vpnOn plays the system's part: it grants the
 * consent the activity asks for, then creates and starts PosternVpnService itself, since
 * Robolectric records started services without running them. sniffsRecordedRulesOnly writes two
 * hand-built IPv4 TCP packets to the shadow builder's tun file. It then polls the sniffer page
 * until it lists the connection a sniffing rule covers.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.postern.shadows.ShadowVpnServiceBuilder;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class VpnTest extends AppTest {
    private PosternApp app() {
        return (PosternApp) activity.getApplication();
    }

    private String vpnLabel() {
        return ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getItem(0).toString();
    }

    /** The VPN item with the user's consent; the started service is run as the system would. */
    private void vpnOn() {
        drawer(0);
        // drawer(0) must have started a consent activity. Answering RESULT_OK makes the activity
        // start the service.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PosternVpnService.class.getName(), service.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(PosternVpnService.class, service).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void turnsVpnOnAndOff() {
        start();
        assertEquals(str(R.string.vpn_off), vpnLabel());
        vpnOn();
        assertEquals(PosternApp.VPN_S_STARTED, app().getVpnState());
        assertEquals(str(R.string.vpn_on), vpnLabel());
        // A second tap stops the VPN without asking for consent again.
        drawer(0);
        assertEquals(PosternApp.VPN_S_STOPPED, app().getVpnState());
        assertEquals(str(R.string.vpn_off), vpnLabel());
    }

    /** An IPv4 TCP packet from 127.0.0.1:sport to dst:dport carrying payload. */
    private static byte[] packet(int sport, byte[] dst, int dport, String payload) {
        byte[] data = payload.getBytes();
        // A 20-byte IPv4 header and a 20-byte TCP header without options, then the payload.
        ByteBuffer p = ByteBuffer.allocate(40 + data.length);
        // 0x45 is version 4 with a five-word header. Then the total length, no fragmenting, TTL 64
        // and protocol 6 for TCP, with the checksum written as zero.
        p.put((byte) 0x45).put((byte) 0).putShort((short) (40 + data.length)).putInt(0)
                .put((byte) 64).put((byte) 6).putShort((short) 0).put(new byte[] {127, 0, 0, 1}).put(dst);
        // Sequence 1 and ack 0, then data offset 5 words and flags 0x18 for PSH and ACK. The
        // window is 65535, and the checksum and urgent pointer are zero.
        p.putShort((short) sport).putShort((short) dport).putInt(1).putInt(0)
                .put((byte) 0x50).put((byte) 0x18).putShort((short) 65535).putInt(0);
        return p.put(data).array();
    }

    private void refresh() {
        shadowOf(activity).clickMenuItem(R.id.sniffer_refresh);
        idle();
    }

    private String detail(int view) {
        shadowOf(activity).clickMenuItem(view);
        return ((TextView) activity.findViewById(R.id.sniffer_packet)).getText().toString();
    }

    @Test
    public void sniffsRecordedRulesOnly() throws Exception {
        importConfig("proxy work socks5 127.0.0.3 1080\n"
                + "rule ip-cidr proxy-sniffer:work 127.1.0.0/16\n"
                + "rule default direct\n");
        start();
        vpnOn();
        drawer(6);
        ShadowToast.reset();
        refresh();
        // With no traffic yet, a refresh shows nothing and raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), rows(R.id.sniffer_layout));

        FileOutputStream tun = new FileOutputStream(ShadowVpnServiceBuilder.tun);
        // The first packet is 40 + 16 = 56 bytes and the second 40 + 5 = 45 bytes. So 101 bytes
        // cover both packets and leave out the unused rest of the 200-byte buffer.
        tun.write(ByteBuffer.allocate(200).put(packet(40000, new byte[] {127, 1, 2, 3}, 80, "GET / HTTP/1.0\r\n"))
                .put(packet(40001, new byte[] {127, 9, 9, 9}, 443, "hello")).array(), 0, 101);
        tun.close();
        // Real sleeps, up to 200 of 20 ms each, because the packets are read away from the main
        // looper.
        for (int i = 0; i < 200 && rows(R.id.sniffer_layout).isEmpty(); i++) {
            Thread.sleep(20);
            refresh();
        }
        assertEquals(Arrays.asList("Local:40000-->127.1.2.3:80 | GET / HT  ..."), rows(R.id.sniffer_layout));
        shadowOf(activity).clickMenuItem(R.id.sniffer_conn);
        assertEquals(Arrays.asList("Local:40000<---->127.1.2.3:80 | "), rows(R.id.sniffer_layout));
        shadowOf(activity).clickMenuItem(R.id.sniffer_record);

        clickRow(R.id.sniffer_layout, 0);
        assertTrue(page() instanceof SnifferViewFragment);
        // The hex view shows each of the 16 payload bytes as two digits and a space.
        assertEquals("47 45 54 20 2f 20 48 54 54 50 2f 31 2e 30 0d 0a \n", detail(R.id.view_hex));
        assertEquals("GET / HTTP/1.0\r\n", detail(R.id.view_ascii));
        // In the combined view, CR and LF show as dots.
        assertEquals("47 45 54 20 2f 20 48 54 54 50 2f 31 2e 30 0d 0a       GET / HTTP/1.0..\n",
                detail(R.id.view_hex_ascii));
        drawer(0);
        assertEquals(PosternApp.VPN_S_STOPPED, app().getVpnState());
    }
}
