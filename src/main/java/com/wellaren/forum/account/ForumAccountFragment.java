/*
 * Shows a forum account screen made of two cards, one for account actions and one for forum pages,
 * filled in after a background load. onActivityCreated reads the module id, looks up the stored
 * account, hides both cards and starts LoadAccountTask. That task loads the config, signs in with
 * stored credentials and loads the user, each only when needed. Its onPostExecute rebuilds both
 * cards from the shared account object and refreshes the options menu. Each card picks its rows
 * from account state and config flags, and a row click launches the matching activity with the
 * module id. Sign-out clears the user and stored credentials, then SignOutTask ends the session in
 * the background.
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

import com.admob.account.R;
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
import com.wellaren.forum.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumStorage;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.util.BackgroundTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that also listens to the action bar SearchView, so a submitted query is routed to the
 * forum search screen with this fragment's module id.
 */
public final class ForumAccountFragment extends BaseFragment implements
        SearchView.OnCloseListener, SearchView.OnQueryTextListener  {
    /**
     * Identifies the forum account this screen shows. It is read from the fragment arguments and
     * passed as ARG_MODULE_ID to every activity launched from here.
     */
    protected long moduleId;
    /**
     * Kept as a field so onQueryTextSubmit can collapse the search view after starting a search.
     * It is replaced each time the menu is rebuilt.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;
    protected ApplicationContext appContext;
    /**
     * Shared, mutable account state read by the load task, both cards and the menu code. Sign-out
     * sets its user to null in place.
     */
    private ForumAccount account;
    private CardViewNative accountCard, forumCard;
    /**
     * The most recent load task. The refresh menu checks its status so that a second load is not
     * started while one is still running.
     */
    private LoadAccountTask loadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the app's Application object to be an ApplicationContext. The field is
        // set here, before any view or menu code reads the theme or storage through it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        View v;
        // The theme string picks between two layout variants. Any value other than exactly "DARK"
        // falls through to the light layout.
        if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
            v = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            v = inflater.inflate(R.layout.forum_account_light, null);
        }
        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when the key is absent, so a fragment created without this
        // argument looks up the account for module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumStorage.getAccount(moduleId);
        //
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until the first load finishes, so the user never sees rows built
        // from half-loaded state.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        //
        loadTask = new LoadAccountTask();
        loadTask.execute();

    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        // Everything below depends on the account and theme config. Any failure, such as a
        // malformed color string, is logged, and the menu keeps whatever state it had reached.
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is offered only when guests may search or the user is signed in, and only
            // inside MainActivity. The menu is invalidated after each load, so this condition is
            // rechecked once sign-in state is known.
            if ((account.isGuestSearchEnabled() || account.isSignedIn())
                    && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));

                    // Binding the SearchableInfo of the hosting activity lets the SearchView use
                    // that activity's searchable configuration. When the service is unavailable,
                    // the view works without it.
                    SearchManager searchManager = (SearchManager) appContext
                            .getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        SearchableInfo info = searchManager
                                .getSearchableInfo(getActivity()
                                        .getComponentName());

                        searchView.setSearchableInfo(info);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Color.parseColor throws on a malformed string. That exception escapes to the
                // outer catch, leaving the default icons in place.
                int bgColorHex = Color
                        .parseColor(appContext.appConfig.theme.ActionBarBgColor);
                // Picks icon colors by contrast with the action bar. If the contrast color for the
                // background is white, white icons are used; any other result selects black icons.
                int bgColorBrightness = ColorUtils.getContrastColor(bgColorHex);
                if (bgColorBrightness == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchItem.setVisible(false);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Starts a new load only when none exists or the previous one reports FINISHED. Taps
            // during a running load are ignored instead of stacking parallel loads.
            if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        // Refresh is not consumed here; the result of the superclass call is still returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 111 triggers a full reload, so the cards reflect any account
        // change made in the activity that returned.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        // Collapses the search field after the search activity is launched, so the action bar
        // returns to its normal state.
        searchItem.collapseActionView();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling; nothing is
        // filtered while the user types.
        return false;
    }

    @Override
    public final boolean onClose() {
        // Returning false lets the SearchView perform its default close behavior.
        return false;
    }

    /**
     * Background loader that fills in missing account data. onPreExecute shows the progress bar,
     * doInBackground runs load(), and onPostExecute rebuilds both cards.
     */
    private final class LoadAccountTask extends BackgroundTask {

        private LoadAccountTask() {
        }

        @Override
        protected final Object doInBackground() {

            return load();
        }

        /**
         * Each step runs only if its data is still missing, so a refresh after a full load does no
         * network work. The result is true on success and false after any logged exception.
         * onPostExecute rebuilds the cards either way.
         */
        private Boolean load() {
            try {
                // The config holds the flags that the cards read later, such as guest people
                // access and sign-up. It is fetched once per account.
                if (account.config == null) {
                    appContext.forumStorage.loadConfig(moduleId);
                }
                //load forum user info
                if (account.user == null) {
                    // A session is opened with the stored username and password only when storage
                    // reports no login. The user is then loaded under that session.
                    if (!appContext.forumStorage.isLoggedIn()) {
                        String u = appContext.credentialStore.getUserName(account);
                        String p = appContext.credentialStore.getPassword(account);
                        appContext.forumStorage.signIn(u, p);
                    }
                    appContext.forumStorage.loadUser(moduleId);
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
                // getView() can be null if the task starts before the view exists. The resulting
                // exception is logged, and the load goes ahead without a visible spinner.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(
                        R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        protected final void onPostExecute(Object result) {

            // The fragment may have been detached while loading. Without this check, getString and
            // getActivity in the card code would fail on a detached fragment.
            if (isAdded()) {
                AccountCard accountCardData = new AccountCard(appContext);
                // init() builds the header and rows from the current account, so they show state
                // as of the end of the load.
                accountCardData.init();
                // The first load attaches the card. Later loads call replaceCard so the existing
                // view is reused with the new rows.
                if (accountCard.getCard() == null) {
                    accountCard.setCard(accountCardData);
                } else {
                    accountCard.replaceCard(accountCardData);
                }
                accountCard.setVisibility(View.VISIBLE);

                ForumCard forumCardData = new ForumCard(appContext);
                forumCardData.init();
                if (forumCard.getCard() == null) {
                    forumCard.setCard(forumCardData);
                } else {
                    forumCard.replaceCard(forumCardData);
                }
                forumCard.setVisibility(View.VISIBLE);
                // Forces onCreateOptionsMenu to run again, so search visibility follows the newly
                // known sign-in state.
                getActivity().invalidateOptionsMenu();

                try {
                    if (getView() != null) {
                        ProgressBar progressBar = (ProgressBar) getView().findViewById(
                                R.id.progress);
                        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.fade_out_fast);
                        // The fade only animates the view. The listener sets the bar to GONE at
                        // the end; otherwise it would reappear once the animation finished.
                        fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                        progressBar.startAnimation(fadeOut);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * Hides the given progress bar when its fade-out animation ends. The start and repeat
     * callbacks do nothing.
     */
    final class HideProgressListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

    /**
     * Card listing forum-wide pages. Its rows depend on config flags and sign-in state, not on the
     * user's own data.
     */
    public final class ForumCard extends CardWithList {
        private List<ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        //Use this method if you want to modify the header of the card
        @Override
        protected final CardHeader initCardHeader() {
            // The header title is a fixed string. avatarUrl is not set here, so this header hides
            // its icon.
            ForumCardHeader header = new ForumCardHeader(getContext());
            header.setTitle(getString(R.string.forum));

            return header;
        }

        @Override
        protected final void initCard() {
            // Turns off the card's empty view. This card always has at least the Statistics row.
            setUseEmptyView(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            // A fresh list is built on each init, so a rebuilt card never keeps rows from an
            // earlier account state.
            items = new ArrayList<ListObject>();

            // Example: config loaded, forum open, guestPeopleAllowed "0" and signed out gives only
            // Statistics. The same forum with a signed-in user gives People, then Statistics.
            boolean enablePeople = false;
            //people list needs the forum config and either the config flag or a signed-in user
            if (account.config != null && (!account.isClosed()) && (
                    (account.config.guestPeopleAllowed != null && account.config.guestPeopleAllowed.equals("1"))
                            || account.isSignedIn())) {
                enablePeople = true;
            }

            // enablePeople gates only the People item. It requires loaded config, an open forum,
            // and either guestPeopleAllowed equal to "1" or a signed-in user.
            if (enablePeople == true) {
                ForumCardItem item = new ForumCardItem(this);
                item.title = getString(R.string.people);
                item.key = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(item);
            }

            // Statistics is added unconditionally and always comes last.
            ForumCardItem item = new ForumCardItem(this);
            item.title = getString(R.string.statistics);
            item.key = "STATISTICS";
            item.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(item);

            return items;
        }

        @Override
        public final View setupChildView(ListObject object, View view) {
            TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
            TextView rowValue = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            // The cast holds because initChildren only creates ForumCardItem rows for this card.
            ForumCardItem item = (ForumCardItem) object;
            rowLabel.setText(item.title);
            rowValue.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Every row icon is tinted with one fixed ARGB color, whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public final int getChildLayoutId() {
            // Uses the same theme test as onCreateView, so row layouts match the screen layout
            // variant.
            if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * One row of the forum card. key selects what a click opens, and title and iconRes are
         * shown by setupChildView.
         */
        public final class ForumCardItem extends DefaultListObject {
            public String title;
            public String key;
            public String value;
            public int iconRes;

            public ForumCardItem(Card parentCard) {
                super(parentCard);

                //We can override onClick behaviour for the single item
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject item) {
                        // A click launches the target activity from the application context with
                        // the module id. The fragment gets no result back.
                        ForumCardItem subItem = (ForumCardItem) item;
                        // Every item created in initChildren() sets key, so equals is never called on
                        // null; an unmatched key does nothing.
                        if (subItem.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (subItem.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }

        }

        /**
         * Header for the forum card that shows an optional remote avatar and a title colored for
         * the theme.
         */
        public final class ForumCardHeader extends CardHeader {

            public String avatarUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                // Layout views may be missing, so each one is null-checked and skipped rather than
                // failing the whole header.
                if (view != null) {
                    SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        try {
                            // A null or empty URL hides the icon view completely instead of
                            // showing a blank image.
                            if (TextUtils.isEmpty(this.avatarUrl)) {
                                avatar.setVisibility(View.GONE);
                            } else {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build());
                                // Passing the old controller lets Fresco reuse it when the header
                                // is rebound.
                                avatar.setController(builder.setOldController(avatar.getController()).build());
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(this.mTitle);
                        if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                }

            }
        }
    }


    /**
     * Card listing account actions. Signed-out users see sign-in and sign-up rows, and signed-in
     * users see messaging, profile and sign-out rows.
     */
    public final class AccountCard extends CardWithList {

        private List<ListObject> items;
        /**
         * Constructor with a custom context
         *
         * @param context The application context
         */
        public AccountCard(Context context) {
            super(context);
        }

        //Use this method if you want to modify the header of the Card
        @Override
        protected final CardHeader initCardHeader() {
            AccountCardHeader header = new AccountCardHeader(getContext());

            // Short-circuit order matters: account.user is read only when signed in. A signed-in
            // user with an empty name still gets the generic title and no avatar.
            if (!account.isSignedIn() || TextUtils.isEmpty(account.user.userName)) {
                header.setTitle(getString(R.string.account));
            } else {
                header.setTitle(account.user.userName);
                header.avatarUrl = account.user.avatarUrl;
            }

            return header;
        }

        @Override
        protected final void initCard() {
            setUseEmptyView(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            // Rows are added in a fixed order. Signed out with signUpAllowed "1" gives Sign in,
            // Sign up. Signed in with messages and conversations gives Messages, Conversations,
            // Profile, Sign out.
            items = new ArrayList<ListObject>();

            if (!account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_in);
                item.key = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;

                items.add(item);
            }

            // Sign-up also needs the loaded config. If config failed to load, only Sign in is
            // offered to signed-out users.
            if (!account.isSignedIn() && (account.config != null && account.config.signUpAllowed != null
                    && account.config.signUpAllowed.equals("1"))) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_up);
                item.key = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;

                items.add(item);
            }

            // Messages and conversations each depend on their own account capability, so a
            // signed-in user may see neither, one or both.
            if (account.isSignedIn() && account.supportsMessages()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.messages);
                item.key = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;

                items.add(item);
            }

            if (account.isSignedIn() && account.supportsConversations()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.conversations);
                item.key = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;


                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.profile);
                item.key = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;

                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_out);
                item.key = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;

                items.add(item);
            }

            return items;
        }

        @Override
        public final View setupChildView(ListObject object, View view) {
            TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
            TextView rowValue = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            // The cast holds because initChildren only creates AccountCardItem rows for this card.
            AccountCardItem item = (AccountCardItem) object;
            rowLabel.setText(item.title);
            rowValue.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Same fixed tint as the forum card, so icons on both cards look alike.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public final int getChildLayoutId() {
            if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Header for the account card. Unlike the forum header, it shows a theme-matched default
         * avatar when no URL is set.
         */
        public final class AccountCardHeader extends CardHeader {

            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        try {
                            // With no avatar URL, a bundled default image is loaded through Fresco
                            // as a resource URI. The dark or light image is chosen by the same
                            // theme test used elsewhere.
                            if (TextUtils.isEmpty(this.avatarUrl)) {
                                if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark))
                                            .build());
                                    avatar.setController(builder.setOldController(avatar.getController()).build());
                                } else {
                                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light))
                                            .build());
                                    avatar.setController(builder.setOldController(avatar.getController()).build());
                                }
                            } else {
                                // A user's own avatar URL is parsed and loaded remotely. Any parse
                                // or load setup error is caught below and only logged.
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build());
                                avatar.setController(builder.setOldController(avatar.getController()).build());
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(this.mTitle);
                        if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                }

            }
        }

        /**
         * One row of the account card. Its key selects the action on click.
         */
        public final class AccountCardItem extends DefaultListObject {
            public String title;
            public String key;
            public String value;
            public int iconRes;

            public AccountCardItem(Card parentCard) {
                super(parentCard);
                //We can override onClick behaviour for the single item
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject item) {
                        // Keys are matched against fixed strings. A key with no matching branch
                        // does nothing on click.
                        String key = ((AccountCardItem) item).key;
                        if (key.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (key.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (key.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (key.equals("PROFILE")) {
                            // Sign-in state is checked again at click time, because the account
                            // may have changed since the card was built.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (key.equals("SIGNIN")) {
                            final Intent i = new Intent(appContext, ForumSignInActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in is started through the hosting activity with request code 3,
                            // so the result is delivered to that activity.
                            getActivity().startActivityForResult(i, 3);
                        } else if (key.equals("SIGNUP")) {
                            final Intent i = new Intent(appContext, ForumSignUpActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-up is likewise started through the activity, with request code
                            // 7.
                            getActivity().startActivityForResult(i, 7);
                        } else if (key.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first. The negative button has no
                            // listener, so "no" just closes the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The user and stored credentials are cleared before
                                                    // the background sign-out starts, so the UI never
                                                    // again treats the account as signed in. The cast on
                                                    // the next step requires the host to be
                                                    // MainActivity.
                                                    account.user = null;
                                                    appContext.credentialStore.setUserName(account, null);
                                                    appContext.credentialStore.setPassword(account, null);
                                                    new SignOutTask().execute();
                                                    ((MainActivity) getActivity()).refreshNavigation();
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }

                });
            }
        }
    }

    /**
     * Ends the forum session off the UI thread. It does not rebuild the cards itself.
     */
    private final class SignOutTask extends BackgroundTask {
        private boolean loggedOut;

        private SignOutTask() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                if (!isAdded())
                    return;

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            // Session cookie and token are cleared on the shared storage after the sign-out call
            // returns, whatever that call reports, so later requests do not reuse the old session.
            loggedOut = appContext.forumStorage.signOut(moduleId);
            ForumStorage storage = appContext.forumStorage;
            storage.sessionCookie = null;
            storage.sessionToken = null;
            return null;
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
