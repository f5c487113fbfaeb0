package com.wellaren.forum.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.Account;
import com.x.fixed.matches.c.R;

import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs the forum server stand-in on a free port with its data file, points the configured module at
 * it, and runs each background load as soon as it is started, its result delivered by idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
    protected Properties data;
    protected ForumServer server;
    protected ApplicationContext app;
    protected Account account;

    @Before
    public void startForum() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Path folder = Paths.get("stubs/forum");
        data = ForumServer.load(folder.resolve("forum.properties"));
        server = new ForumServer(data, folder, 0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        account = app.forumManager.getModule(1);
        account.url = "http://localhost:" + server.start();
    }

    @After
    public void stopForum() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu as the activity builds it with its fragments. */
    protected static Menu menu(AppCompatActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Selects the item; a load it starts has its result delivered at the next idle(). */
    protected static void select(AppCompatActivity activity, Menu menu, int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    protected static String title(View card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    /** The card's row views: every child after the header. */
    private static List<View> rowViews(View card) {
        List<View> rows = new ArrayList<View>();
        for (int index = 1; index < ((ViewGroup) card).getChildCount(); index++) {
            rows.add(((ViewGroup) card).getChildAt(index));
        }
        return rows;
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.row_label)).getText().toString();
    }

    /** Each row's label, and its value after "=" when one is shown. */
    protected static List<String> rows(View card) {
        List<String> rows = new ArrayList<String>();
        for (View row : rowViews(card)) {
            String value = ((TextView) row.findViewById(R.id.row_value)).getText().toString();
            rows.add(label(row) + (value.isEmpty() ? "" : "=" + value));
        }
        return rows;
    }

    protected static void tap(View card, String label) {
        for (View row : rowViews(card)) {
            if (label(row).equals(label)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
