/*
 * Shows two cards for one forum module, chosen by the ARG_MODULE_ID argument: account actions and
 * forum browsing links. onActivityCreated hides both cards and starts LoadAccountTask, which loads
 * forum info and the user in the background and then builds both card lists from the shared
 * account's current state. Row clicks start forum activities and pass the same module id. The
 * options menu can show a search box whose submitted query opens ForumSearchActivity. Sign-out
 * clears the user and stored credentials, then runs SignOutTask to end the server session.
 */
package com.wellaren.forum.statistics;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.manager.AccountSession;
import com.wellaren.model.forum.Account;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.x.fixed.matches.c.R;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.prototypes.a_2.a_3;
import it.gmariotti.cardslib.library.prototypes.a_2.c_2;
import it.gmariotti.cardslib.library.prototypes.a_2.d_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * The application context cast to ApplicationContext; the inner classes and tasks use it for
     * the config, accountSession and credentialStore, and to start activities.
     */
    protected ApplicationContext context;

    /**
     * Stays 0 until onActivityCreated reads the argument; every intent built here passes it as
     * ARG_MODULE_ID.
     */
    protected long moduleId = 0;
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    /**
     * Shared by every inner class; the card lists read it when they are built, so rows show the
     * account state at the last load.
     */
    private Account account;
    /**
     * Holds the latest load so a refresh can check its state before starting another.
     */
    private LoadAccountTask loadTask; 

    /**
     * Null until onCreateOptionsMenu runs; onQueryTextSubmit collapses it after starting a search.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // The application context must be an ApplicationContext, or this cast throws
        // ClassCastException.
        context = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // Only the exact string "DARK" selects the dark layout; any other value selects the light
        // one.
        if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
            v = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            v = inflater.inflate(R.layout.forum_account_light, null);
        }
        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // getArguments() must be set; if the key is missing, getLong returns 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = context.accountSession.getAccount(moduleId);
        
        // The cards are found through the activity, not this fragment's view, and stay hidden
        // until the first load finishes so empty cards never show.
        accountCard = (CardViewNative) this.getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = (CardViewNative) this.getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Place an action bar item for searching.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is shown only when guests may search or the user is signed in, and only
            // inside MainActivity. If account is still null here, the exception is caught below
            // and logged.
            if ((account.allowsGuestSearch() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                // A failure while configuring the SearchView is logged here, so the icons below
                // are still tinted.
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    final SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        // The searchable configuration comes from the host activity's component
                        // name.
                        SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Picks icon colour from the action bar colour: if getContrastColor returns WHITE,
                // both icons are white, otherwise black. An unparsable colour string throws and
                // the outer catch logs it.
                if (ColorUtils.getContrastColor(Color.parseColor(context.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Starts a refresh only when no task exists or the last one has finished, so
                // refresh taps during a load are ignored.
                if (loadTask == null || loadTask.state == BackgroundTask.TaskState.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        // Refresh is not marked as consumed; the superclass result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 reloads both cards whatever the result code is.
        if (requestCode == 111) {
            // refresh list if has change
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public final boolean onClose() {
        // Returning false leaves the SearchView's default close behaviour in place.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        context.startActivity(intent);
        // Collapses the search action once the search activity is started, so the box does not
        // stay open.
        searchItem.collapseActionView();

        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // No live filtering; returning false lets the SearchView handle typing as usual.
        return false;
    }

    /**
     * Card with a header and one row per account action; which rows appear depends on sign-in
     * state and forum features.
     */
    public final class AccountCardList extends a_2 {

        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        protected final i a() {
            // Create a CardHeader
            AccountHeaderCard header = new AccountHeaderCard(v);
            // Uses the user name only when signed in and the name is non-empty. Otherwise the
            // title is the "account" string and avatarUrl stays null, so the header shows a
            // default avatar.
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                header.A = account.user.userName;
                header.avatarUrl = account.user.avatarUrl;
            } else {
                header.A = getString(R.string.account);
            }

            return header;

        }

        @Override
        protected final void b() {
            this.a(false);
        }

        /**
         * Header view for the account card: avatar image and themed title.
         */
        public final class AccountHeaderCard extends i {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void a(View view) {
                if (view != null) {
                    SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        try {
                            ImageRequest request = null;
                            // A null or empty URL loads the bundled default avatar that matches
                            // the theme; otherwise the URL is loaded.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                                    request = ImageRequestBuilder
                                            .newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                            .build();
                                } else {
                                    request = ImageRequestBuilder
                                            .newBuilderWithResourceId(R.drawable.default_avatar_light)
                                            .build();
                                }
                            } else {
                                request = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse(avatarUrl))
                                        .build();
                            }

                            // Passing the old controller lets Fresco reuse it when the header is
                            // rebound; animated images do not autoplay.
                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setOldController(ico.getController())
                                    .setAutoPlayAnimations(false)
                                    .setImageRequest(request)
                                    .build();
                            ico.setController(controller);
                        } catch (Exception ex) {
                            // Image setup errors are logged, and the title below is still set.
                            ErrorLogger.log(ex);
                        }
                        
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(this.A);
                        if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public final class AccountItem extends a_3 {
            public int iconRes;
            public String label;
            public String value;
            public String type;

            /**
             * Each row gets a click listener that branches on the row's type string. type must be
             * non-null for equals; every row built in c() sets it.
             */
            public AccountItem(b_2 parentCard) {
                super(parentCard);
                this.a(new d_2() {
                    @Override
                    public final void a(c_2 row) {
                        AccountItem accountItem = (AccountItem) row;
                        if (accountItem.type.equals("MESSAGE")) {
                            Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (accountItem.type.equals("CONVERSATION")) {
                            Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (accountItem.type.equals("SETTINGS")) {
                            Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (accountItem.type.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (accountItem.type.equals("PROFILE")) {
                            // Opens the profile only when signed in, passing the user's name and
                            // id from the shared account.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                context.startActivity(intent);
                            }
                        } else if (accountItem.type.equals("SIGNIN")) {
                            Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity with request code 3 (sign-up below
                            // uses 7), so the activity's onActivityResult receives the result.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (accountItem.type.equals("SIGNUP")) {
                            Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (accountItem.type.equals("SIGNOUT")) {
                            // Asks for confirmation first; "no" does nothing. "Yes" clears the
                            // user and stored credentials, starts SignOutTask, then asks
                            // MainActivity to refresh.
                            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which) {
                                            account.user = null;
                                            context.credentialStore.setUserName(account, null);
                                            context.credentialStore.setPassword(account, null);
                                            new SignOutTask().execute();
                                            ((MainActivity) getActivity()).refreshAccount();
                                        }

                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Builds rows in a fixed order. Example: a guest whose signUpFlag is "1" gets [SIGNIN,
         * SIGNUP]; a signed-in user with messages but no conversations gets [MESSAGE, PROFILE,
         * SIGNOUT].
         */
        @Override
        protected final List<c_2> c() {
            List<c_2> cs = new ArrayList<c_2>();

            if (!account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_in);
                item.type = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                cs.add(item);
            }
            
            // Sign-up needs forum info and a signUpFlag of exactly "1"; null info or a null flag
            // hides it.
            if (!account.isSignedIn() && account.forumInfo != null && account.forumInfo.signUpFlag != null
                    && account.forumInfo.signUpFlag.equals("1")) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_up);
                item.type = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                cs.add(item);
            }
            
            if (account.isSignedIn() && account.supportsMessages()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.messages);
                item.type = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                cs.add(item);
            }

            if (account.isSignedIn() && account.supportsConversations()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.conversations);
                item.type = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                cs.add(item);
            }

            if (account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.profile);
                item.type = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                cs.add(item);
            }

            if (account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_out);
                item.type = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                cs.add(item);
            }

            return cs;
        }

        /**
         * Binds one row. The view must have row_label, row_value and icon, which both layouts from
         * d() are expected to provide.
         */
        @Override
        public final View a(c_2 row, View convertView) {
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            AccountItem accountItem = (AccountItem) row;
            label.setText(accountItem.label);
            value.setText(accountItem.value);
            icon.setImageResource(accountItem.iconRes);

            // Every icon gets the same tint: alpha 200 with RGB 60, 178, 239.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        @Override
        public final int d() {
            // Row layout follows the same "DARK" check as the fragment layout.
            if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }
    }
    
    /**
     * Card listing forum-wide screens: people, when allowed, and statistics.
     */
    public final class ForumBrowseCardList extends a_2 {

        public ForumBrowseCardList(Context context) {
            super(context);
        }

        @Override
        protected final i a() {
            // Create a CardHeader
            BrowseHeaderCard header = new BrowseHeaderCard(v);
            // The header title is always the "forum" string, whatever the account state.
            header.A = getString(R.string.forum);

            return header;

        }

        @Override
        protected final void b() {
            this.a(false);
        }

        public final class BrowseHeaderCard extends i {
            public String avatarUrl;

            public BrowseHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void a(View view) {
                if (view != null) {
                    SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        // With no avatar URL the header icon is hidden instead of showing a
                        // default image.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            ico.setVisibility(View.GONE);
                        } else {
                            try {
                                Uri uri = Uri.parse(avatarUrl);
    
                                ImageRequest request = ImageRequestBuilder
                                        .newBuilderWithSource(uri)
                                        .build();
    
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setOldController(ico.getController())
                                        .setAutoPlayAnimations(false)
                                        .setImageRequest(request)
                                        .build();
                                ico.setController(controller);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(this.A);
                        if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public final class BrowseItem extends a_3 {
            public int iconRes;
            public String label;
            public String value;
            public String type;

            public BrowseItem(b_2 parentCard) {
                super(parentCard);
                this.a(new d_2() {
                    @Override
                    public final void a(c_2 row) {
                        // Only STATISTICS and PEOPLE are handled; any other type does nothing on
                        // click.
                        BrowseItem browseItem = (BrowseItem) row;
                        if (browseItem.type.equals("STATISTICS")) {
                            Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (browseItem.type.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        protected final List<c_2> c() {
            List<c_2> cs = new ArrayList<c_2>();

            // People list needs forum info and no restriction; guests also need the forum flag set to "1"
            if (account.forumInfo != null && !account.isRestricted()
                    && (account.forumInfo.peopleFlag != null && account.forumInfo.peopleFlag.equals("1")
                            || account.isSignedIn())) {
                // Example: a signed-in, unrestricted user with forum info sees People even if
                // peopleFlag is "0"; a guest with a null peopleFlag does not.
                BrowseItem item = new BrowseItem(this);
                item.label = getString(R.string.people);
                item.type = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                cs.add(item);
            }

            // Statistics is always added, so this card always has at least one row.
            BrowseItem item = new BrowseItem(this);
            item.label = getString(R.string.statistics);
            item.type = "STATISTICS";
            item.iconRes = R.drawable.ic_view_list_grey600_18dp;
            cs.add(item);
            
            return cs;
        }

        @Override
        public final View a(c_2 row, View convertView) {
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            BrowseItem browseItem = (BrowseItem) row;
            label.setText(browseItem.label);
            value.setText(browseItem.value);
            icon.setImageResource(browseItem.iconRes);

            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        @Override
        public final int d() {
            if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }
    }

    /**
     * Runs loadAccountData off the UI thread, then rebuilds both cards. They are rebuilt whether
     * the load returned true or false.
     */
    private final class LoadAccountTask extends BackgroundTask {

        @Override
        protected final void onPostExecute(Object result) {
            // The fragment may have been detached while loading; it returns early so nothing uses
            // getString or the activity without a host.
            if (!ForumAccountFragment.this.isAdded()) {
                return;
            }

            AccountCardList accountCardList = new AccountCardList(context);
            accountCardList.w();
            // The first load attaches the list with setCard; later loads pass the new list to the
            // existing view's a(...) instead.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountCardList);
            } else {
                accountCard.a(accountCardList);
            }
            accountCard.setVisibility(View.VISIBLE);
            
            ForumBrowseCardList browseCardList = new ForumBrowseCardList(context);
            browseCardList.w();
            if (forumCard.getCard() == null) {
                forumCard.setCard(browseCardList);
            } else {
                forumCard.a(browseCardList);
            }
            forumCard.setVisibility(View.VISIBLE);

            try {
                // Fades the progress bar out rather than hiding it at once; HideProgressListener
                // removes it when the fade ends.
                if (ForumAccountFragment.this.getView() != null) {
                    ProgressBar progress = (ProgressBar) ForumAccountFragment.this.getView().findViewById(R.id.progress);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    animation.setAnimationListener(new HideProgressListener(progress));
                    progress.startAnimation(animation);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            return loadAccountData();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPreExecute() {
            // Shows the progress bar before loading; if the view is not yet available, the
            // exception is logged and loading still goes ahead.
            try {
                ((ProgressBar) ForumAccountFragment.this.getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Loads forum info only if it is missing. If there is no user, it signs in with stored
         * credentials unless a session exists, then loads the user. Any exception is logged and
         * false is returned.
         */
        private Boolean loadAccountData() {
            try {
                if (account.forumInfo == null) {
                    context.accountSession.loadForumInfo(moduleId);
                }

                // Login
                if (account.user == null) {
                    // An existing session is reused, so stored credentials are sent only when
                    // there is none.
                    if (!context.accountSession.hasSession()) {
                        String username = context.credentialStore.getUserName(account);
                        String password = context.credentialStore.getPassword(account);
                        context.accountSession.signIn(username, password);
                    }

                    // Runs after a fresh sign-in and also when a session already existed.
                    context.accountSession.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return false;
        }

    }

    /**
     * Ends the server session for the module off the UI thread; the sign-out dialog starts it.
     */
    private final class SignOutTask extends BackgroundTask {
        private boolean signOutResult;

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // Only checks that the fragment is still attached; the screen is refreshed by
                // MainActivity.refreshAccount, not here.
                if (!ForumAccountFragment.this.isAdded()) {
                    return;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            signOutResult = context.accountSession.signOut(moduleId);
            // The shared session's id and cookie are cleared after the signOut call whatever it
            // returned, so later loads do not reuse them.
            AccountSession session = context.accountSession;
            session.sessionId = null;
            session.sessionCookie = null;

            return null;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPreExecute() {

        }
    }

    /**
     * The fade animation does not change the view's visibility, so this listener sets the bar to
     * GONE at the end to take it out of the layout.
     */
    final class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            // Runs only when the fade finishes, so the bar stays visible while it fades.
            progressBar.setVisibility(View.GONE);
        }
    }
}
