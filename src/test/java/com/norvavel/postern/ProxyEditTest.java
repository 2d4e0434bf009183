/*
 * Drives the proxy chain editor from the proxy list page: adding, editing and deleting chains,
 * keeping unusual text in names and credentials, and refusing bad input. Each test acts through
 * the shared helpers, then calls start() again and rereads the list or the edit form, so a change
 * that was shown but not stored fails. In every list asserted here the last row is the add row, so
 * row 0 adds a chain only while the list is empty.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProxyEditTest extends AppTest {
    /**
     * Clears earlier toasts so the caller can read only what the deletion shows. Checks that the
     * dialog asks the delete question, then confirms with the positive button.
     */
    private void confirmDelete() {
        ShadowToast.reset();
        click(R.id.delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.del_proxy_confirm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addsEditsAndDeletesChains() {
        start();
        // On an empty list row 0 is the add row. After the save, row 0 edits the new chain.
        clickRow(R.id.proxy_layout, 0);
        fillChain("web", "proxy.example.org", "1080", Proxy.PROXY_TYPE_SOCKS5);
        click(R.id.save_proxy);
        assertEquals(Arrays.asList("Proxy 1: web | SOCKS5 - proxy.example.org", "Add proxy"), rows(R.id.proxy_layout));

        clickRow(R.id.proxy_layout, 0);
        fillChain("web", "127.0.0.5", "8388", Proxy.PROXY_TYPE_SHADOWSOCKS);
        type(R.id.password, "secret");
        // The cipher at spinner position 1 and the OTA box are read back after the restart below.
        select(R.id.encryption_spinner, 1);
        ((CheckBox) activity.findViewById(R.id.ota_enable)).setChecked(true);
        click(R.id.save_proxy);
        clickRow(R.id.proxy_layout, 1);
        fillChain("second", "127.0.0.6", "443", Proxy.PROXY_TYPE_HTTPS);
        click(R.id.save_proxy);
        List<String> chains = Arrays.asList("Proxy 1: web | Shadowsocks - 127.0.0.5",
                "Proxy 2: second | HTTPS - 127.0.0.6", "Add proxy");
        assertEquals(chains, rows(R.id.proxy_layout));

        // After a restart both chains must remain, and the form must reload the password, cipher
        // position and OTA box as saved.
        start();
        assertEquals(chains, rows(R.id.proxy_layout));
        clickRow(R.id.proxy_layout, 0);
        assertEquals("secret", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.encryption_spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.ota_enable)).isChecked());
        // Back returns to the list without saving.
        activity.onBackPressed();
        idle();

        clickRow(R.id.proxy_layout, 1);
        // Deleting chain 2 leaves chain 1 numbered as before.
        confirmDelete();
        assertEquals(Arrays.asList(chains.get(0), "Add proxy"), rows(R.id.proxy_layout));
        start();
        assertEquals(Arrays.asList(chains.get(0), "Add proxy"), rows(R.id.proxy_layout));
    }

    /** White space, '#' and a lone '-' survive the saved file. */
    @Test
    public void keepsSpacesInNamesAndPasswords() {
        start();
        clickRow(R.id.proxy_layout, 0);
        fillChain("home proxy", "127.0.0.5", "8388", Proxy.PROXY_TYPE_SHADOWSOCKS);
        type(R.id.username, "-");
        type(R.id.password, "two words #1");
        click(R.id.save_proxy);
        start();
        assertEquals(Arrays.asList("Proxy 1: home proxy | Shadowsocks - 127.0.0.5", "Add proxy"),
                rows(R.id.proxy_layout));
        clickRow(R.id.proxy_layout, 0);
        assertEquals("-", ((EditText) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("two words #1", ((EditText) activity.findViewById(R.id.password)).getText().toString());
    }

    /** Letters beyond ASCII in names and credentials, also where a group or a rule names the chain. */
    @Test
    public void keepsNonAsciiNamesAndPasswords() throws Exception {
        // A one-character chain name and a username beyond ASCII. The group and the rule refer to
        // the chain by that name.
        String chain = "\u94fe", user = "\u00fcser";
        importConfig("proxy a socks5 127.0.0.4 1080\nproxy " + chain + " socks5 127.0.0.5 1080 " + user
                + " p\u00e4ss - 0\ngroup \u7ec4 0 proxy:" + chain + "\nrule domain proxy:" + chain
                + " \u00e4.example.org\n");
        drawer(1);
        clickRow(R.id.proxy_layout, 1);
        // Saving without a change must succeed and return to the list; a refused save would leave
        // the edit page open.
        click(R.id.save_proxy);
        assertTrue(page() instanceof ProxyFragment);
        drawer(3);
        clickRow(R.id.rule_layout, 0);
        click(R.id.save_rule);
        assertTrue(page() instanceof RuleFragment);

        start();
        assertEquals("Proxy 2: " + chain + " | SOCKS5 - 127.0.0.5", rows(R.id.proxy_layout).get(1));
        clickRow(R.id.proxy_layout, 1);
        assertEquals(user, ((EditText) activity.findViewById(R.id.username)).getText().toString());
        drawer(2);
        assertEquals("Group 1: \u7ec4 | Proxy", rows(R.id.proxy_group_layout).get(0));
        drawer(3);
        assertTrue(rows(R.id.rule_layout).get(0).endsWith("DOMAIN - \u00e4.example.org"));
        clickRow(R.id.rule_layout, 0);
        // After the restart the rule must still select the chain by its non-ASCII name.
        assertEquals(chain, ((Spinner) activity.findViewById(R.id.proxy_list_spinner)).getSelectedItem().toString());
    }

    @Test
    public void renamedChainShowsInGroups() throws Exception {
        importConfig(resource("example.conf"));
        drawer(1);
        // Renames chain home; the option spinner of group 1 must then show the new name.
        clickRow(R.id.proxy_layout, 0);
        type(R.id.proxyname, "house");
        click(R.id.save_proxy);
        drawer(2);
        clickRow(R.id.proxy_group_layout, 0);
        Spinner options = activity.findViewById(R.id.proxy_group_option_spinner);
        assertTrue(options.getAdapter().getItem(0).toString().endsWith(": house"));
    }

    @Test
    public void refusesBadChainsAndDeletingUsedOne() throws Exception {
        importConfig(resource("example.conf"));
        start();
        final List<String> chains = rows(R.id.proxy_layout);
        // Each case holds a name, a port and the resource name of the expected warning. 32 ASCII
        // characters are refused, and so are 11 characters of three UTF-8 bytes each (33 bytes).
        // The name work is already used by example.conf, and 70000 is above 65535.
        String[][] cases = {
                {"", "1080", "proxy_name_warning1"},
                {"n".repeat(32), "1080", "proxy_name_warning2"},
                {"\u94fe".repeat(11), "1080", "proxy_name_warning2"},
                {"work", "1080", "proxy_name_warning3"},
                {"web", "70000", "port_warning"},
                {"web", "abc", "port_warning"},
        };
        for (final String[] c : cases) {
            // The last row is the add row, so each case tries to add a new chain.
            clickRow(R.id.proxy_layout, chains.size() - 1);
            // Looks the warning up by name so the case table can hold plain strings.
            int warning = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(c[0], str(warning), toastAfter(new Runnable() {
                public void run() {
                    fillChain(c[0], "127.0.0.5", c[1], Proxy.PROXY_TYPE_SOCKS5);
                    click(R.id.save_proxy);
                }
            }));
            // Leaves the refused form without saving before the next case.
            activity.onBackPressed();
            idle();
        }
        // Chain home is used by rule 1 of example.conf, so its deletion is refused with
        // pc_being_used.
        clickRow(R.id.proxy_layout, 0);
        confirmDelete();
        assertEquals(str(R.string.pc_being_used), ShadowToast.getTextOfLatestToast());
        start();
        // Neither the refused cases nor the refused delete changed the stored list.
        assertEquals(chains, rows(R.id.proxy_layout));
    }
}
