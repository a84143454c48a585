/*
 * Shows a forum module's account screen as two cards: one with account actions (sign in, sign up,
 * messages, conversations, profile, sign out) and one with forum actions (people, statistics).
 * onActivityCreated reads the module id from the arguments and looks the module up in the shared
 * account store. It hides both cards and starts LoadAccountTask, which loads the module's config
 * and user on a background thread, signing in first with stored credentials when there is no
 * session. When the task ends, new card providers are built from the module's state at that
 * moment, so which rows appear depends on sign-in status and config flags. Row clicks start other
 * activities with the module id as an extra, and sign-out clears the user and stored credentials
 * before a background sign-out call.
 */
package com.wellaren.forum.account;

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
import com.wellaren.common.ColorUtil;
import com.wellaren.common.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.forum.AppFragment;
import com.wellaren.util.AppAsyncTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.startup.news.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView listeners so a query typed into the action-bar search box opens
 * ForumSearchActivity for this module.
 */
public final class ForumAccountFragment extends AppFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Set in onCreate; gives access to the shared accountStore, credentialStore and settings that
     * the tasks and nested card classes all read.
     */
    protected ApplicationContext context;

    /**
     * Holds 0 until onActivityCreated reads it; after that it is passed as "ARG_MODULE_ID" to
     * every activity launched from this screen.
     */
    protected long moduleId;

    /**
     * Stays null until onCreateOptionsMenu finds the search item; onQueryTextSubmit collapses it
     * after a query is sent.
     */
    protected MenuItem mSearchMenuItem = null;
    private SearchView mSearchView;

    private CardViewNative accountCard;
    private CardViewNative forumCard;

    /**
     * The most recent load; onOptionsItemSelected checks its status so a refresh starts a new load
     * only when none exists or the last one has finished.
     */
    private LoadAccountTask loadTask;
    /**
     * The module object returned by the account store, which the tasks and card builders read and
     * change in place; for example, sign-out sets its user to null.
     */
    private ForumModule module;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        // The cast requires the application object to be an ApplicationContext; any other
        // application class throws ClassCastException here.
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle; if the key is missing, getLong
        // returns 0 and that id is used for the store lookup.
        moduleId = args.getLong("ARG_MODULE_ID");
        module = context.accountStore.getModule(moduleId);

        // Both cards are found through the activity rather than this fragment's view, so their ids
        // must be unique in the activity's layout. They stay hidden until the first load
        // completes, so no empty cards are shown.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // Load account
        loadTask = new LoadAccountTask();
        // Started here rather than in onCreate because the task needs the module and both card
        // views set above.
        loadTask.execute();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme value must equal "DARK" exactly; any other value, including different letter
        // case, selects the light layout.
        if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // The outer catch logs any failure while setting up the menu, such as a null module or a
        // malformed colour string, so the menu still shows and the app does not crash.
        try {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            mSearchMenuItem = menu.findItem(R.id.menu_search);
            // Search is shown only when guest search is enabled or the user is signed in, and only
            // inside MainActivity. For example, a guest on a module with guest search off gets no
            // search item, even in MainActivity.
            if (!(module.isGuestSearchEnabled() || module.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                mSearchMenuItem.setVisible(false);
            } else {
                mSearchMenuItem.setVisible(true);
                mSearchView = (SearchView) mSearchMenuItem.getActionView();
                try {
                    mSearchView.setIconifiedByDefault(true);
                    mSearchView.setQueryHint(getString(R.string.search_hint));
                    // The SearchableInfo comes from the hosting activity's component; if the
                    // search service is unavailable, the hint and listeners below are still set.
                    SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        mSearchView.setSearchableInfo(info);
                    }
                    mSearchView.setOnQueryTextListener(this);
                    mSearchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Chooses icon colour from the contrast of the action bar background: a white
                // contrast colour gives white icons, any other result gives black. Icons are
                // tinted only in this branch, so the refresh icon keeps its default when search is
                // hidden.
                if (ColorUtil.getContrastColor(Color.parseColor(context.settings.theme.ActionBarBgColor)) == Color.WHITE) {
                    refresh.setIcon(R.drawable.ic_refresh_white_24dp);
                    mSearchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refresh.setIcon(R.drawable.ic_refresh_black_24dp);
                    mSearchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // A refresh press while a load is running is ignored. The item is still passed to super,
        // and its result is returned for every item.
        if (item.getItemId() == R.id.menu_refresh && (loadTask == null || loadTask.status == AppAsyncTask.Status.FINISHED)) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload; results with any other code are ignored here.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    // search box control
    @Override
    public final boolean onClose() {
        // Returning false lets the SearchView run its default close behaviour.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; a search starts only
        // on submit.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        Intent searchIntent = new Intent(context, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        context.startActivity(searchIntent);
        // Collapsing after the activity starts closes the search box on return, and returning true
        // marks the query as handled so the SearchView does not fire its own search intent.
        mSearchMenuItem.collapseActionView();
        return true;
    }

    /**
     * Runs the server sign-out off the UI thread and drops the stored session cookie and token.
     */
    private final class SignOutTask extends AppAsyncTask {

        private boolean loadOk;

        @Override
        protected final Object doInBackground() {
            // Stores the store's sign-out result; if signOut throws, the two session fields below
            // are not cleared.
            loadOk = context.accountStore.signOut(moduleId);
            // Cleared once signOut returns, whether it reported success or failure.
            context.accountStore.sessionCookie = null;
            context.accountStore.sessionToken = null;
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // Stops early when the fragment is no longer attached, since its views may be
                // gone.
                if (!ForumAccountFragment.this.isAdded()) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onPreExecute() {}

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Shows the progress bar, loads config and user in the background, then rebuilds both cards
     * from the module's state.
     */
    private final class LoadAccountTask extends AppAsyncTask {

        @Override
        protected final Object doInBackground() {
            return loadData();
        }

        /**
         * Returns true when every needed step succeeds and false after logging any exception.
         * Config loads first, then the user, and each step is skipped when already present.
         * Example: config loaded, user null, session present, so only loadUser runs.
         */
        private Boolean loadData() {
            try {
                if (module.config == null) {
                    context.accountStore.loadConfig(moduleId);
                }
                if (module.user == null) {
                    // Sign in with the stored credentials when there is no session
                    if (!context.accountStore.hasSession()) {
                        String userName = context.credentialStore.getUserName(module);
                        String password = context.credentialStore.getPassword(module);
                        // If logIn throws, the catch below returns false and loadUser is skipped.
                        context.accountStore.logIn(userName, password);
                    }
                    context.accountStore.loadUser(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        protected final void onPreExecute() {
            try {
                // getView can be null if the view is not created yet; the resulting exception is
                // caught and logged, and loading still goes ahead.
                ProgressBar bar = (ProgressBar) getView().findViewById(R.id.progress);
                bar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is not inspected: as long as the fragment is attached, the
            // cards are rebuilt from the current module state after both success and failure.
            if (!ForumAccountFragment.this.isAdded()) return;

            // Account card
            AccountCardsProvider accountProvider = new AccountCardsProvider(context);
            accountProvider.init();
            // The first load attaches the card with setCard; later loads replace the card that the
            // view already holds.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountProvider);
            } else {
                accountCard.replaceCard(accountProvider);
            }
            accountCard.setVisibility(View.VISIBLE);

            // Forum card
            ForumCardsProvider forumProvider = new ForumCardsProvider(context);
            forumProvider.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumProvider);
            } else {
                forumCard.replaceCard(forumProvider);
            }
            forumCard.setVisibility(View.VISIBLE);

            try {
                // Hide progress
                if (ForumAccountFragment.this.getView() != null) {
                    ProgressBar bar = (ProgressBar) ForumAccountFragment.this.getView().findViewById(R.id.progress);
                    Animation animation = AnimationUtils.loadAnimation(ForumAccountFragment.this.getActivity(), R.anim.fade_out_fast);
                    animation.setAnimationListener(new HideProgressListener(bar));
                    bar.startAnimation(animation);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Hides the given progress bar once its fade-out animation ends.
     */
    final class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Runs only at the end of the animation, so the bar stays laid out while it fades.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    }

    /**
     * Builds the account card. Every action string set in initChildren() needs a matching branch in the
     * AccountItemCard click handler.
     */
    public final class AccountCardsProvider extends CardWithList {

        /**
         * Replaced by a new list each time initChildren runs.
         */
        private List<CardWithList.ListObject> items;

        public AccountCardsProvider(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            AccountHeaderCard headerCard = new AccountHeaderCard(getContext());
            // The user name is used only when the user is signed in and the name is non-empty;
            // otherwise the generic account title is shown with no avatar URL, which leads to the
            // default avatar.
            if (module.isSignedIn() && !TextUtils.isEmpty(module.user.userName)) {
                headerCard.setTitle(module.user.userName);
                headerCard.imageUrl = module.user.avatarUrl;
            } else {
                headerCard.setTitle(getString(R.string.account));
            }
            return headerCard;
        }

        @Override
        protected final void initCard() {
            setShadow(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // Rows are added in a fixed order. Signed out: sign in, then sign up if registration
            // is enabled. Signed in: messages and conversations if enabled, then profile and sign
            // out. Example: signed in, messages on, conversations off gives messages, profile,
            // sign out.
            items = new ArrayList<CardWithList.ListObject>();

            // Sign in
            if (!module.isSignedIn()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.sign_in);
                itemCard.action = "SIGNIN";
                itemCard.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(itemCard);
            }
            // Sign up
            if (!module.isSignedIn() && module.config != null && module.config.registrationEnabled != null && module.config.registrationEnabled.equals("1")) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.sign_up);
                itemCard.action = "SIGNUP";
                itemCard.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(itemCard);
            }
            // Messages
            if (module.isSignedIn() && module.isMessageEnabled()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.messages);
                itemCard.action = "MESSAGE";
                itemCard.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(itemCard);
            }
            // Conversations
            if (module.isSignedIn() && module.isConversationEnabled()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.conversations);
                itemCard.action = "CONVERSATION";
                itemCard.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(itemCard);
            }

            // Profile
            if (module.isSignedIn()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.profile);
                itemCard.action = "PROFILE";
                itemCard.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(itemCard);
            }

            // Sign out
            if (module.isSignedIn()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.sign_out);
                itemCard.action = "SIGNOUT";
                itemCard.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(itemCard);
            }

            return items;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject cardInner, View view) {
            // The cast relies on every row built by initChildren() being an AccountItemCard.
            TextView titleTxt = (TextView) view.findViewById(R.id.row_label);
            TextView subtitleTxt = (TextView) view.findViewById(R.id.row_value);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);

            AccountItemCard accountItem = (AccountItemCard) cardInner;

            titleTxt.setText(accountItem.title);
            // value is never set in initChildren(), so the subtitle is null and the TextView shows empty
            // text.
            subtitleTxt.setText(accountItem.value);
            imgIcon.setImageResource(accountItem.iconRes);
            // Applies the same fixed translucent tint, alpha 200 of 255, to every row icon;
            // ForumCardsProvider uses the same value.
            imgIcon.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public final int getChildLayoutId() {
            // Uses the same "DARK" test as onCreateView, so rows match the screen's theme.
            if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Header that shows the user's avatar or a theme default avatar, plus the title in a theme
         * colour.
         */
        public final class AccountHeaderCard extends CardHeader {

            /**
             * Set by initCardHeader; null or empty selects the theme's default avatar.
             */
            public String imageUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                // The card library may call this without a view; nothing is set up in that case.
                if (view == null)
                    return;

                SimpleDraweeView headerImg = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (headerImg != null) {
                    try {
                        // Each of the three branches builds a Fresco controller and passes the
                        // existing controller through setOldController so the view can reuse it;
                        // animated images are not auto-played.
                        if (TextUtils.isEmpty(imageUrl)) {
                            if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder
                                                .newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark))
                                                .build());
                                builder.setAutoPlayAnimations(false);
                                headerImg.setController(builder
                                        .setOldController(headerImg.getController())
                                        .build());
                            } else {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder
                                                .newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light))
                                                .build());
                                builder.setAutoPlayAnimations(false);
                                headerImg.setController(builder
                                        .setOldController(headerImg.getController())
                                        .build());
                            }
                        } else {
                            // Any non-empty string is parsed as a URI; exceptions thrown while
                            // building the controller are logged by the catch below.
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder
                                            .newBuilderWithSource(Uri.parse(imageUrl))
                                            .build());
                            builder.setAutoPlayAnimations(false);
                            headerImg.setController(builder
                                    .setOldController(headerImg.getController())
                                    .build());
                        }

                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                TextView mTitleHeader = (TextView) view.findViewById(R.id.card_header_title);
                if (mTitleHeader != null) {
                    // mTitle is the title set through setTitle in initCardHeader.
                    mTitleHeader.setText(mTitle);
                    if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
                        mTitleHeader.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        mTitleHeader.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * One row of the account card; action chooses the branch run by the click handler.
         */
        public final class AccountItemCard extends CardWithList.DefaultListObject {
            public int iconRes;
            public String title;
            public String value;
            public String action;

            public AccountItemCard(Card parentCard) {
                super(parentCard);
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject card) {
                        AccountItemCard itemCard = (AccountItemCard) card;
                        // Actions are checked in order and each match returns. An action that
                        // matches no branch does nothing, and a null action would throw here, so
                        // every row needs its action set.
                        if (itemCard.action.equals("MESSAGE")) {
                            Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                            return;
                        }

                        if (itemCard.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                            return;
                        }

                        if (itemCard.action.equals("SETTINGS")) {
                            Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                            return;
                        }

                        if (itemCard.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                            return;
                        }

                        // Profile
                        if (itemCard.action.equals("PROFILE")) {
                            // When the user is not signed in, a profile click falls through the
                            // remaining checks, none of which match, so nothing happens.
                            if (module.isSignedIn()) {
                                Intent intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", module.user.userName);
                                intent.putExtra("ARG_USER_ID", module.user.userId);
                                context.startActivity(intent);
                                return;
                            }
                        }
                        // Sign in
                        if (itemCard.action.equals("SIGNIN")) {
                            Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the hosting activity, so the result is delivered to
                            // that activity's onActivityResult with request code 3.
                            getActivity().startActivityForResult(intent, 3);
                            return;
                        }
                        // Sign up
                        if (itemCard.action.equals("SIGNUP")) {
                            Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Also started through the activity, here with request code 7.
                            getActivity().startActivityForResult(intent, 7);
                            return;
                        }

                        // Sign out
                        if (itemCard.action.equals("SIGNOUT")) {
                            // Asks for confirmation first; choosing no only closes the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                            // User and stored credentials are cleared before the
                                            // background sign-out starts, so a later load does not
                                            // sign in again with them. The MainActivity cast needs
                                            // this screen to be hosted there.
                                            module.user = null;
                                            context.credentialStore.setUserName(module, null);
                                            context.credentialStore.setPassword(module, null);
                                            SignOutTask signOutTask = new SignOutTask();
                                            signOutTask.execute();
                                            ((MainActivity) getActivity()).onSignOut();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();

                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the forum card with rows for people and statistics, using the same theme layouts and
     * row binding as the account card.
     */
    public final class ForumCardsProvider extends CardWithList {

        /**
         * Replaced by a new list each time initChildren runs.
         */
        private List<CardWithList.ListObject> items;

        public ForumCardsProvider(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            ForumHeaderCard headerCard = new ForumHeaderCard(getContext());
            headerCard.setTitle(getString(R.string.forum));
            return headerCard;
        }

        @Override
        protected final void initCard() {
            setShadow(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<CardWithList.ListObject>();

            // People
            if (module.config != null && !module.isPeopleDisabled()
                    && ((module.config.memberListEnabled != null && module.config.memberListEnabled.equals("1")) || module.isSignedIn())) {
                ForumItemCard itemCard = new ForumItemCard(this);
                itemCard.title = getString(R.string.people);
                itemCard.action = "PEOPLE";
                itemCard.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(itemCard);
            }

            // Statistic
            {
                ForumItemCard itemCard = new ForumItemCard(this);
                itemCard.title = getString(R.string.statistics);
                itemCard.action = "STATISTICS";
                itemCard.iconRes = R.drawable.ic_view_list_grey600_18dp;
                items.add(itemCard);
            }

            return items;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject cardInner, View view) {
            TextView titleTxt = (TextView) view.findViewById(R.id.row_label);
            TextView subtitleTxt = (TextView) view.findViewById(R.id.row_value);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);

            // The cast holds because initChildren adds only ForumItemCard rows.
            ForumItemCard forumItem = (ForumItemCard) cardInner;

            titleTxt.setText(forumItem.title);
            subtitleTxt.setText(forumItem.value);
            imgIcon.setImageResource(forumItem.iconRes);
            imgIcon.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public final int getChildLayoutId() {
            if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        public final class ForumHeaderCard extends CardHeader {

            /**
             * Null or empty hides the header icon instead of showing a default image.
             */
            public String imageUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view == null)
                    return;

                SimpleDraweeView headerImg = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (headerImg != null) {
                    if (TextUtils.isEmpty(imageUrl)) {
                        // The icon is hidden rather than left blank, so the title takes its space.
                        headerImg.setVisibility(View.GONE);
                    } else {
                        try {
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder
                                            .newBuilderWithSource(Uri.parse(imageUrl))
                                            .build());
                            builder.setAutoPlayAnimations(false);
                            headerImg.setController(builder
                                    .setOldController(headerImg.getController())
                                    .build());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }

                TextView mTitleHeader = (TextView) view.findViewById(R.id.card_header_title);
                if (mTitleHeader != null) {
                    mTitleHeader.setText(mTitle);
                    if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
                        mTitleHeader.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        mTitleHeader.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * One row of the forum card; only the actions "STATISTICS" and "PEOPLE" start an activity
         * when clicked.
         */
        public final class ForumItemCard extends CardWithList.DefaultListObject {
            public int iconRes;
            public String title;
            public String value;
            public String action;

            public ForumItemCard(Card parentCard) {
                super(parentCard);
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject card) {
                        ForumItemCard itemCard = (ForumItemCard) card;
                        // As in the account rows, each match returns; any other action does
                        // nothing, and a null action would throw.
                        if (itemCard.action.equals("STATISTICS")) {
                            Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                            return;
                        }

                        if (itemCard.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                            return;
                        }
                    }
                });
            }
        }
    }
}
