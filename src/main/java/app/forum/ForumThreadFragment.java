/*
 * Shows one forum topic as a swipeable pager of post pages, with an options menu for replying,
 * refreshing, jumping to a page, subscribing and moderating. The topic object is the shared
 * forumSession.currentTopic, read in onCreate; replyCount and pageSize give pageCount, and the
 * inner PageAdapter reads pageCount on every count query, so each path that changes replies
 * recomputes pageCount before calling notifyDataSetChanged. The current page index lives in
 * position: it is seeded from the saved last page by open, updated on each page selection and
 * written back to the database in onDestroy. Moderator and subscription actions run as
 * BackgroundTask subclasses that send the request off the main thread, then show a toast and flip
 * the matching topic flag once the fragment is still added.
 */
package app.forum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumReplyPostActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants;
import com.appyet.data.ForumTopic;
import com.appyet.data.Module;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.viewpagerindicator.UnderlinePageIndicator;

import app.callback.MainActivityCallback;
import common.BackgroundTask;
import common.MenuItemTinter;
import app.model.ForumModule;
import app.forum.data.ForumTopicData;
import app.helper.AdHelper;
import app.helper.ForumApi;
import app.hometab.PageTransformer;
import util.ColorUtils;
import util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

import tiphu.com.monngon.R;

/**
 * Hosts the pager and listens for page changes through the indicator, which forwards them to
 * onPageSelected.
 */
