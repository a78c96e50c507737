/*
 * Shows one forum user's profile as a card of label and value rows. onCreate takes the application
 * context. onActivityCreated reads the module id and an optional user name or id from the
 * arguments, finds the card and empty views in the activity and starts a LoadProfileTask; the
 * refresh menu item and a result with request code 111 start new tasks. The task fetches the
 * profile (the named user, or else the logged-in account after a login attempt), turns its
 * non-null fields into ProfileItem rows and hands them to a ProfileStatsCard, whose header reads
 * the fragment's shared profile field. Submitting a search query opens ForumSearchActivity for the
 * same module.
 */
package app.forum;

import android.content.Context;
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import common.BackgroundTask;
import common.MenuItemTinter;
import app.data.ProfileItem;
import app.helper.ForumApi;
import app.model.ForumModule;
import app.model.UserProfile;
import util.ColorUtils;
import app.util.DurationFormatter;
import util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import tiphu.com.monngon.R;

public class ForumProfileFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Set in onCreate and used by the task, the card classes, the menu and the search, so onCreate
     * has to run before any of them.
     */
    public ApplicationContext appContext;
    /**
     * Holds the most recent task. Refresh starts a new one only when this is null or finished, but
     * onActivityResult replaces it without checking.
     */
    public LoadProfileTask loadTask;

    public CardViewNative statsCard;
    public TextView emptyView;
    /**
     * Read from the arguments with getLong, so it is 0 when ARG_MODULE_ID is absent.
     */
    public long moduleId;
    public ForumModule module;
    /**
     * Both stay null when the arguments lack their keys, and then the task loads the logged-in
     * account instead of a named user.
     */
    public String userName;
    public String userId;
    /**
     * Assigned in onPostExecute before the card is built, because initCardHeader reads it for the
     * header title and avatar.
     */
    public UserProfile profile;

    public ForumProfileFragment() {
    }


    /**
     * The bar is faded out and only set to GONE when the animation ends, through
     * HideProgressListener. With no view attached nothing happens, and any exception is logged,
     * not thrown.
     */
    public final void hideLoading() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * With no view, getView() returns null and the resulting exception is caught and logged.
     */
    public final void showLoading() {
        try {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returning false leaves closing to the SearchView's default handling.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Returns true so the SearchView treats the submit as handled. The module id and the query
     * travel to ForumSearchActivity as extras under the ARG_ keys.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        return true;
    }

    /**
     * Returning false means typing triggers nothing; only a submit starts a search.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Setting GONE only in onAnimationEnd keeps the bar visible for the whole fade; hiding it
     * earlier would cut the animation off.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

    }

    /**
     * Calls showLoading before the load and builds the card after it. The result type carries a
     * success flag, data and an optional message.
     */
    public class LoadProfileTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<UserProfile>> {
        public LoadProfileTask() {
        }

        @Override
        public void onPreExecute() {
            showLoading();
        }

        @Override
        public ForumApi.ApiResult<UserProfile> doInBackground(Void... params) {
            try {

                if (module.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                // One of the two is enough; both are passed as they are, so one may be null.
                if (userName != null || userId != null) {
                    return appContext.forumManager.getUserProfile(moduleId, userName, userId);
                }

                // A login is tried only when the module has no account. The key and secret come
                // from the settings for this module, and only when the manager holds no key yet.
                if (module.account == null) {
                    if (!appContext.forumManager.hasApiKey()) {
                        String key = appContext.settings.getApiKey(module);
                        String secret = appContext.settings.getApiSecret(module);
                        appContext.forumManager.setApiKey(key, secret);
                    }
                    appContext.forumManager.login(moduleId);
                }

                // Checked again after login, so a failed login ends in a null result instead of a
                // fetch.
                if (module.isLoggedIn()) {
                    return appContext.forumManager.getUserProfile(moduleId, module.account.userName, module.account.userId);
                }

                return null;


            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onPostExecute(ForumApi.ApiResult<UserProfile> result) {

            // The task can finish after the fragment is detached, when getString and getActivity
            // would fail, so it stops here.
            if (!isAdded())
                return;

            // For example, a profile with online true, postCount 42 and one custom field labelled
            // "Location" with an empty value gives two rows, Online/Yes and Post count/42; the
            // empty custom field is dropped.
            if (result != null && result.success && result.data != null) {
                profile = result.data;
                List<ProfileItem> items = new ArrayList<>();

                if (profile.online != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.online);
                    item.value = profile.online ? getString(R.string.yes) : getString(R.string.no);
                    items.add(item);
                }

                if (profile.lastActivity != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.last_activity);
                    // Both date fields are formatted by DurationFormatter in the device's default
                    // time zone.
                    item.value = DurationFormatter.format(appContext, profile.lastActivity, TimeZone.getDefault());
                    items.add(item);
                }

                if (profile.registerDate != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.register_on);
                    item.value = DurationFormatter.format(appContext, profile.registerDate, TimeZone.getDefault());
                    items.add(item);
                }

                if (profile.postCount != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.post_count);
                    item.value = profile.postCount.toString();
                    items.add(item);
                }

                if (profile.followingCount != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.following_count);
                    item.value = profile.followingCount.toString();
                    items.add(item);
                }

                if (profile.followerCount != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.follower_count);
                    item.value = profile.followerCount.toString();
                    items.add(item);
                }

                // Custom fields keep their order and follow the built-in rows; a field is skipped
                // when its label or value is null or empty.
                if (profile.customFields != null) {
                    for (ProfileItem field : profile.customFields) {
                        if (!TextUtils.isEmpty(field.label) && !TextUtils.isEmpty(field.value)) {
                            ProfileItem item = new ProfileItem();
                            item.label = field.label;
                            item.value = field.value;
                            items.add(item);
                        }
                    }
                }

                // A profile that loads but yields no rows shows the empty view, just as a failed
                // load does.
                if (items.size() > 0) {
                    ProfileStatsCard card = new ProfileStatsCard(appContext);
                    card.setStatsItems(items);
                    // The first load attaches the card. Later loads (refresh, or request code 111)
                    // hand the new card to statsCard.replaceCard instead of setCard.
                    if (statsCard.getCard() == null)
                        statsCard.setCard(card);
                    else
                        statsCard.replaceCard(card);

                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // Reached for a null result, success false or null data.
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // A toast appears only for a non-empty message from the result; a null result
                // stays silent.
                if (result != null && result.message != null && result.message.length() > 0)
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
            }

            // Runs on every path past the isAdded check.
            hideLoading();
        }
    }

    /**
     * The arguments bundle is used without a null check. The card and the empty view are looked up
     * in the activity, not in the fragment's own view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // The other two keys are read only if present, so userName and userId stay null otherwise.
        moduleId = bundle.getLong("ARG_MODULE_ID");

        if (bundle.containsKey("ARG_USER_NAME"))
            userName = bundle.getString("ARG_USER_NAME");

        if (bundle.containsKey("ARG_USER_ID"))
            userId = bundle.getString("ARG_USER_ID");

        module = appContext.forumManager.getForumModule(moduleId);
        statsCard = getActivity().findViewById(R.id.card_profile_stats);
        statsCard.setVisibility(View.GONE);
        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        loadTask = new LoadProfileTask();
        // Both views start hidden; onPostExecute shows exactly one of them.
        loadTask.execute();
    }


    /**
     * Any result with request code 111 reloads the profile; resultCode and data are ignored, and a
     * running task is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            loadTask = new LoadProfileTask();
            loadTask.execute();
        }
    }


    /**
     * setHasOptionsMenu(true) is what makes onCreateOptionsMenu and onOptionsItemSelected get
     * called for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // get app context
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Both branches set the same refresh icon; only the tint differs. It is white when the action
     * bar's contrast color is white, otherwise grey600. A theme or menu failure is logged and
     * leaves the icon as inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_profile_option_menu, menu);

        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            String actionBarBackgroundColor = appContext.themeManager.getTheme().ActionBarBgColor;
            int actionBarTitleColor = ColorUtils.getContrastColor(actionBarBackgroundColor);
            if (actionBarTitleColor == Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, item, R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, item, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * The layout is chosen by theme and inflated with a null parent, so no container layout params
     * are applied to its root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_profile_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_profile_light, null);
        }
    }

    /**
     * A refresh tap is ignored while a task is still running, so two loads do not overlap from
     * this path. The result of the super call is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadProfileTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * statsItems has to be set through setStatsItems before the card is used, because initChildren
     * iterates it to build the rows.
     */
    public class ProfileStatsCard extends CardWithList {

        public List<CardWithList.ListObject> rows;
        public List<ProfileItem> statsItems;

        /**
         * init() runs only after statsItems is assigned, since building the rows in initChildren
         * reads it.
         */
        public void setStatsItems(List<ProfileItem> items) {
            statsItems = items;
            init();
        }

        public ProfileStatsCard(Context context) {
            super(context);
        }

        /**
         * The row layout follows the dark or light theme, matching the fragment layout choice.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_profile_cardwithlist_item_dark;
            } else {
                return R.layout.forum_profile_cardwithlist_item_light;
            }
        }

        /**
         * Values longer than 20 characters are cut to their first 19 plus "...". A 25-character
         * value is shown as 22 characters, while a 20-character value is shown whole.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject listItem, View view, ViewGroup parent) {

            // List item
            TextView row_label = view.findViewById(R.id.row_label);
            TextView row_value = view.findViewById(R.id.row_value);
            ImageView row_image = view.findViewById(R.id.icon);

            ProfileStatsRow row = (ProfileStatsRow) listItem;

            row_label.setText(row.label);
            if (row.value.length() > 20)
                row_value.setText(row.value.substring(0, 19) + "...");
            else
                row_value.setText(row.value);

            row_image.setImageResource(row.iconRes);
            // The icon is tinted with the value's text color, so it follows whichever themed row
            // layout was inflated.
            row_image.setColorFilter(row_value.getCurrentTextColor());

            return view;
        }

        @Override
        public void initCard() {
        }

        /**
         * With no profile or an empty display name, the title falls back to R.string.info. An
         * empty avatar URL becomes null, which makes the header draw the themed default avatar.
         */
        @Override
        public CardHeader initCardHeader() {
            //Add Header
            ProfileHeaderCard header = new ProfileHeaderCard(this.getContext());

            if (profile != null && !TextUtils.isEmpty(profile.displayName))
                header.setTitle(profile.displayName);
            else
                header.setTitle(getString(R.string.info));

            if (profile != null && !TextUtils.isEmpty(profile.avatarUrl))
                header.userAvatarUri = profile.avatarUrl;
            else
                header.userAvatarUri = null;

            return header;
        }

        /**
         * The row list is rebuilt on every call. Every row gets the same outline label icon, and
         * labels and values are copied unchanged, without the truncation applied on display.
         */
        @Override
        public List<CardWithList.ListObject> initChildren() {

            rows = new ArrayList<CardWithList.ListObject>();

            for (ProfileItem statsItem : statsItems) {
                ProfileStatsRow row = new ProfileStatsRow(this);
                row.label = statsItem.label;
                row.value = statsItem.value;

                row.iconRes = R.drawable.label_variant_outline;

                rows.add(row);
            }

            return rows;
        }

        /**
         * Holds the avatar URI set by initCardHeader until the card inflates its header views.
         */
        public class ProfileHeaderCard extends CardHeader {
            public String userAvatarUri;

            public ProfileHeaderCard(Context context) {
                super(context, R.layout.forum_profile_cardwithlist_header_info);
            }

            /**
             * With no URI, a bundled default avatar is loaded for the dark or light theme;
             * otherwise the URI is parsed and loaded. Each controller reuses the view's old one
             * and does not autoplay animations, and a failure is logged so the title is still set.
             */
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view == null)
                    return;

                SimpleDraweeView imageView = view.findViewById(R.id.card_header_ico);
                if (imageView != null) {
                    try {
                        if (TextUtils.isEmpty(userAvatarUri)) {
                            if (appContext.themeManager.isDarkTheme()) {
                                imageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                        .setAutoPlayAnimations(false).setOldController(imageView.getController())
                                        .build());
                            } else {
                                imageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                        .setAutoPlayAnimations(false).setOldController(imageView.getController())
                                        .build());
                            }
                        } else {
                            imageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(Uri.parse(userAvatarUri))
                                    .setAutoPlayAnimations(false).setOldController(imageView.getController())
                                    .build());
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }


                // mTitle holds the title given to setTitle in initCardHeader; its color follows
                // the theme.
                TextView textView = view.findViewById(R.id.card_header_title);
                if (textView != null) {
                    textView.setText(mTitle);

                    if (appContext.themeManager.isDarkTheme())
                        textView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_title));
                    else
                        textView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_title));
                }

            }
        }

        /**
         * A tap on a row shows its full value as a long toast, which shows in full any value cut
         * to 19 characters plus "..." in the list.
         */
        public class ProfileStatsRow extends CardWithList.DefaultListObject {
            public int iconRes;
            public String label;
            public String value;

            public ProfileStatsRow(Card parentCard) {
                super(parentCard);
                this.initClickAction();
            }

            /**
             * Called from the constructor, so every row has its listener as soon as it is created.
             */
            public final void initClickAction() {
                CardWithList.OnItemClickListener listener = new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject item) {
                        ProfileStatsRow statsRow = (ProfileStatsRow) item;
                        Toast.makeText(appContext, statsRow.value, Toast.LENGTH_LONG).show();
                    }
                };

                setOnItemClickListener(listener);
            }
        }

    }
}
