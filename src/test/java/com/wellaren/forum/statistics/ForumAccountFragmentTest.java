/*
 * Drives MainActivity under Robolectric through the account screen's flows against the forum at
 * account.url, with the app, account and data fields that the ForumTestCase superclass provides.
 * Each test first sets data properties or stored credentials, starts the activity, then reads the
 * Account and Forum cards' titles and rows, the started intents and the menu. Sign-in and sign-up
 * are checked end to end: the started screen's result is handed back to MainActivity, whose
 * onActivityResult reloads the account.
 */
package com.wellaren.forum.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.service.ForumService;
import com.x.fixed.matches.c.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

public class ForumAccountFragmentTest extends ForumTestCase {

    /**
     * setup() creates, starts and resumes the activity, so MainActivity.onCreate shows the account
     * fragment for the first configured module; idle() then runs before any card is read.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Writes under the test account's module id, the same keys ForumSignInActivity fills, so the
     * next account load finds both values.
     */
    private void storeCredentials(String userName, String password) {
        app.credentialStore.setUserName(account, userName);
        app.credentialStore.setPassword(account, password);
    }

    private static View accountCard(Activity activity) {
        return activity.findViewById(R.id.card_account);
    }

    private static View forumCard(Activity activity) {
        return activity.findViewById(R.id.card_forum);
    }

    /** The account header's image controller, which names the image request's URI. */
    private static String avatarRequest(Activity activity) {
        return ((SimpleDraweeView) accountCard(activity).findViewById(R.id.card_header_ico)).getController().toString();
    }

