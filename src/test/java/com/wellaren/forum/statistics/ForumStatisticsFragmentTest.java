/*
 * Robolectric tests that open ForumStatisticsActivity against the local forum server set up by
 * ForumTestCase, and read its statistics card through the base class's title() and rows() helpers.
 * Each test edits the server's data properties before a load starts. Adding threads changes the
 * counts, and "statistics.hidden" removes keys from the server's answer. The tests then check
 * which rows appear, their order and formatting, and when the empty view or a toast is shown.
 */
package com.wellaren.forum.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.x.fixed.matches.c.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumStatisticsFragmentTest extends ForumTestCase {

    private ForumStatisticsActivity start() {
        // Module 1 is the account whose url ForumTestCase points at the server, so the activity
        // loads from it.
        return start(new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L));
    }

    private ForumStatisticsActivity start(Intent intent) {
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // Background loads run as soon as they start, but their results reach the UI only when the
        // main looper is idled here.
        idle();
        return activity;
    }

    private static View card(ForumStatisticsActivity activity) {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private static ForumStatisticsFragment fragment(ForumStatisticsActivity activity) {
        // Relies on the statistics fragment being the only fragment, or the first one, that the
        // activity attaches.
        return (ForumStatisticsFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void showsTheForumsCountsInOrderAndGrouped() {
        // Adds 1,232 threads (3 to 1234) with one post each. The data file's own 2 threads and 4
        // posts make this 1,234 threads and 1,236 posts.
        for (int thread = 3; thread <= 1234; thread++) {
            data.setProperty("thread." + thread + ".posts", "carol");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The tap starts the statistics activity. getNextStartedActivity returns that intent so
        // start() can build the activity from it.
        tap(main.findViewById(R.id.card_forum), "Statistics");
        ForumStatisticsActivity activity = start(shadowOf(app).getNextStartedActivity());

        assertNotNull(account.session);
        assertEquals(View.VISIBLE, card(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("Statistics", title(card(activity)));
        // The server's key order gives the row order, and the counts are shown with grouping
        // separators.
        assertEquals(Arrays.asList("Threads=1,234", "Posts=1,236", "Members=3", "Active members=3", "Online=1",
                "Guests online=1"), rows(card(activity)));

        // Child 0 is the header, so child 2 is the second row, Posts. Tapping it toasts the full
        // value.
        View row = ((android.view.ViewGroup) card(activity)).getChildAt(2);
        row.performClick();
        assertEquals("1,236", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countsTheForumKeepsToItselfAreLeftOutAndNoneShowsTheEmptyView() {
        // The server drops hidden keys from its answer, so their rows are absent rather than
        // empty.
        data.setProperty("statistics.hidden", "totalPosts,activeMembers");
        ForumStatisticsActivity activity = start();
        assertEquals(Arrays.asList("Threads=2", "Members=3", "Online=1", "Guests online=1"), rows(card(activity)));

        // With all six keys hidden, the answer has no counts, so the card is hidden and the empty
        // view shows without a toast.
        data.setProperty("statistics.hidden", "totalThreads,totalPosts,totalMembers,activeMembers,totalOnline,guestOnline");
        activity = start();
        assertEquals(View.GONE, card(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aRefusedLoadShowsTheEmptyViewAndTheServersMessage() {
        // The server knows no session with this id, so it refuses with "No session.", and that
        // message is toasted.
        account.session = "ended";
        ForumStatisticsActivity activity = start();
        assertEquals(View.GONE, card(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("No session.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerShowsTheEmptyViewSilently() {
        // The stopped server cannot answer, so the load fails and no message is shown.
        server.stop();
        ForumStatisticsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void valuesOver20CharactersAreCutTo19() {
        ForumStatisticsActivity activity = start();
        // Builds the card and a row directly, which bypasses the server, so binding can be tested
        // with any value.
        ForumStatisticsFragment.StatisticsCard card = fragment(activity).new StatisticsCard(activity);
        ForumStatisticsFragment.StatisticsCard.StatisticsRow row = card.new StatisticsRow(card);
        View view = LayoutInflater.from(activity).inflate(card.d(), null);

        // 23 characters: the first 19, "123,456,789,012,345", are kept and "..." is added.
        row.value = "123,456,789,012,345,678";
        card.a(row, view);
        assertEquals("123,456,789,012,345...", ((TextView) view.findViewById(R.id.row_value)).getText().toString());
        // Exactly 20 characters, so the value is shown uncut.
        row.value = "12,345,678,901,234,5";
        card.a(row, view);
        assertEquals("12,345,678,901,234,5", ((TextView) view.findViewById(R.id.row_value)).getText().toString());
    }

    @Test
    public void refreshReloadsOnceAtATimeAndResult111ReloadsAnyway() {
        ForumStatisticsActivity activity = start();
        Menu menu = menu(activity);
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        // Both refreshes are selected before idle(). Threads staying first proves the second
        // refresh, which hides totalThreads, started no load while the first was pending.
        data.setProperty("statistics.hidden", "totalPosts");
        select(activity, menu, R.id.menu_refresh);
        data.setProperty("statistics.hidden", "totalThreads");
        select(activity, menu, R.id.menu_refresh);
        idle();
        assertEquals("Threads=2", rows(card(activity)).get(0));

        // Request code 111 reloads even so. With totalThreads now hidden, Posts becomes the first
        // row.
        fragment(activity).onActivityResult(111, 0, null);
        idle();
        assertEquals("Posts=4", rows(card(activity)).get(0));
    }
}
