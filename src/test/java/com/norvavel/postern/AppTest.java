package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: starting the app as a user would and reading what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PosternMain activity;

    /** Starts the app as the launcher does; a second call is a new start that re-reads the saved file. */
    protected PosternMain start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected PosternMain start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), PosternMain.class);
        activity = Robolectric.buildActivity(PosternMain.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void drawer(int item) {
        ListView list = activity.findViewById(R.id.left_drawer);
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    protected Fragment page() {
        return PageManager.getPageManager().getFragment();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void select(int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        idle();
    }

    /** Fills the first proxy of a chain on the proxy edit page. */
    protected void fillChain(String name, String address, String port, int type) {
        type(R.id.proxyname, name);
        type(R.id.address, address);
        type(R.id.port, port);
        select(R.id.proxy_type_spinner, type);
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The buttons of a list page, each as its text lines joined by " | ". */
    protected List<String> rows(int layoutId) {
        List<String> rows = new ArrayList<String>();
        ViewGroup layout = activity.findViewById(layoutId);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            rows.add(v instanceof RelativeLayoutButton
                    ? text(v, R.id.rl_button_text_big) + " | " + text(v, R.id.rl_button_text_small)
                    : ((TextView) v).getText().toString());
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected void clickRow(int layoutId, int index) {
        ((ViewGroup) activity.findViewById(layoutId)).getChildAt(index).performClick();
        idle();
    }

    /** Runs an action and waits for the toast it leads to, also one shown by a background task. */
    protected String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
            idle();
            Thread.yield();
        }
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String resource(String name) {
        InputStream in = AppTest.class.getResourceAsStream("/" + name);
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    protected static File file(String text) throws Exception {
        File f = File.createTempFile("conf", ".conf");
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return f;
    }

    /** Opens a configuration file with the app, as a file manager would, and checks it imported. */
    protected void importConfig(String text) throws Exception {
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file(text)));
        assertEquals(str(R.string.import_success), toastAfter(new Runnable() {
            public void run() {
                start(view);
            }
        }));
    }
}
