/*
 * Robolectric tests that drive the app through its drawer positions and page buttons, then call
 * start() again to check that each change is still there after the saved file is re-read. Some
 * tests import example.conf first through importConfig; the others begin from what a plain start
 * loads. The helpers read edit fields, check boxes and the proxy group's option selection.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemProperties;

/** Proxy groups, rule deletion, hosts and DNS, each kept over a new start. */
public class ConfigTest extends AppTest {
    private String field(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /**
     * Opens drawer item 2, the proxy group list, then the first group, and returns the position
     * picked in its option spinner.
     */
    private int groupSelection() {
        drawer(2);
        clickRow(R.id.proxy_group_layout, 0);
        return ((Spinner) activity.findViewById(R.id.proxy_group_option_spinner)).getSelectedItemPosition();
    }

    @Test
    public void groupOptionStaysPicked() throws Exception {
        importConfig(resource("example.conf"));
        // The first group of example.conf starts on option 1.
        assertEquals(1, groupSelection());
        assertEquals(str(R.string.rule_action_direct_sniffer), ((Spinner) activity.findViewById(
                R.id.proxy_group_option_spinner)).getAdapter().getItem(3).toString());
        select(R.id.proxy_group_option_spinner, 2);
        // Back on the group edit page applies the spinner choice and then steps back to the group
        // list.
        activity.onBackPressed();
        idle();
        assertTrue(page() instanceof ProxyGroupFragment);
        assertEquals(2, groupSelection());
        // A fresh start re-reads the saved file, so option 2 must have been written out.
        start();
        assertEquals(2, groupSelection());
    }

    @Test
    public void deletesRuleGroupFromLongPressMenu() throws Exception {
        importConfig(resource("example.conf"));
        // Drawer item 3 is the rule list.
        drawer(3);
        List<String> rules = rows(R.id.rule_layout);
        ((ViewGroup) activity.findViewById(R.id.rule_layout)).getChildAt(1).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.rule_delete));
        idle();
        // Four rows remain, and the deleted group was the only one containing IP-CIDR.
        assertEquals(4, rows(R.id.rule_layout).size());
        assertFalse(rows(R.id.rule_layout).toString().contains("IP-CIDR"));
        start();
        drawer(3);
        // After a restart the groups after the deleted one are numbered one lower: Rule 3 shows as
        // Rule 2 and Rule 4 as Rule 3.
        assertEquals(Arrays.asList(rules.get(0), rules.get(2).replace("Rule 3", "Rule 2"),
                rules.get(3).replace("Rule 4", "Rule 3"), rules.get(4)), rows(R.id.rule_layout));
    }

    @Test
    public void editsHosts() {
        start();
        drawer(5);
        // Row 2 opens a host entry with delete disabled, that is, a new host.
        clickRow(R.id.hosts_layout, 2);
        assertFalse(activity.findViewById(R.id.delete_hostip).isEnabled());
        // An IP without a domain is refused with domain_warning.
        assertEquals(str(R.string.domain_warning), toastAfter(new Runnable() {
            public void run() {
                type(R.id.ip_edit, "127.0.0.7");
                click(R.id.save_hostip);
            }
        }));
        // "127.0.0" has only three parts and is refused with hostip_warning.
        assertEquals(str(R.string.hostip_warning), toastAfter(new Runnable() {
            public void run() {
                type(R.id.host_edit, "a.example.org");
                type(R.id.ip_edit, "127.0.0");
                click(R.id.save_hostip);
            }
        }));
        type(R.id.ip_edit, "127.0.0.7");
        click(R.id.save_hostip);
        // The new host is listed first.
        assertEquals("a.example.org | 127.0.0.7", rows(R.id.hosts_layout).get(0));

        start();
        drawer(5);
        clickRow(R.id.hosts_layout, 0);
        type(R.id.host_edit, "b.example.org");
        type(R.id.ip_edit, "127.0.0.8");
        click(R.id.save_hostip);
        assertEquals("b.example.org | 127.0.0.8", rows(R.id.hosts_layout).get(0));
        // Editing row 0 replaces that host instead of adding one, so the count stays at 4.
        assertEquals(4, rows(R.id.hosts_layout).size());

        start();
        drawer(5);
        clickRow(R.id.hosts_layout, 0);
        click(R.id.delete_hostip);
        // Deleting row 0 leaves 3 rows, and the restart below shows the deletion was saved.
        assertEquals(3, rows(R.id.hosts_layout).size());
        start();
        drawer(5);
        assertEquals(3, rows(R.id.hosts_layout).size());
    }

    @Test
    public void keepsLongDomainsAndPasswords() {
        start();
        drawer(5);
        clickRow(R.id.hosts_layout, 2);
        // A 198-character domain and a 200-character password must both survive a restart
        // unshortened.
        type(R.id.host_edit, "h".repeat(198));
        type(R.id.ip_edit, "127.0.0.7");
        click(R.id.save_hostip);
        drawer(1);
        clickRow(R.id.proxy_layout, 0);
        fillChain("long", "127.0.0.5", "1080", Proxy.PROXY_TYPE_SOCKS5);
        type(R.id.password, "p".repeat(200));
        click(R.id.save_proxy);

        start();
        drawer(5);
        assertEquals("h".repeat(198) + " | 127.0.0.7", rows(R.id.hosts_layout).get(0));
        drawer(1);
        clickRow(R.id.proxy_layout, 0);
        assertEquals("p".repeat(200), field(R.id.password));
    }

    @Test
    public void setsDns() {
        start();
        // Drawer item 4 is the DNS page; it starts in auto mode showing 8.8.8.8.
        drawer(4);
        assertTrue(checked(R.id.dns_auto));
        assertEquals("8.8.8.8", field(R.id.dns_edit));
        click(R.id.dns_auto);
        assertEquals(str(R.string.ip_warning), toastAfter(new Runnable() {
            public void run() {
                type(R.id.dns_edit, "127.0.0.256");
                click(R.id.save_dns);
            }
        }));
        type(R.id.dns_edit, "127.0.0.53");
        click(R.id.save_dns);
        // Saving valid DNS leaves the DNS page for ProxyFragment.
        assertTrue(page() instanceof ProxyFragment);

        start();
        drawer(4);
        assertFalse(checked(R.id.dns_auto));
        assertEquals("127.0.0.53", field(R.id.dns_edit));
        // Turns auto back on and saves; after the restart the box is checked again.
        click(R.id.dns_auto);
        click(R.id.save_dns);
        start();
        drawer(4);
        assertTrue(checked(R.id.dns_auto));
    }

    /** With auto on, the system DNS that a connectivity change brings is the one in use. */
    @Test
    public void followsSystemDnsWhenAuto() {
        start();
        // The system DNS property is changed before the connectivity broadcast.
        ShadowSystemProperties.override("net.dns1", "127.0.0.99");
        // PosternMain's network receiver gets this broadcast, and the DNS page then shows the new
        // system server.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        drawer(4);
        assertEquals("127.0.0.99", field(R.id.dns_edit));
    }
}