    @Test
    public void guestSeesAccountAndForumCardsFromTheForum() {
        MainActivity activity = start();

        // Starting has loaded the forum's info into the shared Account, so the flag read here is
        // the one the server sent.
        assertEquals("1", account.forumInfo.signUpFlag);
        assertEquals("Account", title(accountCard(activity)));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(accountCard(activity)));
        assertEquals("Forum", title(forumCard(activity)));
        assertEquals(Arrays.asList("People", "Statistics"), rows(forumCard(activity)));
        // With no user loaded, the header asks for the light default avatar from the app's
        // resources.
        assertTrue(avatarRequest(activity).contains("res:/" + R.drawable.default_avatar_light));
        // After the main looper runs a further second, the progress view is expected to be GONE.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void signUpAndPeopleFollowTheForumFlags() {
        // With these flags "0" before start, the Sign up and People rows go, while Sign in and
        // Statistics stay.
        data.setProperty("forum.signUpFlag", "0");
        data.setProperty("forum.peopleFlag", "0");
        MainActivity activity = start();
        assertEquals(Arrays.asList("Sign in"), rows(accountCard(activity)));
        assertEquals(Arrays.asList("Statistics"), rows(forumCard(activity)));
    }

    @Test
    public void storedCredentialsSignInAndShowTheUser() {
        storeCredentials("alice", "wonderland");
        MainActivity activity = start();

        assertEquals("alice", title(accountCard(activity)));
        // A signed-in avatar is requested from the forum server under account.url rather than from
        // resources.
        assertTrue(avatarRequest(activity).contains(account.url + "/avatars/alice.png"));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(accountCard(activity)));
        assertEquals(Arrays.asList("People", "Statistics"), rows(forumCard(activity)));
    }

    @Test
    public void signedInItemsFollowWhatTheForumSupportsAndRestriction() {
        data.setProperty("forum.messageFlag", "0");
        data.setProperty("forum.conversationFlag", "0");
        data.setProperty("forum.peopleFlag", "0");
        storeCredentials("bob", "builder");
        MainActivity activity = start();
        // With the message and conversation flags off only Profile and Sign out remain, and People
        // still shows for this user although peopleFlag is "0".
        assertEquals(Arrays.asList("Profile", "Sign out"), rows(accountCard(activity)));
        assertEquals(Arrays.asList("People", "Statistics"), rows(forumCard(activity)));

        // Clearing the loaded user and the session id makes hasSession false, so the refresh signs
        // in again with the newly stored credentials instead of reusing the old session.
        account.user = null;
        app.accountSession.sessionId = null;
        storeCredentials("carol", "singer");
        activity.refreshAccount();
        idle();
        assertEquals("carol", title(accountCard(activity)));
        // Under the same flags, for this second user People is gone and only Statistics remains.
        assertEquals(Arrays.asList("Statistics"), rows(forumCard(activity)));
    }

    @Test
    public void signInScreenStoresCredentialsAndTheAccountSignsIn() {
        MainActivity activity = start();

        // The sign-in screen stores even a wrong password; only the account load after it fails,
        // so the card keeps its guest title.
        signIn(activity, "alice", "nope");
        assertEquals("Account", title(accountCard(activity)));
        // Asks the server directly, outside any screen, for the message it gives these
        // credentials.
        assertEquals("Wrong user name or password.", signInMessage("alice", "nope"));

        signIn(activity, "alice", "wonderland");
        assertEquals("alice", title(accountCard(activity)));
    }

    private String signInMessage(String userName, String password) {
        try {
            return new ForumService(account.url).signIn(userName, password).message;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Plays the whole round trip: tap Sign in, check request code and target, run
     * ForumSignInActivity with the started intent so it gets ARG_MODULE_ID, fill and submit it,
     * then hand its result code back to MainActivity.
     */
    private void signIn(MainActivity activity, String userName, String password) {
        tap(accountCard(activity), "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), started.intent.getComponent().getClassName());

        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.user_name)).setText(userName);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        // isFinishing shows that the click stored the fields and called finish().
        assertTrue(signIn.isFinishing());

        // Robolectric does not pass results between activities by itself, so the result is handed
        // over through the shadow, and MainActivity reloads for code 3.
        shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), null);
        idle();
    }

    @Test
    public void signUpResultRefreshesTheAccount() {
        MainActivity activity = start();
        tap(accountCard(activity), "Sign up");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), started.intent.getComponent().getClassName());

        // Credentials are stored while the sign-up screen would be open; request code 7 makes
        // MainActivity reload, and that load signs in with them.
        storeCredentials("bob", "builder");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("bob", title(accountCard(activity)));
    }

    @Test
    public void eachItemStartsItsScreenForTheModule() {
        storeCredentials("alice", "wonderland");
        MainActivity activity = start();

        // Each row holds the card with the item, the item's text and the screen it must start.
        Object[][] items = {{accountCard(activity), "Messages", ForumMessageActivity.class},
                {accountCard(activity), "Conversations", ForumConversationActivity.class},
                {accountCard(activity), "Profile", ForumProfileActivity.class},
                {forumCard(activity), "People", ForumPeopleActivity.class},
                {forumCard(activity), "Statistics", ForumStatisticsActivity.class}};
        for (Object[] item : items) {
            tap((View) item[0], (String) item[1]);
            // Items start their screens through the application context, so the intents are read
            // from the application's shadow, not the activity's.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) item[2]).getName(), intent.getComponent().getClassName());
            // Every screen is told module id 1.
            assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
            // Only Profile also carries the signed-in user's name and id.
            if (item[1].equals("Profile")) {
                assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
                assertEquals("1", intent.getStringExtra("ARG_USER_ID"));
            }
        }
    }

    @Test
    public void signOutAsksAndYesEndsTheSession() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity activity = start();
        // The cookie is kept to check after sign-out that the server no longer accepts it.
        String cookie = app.accountSession.sessionCookie;

        tap(accountCard(activity), "Sign out");
        // The negative button cancels: the user stays signed in and the stored name stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("alice", title(accountCard(activity)));
        assertEquals("alice", app.credentialStore.getUserName(account));

        tap(accountCard(activity), "Sign out");
        // The positive button signs out: stored credentials and both session fields are cleared
        // and the card goes back to the guest title.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Account", title(accountCard(activity)));
        assertNull(app.credentialStore.getUserName(account));
        assertNull(app.credentialStore.getPassword(account));
        assertNull(app.accountSession.sessionId);
        assertNull(app.accountSession.sessionCookie);
        // The old cookie no longer gets a user from the server, so the session ended there too.
        assertFalse(new ForumService(account.url).getUser(cookie).success);
    }

    @Test
    public void menuSearchesAndRefreshes() {
        MainActivity activity = start();
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        // Under the bar colour of the test config both icons are the white variants.
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());

        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("rules", true);
        // Submitting the query starts ForumSearchActivity with the module id and the query text.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1L, search.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("rules", search.getStringExtra("ARG_SEARCH_QUERY"));

        storeCredentials("alice", "wonderland");
        // Refresh from the menu reloads the account, picking up credentials stored after start.
        select(activity, menu, R.id.menu_refresh);
        idle();
        assertEquals("alice", title(accountCard(activity)));
    }

    @Test
    public void refreshWaitsForTheRunningLoadAndResult111ReloadsAnyway() {
        MainActivity activity = start();
        Menu menu = menu(activity);
        // The first fragment is the account fragment that MainActivity put in
        // android.R.id.content.
        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().getFragments().get(0);

        storeCredentials("alice", "wonderland");
        // No idle() follows, so this refresh's load is treated as still running when the second
        // refresh comes.
        select(activity, menu, R.id.menu_refresh);
        account.user = null;
        app.accountSession.sessionId = null;
        storeCredentials("bob", "builder");
        select(activity, menu, R.id.menu_refresh);
        // The second refresh has changed nothing yet: the user cleared above is still null.
        assertNull(account.user);

        // Request code 111 reloads the account even with RESULT_CANCELED, and the user is already
        // loaded when the call returns, before idle().
        fragment.onActivityResult(111, Activity.RESULT_CANCELED, null);
        assertEquals("bob", account.user.userName);
        idle();
        assertEquals("bob", title(accountCard(activity)));
    }

    @Test
    public void searchAndIconsFollowTheForumAndTheBarColour() {
        // With guestSearchFlag "0" the search item is hidden.
        data.setProperty("forum.guestSearchFlag", "0");
        MainActivity activity = start();
        assertFalse(menu(activity).findItem(R.id.menu_search).isVisible());

        data.setProperty("forum.guestSearchFlag", "1");
        // Clearing forumInfo makes the next start load the flags again, now with guest search on.
        account.forumInfo = null;
        // This colour has red 255, green 235 and blue 59, so getContrastColor's brightness is
        // (0.299*255 + 0.587*235 + 0.114*59) / 255, about 0.866, above 0.5, giving black, which
        // matches the black icons asserted next.
        app.configManager.config.ActionBarBgColor = "#FFEB3B";
        activity = start();
        Menu menu = menu(activity);
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());

        // Color.parseColor cannot read this string, so BaseActivity only logs it; the test expects
        // white icons and search still shown.
        app.configManager.config.ActionBarBgColor = "not a colour";
        menu = menu(start());
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }

    @Test
    public void darkThemePicksTheDarkLayoutsAndColours() {
        // A PrimaryBgColor of "DARK" is expected to switch the fragment to the dark background,
        // title colour and default avatar.
        app.configManager.config.PrimaryBgColor = "DARK";
        MainActivity activity = start();
        View root = activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(activity.getResources().getColor(R.color.theme_dark_background), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.theme_dark_title),
                ((TextView) accountCard(activity).findViewById(R.id.card_header_title)).getCurrentTextColor());
        assertTrue(avatarRequest(activity).contains("res:/" + R.drawable.default_avatar_dark));
    }
}