public class ForumThreadFragment extends Fragment implements
        ViewPager.OnPageChangeListener {

    public String forumId;
    public String topicId;
    /**
     * Shared with the session: onCreate assigns appContext.forumSession.currentTopic here, so flag
     * changes made through either reference are seen by both while they point to the same object.
     */
    public ForumTopicData topic;
    /**
     * Default only; onCreate overwrites it from the forum page size setting before any page count
     * is worked out.
     */
    public int pageSize = 10;
    public ViewGroup adContainer;
    public AdHelper adManager;
    public RtlViewPager pager;
    public UnderlinePageIndicator indicator;
    public PageAdapter pageAdapter;
    public ApplicationContext appContext;
    public Long moduleId;
    /**
     * Zero-based page index currently shown; read back by onDestroy to remember where the reader
     * stopped.
     */
    public int position;
    public Module module;
    public ForumModule forumModule;
    public TextView removedMsgView;
    /**
     * Number of pages, always replyCount / pageSize + 1 when a topic exists and 0 otherwise; for
     * replyCount 25 and pageSize 10 that is 25/10+1 = 3 pages holding posts 1-10, 11-20 and 21-26.
     */
    public int pageCount;

    /** Opens a topic's thread with its menu in the activity's container, on the page last viewed; Back returns. */
    public static void open(FragmentActivity activity, int containerId, Long moduleId, String forumId, String topicId) {
        // A stored ForumTopic row, if any, holds the page index saved by onDestroy on an earlier
        // visit, so the thread reopens where it was left; without one it starts on page 0.
        ForumTopic saved = ((ApplicationContext) activity.getApplicationContext()).dbManager.getForumTopic(moduleId, topicId);
        Bundle args = new Bundle();
        args.putInt("ARG_POSITION", saved != null ? saved.getLastPageIndex() : 0);
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_FORUM_ID", forumId);
        args.putString("ARG_TOPIC_ID", topicId);
        Fragment thread = new ForumThreadFragment();
        thread.setArguments(args);
        // The menu fragment gets its own copy of the same arguments so the two fragments never
        // share a Bundle instance.
        Fragment menu = new ForumTopicMenuFragment();
        menu.setArguments(new Bundle(args));
        // The thread replaces the container while the menu fragment is added with no container,
        // and both go into one back-stack entry, so a single Back undoes both.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, thread, "ForumThreadFragment")
                .add(menu, "ForumTopicMenuFragment")
                .addToBackStack("ForumThreadFragment")
                .commit();
    }

    /**
     * Each goTo method guards against a redundant setCurrentItem; moving onto the page already
     * shown would not fire a page selection anyway.
     */
    public void goToFirstPage() {
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0);
        }
    }

    public void goToLastPage() {
        if (pager.getCurrentItem() != pageCount - 1) {
            pager.setCurrentItem(pageCount - 1);
        }
    }

    /**
     * On the last page (index pageCount - 1) this does nothing, so the index never passes the
     * adapter count.
     */
    public void goToNextPage() {
        if (pager.getCurrentItem() != pageCount - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    /**
     * On page 0 this does nothing, so the index never goes negative.
     */
    public void goToPreviousPage() {
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Hide Content Progress
     */
    public final void hideProgress() {
        // The view check lets a task finishing after the view is gone skip the update instead of
        // reaching into a missing layout.
        try {
            if (getView() != null)
                getView().findViewById(R.id.progress_thread).setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void approveTopic() {
        try {
            // The task reads topic.isApproved to choose the request, so the topic must be set
            // before this is called.
            new ApproveTask(topic.topicId).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Lock or unlock topic
     */
    public final void lockTopic() {
        try {
            // Lock or unlock is chosen inside LockTask from topic.isClosed at the time it runs.
            new LockTask(topic.topicId).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void deleteTopic() {
        try {
            // One listener serves both buttons; only the positive button starts the delete task,
            // and Cancel just closes the dialog.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        new DeleteTopicTask(topic.topicId).execute();
                    }
                }
            };

            // The confirmation text follows the current state: an already deleted topic is offered
            // an undelete, any other a delete; DeleteTopicTask makes the same choice from the same
            // flag.
            if (topic.isDeleted == true) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.undelete_topic_confirm)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener)
                        .show();
            } else {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.delete_topic_confirm)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener)
                        .show();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void moveTopic() {
    }

    public final void stickTopic() {
        try {
            // Stick or unstick is chosen inside StickyTask from topic.isSticky.
            new StickyTask(topic.topicId).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void reloadTopic() {
        // Unlike the Refresh menu item, this fetches the topic from the forum again before
        // rebuilding pages.
        new RefreshTask().execute();
    }

    /**
     * Set the action bar title in the theme's text color
     */
    public final void setActionBarTitle() {
        try {
            SpannableString s;

            // The title comes from the session's current topic; if it is missing the exception is
            // logged and the title stays as it was.
            s = new SpannableString(appContext.forumSession.currentTopic.title);
            // The theme stores the action bar background as a colour string; the title is painted
            // in the contrast colour of that background so it stays readable on light and dark
            // themes.
            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color
                            .parseColor(appContext.themeManager.getTheme().ActionBarBgColor))),
                    0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setTitle(s);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Remember the current page
     *
     * @param position
     */
    public final void updateCurrentPage(int position) {
        try {
            // Stored first so that onDestroy persists the page the reader actually reached, even
            // if the ad or analytics step below throws.
            this.position = position;

            // Each page selection can trigger an interstitial when the activity reports one is
            // due; the counter is reset right after showing it so the next one waits again.
            if (getActivity() instanceof MainActivity) {
                MainActivity homeActivity = (MainActivity) getActivity();
                if (homeActivity.isInterstitialDue()) {
                    homeActivity.showInterstitial(null);
                    appContext.adController.resetInterstitialCounter();
                }
            }
            // One page view is tracked per page selection, not per topic.
            appContext.analyticsTracker.trackPageView("ForumThread");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // user swipes the screen or another reason
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * New page is being shown
     */
    @Override
    public void onPageSelected(int position) {
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
        // The options menu is invalidated first so onCreateOptionsMenu rebuilds item visibility
        // and icons against the current topic state.
        updateCurrentPage(position);
    }

    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Request code 6 is the one the reply menu passes to startActivityForResult. Only a result
        // code of RESULT_FIRST_USER counts as a posted reply. replyCount is incremented in place
        // before the page count is worked out again, so the new post's page exists before the pager
        // jumps to the last page.
        if (requestCode == 6 && resultCode == Activity.RESULT_FIRST_USER) {
            // Example: replyCount 19 with pageSize 10 is 2 pages; after the increment it is 20,
            // and 20/10+1 = 3, so the pager moves to index 2 where the new post sits.
            if (topic != null)
                pageCount = ++topic.replyCount / pageSize + 1;
            else
                pageCount = 0;

            if (pageAdapter != null) {
                pageAdapter.notifyDataSetChanged();
                // The jump to the last page happens only after notifyDataSetChanged so the adapter
                // already reports the new count.
                pager.setCurrentItem(pageCount - 1);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshDrawer(null, false);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // Index of the page to open first, as placed in the arguments by open from the saved last
        // page.
        position = getArguments().getInt(
                "ARG_POSITION");
        moduleId = getArguments().getLong(
                "ARG_MODULE_ID");

        module = appContext.dbManager.getModule(moduleId);
        forumModule = appContext.forumManager.getForumModule(moduleId);

        forumId = getArguments().getString(
                "ARG_FORUM_ID");

        topicId = getArguments().getString(
                "ARG_TOPIC_ID");

        // The topic itself is not loaded here; it must already be in the session, and the topic id
        // argument is used only for requests, page fragments and the saved page row.
        topic = appContext.forumSession.currentTopic;
        pageSize = appContext.settings.getForumPageSize();
        // With no topic there are zero pages, which later makes onViewCreated show the removed
        // message instead of the pager.
        if (topic != null)
            pageCount = topic.replyCount / pageSize + 1;
        else
            pageCount = 0;

        // Without this call onCreateOptionsMenu and onOptionsItemSelected would never be invoked
        // for this fragment.
        setHasOptionsMenu(true);

        // The article view manager is optional; when present it is bound to the hosting activity.
        if ((appContext.articleViewManager != null)) {
            appContext.articleViewManager.attachActivity(getActivity());
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Create option menu
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again after every supportInvalidateOptionsMenu call, so all state-dependent
        // visibility and icons are recomputed from topic each time.
        inflater.inflate(R.menu.forum_thread_option_menu, menu);

        try {
            MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem goToMenuItem = menu.findItem(R.id.menu_go_to);
            MenuItem replyMenuItem = menu.findItem(R.id.menu_reply);

            // When white contrasts with the action bar, the light arrow icons are used and other icons are tinted
            // white. Otherwise the dark variants and grey tint are used.
            if (ColorUtils
                    .getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext,
                        refreshMenuItem, com.just.agentweb.R.color.white);

                goToMenuItem
                        .setIcon(R.drawable.arrow_right_light);

                replyMenuItem
                        .setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext,
                        replyMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext,
                        refreshMenuItem, R.color.grey600);

                goToMenuItem
                        .setIcon(R.drawable.arrow_right_dark);

                replyMenuItem
                        .setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext,
                        replyMenuItem, R.color.grey600);
            }

            // Reply is offered only to a logged-in user on a topic that is not closed.
            replyMenuItem.setVisible(forumModule.isLoggedIn() && topic.isClosed != true);

            MenuItem moderateMenuItem = menu.findItem(R.id.menu_moderate);
            // Moderate shows only when the module allows moderation and the topic grants at least
            // one moderator permission.
            if (forumModule.canModerate()) {
                if (topic.canDelete == true || topic.canApprove == true || topic.canMove == true || topic.canStick == true || topic.canClose == true)
                    moderateMenuItem.setVisible(true);
                else
                    moderateMenuItem.setVisible(false);
            } else {
                moderateMenuItem.setVisible(false);
            }

            // Subscribe Menu
            MenuItem subscribeMenuItem = menu
                    .findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs a logged-in user; the icon below is still set even when the item
            // is hidden.
            subscribeMenuItem.setVisible(forumModule
                    .isLoggedIn());
            // A subscribed topic always gets the saved icon; an unsubscribed one gets the light or
            // dark outline depending on the action bar contrast.
            if (ColorUtils
                    .getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                if (topic.isSubscribed) {
                    subscribeMenuItem
                            .setIcon(R.drawable.menu_save_for_later_saved);
                } else {
                    subscribeMenuItem
                            .setIcon(R.drawable.menu_save_for_later_light);
                }
            } else {
                if (topic.isSubscribed) {
                    subscribeMenuItem
                            .setIcon(R.drawable.menu_save_for_later_saved);
                } else {
                    subscribeMenuItem
                            .setIcon(R.drawable.menu_save_for_later);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Remember page
            ForumTopic fTopic = appContext.dbManager.getForumTopic(moduleId,
                    topicId);
            // A row is written only when the stored index differs, avoiding a database write when
            // the reader stayed on the saved page.
            if (fTopic != null) {
                if (fTopic.getLastPageIndex() != position) {
                    fTopic.setLastPageIndex(position);
                    appContext.dbManager.saveForumTopic(fTopic);
                }
            } else {
                // The first visit to a topic has no row, so one is created with the module, forum
                // and topic ids that open later looks up.
                fTopic = new ForumTopic();
                fTopic.setLastPageIndex(position);
                fTopic.setApiForumId(forumId);
                fTopic.setApiTopicId(topicId);
                fTopic.setModuleId(moduleId);
                appContext.dbManager.saveForumTopic(fTopic);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // The ad helper is torn down here, after the page index is saved.
        if (adManager != null) {
            adManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.menu_reply:
                    // Signed-out users are sent to sign in instead; that activity is started from
                    // the application context and returns no result to this fragment.
                    if (!forumModule.isLoggedIn()) {
                        Intent intent = new Intent(appContext,
                                ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext,
                                ForumReplyPostActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        intent.putExtra("ARG_TOPIC_ID", topicId);
                        // Request code 6 ties the reply screen to the branch in onActivityResult
                        // that adds a page for the new post.
                        startActivityForResult(intent, 6);
                    }
                    break;
                case R.id.menu_refresh:
                    // Refresh adapter
                    if (pageAdapter != null) {
                        // This refresh does not fetch anything: it recomputes pageCount from the
                        // topic already in memory and rebuilds the pages, which makes each page
                        // fragment load again.
                        if (topic != null)
                            pageCount = topic.replyCount / pageSize + 1;
                        else
                            pageCount = 0;

                        // The adapter is told of the new count before the pager moves.
                        pageAdapter.notifyDataSetChanged();

                        // Check if position is out of range
                        if (position > pageCount - 1) {
                            position = pageCount - 1;
                            pager.setCurrentItem(position);
                            indicator.setCurrentItem(position);
                        }
                    }
                    break;
                case R.id.menu_go_to:
                    showPageSelector();
                    break;
                case R.id.menu_toggle_subscribe:
                    // The icon is set to the state after the toggle, read from isSubscribed before
                    // SubscribeTask flips it; a subscribed topic switches to the outline icon and
                    // an unsubscribed one to the saved icon.
                    if (ColorUtils
                            .getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                        if (topic.isSubscribed) {
                            item.setIcon(R.drawable.menu_save_for_later_light);
                        } else {
                            item.setIcon(R.drawable.menu_save_for_later_saved);
                        }
                    } else {
                        if (topic.isSubscribed) {
                            item.setIcon(R.drawable.menu_save_for_later);
                        } else {
                            item.setIcon(R.drawable.menu_save_for_later_saved);
                        }
                    }

                    // Runs after the icon change, since the task flips topic.isSubscribed as soon
                    // as it starts in the background.
                    toggleSubscribe();
                    break;
                case R.id.menu_moderate:
                    showModerateDialog();
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        try {
            // The title is set on every resume so it is restored when returning from the reply or
            // sign-in screen.
            setActionBarTitle();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        super.onResume();
        setMenuVisibility(true);

        // Assumes articleViewManager is set; onCreate checks it for null, but this line does not.
        appContext.articleViewManager
                .setViewType(Constants.ArticleViewType.FeedArticleView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pager index is stored under pageItem and read back in onViewCreated, where it wins
        // over the position from the arguments after a rotation.
        super.onSaveInstanceState(outState);

        // Save current item
        outState.putInt("pageItem", pager.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_thread, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The activity's tab bar and search button are hidden while a thread is shown.
        View tabBar = getActivity()
                .findViewById(R.id.tab_bar);
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }

        TextView searchBtn = getActivity()
                .findViewById(R.id.app_bar_search);
        if (searchBtn != null) {
            searchBtn.setVisibility(View.GONE);
        }

        // View pager
        pager = getView().findViewById(R.id.pager);
        // The first argument asks the pager to draw pages in reverse order while the transformer
        // animates them.
        pager.setPageTransformer(true,new PageTransformer());

        //removed msg
        removedMsgView = view.findViewById(R.id.topic_removed_from_public_msg);
        // Pages are shown only for a topic that is not deleted and has at least one page. Without
        // a topic (forumSession.currentTopic not set) the removed message is shown.
        if (topic != null && topic.isDeleted != true && pageCount > 0) {
            removedMsgView.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);

            // The adapter is kept across view re-creation, so a fragment coming back from the back
            // stack reuses it with the current pageCount.
            if (pageAdapter == null) {
                pageAdapter = new PageAdapter(getChildFragmentManager());
            }
            // The saved page can be past the end after replies were removed elsewhere; example:
            // saved index 5 with 3 pages becomes 2.
            if (position > pageAdapter.getCount() - 1) {
                position = pageAdapter.getCount() - 1;
            }

            pager.setAdapter(pageAdapter);
            pager.setCurrentItem(position);

            // Called directly because setting the first item does not trigger onPageSelected,
            // which would otherwise record the page and track the view.
            updateCurrentPage(position);

            // Set current item in the case of screen rotation
            if (savedInstanceState != null) {
                // Defaults to 0 when the key is absent.
                pager.setCurrentItem(savedInstanceState
                        .getInt("pageItem", 0));
            }

            // The indicator is bound after the pager has its adapter and current item, and it
            // becomes the page change listener that calls onPageSelected.
            indicator = getView().findViewById(
                    R.id.indicator);
            indicator.setViewPager(pager);
            // Width of the underline thumb, in whatever unit the indicator library uses.
            indicator.setThumbWidth(130);
            indicator.setCurrentItem(position);
            indicator.setOnPageChangeListener(this);

            indicator.setSelectedColor(getResources().getColor(
                    R.color.underline_page_indicator));

            if (getActivity() instanceof MainActivity) {
                MainActivity homeActivity = (MainActivity) getActivity();
                if (homeActivity.isInterstitialDue()) {
                    homeActivity.showInterstitial(null);
                    appContext.adController.resetInterstitialCounter();
                }

                // On phones the navigation drawer is closed so the thread fills the screen;
                // tablets keep it.
                if (appContext.isTablet == false)
                    homeActivity.hideNavigationDrawer();
            }

        } else {
            removedMsgView.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
        }

        // Set the up indicator matching the action bar color
        ActionBar actionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        // The up arrow follows the same light or dark choice as the menu icons, and points right
        // in right-to-left layouts.
        if (ColorUtils
                .getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
            if (appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_light);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_light);
            }
        } else {
            if (appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_dark);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_dark);
            }
        }

        adContainer = getView().findViewById(R.id.admob_forum_thread);
        // The callback reads adManager when onReady fires, so it attaches whichever helper the ads
        // block below has created by then.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setCallback(new MainActivityCallback() {
                @Override
                public void onReady() {
                    if (adManager != null && adContainer != null) {
                        adManager.attach(adContainer);
                    }
                }
            });
        }

        // Ads
        if (!appContext.adController.isAdFree()) {
            // A helper left from an earlier view is destroyed before a new one is made, so only
            // one loads ads into the container.
            if (adManager != null) {
                adManager.destroy();
            }

            adManager = new AdHelper("ForumThreadFragment",
                    appContext, 0);
            adManager.load(adContainer);
        }

        // Auto Mark as Read
        if (topic == null) {
            // No topic, nothing to mark
        } else if (forumModule.hasUnreadTracking() && forumModule.isAutoMarkAsRead() && topic.isUnread == true) {
            // The request is sent only when the module does not already mark topics read on
            // viewing; either way the local flag is cleared at once.
            if (forumModule.marksReadOnView() != true) {
                new MarkTopicTask(topic.topicId).execute();
            }
            topic.isUnread = false;
        } else if (forumModule.hasUnreadTracking()) {
            // With unread tracking but no auto-mark (or a topic already read) only the local flag
            // is cleared, and no request is sent.
            topic.isUnread = false;
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Creates one PostPageFragment per page, each told its page index, page size and ids so it can
     * load its own slice of posts.
     */
    public class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged drop and recreate all page
            // fragments, which is how refresh and new replies reload content.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // The page fragment gets the outer class's current pageSize and ids at creation time.
            PostPageFragment fragment = new PostPageFragment();
            fragment.setPageSize(pageSize);
            fragment.setPosition(position);
            fragment.setModuleId(moduleId);
            fragment.setForumId(forumId);
            fragment.setTopicId(topicId);
            return fragment;
        }

        @Override
        public int getCount() {
            // Reads the outer field directly, so pageCount must be updated before
            // notifyDataSetChanged is called.
            return pageCount;
        }

    }

    /**
     * Task to mark topic as read
     *
     */
    public class MarkTopicTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.ForumActionResult result;

        public MarkTopicTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The forum call takes a list of ids, so the single topic is wrapped in a one-item
            // list.
            List<String> topicIds = new ArrayList<String>();
            topicIds.add(topicId);
            result = appContext.forumManager.markTopicsRead(moduleId, topicIds);
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void results) {
            // After the fragment is detached getString would fail, so the result is dropped.
            if (!isAdded())
                return;

            // A result reporting failure shows the server message when it has text, otherwise the
            // standard error message.
            if (result != null && result.success != true) {
                String error = getString(R.string.standard_error_message);
                if (result != null) {
                    if (result.message != null && result.message.length() > 0) {
                        error = result.message;
                    }
                }
                Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Task to toggle the topic subscription
     */
    public class SubscribeTask
            extends
            BackgroundTask<Void, Void, ForumApi.ForumActionResult> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        public ForumApi.ForumActionResult doInBackground(
                Void... params) {
            try {
                // The flag is flipped before the request so it already holds the new state; the
                // menu icon set in onOptionsItemSelected matches it.
                if (topic.isSubscribed) {
                    topic.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    topic.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId,
                            topic.topicId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(ForumApi.ForumActionResult result) {
            // Hide progress
            hideProgress();
            // The toast needs the activity, which is gone once the user has left the thread.
            if (!isAdded())
                return;
            // A null result, as when the request threw and was logged, is reported with the
            // standard error message.
            if (result == null || result.success != true) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Task to approve or unapprove topic
     *
     */
    public class ApproveTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.ForumTopicResult result;

        public ApproveTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The current approval state picks the request: 2 is passed for an approved topic and
            // 1 otherwise.
            if (topic.isApproved == true) {
                result = appContext.forumManager.approveTopic(moduleId, topicId, 2);
            } else {
                result = appContext.forumManager.approveTopic(moduleId, topicId, 1);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void results) {
            if (!isAdded())
                return;

            // Hide Progress
            hideProgress();

            try {
                // On failure the flag is left unchanged; in the other branch the toast and the
                // flag flip are decided by the state that chose the request.
                if (result != null && result.success != true) {
                    String error = getString(R.string.standard_error_message);
                    if (result != null) {
                        if (result.message != null && result.message.length() > 0) {
                            error = result.message;
                        }
                    }
                    Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
                } else {

                    if (topic.isApproved == true) {
                        Toast.makeText(appContext,
                                getString(R.string.unapprove_success_msg),
                                Toast.LENGTH_LONG).show();
                        // The flag is changed on the session topic, which is the object onCreate
                        // stored in topic unless the session has replaced it since.
                        appContext.forumSession.currentTopic.isApproved = false;
                    } else {
                        Toast.makeText(appContext,
                                getString(R.string.approve_success_msg),
                                Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isApproved = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                Toast.makeText(appContext, R.string.standard_error_message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Task to delete topic
     *
     */
    public class DeleteTopicTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.ForumTopicResult result;

        public DeleteTopicTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The fourth argument is 2 for a topic already deleted and 1 otherwise; the other
            // arguments stay the same.
            if (topic.isDeleted == true) {
                result = appContext.forumManager.deleteTopic(moduleId, topicId, 1, 2, null);
            } else {
                result = appContext.forumManager.deleteTopic(moduleId, topicId, 1, 1, null);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void results) {
            try {
                if (!isAdded())
                    return;

                // Hide Progress
                hideProgress();
                if (result != null && result.success != true) {
                    String error = getString(R.string.standard_error_message);
                    if (result != null) {
                        if (result.message != null && result.message.length() > 0) {
                            error = result.message;
                        }
                    }
                    Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
                } else {

                    // Once the change goes through, the session flag is flipped to match.
                    if (topic.isDeleted == true) {
                        Toast.makeText(appContext,
                                getString(R.string.undelete_topic_success_msg),
                                Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isDeleted = false;
                    } else {
                        Toast.makeText(appContext,
                                getString(R.string.delete_topic_success_msg),
                                Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isDeleted = true;
                    }

                    // After the change goes through the thread is closed by popping the back stack
                    // entry made by open, which also removes the menu fragment.
                    getActivity().getSupportFragmentManager().popBackStack();

                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                Toast.makeText(appContext, R.string.standard_error_message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Task to lock or unlock topic
     *
     */
    public class LockTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.ForumTopicResult result;

        public LockTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Closed topics get 2 and open ones 1 as the last argument.
            if (topic.isClosed == true) {
                result = appContext.forumManager.closeTopic(moduleId, topicId, 2);
            } else {
                result = appContext.forumManager.closeTopic(moduleId, topicId, 1);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void results) {
            try {
                if (!isAdded())
                    return;

                // Hide Progress
                hideProgress();

                if (result != null && result.success != true) {
                    String error = getString(R.string.standard_error_message);
                    if (result != null) {
                        if (result.message != null && result.message.length() > 0) {
                            error = result.message;
                        }
                    }
                    Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
                } else {
                    if (topic.isClosed == true) {
                        Toast.makeText(appContext,
                                getString(R.string.unlock_success_msg),
                                Toast.LENGTH_LONG).show();
                        // Unlike the other moderator tasks this flips the flag on topic directly;
                        // the next menu rebuild then shows or hides Reply to match.
                        topic.isClosed = false;
                    } else {
                        Toast.makeText(appContext,
                                getString(R.string.lock_success_msg),
                                Toast.LENGTH_LONG).show();
                        topic.isClosed = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                Toast.makeText(appContext, R.string.standard_error_message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Task to sticky topic
     *
     */
    public class StickyTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.ForumTopicResult result;

        public StickyTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Sticky topics get 2 and others 1 as the last argument.
            if (topic.isSticky == true) {
                result = appContext.forumManager.stickTopic(moduleId, topicId, 2);
            } else {
                result = appContext.forumManager.stickTopic(moduleId, topicId, 1);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void results) {
            if (!isAdded())
                return;

            // Hide Progress
            hideProgress();
            try {
                if (result != null && result.success != true) {
                    String error = getString(R.string.standard_error_message);
                    if (result != null) {
                        if (result.message != null && result.message.length() > 0) {
                            error = result.message;
                        }
                    }
                    Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
                } else {
                    // The same flag that chose the request decides the toast, and only then is it
                    // flipped on the session topic.
                    if (topic.isSticky == true) {
                        Toast.makeText(appContext,
                                getString(R.string.unsticky_success_msg),
                                Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isSticky = false;
                    } else {
                        Toast.makeText(appContext,
                                getString(R.string.sticky_success_msg),
                                Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isSticky = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                Toast.makeText(appContext, R.string.standard_error_message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Task to reload the topic's posts
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fetches the topic from the forum again; errors are logged and the post step
                // still runs to hide progress and rebuild pages.
                appContext.forumManager.fetchTopic(moduleId,
                        topicId, 0, 1);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void results) {
            super.onPostExecute(results);

            if (!isAdded()) {
                return;
            }

            // End Refresh Animation
            hideProgress();

            // Keeps replyCount at postCount - 1, the relation the page math relies on; example:
            // postCount 26 sets replyCount to 25, giving 3 pages of 10.
            if (appContext.forumSession.currentTopic.postCount - 1 != appContext.forumSession.currentTopic.replyCount) {
                appContext.forumSession.currentTopic.replyCount = appContext.forumSession.currentTopic.postCount - 1;
            }

            // Nothing is rebuilt when the view was never given an adapter, as for a deleted topic.
            if (pageAdapter != null) {
                if (topic != null)
                    pageCount = topic.replyCount / pageSize + 1;
                else
                    pageCount = 0;

                // A position past the new last page is pulled back onto it before the pager and
                // indicator are moved.
                if (position > pageCount - 1) {
                    position = pageCount - 1;
                }

                pageAdapter.notifyDataSetChanged();
                pager.setCurrentItem(position);
                indicator.setCurrentItem(position);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshDrawer(null, false);
                }
            }
        }
    }

    /**
     * Show page selector
     */
    public void showPageSelector() {
        try {
            ArrayList<String> options = new ArrayList<String>();
            // A local count from the same formula as the field, so the dialog lists exactly the
            // adapter's pages.
            int pageCount = topic.replyCount / pageSize + 1;
            for (int i = 0; i < pageCount; i++) {
                int pageNum = i + 1;
                // Item numbers are 1-based and include the first post; example with pageSize 10:
                // page 3 starts at item 21.
                int startItem = (pageNum - 1) * pageSize + 1;
                int endItem = (pageNum) * pageSize;
                // The last page is capped at the total post count replyCount + 1; with replyCount
                // 25 page 3 reads 21-26 rather than 21-30.
                if (endItem > topic.replyCount + 1)
                    endItem = topic.replyCount + 1;
                options.add(getResources().getString(R.string.page) + " " + pageNum + " (" + startItem + "-" + endItem + ")");
            }
            CharSequence[] items = options
                    .toArray(new CharSequence[options.size()]);

            // The page on screen is preselected; picking an item moves the pager, which fires
            // onPageSelected through the indicator.
            new MaterialAlertDialogBuilder(
                    getActivity())
                    .setSingleChoiceItems(items, pager.getCurrentItem(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    pager.setCurrentItem(which);
                                    dialog.dismiss();
                                }
                            }).show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Show Content Progress
     */
    public final void showProgress() {
        try {
            // Shown by each task before its request; the matching hide happens in that task's
            // onPostExecute.
            getView().findViewById(R.id.progress_thread)
                    .setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Show moderation options
     */
    public final void showModerateDialog() {
        // Titles and action keys are built as two parallel lists, so the clicked index picks the
        // same entry in both.
        List<String> optionTitles = new ArrayList<>();
        final List<String> optionActions = new ArrayList<>();

        // Each permission adds one entry whose title reflects the current state, while the action
        // key stays the same; the task then decides the direction from the topic flag.
        if (topic.canApprove) {
            if (topic.isApproved) {
                optionTitles.add(getResources().getString(R.string.unapprove));
                optionActions.add("APPROVE");
            } else {
                optionTitles.add(getResources().getString(R.string.approve));
                optionActions.add("APPROVE");
            }
        }

        if (topic.canDelete) {
            if (topic.isDeleted) {
                optionTitles.add(getResources().getString(R.string.undelete));
                optionActions.add("DELETE");
            } else {
                optionTitles.add(getResources().getString(R.string.delete));
                optionActions.add("DELETE");
            }
        }

        if (topic.canStick) {
            if (topic.isSticky) {
                optionTitles.add(getResources().getString(R.string.unstick));
                optionActions.add("STICK");
            } else {
                optionTitles.add(getResources().getString(R.string.stick));
                optionActions.add("STICK");
            }
        }
        if (topic.canClose) {
            if (topic.isClosed) {
                optionTitles.add(getResources().getString(R.string.unlock));
                optionActions.add("CLOSE");
            } else {
                optionTitles.add(getResources().getString(R.string.lock));
                optionActions.add("CLOSE");
            }
        }

        // The dialog needs an array, so the titles are copied in their list order.
        final String[] options = new String[optionTitles.size()];
        optionTitles.toArray(options);

        new MaterialAlertDialogBuilder(
                getActivity())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key at the clicked index selects which moderator method runs before
                        // the dialog is dismissed.
                        String action = optionActions.get(which);
                        if (action.equals("APPROVE")) {
                            approveTopic();
                        } else if (action.equals("DELETE")) {
                            deleteTopic();
                        } else if (action.equals("MOVE")) {
                            moveTopic();
                        } else if (action.equals("STICK")) {
                            stickTopic();
                        } else if (action.equals("CLOSE")) {
                            lockTopic();
                        }

                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Toggle subscribe
     */
    public final void toggleSubscribe() {
        try {
            // Both Exception and Error from starting the task are caught and logged, so a failure
            // here never reaches the menu handler.
            new SubscribeTask().execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Error e) {
            ErrorLogger.log(e);
        }
    }
}
