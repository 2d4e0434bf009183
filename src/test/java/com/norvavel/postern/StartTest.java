/*
 * Starts the app and checks its frame: the first page, the drawer entries, the page each drawer
 * item opens, the About dialog and what back does. launch also renders the window into
 * target/screen.png and prints the drawer and proxy rows for a person to inspect. drawerPages
 * fixes the numbering the other test classes pass to drawer(): items 1 to 7 open the list pages in
 * order and item 8 opens About.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    private List<String> drawerItems() {
        ListView list = activity.findViewById(R.id.left_drawer);
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return Arrays.asList(items);
    }

    /** The start: the drawer and the proxy list; prints what shows and writes target/screen.png. */
    @Test
    public void launch() throws Exception {
        // A fixed screen size gives the decor view a non-zero width and height for the bitmap
        // below.
        RuntimeEnvironment.setQualifiers("w640dp-h560dp");
        start();
        assertEquals(PosternApp.POSTERN_S_HAS_INIT, ((PosternApp) activity.getApplication()).getState());
        assertTrue(page() instanceof ProxyFragment);
        // With the VPN off, the drawer must show exactly the vpn-off option array.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.options_vpnoff_array)),
                drawerItems());
        // A fresh start has no chains, so only the add row shows.
        assertEquals(Arrays.asList(str(R.string.addproxy)), rows(R.id.proxy_layout));

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(activity.findViewById(R.id.left_drawer));
        // Advances the drawer's slide in 20 ms steps of looper time until it reports open, for at
        // most 100 steps, or 2 seconds.
        for (int i = 0; i < 100 && !drawerLayout.isDrawerOpen(activity.findViewById(R.id.left_drawer)); i++) {
            drawerLayout.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(drawerLayout.isDrawerOpen(activity.findViewById(R.id.left_drawer)));
        System.out.println("Drawer: " + drawerItems());
        System.out.println("Page: " + activity.getTitle() + " " + rows(R.id.proxy_layout));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Throws if the target directory does not exist.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Each drawer item opens its page; About opens its dialog. */
    @Test
    public void drawerPages() {
        start();
        // Item 0 is skipped: it toggles the VPN instead of opening a page.
        Class<?>[] pages = {null, ProxyFragment.class, ProxyGroupFragment.class, RuleFragment.class,
                DnsFragment.class, HostsFragment.class, SnifferFragment.class, ImportFragment.class};
        for (int item = 1; item < pages.length; item++) {
            drawer(item);
            assertEquals(pages[item], page().getClass());
            assertTrue(page().isAdded());
        }
        drawer(8);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(about.findViewById(R.id.userguide_txt) != null);
    }

    private void backFromEdit(int item, int layout, int row, Class<?> edit, Class<?> list) {
        drawer(item);
        clickRow(layout, row);
        assertEquals(edit, page().getClass());
        activity.onBackPressed();
        idle();
        assertEquals(list, page().getClass());
    }

    /** Back from an edit page returns to its list; from a list page it leaves the app. */
    @Test
    public void back() {
        start();
        backFromEdit(1, R.id.proxy_layout, 0, ProxyEditFragment.class, ProxyFragment.class);
        // On the empty hosts page rows 0 to 2 are previous, next and add, so row 2 opens the host
        // editor.
        backFromEdit(5, R.id.hosts_layout, 2, HostsEditFragment.class, HostsFragment.class);
        backFromEdit(3, R.id.rule_layout, 0, RuleEditFragment.class, RuleFragment.class);
        // Back from each edit page returned to its list without finishing. One more back on the
        // rule list finishes the activity.
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
