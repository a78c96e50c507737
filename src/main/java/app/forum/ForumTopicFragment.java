/*
 * Shows a paged list of forum topics for one forum module, and in Subscribed mode the subscribed
 * forums above them. onActivityCreated reads the bundle arguments, builds the list with an
 * optional spacer header and a loading footer, and starts the first LoadTopicsTask. Reaching the
 * last row starts the next page; swipe-to-refresh, the refresh menu item and a successful
 * new-topic result instead clear the adapter and set pageIndex back to -1 so the next load asks
 * for page 0. The fields pageIndex, hasMore, loadingMore, loadTask and adapter are shared by the
 * lifecycle callbacks and the task callbacks, and the order of those calls depends on them.
 * Tapping a forum row opens a nested fragment, while tapping a topic row passes the topic to the
 * host activity through ForumSelectListener; long-press menus toggle a subscription or share the
 * topic.
 */
package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ArticleViewType;
import com.appyet.context.Constants.ForumDisplayMode;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.helper.ForumApi;
import common.BackgroundTask;
import common.ColorShades;
import common.MenuItemTinter;
import model.ForumInfo;
import app.model.ForumModule;
import app.forum.data.ForumTopicData;
import model.TopicInfo;
import tiphu.com.monngon.R;
import util.ColorUtils;
import util.DensityUtils;
import app.util.DurationFormatter;
import util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Created with the fragment, so it posts to the thread that built the fragment; onRefresh uses
     * it to stop the swipe spinner one second later.
     */
    public final Handler handler = new Handler();
    /**
     * Read from ARG_DISPLAY_MODE. It chooses which forumManager query doInBackground runs, and
     * only Browse shows the new-topic menu item and floating button.
     */
    public ForumDisplayMode displayMode;
    public long moduleId;
    public ObservableListView listView;
    public View headerView;
    /**
     * Stays null until the first successful load creates it. After that it holds the rows of every
     * page loaded so far, and each later page is appended with addAll.
     */
    public TopicAdapter adapter;
    /**
     * The most recent load. Its FINISHED status is the gate that refresh, paging and re-creation
     * check before starting another load, so only one load runs at a time.
     */
    public LoadTopicsTask loadTask;
    public TextView emptyView;
    public ApplicationContext appContext;
    public com.appyet.data.Module currentModule;
    /**
     * Set only when the arguments carry ARG_FORUM_ID. Browse queries and the new-topic intent use
     * it.
     */
    public String forumId;
    public String userName;
    public String userId;
    public ForumModule forumModule;
    public String searchQuery;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Either 0 or 1, the number of spacer headers added in onActivityCreated. List positions count
     * the header, so callers subtract this before indexing the adapter; for example, list position
     * 3 with one header is adapter item 2.
     */
    public int headerCount;
    public View footerView;
    /**
     * Cleared when a page returns fewer than pageSize topics, or by StartedBy and RepliedBy, which
     * load only once. While it is false the scroll listener starts no load and the footer is
     * removed. A reload from page 0 turns it back on.
     */
    public boolean hasMore = true;
    /**
     * True from LoadTopicsTask.onPreExecute until onPostExecute. It keeps the scroll listener from
     * stacking a second page request.
     */
    public boolean loadingMore = false;
    public ForumSelectListener listener;
    public MainActivity mainActivity;
    /**
     * Set in onCreateOptionsMenu, true only in Browse mode. It gates every show and hide of the
     * floating button, including the ones driven by scrolling.
     */
    public boolean showFab = false;

    /**
     * -1 means no page is loaded. A load asks for pageIndex + 1, and only a successful
     * onPostExecute increments it. For example, after pages 0 and 1 it is 1 and the next request
     * is page 2, while a failed request leaves it unchanged so the same page is asked for again.
     */
    public int pageIndex = -1;
    /**
     * The number of topics requested per page. A page that comes back shorter than this marks the
     * end of the list.
     */
    public int pageSize = 20;
    public FloatingActionButton floatingButton;
    public int loadedCount = 0;

    public ForumTopicFragment() {
    }

    /**
     * Resolves the actionBarSize theme attribute through the activity and returns it in pixels, or
     * -1 when the attribute does not resolve to a dimension. Needs an attached activity.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled after use, so it is released right after the single read.
        typedArray.recycle();

        return actionBarHeight;
    }

    /**
     * A ListView keeps child views only for rows on screen. A list position is therefore mapped to
     * a child index by subtracting the first visible position: with rows 5 to 9 visible, position
     * 7 is child 2. Off-screen positions return null, and any exception is logged and also gives
     * null.
     */
    public final View getChildViewAt(int position) {
        try {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int lastListItemPosition = listView.getLastVisiblePosition();
            if (position < firstListItemPosition || position > lastListItemPosition) {
                return null;
            } else {
                int childIndex = position - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Fades the progress bar out and lets HideProgressListener set it to GONE when the fade ends.
     * It returns early when the fragment has no view, which happens when a task finishes after the
     * view is destroyed.
     */
    public final void hideProgressBar() {
        try {
            if (getView() == null)
                return;

            ProgressBar progress = getView().findViewById(R.id.progress);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            anim.setAnimationListener(new HideProgressListener(progress));
            progress.startAnimation(anim);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Open forum with specified forum id
     */
    public void openForum(Long moduleId, String forumId, String topicId) {
        // Chooses between two fragments according to the forum's place in the tree and swaps it
        // into the parent fragment's child fragment manager. It returns without doing anything
        // when the module does not know the forum, and any exception, including a missing parent
        // fragment, is only logged.
        try {
            ForumModule currentForum = this.appContext.forumManager.getForumModule(moduleId);
            ForumInfo forum = this.appContext.forumManager.getForumInfo(moduleId, forumId);
            if (forum == null)
                return;

            // isGroup becomes true only for a non-leaf forum that appears in the module's
            // top-level forums list, compared by forumId.
            boolean isGroup = false;
            if (!forum.isLeaf) {
                for (ForumInfo f : currentForum.forums) {
                    if (f.forumId.equals(forumId)) {
                        isGroup = true;
                        break;
                    }
                }
            }

            // A non-leaf forum that is not in the top-level list, or a call where topicId is the
            // very same String object as forumId, opens another topic list in Browse mode; leaf
            // forums and top-level groups take the else branch.
            if (!forum.isLeaf && !isGroup || topicId == forumId) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                // These keys are the ones onActivityCreated reads, so the new fragment loads the
                // chosen forum's topics.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                // Adding the transaction to the back stack lets Back return to the current list.
                // commitAllowingStateLoss still commits after the parent's state is saved, in
                // which case the change can be lost if the state is later restored.
                fragmentTransaction.addToBackStack("ForumTopicFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                fragmentTransaction.addToBackStack("ForumBrowseFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Open forum at specified position
     *
     * @param position
     */
    public final void openForumAt(int position) {
        // Takes an adapter index, with the header already subtracted. It passes "-1" as the topic
        // id, so only the forum id decides what openForum opens.
        try {
            ForumTopicData item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Open topic at specified position
     *
     * @param position
     */
    public final void openTopicAt(int position) {
        // Takes an adapter index and ignores forum rows and missing items.
        try {
            ForumTopicData item = adapter.getItem(position);
            if (item == null || item.type != ForumTopicData.ItemType.Topic)
                return;

            // The whole item is stored on the application context before the listener runs. The
            // receiver can then read more than the ids from forumSession.
            this.appContext.forumSession.currentTopic = item;

            // The host activity, checked in onAttach, decides what opening the topic means.
            listener.onForumSelected(this.moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only onCreateOptionsMenu calls this, and only under MainActivity where the search action
     * view exists. It connects the view to the searchable configuration of the host activity, and
     * this fragment receives both submit and close events.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // When the search service is unavailable, the view works without searchable info,
            // because submit is still handled in onQueryTextSubmit.
            SearchManager searchManager = (SearchManager) this.appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter index. Forum rows and missing items are skipped because only topics have a
     * share URL.
     */
    public final void shareTopic(int position) {
        try {
            ForumTopicData item = adapter.getItem(position);
            if (item == null)
                return;
            if (item.type != ForumTopicData.ItemType.Topic)
                return;

            String url = ForumApi.getTopicShareUrl(this.forumModule, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // The text holds the title, a blank line and the URL, so receivers that ignore
            // EXTRA_SUBJECT still get the title.
            intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Makes the bar visible at once without a fade. Unlike hideProgressBar it does not check for a
     * missing view; the resulting exception is only logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes a raw list position. The child view is looked up with it as it is, while the adapter
     * and SubscribeTask use it minus headerCount: with one header, position 3 is adapter item 2.
     * The subscribe icon flips before the request runs, based on the state the item has now.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumTopicData item = adapter.getItem(position - headerCount);
            if (item.isSubscribed)
                getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            else
                getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);

            SubscribeTask task = new SubscribeTask(position - headerCount);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returning false leaves the SearchView to its default handling of typed text; no filtering
     * happens while typing.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }

    /**
     * Hands the query to ForumSearchActivity for this module instead of filtering this list.
     * Returning true marks the submit as handled, so the SearchView does not fire its own search
     * intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.appContext.startActivity(intent);

        // Close the Search View
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false keeps the SearchView's default close behaviour of clearing and collapsing.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onRefresh() {

        // The spinner is stopped after one second whether or not a load starts. Loading progress
        // is shown by the progress bar and the footer instead.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // When a load is still running, the pull is ignored and the rows already on screen stay.
        if (this.loadTask != null && this.loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
            return;
        }

        // Subscribed mode resets the manager's subscription data first, so page 0 refreshes it
        // rather than reusing it.
        if (this.displayMode == ForumDisplayMode.Subscribed)
            this.appContext.forumManager.resetSubscriptions(this.moduleId);

        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            // Both views are hidden while the adapter is empty, so onPreExecute's progress bar is
            // the only thing on screen during the reload.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        // -1 makes the next task ask for page 0, which also brings back pinned topics,
        // announcements and subscribed forums.
        pageIndex = -1;
        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Read bundle arguments
            Bundle args = getArguments();
            // Arguments must be present. A missing bundle throws, and the exception is caught by
            // the outer catch and logged, which leaves the list unset up.
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            // appContext must already be set, which onCreate does before this runs.
            currentModule = this.appContext.dataManager.getModule(moduleId);
            forumModule = this.appContext.forumManager.getForumModule(moduleId);
            displayMode = (ForumDisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            if (args.containsKey("ARG_FORUM_ID"))
                forumId = args.getString("ARG_FORUM_ID");

            View root = getView();
            emptyView = root.findViewById(R.id.empty);
            listView = root.findViewById(R.id.list);

            headerCount = 0;
            // Under these two activities the list gets a clickable blank header as tall as the
            // action bar plus 4 dp, and 50 dp more under MainActivity. This keeps the first row
            // out from under the overlaid bars.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int extraHeight = 0;
                if (getActivity() instanceof MainActivity)
                    extraHeight = 50;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
                        + DensityUtils.dpToPx(appContext, extraHeight + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);
            floatingButton = root.findViewById(R.id.float_action_button);
            try {
                // The theme colour is parsed in its own try, so an unparsable value only skips the
                // colouring and not the rest of the setup. The pressed colour is the same colour
                // darkened by 0.2.
                floatingButton.setColorNormal(Color.parseColor(this.appContext.themeManager.getTheme().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorShades.darken(Color.parseColor(this.appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // showFab is true only after onCreateOptionsMenu has run in Browse mode; otherwise the
            // button starts hidden with no animation.
            if (showFab) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Guests are sent to sign in first. Members open the new-topic screen with
                    // request code 4, and onActivityResult reloads the list when that screen
                    // returns RESULT_FIRST_USER.
                    if (!forumModule.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            registerForContextMenu(listView);

            if (this.appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The parent counts the header, so getItemAtPosition takes the raw position,
                    // while the open methods take the adapter index without the header.
                    ForumTopicData data = (ForumTopicData) parent.getItemAtPosition(position);
                    if (data.type == ForumTopicData.ItemType.Forum)
                        openForumAt(position - headerCount);
                    else
                        openTopicAt(position - headerCount);
                }

            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Paging stops once hasMore is false and during the empty first layout, when
                    // counts are zero.
                    if (!hasMore || visibleItemCount <= 0 || totalItemCount <= 0)
                        return;

                    // The total includes the header and footer, so the load starts when the footer
                    // row comes on screen. For example, first visible 10 plus 11 visible equals a
                    // total of 21. A task that is still running, or a null task, blocks it.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                        loadTask = new LoadTopicsTask();
                        loadTask.execute();
                    }
                }
            });

            // The footer is added only when more pages are expected, and it is not selectable, so
            // tapping the spinner row is not an item click.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);

                listView.addFooterView(footerView, null, false);
            }

            // On first creation a load starts. When the view is created again after a finished
            // load, the existing adapter is attached again without a reload. When a load is still
            // running, its onPostExecute attaches the adapter.
            if (this.loadTask == null) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            } else if (this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (this.adapter != null) {
                    if (this.adapter.getCount() > 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 is used by both new-topic launches, the floating button and the menu
        // item. RESULT_FIRST_USER reloads the list from page 0; any other result leaves it as it is.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                pageIndex = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity has to implement ForumSelectListener, because openTopicAt calls it
            // for every topic tap. Any other activity makes attach fail with ClassCastException.
            listener = (ForumSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Fragments that are not visible return false, so the context menu selection reaches the
        // fragment that owns the row.
        if (!getUserVisibleHint()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The lists of the other tabs are alive too; a row of theirs is not this list's.
        if (info == null || info.targetView.getParent() != listView) {
            return false;
        }
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                // toggleSubscribe takes the raw list position and subtracts headerCount itself,
                // while shareTopic expects the adapter index.
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without setHasOptionsMenu, onCreateOptionsMenu and onOptionsItemSelected would not be
        // called for this fragment.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // mainActivity stays null under any other host, and that turns off the bottom-bar handling
        // in onUpOrCancelMotionEvent.
        if(getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();
        // The application object has to be an ApplicationContext, because every manager this
        // fragment uses is reached through it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // menuInfo.position counts the header, so headerCount is subtracted before the adapter
            // lookup.
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem sub = menu.findItem(R.id.menu_toggle_subscribe);
            // Guests cannot subscribe, so the toggle is hidden for them. Share and the other items
            // stay.
            if (!forumModule.isLoggedIn())
                sub.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {

            searchMenuItem = menu.findItem(R.id.menu_search);
            if (this.appContext.settings.getMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // Search stays hidden for guests unless the module allows guest search. When it is
            // allowed, it shows only under MainActivity, the one host where the action view is set
            // up.
            if (!forumModule.isLoggedIn() && !forumModule.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newItem = menu.findItem(R.id.menu_new_thread);
            // A new topic needs a target forum, so the pencil item and the floating button exist
            // only in Browse mode.
            newItem.setVisible(this.displayMode == ForumDisplayMode.Browse);
            showFab = this.displayMode == ForumDisplayMode.Browse;
            if (showFab) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }
            // A white contrast colour on the action bar tints the refresh, new-topic and search
            // icons white; any other colour uses grey600.
            if (ColorUtils.getContrastColor(this.appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(this.appContext, refreshItem, com.just.agentweb.R.color.white);
                newItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(this.appContext, newItem, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(this.appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(this.appContext, refreshItem, R.color.grey600);
                newItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(this.appContext, newItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(this.appContext, searchMenuItem, R.color.grey600);
            }

            MenuItem item = menu.findItem(R.id.menu_toggle_subscribe);
            // This is the option menu, so subscribing here is hidden for every row; it is offered
            // per row in the context menu instead.
            item.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root layout parameters are not applied
        // here; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same flow as the floating button: guests go to sign in, and members start the new-topic
        // screen with request code 4.
        if (item.getItemId() == R.id.menu_new_thread) {
            if (!forumModule.isLoggedIn()) {
                Intent intent = new Intent(this.appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                this.appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(this.appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (item.getItemId() == R.id.menu_refresh) {
            // Same reload as onRefresh, except that a null task also allows it and no spinner
            // timer is posted. A tap while a load runs does nothing.
            if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (this.displayMode == ForumDisplayMode.Subscribed)
                    this.appContext.forumManager.resetSubscriptions(this.moduleId);
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                pageIndex = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        }

        // The super call's result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled again every time the menu is prepared, whatever state it was
        // left in.
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the article view manager that feed-style article views are current while this list
        // is on screen.
        this.appContext.articleViewManager.setViewType(ArticleViewType.FeedArticleView);
        // The app-bar search field belongs to the activity layout, so it may be missing; tapping
        // it expands the search menu item that onCreateOptionsMenu stored. It is shown only in
        // settings mode 2.
        TextView appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show Search Bar
                    searchMenuItem.expandActionView();
                }
            });
            if (this.appContext.settings.getMode() == 2)
                appBarSearch.setVisibility(View.VISIBLE);
            else
                appBarSearch.setVisibility(View.GONE);
        }

        // Shows this fragment's menu items again each time it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // The floating button is toggled only when showFab allows it, and the isHidden checks keep
        // it from animating again when it is already in the target state.
        if (scrollState == ScrollState.UP) {
            if (showFab && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }
        // Only under MainActivity: scrolling up hides the bottom bar and scrolling down shows it
        // again. floatingBar is updated along with it.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isBottomBarShown()) {
                    mainActivity.hideBottomBar(null);
                    this.appContext.floatingBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isBottomBarShown()) {
                    mainActivity.showBottomBar(null);
                    this.appContext.floatingBar.show();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner's start and end margins are both moved down by the action bar height plus 50
        // dp, so it appears below the bars that overlay the list.
        int originalOffset = getActionBarHeight() + DensityUtils.dpToPx(getContext(), 50f);
        swipeRefresh.setProgressViewOffset(false, swipeStart + originalOffset, swipeEnd + originalOffset);
        // Both the list and the empty view are registered, so pulling works whether rows or the
        // empty message are showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        if (this.appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Implemented by the host activity, which onAttach checks. Topic taps call it after the item
     * is stored on forumSession.
     */
    public interface ForumSelectListener {
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * The bar is set to GONE only when the fade ends. Hiding it at once would cut the animation
     * short, and the view would reappear when the animation's final state is cleared.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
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
     * Loads one page. doInBackground fills the result fields below, onPostExecute turns them into
     * rows, and each instance is executed once, so a new instance is created for every page.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicInfo> topics;
        public List<TopicInfo> stickyTopics;
        public List<TopicInfo> annTopics;
        public List<ForumInfo> forums;
        public String errorMessage;
        /**
         * Only StartedBy and RepliedBy can clear this, from the API result. The other modes report
         * failure by returning false instead.
         */
        public boolean success = true;

        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            loadingMore = true;
            // A reload from page 0 turns paging back on, with its loading footer.
            if (pageIndex == -1 && !hasMore) {
                hasMore = true;
                footerView = ForumConversationBoxFragment.addLoadingFooter(listView);
            }
            // The full progress bar appears only while the list is empty; later pages rely on the
            // footer spinner.
            if (adapter == null || adapter.getCount() == 0)
                showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The requested page is one past the last loaded page. pageIndex itself changes
                // only in onPostExecute.
                int page = pageIndex + 1;

                // Sections are loaded when the module has none. Without the server's settings, the
                // API signs in with the saved login if no session is active, then loads them.
                if (forumModule.sections == null) {
                    appContext.forumManager.loadSections(moduleId);
                }
                if (forumModule.config == null) {
                    if (!appContext.forumManager.isSessionActive()) {
                        String loginUrl = appContext.settings.getLoginUrl(forumModule);
                        String loginPost = appContext.settings.getLoginPost(forumModule);
                        appContext.forumManager.login(loginUrl, loginPost);
                    }
                    appContext.forumManager.loadConfig(moduleId);
                }

                // Browse asks for pinned ("TOP") and announcement ("ANN") topics only on page 0,
                // so they are merged into the first page just once.
                if (displayMode == ForumDisplayMode.Browse) {
                    if (page == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "TOP");
                        annTopics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "ANN");
                    }

                    topics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "");
                } else if (displayMode == ForumDisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, page, pageSize);
                    // Subscribed forums are refreshed and fetched only for page 0, which is why
                    // forum rows appear only at the top of the list.
                    if (page == 0) {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }

                } else if (displayMode == ForumDisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, page, pageSize, userName, userId);
                } else if (displayMode == ForumDisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, page, pageSize);
                } else if (displayMode == ForumDisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, page, pageSize);
                } else if (displayMode == ForumDisplayMode.StartedBy) {
                    // StartedBy and RepliedBy take no page arguments and return everything in one
                    // call, so hasMore is cleared and paging stops after the first result.
                    ForumApi.ApiResult result = appContext.forumManager.getStartedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.RepliedBy) {
                    ForumApi.ApiResult result = appContext.forumManager.getRepliedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.Search) {
                    // A mode not listed here leaves topics null, and onPostExecute then shows the
                    // empty view.
                    topics = appContext.forumManager.searchTopics(moduleId, page, pageSize, searchQuery);
                }
            } catch (Exception ex) {

                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Every exit ends this load, so that a failed page is asked for again.
            loadingMore = false;
            try {
                // The fragment may have been detached while the request ran, and the views and
                // getString need it to be attached.
                if (!isAdded())
                    return;

                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage))
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();

                    // Rows from earlier pages stay visible after a failure, and the empty view
                    // appears only when nothing was ever loaded.
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    hideProgressBar();
                    return;
                }

                if (result != null && result == true) {
                    // A load that set neither topics nor forums counts as empty. pageIndex is not
                    // advanced, so the next load asks for the same page.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        return;
                    }

                    pageIndex++;

                    // Each pinned or announcement topic is inserted at index 0, so each group ends
                    // up in reverse order and announcements sit above pinned topics. For example,
                    // pinned [A, B] and announcements [C] give [C, B, A, normal topics...]. Hidden
                    // ones are skipped.
                    if (pageIndex == 0) {
                        // Put pinned and announcement topics on top of the first page
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicInfo t : stickyTopics) {
                                if(t.isHidden)
                                    continue;

                                t.pinnedFlag = true;
                                topics.add(0, t);
                            }
                        }

                        if (annTopics != null && annTopics.size() > 0) {
                            for (TopicInfo t : annTopics) {
                                if(t.isHidden)
                                    continue;
                                t.announcementFlag = true;
                                topics.add(0, t);
                            }
                        }
                    }

                    List<ForumTopicData> data = new ArrayList<>();
                    // Forum rows come before topic rows in the page's data.
                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo forum : forums) {
                            ForumTopicData item = new ForumTopicData();
                            item.type = ForumTopicData.ItemType.Forum;
                            item.forumId = forum.forumId;
                            item.forumName = forum.forumName;
                            item.forumDescription = forum.description;
                            item.isRead = forum.isRead;
                            item.forumIconUrl = forum.iconUrl;
                            data.add(item);
                        }
                    }

                    for (TopicInfo topic : topics) {
                        ForumTopicData item = new ForumTopicData();
                        item.type = ForumTopicData.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.isSticky = topic.pinnedFlag;
                        item.isAnnouncement = topic.announcementFlag;
                        item.lastPosterName = topic.lastPosterName;
                        item.title = topic.title;
                        item.isClosed = topic.closed;
                        item.isHidden = topic.isHidden;
                        item.replyCount = topic.replyCount;
                        item.isRead = topic.read;
                        item.isUnread = !topic.read;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.ownerName = topic.ownerName;
                        item.likeCount = topic.likeCount;
                        item.createdDate = topic.createdDate;
                        item.lastPostDate = topic.lastPostDate;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.isSubscribed = topic.subscribed;
                        item.forumTitle = topic.forumTitle;
                        item.authorId = topic.authorId;

                        item.lastPostId = topic.lastPostId;
                        item.firstPostId = topic.firstPostId;
                        item.lastPostAuthor = topic.lastPostAuthor;
                        item.lastPostTime = topic.lastPostTime;
                        item.lastPostUser = topic.lastPostUser;
                        item.ownerId = topic.ownerId;
                        data.add(item);
                    }


                    // The adapter is created once, with the topic row layout for the current
                    // theme. Later pages and reloads reuse it with addAll, and it is attached
                    // again if the list lost it.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, data, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, data, R.layout.forum_topic_item_card_light);
                        }

                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(data);
                        if (listView.getAdapter() == null)
                            listView.setAdapter(adapter);
                    }

                    // The size includes the pinned and announcement topics merged in on page 0.
                    // For example, 18 normal topics plus 3 pinned gives 21, which is not below 20,
                    // so paging continues.
                    if (topics.size() < pageSize)
                        hasMore = false;

                    if (!hasMore)
                        listView.removeFooterView(footerView);

                    if (adapter != null && adapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // Only the first page scrolls to the first row below the header, so appending
                    // later pages keeps the scroll position.
                    if (pageIndex == 0)
                        listView.setSelectionAfterHeaderView();

                    loadingMore = false;
                    hideProgressBar();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Rows of earlier pages stay on show.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgressBar();

                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

    }

    /**
     * Subscribes to or unsubscribes from the topic at an adapter index, which toggleSubscribe has
     * already reduced by headerCount.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumApi.ForumActionResult> {
        public ForumTopicData item;
        public int position;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();

            try {
                // The item is read here because doInBackground uses it. Forum rows and missing
                // items cancel the task, since only topics can be subscribed to.
                item = adapter.getItem(position);
                if (item == null || item.type != ForumTopicData.ItemType.Topic)
                    cancel(false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumApi.ForumActionResult doInBackground(Void... params) {
            try {
                // The item's flag is flipped before the request, so the row keeps the new state
                // when it is redrawn. The return value is the manager's result, or null after an
                // exception.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ForumActionResult result) {
            // Failures are only reported, with the server's message when there is one and the
            // standard error text otherwise.
            hideProgressBar();
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Serves two row kinds from one list: forum rows use the browse card layouts, and topic rows
     * use itemLayout chosen at creation. The resource id given to ArrayAdapter is never used to
     * build rows, because getView is overridden.
     */
    public class TopicAdapter extends ArrayAdapter<ForumTopicData> {
        public ApplicationContext appContext;
        public int itemLayout;
        public LayoutInflater inflater;

        public TopicAdapter(Context context, int textViewResourceId, List<ForumTopicData> objects, int itemLayout) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The type is the ItemType ordinal, so ListView recycles only views of the same kind and
         * the ViewHolder fields a row needs exist. Ordinals must stay below getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            ForumTopicData data = adapter.getItem(position);
            return data.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Forum rows fill only the name and icon. A recycled view of the same type already
            // carries a holder in its tag.
            if (getItemViewType(position) == ForumTopicData.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    if (v == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            v = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            v = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = v.findViewById(com.just.agentweb.R.id.icon);
                        holder.forumName = v.findViewById(com.just.agentweb.R.id.title);
                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    ForumTopicData data = adapter.getItem(position);
                    holder.forumName.setText(data.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Unread forums use the footer colour only for a logged-in member with a
                        // user name; for guests every forum uses the title colour.
                        if (forumModule.hasUserName() && forumModule.isLoggedIn() && !data.isRead) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.hasUserName() && forumModule.isLoggedIn() && !data.isRead) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder holder;
                    if (v == null) {
                        // The holder finds every child once. Later rows that reuse this view read
                        // the holder from its tag instead of searching the tree again.
                        v = inflater.inflate(this.itemLayout, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = v.findViewById(R.id.topictitle);

                        holder.replyCount = v.findViewById(R.id.reply_num);
                        holder.replyIcon = v.findViewById(R.id.reply_icon);

                        holder.breakerFirst = v.findViewById(R.id.breaker);

                        holder.likeCount = v.findViewById(R.id.like_num);
                        holder.likeIcon = v.findViewById(R.id.like_icon);

                        holder.breakerThird = v.findViewById(R.id.breaker3);

                        holder.viewCount = v.findViewById(R.id.view_num);
                        holder.viewIcon = v.findViewById(R.id.view_icon);

                        holder.breakerSecond = v.findViewById(R.id.breaker2);
                        holder.subscribeIcon = v.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = v.findViewById(R.id.topicauthor);
                        holder.shortContent = v.findViewById(R.id.shortcontent);
                        holder.topicTime = v.findViewById(R.id.topictime);
                        holder.userIcon = v.findViewById(R.id.usericon);
                        holder.stickyIcon = v.findViewById(R.id.topic_sticky);
                        holder.annIcon = v.findViewById(R.id.topic_ann);
                        holder.closeIcon = v.findViewById(R.id.close);
                        holder.forumTitleLayout = v.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = v.findViewById(R.id.forumtitle);
                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    ForumTopicData data = adapter.getItem(position);
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.hasUserName() && forumModule.isLoggedIn() && !data.isRead) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.hasUserName() && forumModule.isLoggedIn() && !data.isRead) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    if(data.isHidden){
                        // The strike-through bit is set or cleared on every bind, because a
                        // recycled view may still have it from a hidden topic.
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else{
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(data.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author shown is the first non-null value of author, last poster and
                    // owner, or an empty string when all are null.
                    String authorName = data.authorName;
                    if (authorName == null)
                        authorName = data.lastPosterName;
                    if (authorName == null)
                        authorName = data.ownerName;
                    if (authorName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(authorName);
                    }

                    // Zero counts hide both the number and its icon; the like count also hides its
                    // separator.
                    if (data.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(data.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (data.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(data.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (data.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(data.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breakerThird.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breakerThird.setVisibility(View.GONE);
                    }

                    // The creation date is preferred and the last post date is the fallback. A
                    // date from today shows as a time, any other day as a date, both in the
                    // default time zone.
                    Date date = null;
                    if (data.createdDate != null) {
                        date = data.createdDate;
                    } else {
                        date = data.lastPostDate;
                    }

                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DurationFormatter.isSameDay(date, new Date(System.currentTimeMillis()))) {
                            holder.topicTime.setText(DurationFormatter.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DurationFormatter.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // The time view stays visible even with no date, so the separator count
                        // below always counts it.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (data.shortContent != null && data.shortContent.length() > 0) {
                        holder.shortContent.setText(data.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded into the image view; otherwise the theme's
                    // default avatar drawable is used.
                    if (data.avatarUrl != null && data.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(data.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (data.isClosed)
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closeIcon.setVisibility(View.GONE);

                    if (data.isSticky)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);

                    if (data.isAnnouncement)
                        holder.annIcon.setVisibility(View.VISIBLE);
                    else
                        holder.annIcon.setVisibility(View.GONE);

                    holder.breakerFirst.setVisibility(View.GONE);
                    holder.breakerSecond.setVisibility(View.GONE);

                    // Show separators only between the visible footer fields
                    int visibilitySum = 0;
                    if(holder.replyCount.getVisibility() == View.VISIBLE)
                        visibilitySum++;
                    if(holder.viewCount.getVisibility() == View.VISIBLE)
                        visibilitySum++;
                    if(holder.topicTime.getVisibility() == View.VISIBLE)
                        visibilitySum++;
                    if (visibilitySum == 3){
                        holder.breakerFirst.setVisibility(View.VISIBLE);
                        holder.breakerSecond.setVisibility(View.VISIBLE);
                    }
                    else if (visibilitySum == 2) {
                        if(holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breakerFirst.setVisibility(View.VISIBLE);
                            holder.breakerSecond.setVisibility(View.GONE);
                        } else{
                            holder.breakerFirst.setVisibility(View.GONE);
                            holder.breakerSecond.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon follows the item's flag, which SubscribeTask flips, so a redraw
                    // shows the requested subscription state.
                    if (data.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            return v;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two ItemType values handled in getView, forum and topic.
            return 2; // the count of item layout types
        }
    }

    /**
     * Caches a row's child views in its tag. Forum rows fill forumName and forumIcon, and topic
     * rows fill the rest.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public ImageView stickyIcon;
        public ImageView annIcon;
        public ImageView closeIcon;
        public TextView replyCount;
        public TextView likeCount;
        public ImageView replyIcon;
        public ImageView breakerFirst;
        public ImageView breakerSecond;
        public ImageView breakerThird;
        public ImageView likeIcon;
        public ImageView subscribeIcon;
        public TextView topicAuthor;
        public SimpleDraweeView userIcon;
        public TextView viewCount;
        public ImageView viewIcon;
        public TextView shortContent;
        public TextView topicTime;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView forumName;
        public ImageView forumIcon;
    }
}
