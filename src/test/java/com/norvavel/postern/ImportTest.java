/*
 * Checks that a configuration imported from a URL, from a picked document or from a file opened
 * with the app replaces the proxies, groups, rules, DNS server and hosts, and that the result
 * survives another start(). importUrl and importPicked both open the import page (drawer item 7),
 * run the import inside toastAfter and return what it yields, which the tests compare with the
 * success or refusal strings. checkExample walks drawer items 1 to 5 and asserts each page against
 * the content example.conf gives. It is the shared proof that an import landed intact.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ImportTest extends AppTest {
    /**
     * Rows of the proxy page after example.conf: two chains, then the add row.
     */
    static final List<String> PROXIES = Arrays.asList(
            "Proxy 1: home | SOCKS5 - proxy.example.org", "Proxy 2: work | HTTPS - 127.0.0.3", "Add proxy");

    private String importUrl(final String url) {
        drawer(7);
        return toastAfter(new Runnable() {
            public void run() {
                type(R.id.url_input, url);
                click(R.id.import_url);
            }
        });
    }

    /**
     * Fails unless the import page starts an ACTION_OPEN_DOCUMENT picker. The answer is then
     * delivered as RESULT_OK with a file Uri, as the system picker would reply.
     */
    private String importPicked(String text) throws Exception {
        drawer(7);
        click(R.id.import_local);
        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        final Intent result = new Intent().setData(Uri.fromFile(file(text)));
        return toastAfter(new Runnable() {
            public void run() {
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
            }
        });
    }

    private void checkExample() {
        drawer(1);
        assertEquals(PROXIES, rows(R.id.proxy_layout));
        assertEquals("127.0.0.2:8388",
                ProxyChainManager.getProxyChainManager().getProxyChain(0).getProxy(1).getHostPortString());
        drawer(2);
        assertEquals(Arrays.asList("Group 1: out | Proxy ...", "Group 2: alt | Smart ..."),
                rows(R.id.proxy_group_layout));
        drawer(3);
        assertEquals(Arrays.asList(
                "Rule 1: Proxy: proxy.example.org:1080 | DOMAIN-SUFFIX - example.com ...",
                "Rule 2: Proxy: 127.0.0.3:443 | IP-CIDR - 127.1.0.0/16",
                "Rule 3: Block | GEOIP - CN",
                "Rule 4: Proxy group: Proxy ... | DEFAULT",
                "Add rule"), rows(R.id.rule_layout));
        drawer(4);
        assertEquals("127.0.0.53", ((EditText) activity.findViewById(R.id.dns_edit)).getText().toString());
        drawer(5);
        List<String> hosts = rows(R.id.hosts_layout);
        // The 23 rows are 20 hosts, then previous page, next page and add. Row 20 (previous) is
        // disabled on the first page. Row 21 moves to a second page holding the remaining two
        // hosts, so the file has 22 hosts.
        assertEquals(23, hosts.size());
        assertEquals("h01.example.org | 127.0.1.1", hosts.get(0));
        assertFalse(rowEnabled(20));
        assertTrue(rowEnabled(21));
        clickRow(R.id.hosts_layout, 21);
        assertEquals(Arrays.asList("h21.example.org | 127.0.1.21", "h22.example.org | 127.0.1.22",
                str(R.string.prevpage), str(R.string.nextpage), str(R.string.addhosts)), rows(R.id.hosts_layout));
        // Row 2 of the second page is previous page, and it must bring back exactly the first
        // page.
        clickRow(R.id.hosts_layout, 2);
        assertEquals(hosts, rows(R.id.hosts_layout));
    }

    private boolean rowEnabled(int index) {
        return ((android.view.ViewGroup) activity.findViewById(R.id.hosts_layout)).getChildAt(index).isEnabled();
    }

    /** A URL served on this machine imports; every list shows the file, also after a new start. */
    @Test
    public void importFromUrl() throws Exception {
        final byte[] body = resource("example.conf").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back below, so no fixed port has
        // to be free.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The content length equals the body size, so the client reads the whole file and
                // nothing more.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/example.conf";
            assertEquals(str(R.string.import_success), importUrl(url));
        } finally {
            // The server is stopped before the checks, so they show the import was stored and not
            // fetched again.
            server.stop(0);
        }
        checkExample();
        // A second start() must show the same data, proving the import was saved and not only held
        // in memory.
        start();
        checkExample();
    }

    /** A picked file and a file opened with the app import too. */
    @Test
    public void importFromFileAndView() throws Exception {
        start();
        assertEquals(str(R.string.import_success), importPicked(resource("example.conf")));
        drawer(1);
        assertEquals(PROXIES, rows(R.id.proxy_layout));

        // Opening a file with the app lands on the import page and replaces the earlier import
        // completely: only the solo chain is left.
        importConfig("proxy solo socks5 127.0.0.4 1080\n");
        assertTrue(page() instanceof ImportFragment);
        drawer(1);
        assertEquals(Arrays.asList("Proxy 1: solo | SOCKS5 - 127.0.0.4", "Add proxy"), rows(R.id.proxy_layout));
    }

    /** A file opened with the app is imported once, not again on each visit to the import page. */
    @Test
    public void importPageKeepsLaterEdits() throws Exception {
        importConfig(resource("example.conf"));
        drawer(1);
        // Row 2 is the add row after the two imported chains, so this adds a third chain.
        clickRow(R.id.proxy_layout, 2);
        fillChain("later", "127.0.0.5", "1080", Proxy.PROXY_TYPE_SOCKS5);
        click(R.id.save_proxy);
        ShadowToast.reset();
        drawer(7);
        assertEquals(View.GONE, activity.findViewById(R.id.import_progress_bar).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
        drawer(1);
        // Three chains plus the add row. Had the visit to the import page imported the file again,
        // the list would be back to the three rows of PROXIES.
        assertEquals(4, rows(R.id.proxy_layout).size());
    }

    /** A bad URL or a file with any bad line is refused and the configuration stays as it was. */
    @Test
    public void refusesBadInput() throws Exception {
        start();
        assertEquals(str(R.string.import_success), importPicked(resource("example.conf")));
        // A malformed scheme is refused before any request is made.
        assertEquals(str(R.string.import_url_invalid), importUrl("htp:/x"));
        String[] bad = {
                "proxy home socks5 127.0.0.4\n",                  // no port
                "proxy home socks5 127.0.0.4 70000\n",            // port out of range
                "proxy home socks6 127.0.0.4 1080\n",             // unknown type
                "proxy home socks5 127.0.0.4 1080 u p - 2\n",     // OTA neither 0 nor 1
                "proxy " + "n".repeat(32) + " socks5 127.0.0.4 1080\n", // name of 32 characters
                "group g 0\n",                                    // no option
                "group g 2 direct block\n",                       // selection past the options
                "group g 0 proxy:nowhere\n",                      // unknown chain
                "rule domain proxy:nowhere example.org\n",        // unknown chain
                "rule domain group:nowhere example.org\n",        // unknown group
                "rule domain proxy example.org\n",                // proxy without a chain
                "rule ip-cidr direct 1.2.3\n",                    // bad CIDR
                "rule geoip direct CHN\n",                        // country of 3 letters
                "rule nosuch direct x\n",                         // unknown type
                "dns 1.2.3.256\n",                                // bad server
                "host example.org 1.2.3\n",                       // bad IP
                "hosts example.org 1.2.3.4\n",                    // unknown keyword
        };
        // Each bad line follows a valid proxy line, so a refusal shows that one bad line rejects
        // the whole file. The line itself is the assertion message, so a failure names its case.
        for (String line : bad) {
            assertEquals(line, str(R.string.import_file_invalid),
                    importPicked("proxy solo socks5 127.0.0.4 1080\n" + line));
        }
        // After every refused file, a restart still shows example.conf from the first import.
        start();
        checkExample();
    }
}
