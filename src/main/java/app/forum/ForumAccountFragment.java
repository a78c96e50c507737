/*
 * Shows a forum module's account screen as two cards, one for the account and one for the forum,
 * and routes each row tap to the matching forum activity. When the host activity is created, the
 * module is looked up by the id passed in the arguments, both cards are hidden and a
 * LoadAccountTask starts. That task loads missing config and account data, signing in first with
 * the saved login values if no session is active, and then builds fresh cards from the module's
 * current state. The refresh menu item, a result with request code 111 and the sign-out flow
 * through ClearForumDataTask each start another load or a module reload. The search view in the
 * options menu sends submitted queries to the forum search screen.
 */
package app.forum;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import common.BackgroundTask;
import common.MenuItemTinter;
import app.model.ForumModule;
import app.controller.DraweeControllerProvider;
import util.ColorUtils;
import util.ErrorLogger;
import tiphu.com.monngon.R;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated and put into every intent this
     * screen starts, so the other forum screens open on the same module.
     */
    public long moduleId;
    public ApplicationContext appContext;
    /**
     * The module state that every card and both tasks read from; its login flags and account
     * decide which rows are built.
     */
    public ForumModule user;
    /**
     * Kept so the refresh item can tell whether a load is still running before it starts another.
     */
    public LoadAccountTask loadTask;
    public CardViewNative accountCardView;
    public CardViewNative forumCardView;
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set here because onCreateView reads the theme manager from appContext, and onCreate runs
        // before onCreateView.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Picks the dark or light layout from the current theme. Both layouts must hold the progress
     * bar and the two card views that are looked up by id later.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must carry this id; with no arguments getArguments() returns null and this
        // line throws.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        user = appContext.forumManager.getForumModule(moduleId);
        // The card views are found through the activity, so this only works once this fragment's
        // view is attached to the activity's hierarchy, which is why this runs here and not in
        // onCreateView.
        accountCardView = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until LoadAccountTask has built them, so the screen never shows
        // empty or stale cards.
        accountCardView.setVisibility(View.GONE);
        forumCardView = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCardView.setVisibility(View.GONE);
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    /**
     * Any failure, such as the view being gone, is logged and not rethrown, so a progress call
     * never crashes the load.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fades the bar out instead of hiding it at once; the listener hides it when the fade ends.
     * Returns early when the fragment has no view, for example after it is torn down.
     */
    public final void hideProgress() {
        try {
            if (getView() == null)
                return;

            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            anim.setAnimationListener(new ProgressHideListener(progressBar));
            progressBar.startAnimation(anim);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search is offered only when the forum allows guest search or the user is signed in,
            // and only when the host is MainActivity; otherwise the item is hidden and no search
            // view is set up.
            if ((user.isGuestSearchAllowed() || user.isLoggedIn()) && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
                // Icons follow the action bar background: when its contrast color is white, as for
                // a dark bar, both icons are tinted white, otherwise grey600. The refresh item's
                // visibility is never changed here, so it keeps whatever the menu resource gives
                // it.
                if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);

                    MenuItemTinter.tint(appContext, refreshMenuItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuItemTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuItemTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuItemTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the last one has finished, so
                // repeated taps during a load do not run two loads at once.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        // The result of the superclass call is returned even for refresh, so the host keeps its
        // own handling of the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs searchView to be set first, as onCreateOptionsMenu does. This fragment listens for
     * query and close events, and the searchable config comes from the host activity's component
     * when the search service is there.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            // Set the searchable configuration
            SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {

                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity()
                        .getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The search screen gets the module id and the raw query; a blank query is passed on as it
        // is.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        // Collapsing after submit returns the action bar to its normal icons once the search
        // screen has been launched.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Returning true marks the submit as handled, so the SearchView does not also run its own
        // default search action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String queryText) {
        // Returning false leaves text changes to the SearchView's default handling; nothing here
        // reacts as the user types.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView close and clear itself as usual.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure this fragment's menu items show again when it returns to the foreground.
        setMenuVisibility(true);
    }

    /**
     * Fills in whatever the module is missing, then rebuilds both cards from the module's state.
     * It starts from onActivityCreated, the refresh item and onActivityResult.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        public LoadAccountTask() {
            super();
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config and account are fetched only when absent, so a refresh after a successful
                // load does no network work and just rebuilds the cards.
                if (user.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (user.account == null) {
                    // When no session is active, it signs in again with the login URL and post
                    // body saved for this module before the account is loaded. Sign-out clears
                    // those saved values.
                    if (!appContext.forumManager.isSessionActive()) {
                        String loginUrl = appContext.settings.getLoginUrl(user);
                        String loginPost = appContext.settings.getLoginPost(user);
                        appContext.forumManager.login(loginUrl, loginPost);
                    }
                    appContext.forumManager.loadAccount(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Any failure in config, login or account loading is logged and turns into false;
                // nothing is rethrown.
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while the task ran; without this check getString
            // and the card views below would be used with no host.
            if (!isAdded()) {
                return;
            }

            // The result is not consulted, so the cards are rebuilt from the module's current
            // state whether the load worked or failed.
            AccountSectionCard accountCard = new AccountSectionCard(appContext);
            accountCard.init();
            // setCard is used the first time and replaceCard on later loads, when the view already
            // holds a card from an earlier run.
            if (accountCardView.getCard() == null)
                accountCardView.setCard(accountCard);
            else
                accountCardView.replaceCard(accountCard);
            accountCardView.setVisibility(View.VISIBLE);

            ForumSectionCard forumCard = new ForumSectionCard(appContext);
            forumCard.init();
            if (forumCardView.getCard() == null)
                forumCardView.setCard(forumCard);
            else
                forumCardView.replaceCard(forumCard);
            forumCardView.setVisibility(View.VISIBLE);

            hideProgress();
        }

    }

    /**
     * Clears this module's stored data and the forum session off the UI thread, then reloads the
     * module, which shows it signed out.
     */
    public class ClearForumDataTask extends BackgroundTask<Void, Void, Void> {
        public boolean cacheCleared = false;

        public ClearForumDataTask() {
            super();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The return value of clearModuleData is stored in cacheCleared; the session is
            // cleared after it whatever that value is.
            cacheCleared = appContext.forumManager.clearModuleData(moduleId);
            appContext.forumManager.clearSession();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Skips the reload when the fragment is no longer attached, because getActivity()
                // would then return null.
                if (!isAdded()) {
                    return;
                }
                ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * Lists the account actions open to the user. The rows come from the module's sign-in state
     * and feature flags at the moment the card is built.
     */
    public class AccountSectionCard extends CardWithList {
        public AccountSectionCard(Context context) {
            super(context);
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            // The row layout from getChildLayoutId must hold row_label, row_value and icon, or
            // these lookups return null and the setters below throw.
            TextView lblLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView lblValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);

            AccountSectionRow card = (AccountSectionRow) object;
            lblLabel.setText(card.label);
            // initChildren never sets value, so the value column is blank for every account row.
            lblValue.setText(card.value);
            imgIcon.setImageResource(card.iconRes);
            // The icon is tinted with the value text color, so it follows the dark or light row
            // layout without a separate color per theme.
            imgIcon.setColorFilter(lblValue.getCurrentTextColor());

            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Rebuilt from scratch on each initChildren call, so a rebuilt card never keeps rows from
         * an earlier sign-in state.
         */
        public List<CardWithList.ListObject> rows;


        @Override
        public void initCard() {
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // For example, a signed-out user with sign-up enabled gets two rows, sign in and sign
            // up. A signed-in user with messages enabled and conversations disabled gets four:
            // messages, profile, forum settings and sign out.
            rows = new ArrayList<CardWithList.ListObject>();

            // Rows depend on sign-in state. Signed out, the list shows sign in and, if enabled,
            // sign up. Signed in, it shows messages and conversations if enabled, then profile,
            // forum settings and sign out.
            if (!user.isLoggedIn()) {
                AccountSectionRow signInRow = new AccountSectionRow(this);
                signInRow.label = getString(R.string.sign_in);
                signInRow.action = "SIGNIN";
                signInRow.iconRes = R.drawable.account_outline;
                rows.add(signInRow);
            }


            if (!user.isLoggedIn() && user.isSignUpEnabled()) {
                AccountSectionRow signUpRow = new AccountSectionRow(this);
                signUpRow.label = getString(R.string.sign_up);
                signUpRow.action = "SIGNUP";
                signUpRow.iconRes = R.drawable.account_outline;
                rows.add(signUpRow);
            }


            if (user.isLoggedIn() && user.isMessageEnabled()) {
                AccountSectionRow messageRow = new AccountSectionRow(this);
                messageRow.label = getString(R.string.messages);
                messageRow.action = "MESSAGE";
                messageRow.iconRes = R.drawable.message_text_outline;
                rows.add(messageRow);
            }


            if (user.isLoggedIn() && user.isConversationEnabled()) {
                AccountSectionRow conversationsRow = new AccountSectionRow(this);
                conversationsRow.label = getString(R.string.conversations);
                conversationsRow.action = "CONVERSATION";
                conversationsRow.iconRes = R.drawable.message_text_outline;
                rows.add(conversationsRow);
            }

            if (user.isLoggedIn()) {
                AccountSectionRow profileRow = new AccountSectionRow(this);
                profileRow.label = getString(R.string.profile);
                profileRow.action = "PROFILE";
                profileRow.iconRes = R.drawable.account_outline;
                rows.add(profileRow);
            }


            if (user.isLoggedIn()) {
                AccountSectionRow settingsRow = new AccountSectionRow(this);
                settingsRow.label = getString(R.string.forum_settings);
                settingsRow.action = "SETTINGS";
                settingsRow.iconRes = R.drawable.label_variant_outline;
                rows.add(settingsRow);
            }

            if (user.isLoggedIn()) {
                AccountSectionRow signOutRow = new AccountSectionRow(this);
                signOutRow.label = getString(R.string.sign_out);
                signOutRow.action = "SIGNOUT";
                signOutRow.iconRes = R.drawable.logout_variant;
                rows.add(signOutRow);
            }

            return rows;
        }

        /**
         * One tappable account row. The action string set in initChildren is what the click
         * handler dispatches on.
         */
        public class AccountSectionRow extends CardWithList.DefaultListObject {
            /**
             * Constructor
             *
             * @param card parent card
             */
            public AccountSectionRow(Card card) {
                super(card);

                // Each row registers its own listener as soon as it is created, so every row built
                // in initChildren is tappable.
                attachClickListener();
            }

            public String label;
            public String value;
            public String action;
            public int iconRes;

            public final void attachClickListener() {
                // OnItemClickListener
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        // A row whose action matches none of the branches below does nothing when
                        // tapped.
                        AccountSectionRow card = (AccountSectionRow) object;
                        // Dispatch uses the action string set in initChildren. PEOPLE is handled
                        // here even though this card never builds a row with that action.
                        if (card.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("PROFILE")) {
                            // Login is checked again at tap time because the module state may have
                            // changed since the card was built. The profile screen gets the
                            // signed-in user's name and id.
                            if (user.isLoggedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", user.account.userName);
                                intent.putExtra("ARG_USER_ID", user.account.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (card.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // The sign-in and sign-up screens are started through the host
                            // activity, so their results go to the activity's onActivityResult and
                            // not straight to this fragment.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (card.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (card.action.equals("SIGNOUT")) {
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clearing the account and the saved login URL and
                                            // post body means a later load neither signs in again
                                            // nor reuses the old account.
                                            user.account = null;
                                            appContext.settings.setLoginUrl(user, null);
                                            appContext.settings.setLoginPost(user, null);
                                            // Module data and the session are cleared off the UI
                                            // thread. The module is reloaded when this task has
                                            // finished, so the new screen finds no session.
                                            new ClearForumDataTask().execute();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Header of the account card; it shows the avatar at avatarUrl, or a theme-matched default
         * avatar when that is empty.
         */
        public class AccountSectionHeader extends CardHeader {
            public String avatarUrl;

            public AccountSectionHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup view, View convertView) {
                if (convertView != null) {

                    DraweeView<GenericDraweeHierarchy> icon = (SimpleDraweeView) convertView.findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        try {
                            // An empty or null avatarUrl falls back to the bundled default avatar
                            // for the current theme, so the icon slot is never left blank.
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                DraweeController controller = DraweeControllerProvider.newControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(icon.getController())
                                        .build();
                                icon.setController(controller);
                            } else {
                                if (appContext.themeManager.isDarkTheme()) {
                                    DraweeController controller = DraweeControllerProvider.newControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(icon.getController())
                                            .build();
                                    icon.setController(controller);
                                } else {
                                    DraweeController controller = DraweeControllerProvider.newControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(icon.getController())
                                            .build();
                                    icon.setController(controller);
                                }
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView txtTitle = (TextView) convertView.findViewById(R.id.card_header_title);
                    if (txtTitle != null) {
                        // mTitle is whatever initCardHeader passed to setTitle.
                        txtTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        @Override
        public CardHeader initCardHeader() {

            AccountSectionCard.AccountSectionHeader header = new AccountSectionCard.AccountSectionHeader(getContext());
            // Assumes user.account is non-null whenever isLoggedIn() is true. A signed-in account
            // with an empty user name falls back to the generic account title and the default
            // avatar.
            if (user.isLoggedIn() && !TextUtils.isEmpty(user.account.userName)) {
                header.setTitle(user.account.userName);
                header.avatarUrl = user.account.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }
    }

    /**
     * Lists forum-wide screens, people and statistics, which do not depend on sign-in state.
     */
    public class ForumSectionCard extends CardWithList {
        public ForumSectionCard(Context context) {
            super(context);
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView lblLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView lblValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);

            ForumSectionRow card = (ForumSectionRow) object;
            lblLabel.setText(card.label);
            lblValue.setText(card.value);
            imgIcon.setImageResource(card.iconRes);
            // As in the account card, the icon takes the value text color so it matches the row
            // theme.
            imgIcon.setColorFilter(lblValue.getCurrentTextColor());

            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        public List<CardWithList.ListObject> rows;

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // When both people and statistics are disabled, the card is returned with an empty
            // list.
            rows = new ArrayList<CardWithList.ListObject>();

            if (user.isPeopleEnabled()) {
                ForumSectionRow peopleRow = new ForumSectionRow(this);
                peopleRow.label = getString(R.string.people);
                peopleRow.action = "PEOPLE";
                peopleRow.iconRes = R.drawable.account_outline;
                rows.add(peopleRow);
            }

            if (user.isStatisticsEnabled()) {
                ForumSectionRow statisticRow = new ForumSectionRow(this);
                statisticRow.label = getString(R.string.statistics);
                statisticRow.action = "STATISTICS";
                statisticRow.iconRes = R.drawable.label_variant_outline;
                rows.add(statisticRow);
            }

            return rows;
        }

        @Override
        public void initCard() {
        }

        /**
         * One tappable forum row, dispatched on its action string like the account rows.
         */
        public class ForumSectionRow extends CardWithList.DefaultListObject {
            /**
             * Constructor
             *
             * @param card parent card
             */
            public ForumSectionRow(Card card) {
                super(card);
                attachClickListener();
            }

            public String label;
            public String value;
            public String action;
            public int iconRes;

            public final void attachClickListener() {
                // OnItemClickListener
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        // Only STATISTICS and PEOPLE lead anywhere; any other action does nothing.
                        ForumSectionRow card = (ForumSectionRow) object;
                        if (card.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Differs from the account header in that an empty avatarUrl hides the icon and no default
         * avatar is used.
         */
        public class ForumSectionHeader extends CardHeader {
            public String avatarUrl;

            public ForumSectionHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup view, View convertView) {
                if (convertView != null) {

                    DraweeView<GenericDraweeHierarchy> icon = (SimpleDraweeView) convertView.findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        // initCardHeader never sets avatarUrl for this header, so the icon is
                        // hidden for the forum card.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            icon.setVisibility(View.GONE);
                        } else {
                            try {
                                DraweeController controller = DraweeControllerProvider.newControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(icon.getController())
                                        .build();
                                icon.setController(controller);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView txtTitle = (TextView) convertView.findViewById(R.id.card_header_title);
                    if (txtTitle != null) {
                        txtTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        @Override
        public CardHeader initCardHeader() {
            // The forum card always has the fixed forum title and no avatar.
            ForumSectionHeader header = new ForumSectionHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }
    }

    /**
     * Hides the progress bar once its fade-out ends. Without this the bar would show again after
     * the animation, since a finished animation does not change the view's visibility.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 starts a reload; other codes are passed to the superclass and
        // otherwise ignored. Unlike the refresh item, this does not check whether a load is
        // already running.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

}
