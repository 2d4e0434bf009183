/*
 * Runs the VPN. startVpn builds a TUN interface that routes all IPv4 traffic, hands its file
 * descriptor to native code through attachfd, and records itself and VPN_S_STARTED in PosternApp.
 * stopVpn calls detachfd and records VPN_S_STOPPED. Both broadcast MSG_UPDATE_DRAWER locally. A
 * non-null mInterface marks a running VPN and blocks a second start.
 */
package com.norvavel.postern;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class PosternVpnService extends VpnService {
    private static final String TAG = "Postern";
    private ParcelFileDescriptor mInterface;
    private PendingIntent mConfigureIntent;

    public PosternVpnService() {
        mInterface = null;
    }

    public native int attachfd(Object o, int fd);

    public native int detachfd();

    @Override
    public void onStart(Intent intent, int startId) {
        startVpn();
        Log.e(TAG, "on start");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startVpn();
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a start is still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        Log.d(TAG, "PosternVpnService.onRevoke");
        stopSelf();

        stopVpn();
    }

    @Override
    public void onDestroy() {
        PosternApp state = (PosternApp) getApplicationContext();

        Log.d(TAG, "PosternVpnService.onDestroy");

        stopSelf();

        stopVpn();

        // VPN_S_NONE is set after stopVpn and replaces the VPN_S_STOPPED that stopVpn may have
        // just recorded.
        state.setVpnState(PosternApp.VPN_S_NONE);
    }

    private void startVpn() {
        PosternApp state = (PosternApp) getApplicationContext();
        try 
        {
            if (mInterface != null) 
            {
                // The exception only reaches the catch below, so a repeated start just logs and
                // leaves the existing interface in place.
                throw new RuntimeException("Android VPN already running");
            }

            Intent i = new Intent(this, PosternMain.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

            Builder builder = new VpnService.Builder();
            // Set configure intent
            builder.setConfigureIntent(pi);
            // Set mtu value
            builder.setMtu(1500);
            // Set TUN address
            builder.addAddress("1.1.1.1", 0);
            // Set dns server
            builder.addDnsServer("240.0.0.1");
            // Set default route
            builder.addRoute("0.0.0.0", 0);
            // Setup postern-vpn
            mInterface = builder.setSession(TAG).establish();
            // detachFd passes ownership of the raw descriptor to native code, so the
            // ParcelFileDescriptor no longer closes it, and mInterface remains only as the running
            // marker. establish returns null when the app is not prepared, and the exception that
            // follows lands in the catch.
            attachfd(this, mInterface.detachFd());
            state.setVpnService(this);
            state.setVpnState(PosternApp.VPN_S_STARTED);

            Intent intent = new Intent(PosternApp.MSG_UPDATE_DRAWER);
            LocalBroadcastManager mLocalBroadcaster= LocalBroadcastManager.getInstance(this);
            mLocalBroadcaster.sendBroadcast(intent);
        } 
        catch (Exception e) 
        {
            Log.e("VPN establish failed", e.toString());
        }
    }

    private void stopVpn() {
        PosternApp state = (PosternApp) getApplicationContext();
        if (mInterface != null) {
            Log.d(TAG, "PosternVpnService:Stop VPN service");
            detachfd();
            mInterface = null;
            state.setVpnState(PosternApp.VPN_S_STOPPED);

            Intent intent = new Intent(PosternApp.MSG_UPDATE_DRAWER);
            LocalBroadcastManager mLocalBroadcaster= LocalBroadcastManager.getInstance(this);
            mLocalBroadcaster.sendBroadcast(intent);
        }
    }

    public void revertPosternVpnService() {
        if (mInterface != null) {
            stopVpn();
        } else {
            startVpn();
        }
    }

    public boolean isVpnRunning() {
        boolean status = false;
        if (mInterface != null) {
            status = true;
        }
        return status;
    }

    /**
     * VpnService.protect keeps the socket behind fd out of the tunnel, so its traffic uses the
     * underlying network instead of looping back into the VPN; the method returns protect's
     * result.
     */
    public boolean protectFd(int fd) {
        return protect(fd);
    }

}
