/*
 * Loads the native engine library, points it at postern.conf in the app's files directory,
 * refreshes the chain, group and hosts managers from what it loaded, and marks the app initialised
 * before any page is shown. The drawer holds the VPN toggle at position 0, the pages of ITEM_PAGES
 * and About last. A pick toggles the VPN, shows the About dialog or passes a page number to
 * PageManager. A local MSG_UPDATE_DRAWER broadcast rebuilds the drawer so its first label follows
 * the VPN state, and back presses go through PageManager.backPage before the activity handles them
 * itself.
 */
package com.norvavel.postern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * Start activity: loads the saved configuration, then shows the drawer and one page at a time in
 * content_frame.
 */
public class PosternMain extends Activity {
    static {
        // Runs when the class is loaded, before any instance exists, so the library is in place
        // before onCreate calls the native loadfile; without it that call throws
        // UnsatisfiedLinkError.
        System.loadLibrary("engine");
    }

    /**
     * Ties the result of the system consent activity back to onActivityResult; selectItem also
     * passes this code directly when consent was already given.
     */
    private static final int REQUEST_VPN = 1;
    /**
     * The page of each drawer item; the VPN item (0) and About (8) open no page.
     */
    private static final int[] ITEM_PAGES = {
            PageManager.PAGE_NONE,
            PageManager.PAGE_PROXY_CHAIN_LIST,
            PageManager.PAGE_PROXY_GROUP_LIST,
            PageManager.PAGE_RULE_LIST,
            PageManager.PAGE_DNS_EDIT,
            PageManager.PAGE_HOSTS_LIST,
            PageManager.PAGE_SNIFFER_LIST,
            PageManager.PAGE_IMPORT,
    };

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so
     * connectivity changes reach it only while this activity exists.
     */
    private final NetworkBroadcast mNetworkReceiver = new NetworkBroadcast();

    /**
     * Rebuilds the whole drawer adapter on each MSG_UPDATE_DRAWER local broadcast, which is how a
     * VPN state change reaches the first label.
     */
    private final BroadcastReceiver mDrawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDrawer();
        }
    };

    private native int loadfile(String path);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The native side keeps this path and saves every change back to it.
        loadfile(new File(getFilesDir(), "postern.conf").getPath());
        // The managers read their lists from the native side, so these refreshes must come after
        // loadfile; before it they would see no configuration.
        ProxyChainManager.getProxyChainManager().refreshProxyChain();
        ProxyGroupManager.getProxyGroupManager().refreshProxyGroup();
        HostsManager.getHostsManager().refreshHostsTotalCount();
        HostsManager.getHostsManager().refreshHosts(0, 20);
        // The hosts offset is set back to 0, which matches the first batch just read from 0.
        HostsManager.getHostsManager().setHostOffset(0);
        PosternApp state = (PosternApp) getApplicationContext();
        // The initialised state is set only once the configuration is loaded and every manager has
        // been refreshed.
        state.setState(PosternApp.POSTERN_S_HAS_INIT);
        // Connectivity changes reach only receivers registered at run time.
        registerReceiver(mNetworkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Needs mDrawerList from the line above; the first build of the labels uses the VPN state
        // as it stands at creation.
        updateDrawer();
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The home button opens and closes the drawer, because onOptionsItemSelected offers each
        // item to mDrawerToggle first.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver,
                new IntentFilter(PosternApp.MSG_UPDATE_DRAWER));

        // A configuration file opened with the app goes to the import page, which imports it.
        Intent intent = getIntent();
        // Both the action and the data are checked: a VIEW intent without a URI opens the chain
        // list like a plain launch.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // The URI is stored in the app state before setPage opens the import page.
            state.setCurrUri(intent.getData());
            PageManager.getPageManager().setPage(this, PageManager.PAGE_IMPORT);
        } else {
            PageManager.getPageManager().setPage(this, PageManager.PAGE_PROXY_CHAIN_LIST);
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are removed here, before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDrawerReceiver);
        unregisterReceiver(mNetworkReceiver);
        super.onDestroy();
    }

    /**
     * The first item's label says whether the VPN runs.
     */
    private void updateDrawer() {
        PosternApp state = (PosternApp) getApplicationContext();
        // VPN_S_STARTED chooses the "on" label set; every other state shows the "off" labels.
        int labels = state.getVpnState() == PosternApp.VPN_S_STARTED
                ? R.array.options_vpnon_array : R.array.options_vpnoff_array;
        // The icon ids are copied into a plain int array so the TypedArray can be recycled at
        // once, as TypedArray requires.
        TypedArray iconArray = getResources().obtainTypedArray(R.array.option_icon_array);
        final int[] icons = new int[iconArray.length()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = iconArray.getResourceId(i, 0);
        }
        iconArray.recycle();
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
                getResources().getStringArray(labels)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);
                // The icon is picked by the label position, so the icon array needs at least as
                // many entries as either label array, or getView throws
                // ArrayIndexOutOfBoundsException.
                item.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
                return item;
            }
        });
    }

    private void selectItem(int position) {
        PosternApp state = (PosternApp) getApplicationContext();
        // Position 0 is the VPN toggle and has no page: a running VPN is stopped, otherwise it is
        // started.
        if (position == 0) {
            if (state.getVpnState() == PosternApp.VPN_S_STARTED) {
                state.getVpnService().revertPosternVpnService();
            } else {
                // prepare returns null once the user has consented.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_VPN);
                } else {
                    // With consent already given, the result path is called directly with
                    // RESULT_OK so both cases start the service in onActivityResult.
                    onActivityResult(REQUEST_VPN, RESULT_OK, null);
                }
            }
        } else if (position == ITEM_PAGES.length) {
            // ITEM_PAGES has 8 entries, so drawer position 8 lands here; adding a page to
            // ITEM_PAGES moves About one position later.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.about)
                    .setView(getLayoutInflater().inflate(R.layout.about, null))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            // Positions 1 to 7 index ITEM_PAGES directly; entry 0 is never used because position 0
            // is handled above.
            PageManager.getPageManager().setPage(this, ITEM_PAGES[position]);
        }
        // The drawer closes after every pick, whichever branch ran, including the VPN toggle and
        // About.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a declined consent, leaves the VPN off and starts nothing.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            startService(new Intent(this, PosternVpnService.class));
        }
    }

    /**
     * Back cancels a running import, applies the choice of the group edit page, and steps from
     * edit and detail pages back to their list. Elsewhere it leaves the app.
     */
    @Override
    public void onBackPressed() {
        PageManager pgMgr = PageManager.getPageManager();
        // When the import page's backPressed returns false, the press is used up here and the page
        // stays.
        if (pgMgr.getPage() == PageManager.PAGE_IMPORT
                && !((ImportFragment) pgMgr.getFragment()).backPressed()) {
            return;
        }
        // The group edit page gets its backPressed call and then still falls through to backPage,
        // so it both applies and leaves.
        if (pgMgr.getPage() == PageManager.PAGE_PROXY_GROUP_EDIT) {
            ((ProxyGroupEditFragment) pgMgr.getFragment()).backPressed();
        }
        // backPage returns false when there is no earlier page to step to; only then does the
        // activity's default handling leave the app.
        if (!pgMgr.backPage(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after onCreate has restored state, so the toggle icon matches whether the
        // drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button first; any other item goes to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
