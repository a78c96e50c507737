/*
 * Shows a forum's statistics as a single card with one row per value. onActivityCreated looks up
 * the module from the id argument, hides both the card view and the empty text, and starts a
 * LoadStatisticsTask. That task loads the config if it is missing, then fetches the statistics. On
 * completion it either shows the empty text, with any server message as a toast, or builds a
 * StatisticsCard of labelled, formatted rows. The refresh menu item and an activity result with
 * request code 111 start the same task again. A progress bar is shown before each load and faded
 * out after each completion, as long as the fragment is still attached.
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

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.helper.ForumApi;
import app.controller.DraweeControllerProvider;
import app.model.ForumModule;
import entity.ForumStatistics;
import common.BackgroundTask;
import common.MenuItemTinter;
import app.data.ProfileItem;
import util.ColorUtils;
import util.ErrorLogger;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import tiphu.com.monngon.R;

public class StatisticsFragment extends Fragment {

    /**
     * Set in onCreate, which runs before onCreateView and onActivityCreated; both of those read
     * the theme and forum managers through it.
     */
    private ApplicationContext appContext;
    /**
     * Holds the most recent task. The refresh handler checks its status so that two loads do not
     * overlap.
     */
    private LoadStatisticsTask loadTask;

    // Module Id
    private long moduleId;

    /**
     * Looked up once in onActivityCreated. The background task reads its config to decide whether
     * loadConfig must run first.
     */
    private ForumModule forumModule;

    /**
     * Stays hidden until a load produces at least one row. Its card is set once and then replaced
     * on later loads.
     */
    private CardViewNative cardView;
    private TextView emptyView;

    /**
     * Views are found through the activity rather than getView(), so these ids must be unique
     * within the activity's view hierarchy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get arguments
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumModule = appContext.forumManager.getForumModule(moduleId);

        // Views
        cardView = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        cardView.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with code 111 reloads whatever the resultCode is, and it does not check whether
        // a load is already running, unlike the refresh menu item.
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        // A failure while tinting is only logged, so the menu still shows with an untinted icon.
        try {
            MenuItem mnuRefresh = menu.findItem(R.id.menu_refresh);
            // Both branches set the same icon; only the tint differs. White is used when white
            // contrasts with the action bar background, otherwise grey600.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                mnuRefresh.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, mnuRefresh, com.just.agentweb.R.color.white);
            } else {
                mnuRefresh.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, mnuRefresh, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Check Theme
        if (appContext.themeManager.isDarkTheme()) {
            // With a null root, the layout's root view gets no layout params from a parent when it
            // is inflated.
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // A tap during a running load is ignored. Control then falls through to the
                // superclass call, so the method's return value comes from super in every case.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Menu
        setMenuVisibility(true);
    }

    /**
     * The bar is set to GONE only when the fade ends, through ProgressFadeListener. The getView()
     * guard covers a fragment whose view has already been destroyed.
     */
    private void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar mProgress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressFadeListener(mProgress));
                mProgress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * There is no null guard here. If the view is gone, the resulting exception is caught and
     * logged, and no progress bar is shown.
     */
    private void showProgress() {
        try {
            ProgressBar mProgress = (ProgressBar) getView().findViewById(R.id.progress);
            mProgress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private class LoadStatisticsTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<ForumStatistics>> {

        @Override
        public ForumApi.ApiResult<ForumStatistics> doInBackground(Void... params) {
            try {
                // Load the forum configuration first if it is missing
                if (forumModule.config == null) {
                    // The forum config is loaded before the statistics when it is absent. If
                    // forumModule is null, the exception is caught, logged and turned into a null
                    // result.
                    appContext.forumManager.loadConfig(moduleId);
                }
                return appContext.forumManager.getForumStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
            // No Progress Update
        }

        @Override
        public void onPostExecute(ForumApi.ApiResult<ForumStatistics> result) {
            // getString, getActivity and the toasts below need an attached fragment, so a result
            // that arrives after detaching is dropped, and so is the progress fade-out.
            if (!isAdded()) {
                // This Fragment is detached
                return;
            }

            // A null result, a failed result and a successful result with no data all lead to the
            // empty view. A toast appears only when the result carries a non-empty message.
            if (result == null || !result.success || result.data == null) {
                cardView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } else {
                // Show List of Statistics
                DecimalFormat myFormatter = new DecimalFormat();
                // Rows are added in a fixed order: threads, posts, members, active members,
                // online, guests. A null field is skipped, so the card can hold anywhere from one
                // to six rows.
                List<ProfileItem> items = new ArrayList<ProfileItem>();
                if (result.data.totalThreads != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.total_threads);
                    item.value = myFormatter.format(result.data.totalThreads);
                    items.add(item);
                }

                if (result.data.totalPosts != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.total_posts);
                    item.value = myFormatter.format(result.data.totalPosts);
                    items.add(item);
                }

                if (result.data.totalMembers != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.total_members);
                    item.value = myFormatter.format(result.data.totalMembers);
                    items.add(item);
                }

                if (result.data.activeMembers != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.active_members);
                    item.value = myFormatter.format(result.data.activeMembers);
                    items.add(item);
                }

                if (result.data.totalOnline != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.total_online);
                    item.value = myFormatter.format(result.data.totalOnline);
                    items.add(item);
                }

                if (result.data.guestOnline != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.guest_online);
                    item.value = myFormatter.format(result.data.guestOnline);
                    items.add(item);
                }

                // A successful result whose six fields are all null still ends on the empty view.
                if (items.size() > 0) {
                    StatisticsCard card = new StatisticsCard(appContext);
                    card.setItems(items);
                    // On the first load the card view holds no card and gets setCard. Later loads
                    // find the earlier card and go through replaceCard instead.
                    if (cardView.getCard() == null) {
                        cardView.setCard(card);
                    } else {
                        cardView.replaceCard(card);
                    }
                    cardView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    cardView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            // Runs after both the failure and the success branches, so the progress bar never
            // stays visible after an attached completion.
            fadeOutProgress();
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Keeps a reference to the bar so it can hide it once the fade animation completes. Without
     * that step, the bar would show again after the animation.
     */
    private class ProgressFadeListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        ProgressFadeListener(ProgressBar pb) {
            progressBar = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Builds a header titled "statistics" and one list row per ProfileItem. Items must be set
     * before init() runs, since initChildren iterates over the list and a null list would throw.
     */
    public class StatisticsCard extends CardWithList {

        /**
         * Rebuilt from scratch on each initChildren call, so it always mirrors the current items.
         */
        List<CardWithList.ListObject> rows;
        private List<ProfileItem> items;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            StatisticsHeader header = new StatisticsHeader(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Every row copies its label and value from the matching item and gets the same
            // outline icon.
            rows = new ArrayList<>();
            for (ProfileItem item : items) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }
            return rows;
        }

        @Override
        public View setupChildView(int childPosition, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            // convertView comes from the layout returned by getChildLayoutId, so both the dark and
            // the light item layouts must define these three ids.
            TextView txtLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView txtValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView imgIcon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);

            StatisticsRow row = (StatisticsRow) object;
            txtLabel.setText(row.label);
            // Shorten long values
            if (row.value.length() > 20) {
                txtValue.setText(row.value.substring(0, 19) + "...");
            } else {
                txtValue.setText(row.value);
            }
            imgIcon.setImageResource(row.iconRes);
            // Tinting the icon with the value's text color keeps it matched to whichever themed
            // item layout was inflated.
            imgIcon.setColorFilter(txtValue.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return tiphu.com.monngon.R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return tiphu.com.monngon.R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        /**
         * Replaces the item list and runs init() again, which makes the card rebuild its header
         * and rows from the new list.
         */
        protected void setItems(List<ProfileItem> items) {
            this.items = items;
            init();
        }

        /**
         * Holds the label, value and icon of one displayed row. Its constructor attaches a click
         * listener, so every row responds to taps.
         */
        private class StatisticsRow extends CardWithList.DefaultListObject {

            private String label;
            private String value;
            protected int iconRes;

            public StatisticsRow(Card parentCard) {
                super(parentCard);
                setupClickListener();
            }

            private void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View itemView, int position, CardWithList.ListObject object) {
                        StatisticsRow row = (StatisticsRow) object;
                        // Shows the full value, which setupChildView may have truncated. The toast
                        // uses the application context, so it does not depend on the activity.
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Inflates a custom header layout in which the icon view is optional and the title is
         * colored to match the theme.
         */
        class StatisticsHeader extends CardHeader {

            protected String iconUrl;

            public StatisticsHeader(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView header_Img = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (header_Img != null) {
                        // Without a URL the image view is hidden entirely rather than left blank.
                        if (TextUtils.isEmpty(iconUrl)) {
                            header_Img.setVisibility(View.GONE);
                        } else {
                            try {
                                DraweeController controller = DraweeControllerProvider
                                        .newControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(header_Img.getController())
                                        .build();
                                header_Img.setController(controller);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }
                    TextView header_txtTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (header_txtTitle != null) {
                        header_txtTitle.setText(mTitle);
                        // Colors are looked up through the application context's resources and
                        // selected by the same dark-theme check used for the layouts.
                        if (appContext.themeManager.isDarkTheme()) {
                            header_txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            header_txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }
}
