/*
 * Edits routing rules on the rule page, after importing example.conf or on a fresh start. It adds
 * at the end, inserts before or after a row from its long-press menu, changes actions and targets,
 * refuses bad targets and deletes. fill sets type, action and targets. choices reads the proxy
 * list spinner, which lists chain names for the proxy action and group names for the group action.
 * Each test ends with start() and compares the rule rows, so only saved changes pass.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class RuleEditTest extends AppTest {
    /**
     * Positions in the rule action spinner used by these tests.
     */
    private static final int DIRECT = 0, PROXY = 1, BLOCK = 2, GROUP = 4;

    private void fill(int type, int action, String targets) {
        select(R.id.rule_type_spinner, type);
        select(R.id.rule_action_spinner, action);
        type(R.id.target_edit, targets);
    }

    /**
     * Long-presses a rule row and sends the chosen item to the popup's listener, as a tap on the
     * menu would.
     */
    private void menu(int row, int item) {
        ((ViewGroup) activity.findViewById(R.id.rule_layout)).getChildAt(row).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    private List<String> choices() {
        Spinner list = activity.findViewById(R.id.proxy_list_spinner);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    @Test
    public void addsInsertsAndEditsGroups() throws Exception {
        importConfig(resource("example.conf"));
        drawer(3);
        // Row 4 is the add row after the four rules of example.conf.
        clickRow(R.id.rule_layout, 4);
        fill(Rule.RULE_TYPE_DOMAIN_SUFFIX, PROXY, "a.example.org, b.example.org");
        assertEquals(Arrays.asList("home", "work"), choices());
        select(R.id.proxy_list_spinner, 1);
        click(R.id.save_rule);
        assertEquals("Rule 5: Proxy: 127.0.0.3:443 | DOMAIN-SUFFIX - a.example.org ...", rows(R.id.rule_layout).get(4));

        // Inserting before row 0 pushes the others down. Row 2 is then the IP-CIDR rule, and the
        // keyword rule goes after it at position 3.
        menu(0, R.id.rule_insert_before);
        fill(Rule.RULE_TYPE_DOMAIN, BLOCK, "first.example.org");
        click(R.id.save_rule);
        menu(2, R.id.rule_insert_after);
        fill(Rule.RULE_TYPE_DOMAIN_KEYWORD, GROUP, "mid");
        assertEquals(Arrays.asList("out", "alt"), choices());
        // After checking the group names, this switches back to the proxy action. The rule is then
        // saved with home, shown below as proxy.example.org:1080.
        select(R.id.rule_action_spinner, PROXY);
        ((CheckBox) activity.findViewById(R.id.sniffer_enable)).setChecked(true);
        click(R.id.save_rule);

        // Row 1 is the old DOMAIN-SUFFIX rule, which is turned to Block. Row 2 is the old IP-CIDR
        // rule, which is replaced with a direct /32.
        clickRow(R.id.rule_layout, 1);
        select(R.id.rule_action_spinner, BLOCK);
        click(R.id.save_rule);
        clickRow(R.id.rule_layout, 2);
        fill(Rule.RULE_TYPE_IPCIDR, DIRECT, "127.2.0.7/32");
        click(R.id.save_rule);
        List<String> rules = Arrays.asList(
                "Rule 1: Block | DOMAIN - first.example.org",
                "Rule 2: Block | DOMAIN-SUFFIX - example.com ...",
                "Rule 3: Direct | IP-CIDR - 127.2.0.7/32",
                "Rule 4: Proxy: proxy.example.org:1080 | DOMAIN-KEYWORD - mid",
                "Rule 5: Block | GEOIP - CN",
                "Rule 6: Proxy group: Proxy ... | DEFAULT",
                "Rule 7: Proxy: 127.0.0.3:443 | DOMAIN-SUFFIX - a.example.org ...",
                "Add rule");
        assertEquals(rules, rows(R.id.rule_layout));

        start();
        drawer(3);
        assertEquals(rules, rows(R.id.rule_layout));
        clickRow(R.id.rule_layout, 3);
        // Rule 4 must reload with the sniffer box ticked and the proxy action selected.
        assertTrue(((CheckBox) activity.findViewById(R.id.sniffer_enable)).isChecked());
        assertEquals(PROXY, ((Spinner) activity.findViewById(R.id.rule_action_spinner)).getSelectedItemPosition());
    }

    @Test
    public void refusesBadGroups() throws Exception {
        start();
        drawer(3);
        // On a fresh start there is no chain, so a proxy rule is refused with rule_warning3.
        clickRow(R.id.rule_layout, 0);
        fill(Rule.RULE_TYPE_DOMAIN, PROXY, "a.example.org");
        assertEquals(str(R.string.rule_warning3), toastAfter(() -> click(R.id.save_rule)));

        importConfig(resource("example.conf"));
        drawer(3);
        List<String> rules = rows(R.id.rule_layout);
        clickRow(R.id.rule_layout, 4);
        fill(Rule.RULE_TYPE_IPCIDR, DIRECT, "1.2.3");
        assertEquals(str(R.string.rule_warning), toastAfter(() -> click(R.id.save_rule)));
        // A negative prefix length is refused like a short address. A target list holding only a
        // comma and spaces gets rule_warning2 instead.
        type(R.id.target_edit, "127.0.0.1/-1");
        assertEquals(str(R.string.rule_warning), toastAfter(() -> click(R.id.save_rule)));
        type(R.id.target_edit, " , ");
        assertEquals(str(R.string.rule_warning2), toastAfter(() -> click(R.id.save_rule)));

        activity.onBackPressed();
        idle();
        clickRow(R.id.rule_layout, 0);
        click(R.id.delete_rule);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.del_rule_confirm), shadowOf(dialog).getMessage().toString());
        // The negative button cancels the delete, so after a restart every rule remains.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        start();
        drawer(3);
        assertEquals(rules, rows(R.id.rule_layout));
    }

    @Test
    public void deletesGroupFromEditPage() throws Exception {
        importConfig(resource("example.conf"));
        drawer(3);
        List<String> rules = rows(R.id.rule_layout);
        clickRow(R.id.rule_layout, 2);
        click(R.id.delete_rule);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        start();
        drawer(3);
        // Rule 3 is gone. The rule after it is renumbered from 4 to 3, and the add row follows.
        assertEquals(Arrays.asList(rules.get(0), rules.get(1), rules.get(3).replace("Rule 4", "Rule 3"),
                rules.get(4)), rows(R.id.rule_layout));
    }
}
