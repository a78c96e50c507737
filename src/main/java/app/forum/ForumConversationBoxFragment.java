/*
 * Shows a paged list of forum conversations for one module and hands the chosen one to the hosting
 * activity. onActivityCreated reads the module id, adds a spacer header and a loading footer, and
 * starts a ConversationLoadTask. Each successful load fetches page pageIndex + 1 of pageSize rows,
 * increments pageIndex and appends the rows to a ConversationAdapter. Scrolling to the end starts
 * the next load while hasMore is true and the previous task is FINISHED, and a short page clears
 * hasMore and drops the footer. Refresh and a new-conversation result clear the adapter, set
 * pageIndex back to -1 and reload through restartPaging.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.helper.ForumApi;
import common.BackgroundTask;
import common.MenuItemTinter;
import app.model.ConversationPage;
import app.model.ForumConversation;
import app.model.ForumModule;
import util.ColorUtils;
import util.DensityUtils;
import app.util.DurationFormatter;
import util.ErrorLogger;
import tiphu.com.monngon.R;

public class ForumConversationBoxFragment extends Fragment {
    public ApplicationContext appContext;
    public ConversationAdapter adapter;
    /**
     * Stays true until a loaded page returns fewer than pageSize rows. restartPaging sets it back
     * to true when a reload starts.
     */
    public boolean hasMore;
    public View footerView;
    public ListView listView;
    /**
     * The most recent load. Scroll and refresh start a new one only when this one is FINISHED.
     * onActivityCreated starts the first load only when this is null.
     */
    public ConversationLoadTask loadTask;
    /**
     * The scroll listener starts no load while this is true. A successful load sets it to false.
     */
    public boolean loading;
    public TextView emptyView;
    /**
     * Index of the last page loaded, or -1 before any. The task requests pageIndex + 1, so the
     * first request is for page 0.
     */
    public int pageIndex;
    /**
     * Rows asked for in each request. It is also the threshold for the short-page test that ends
     * paging.
     */
    public int pageSize;
    /**
     * The hosting activity, cast in onAttach. openConversation passes it the module id and the
     * conversation id.
     */
    public ConversationSelectListener listener;
    public ForumModule forumModule;
    public long moduleId;

    /**
     * Binds ForumConversation rows into a card layout. getView inflates the layout passed as
     * layoutResId, not textViewResourceId, and the task picks that layout by theme.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public List<ForumConversation> items;
        public int layoutResId;

        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            // This is the same list handed to ArrayAdapter, so items.get(position) sees rows added
            // by addAll and removed by clear.
            this.items = objects;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Stays null unless a participant username is decoded below. The author string is the
            // fallback.
            String username = null;
            try {
                ConversationViewHolder holder;
                // A recycled row carries its ConversationViewHolder in its tag, so findViewById
                // runs only once for each inflated view.
                if (v == null) {
                    v = this.inflater.inflate(this.layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.author = (TextView) v.findViewById(R.id.conversationauthor);
                    holder.time = (TextView) v.findViewById(R.id.conversationtime);
                    holder.title = (TextView) v.findViewById(R.id.conversationtitle);
                    holder.shortContent = (TextView) v.findViewById(R.id.shortcontent);
                    holder.avatar = (SimpleDraweeView) v.findViewById(R.id.usericon);
                    v.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) v.getTag();
                }
                ForumConversation conversation = this.items.get(position);
                // participants maps an author key to a HashMap of user fields. The avatar is set
                // only inside this block, so when participants is null the avatar keeps whatever
                // the view already showed.
                if (conversation.participants != null) {
                    String iconUrl = null;

                    HashMap userModel;
                    if (conversation.participants.containsKey(conversation.author)) {
                        userModel = (HashMap) conversation.participants.get(conversation.author);
                        if (userModel.containsKey("icon_url")) {
                            iconUrl = (String) userModel.get("icon_url");
                        }
                        if (userModel.containsKey("username")) {
                            // The username arrives as raw bytes and is decoded with the platform
                            // default charset.
                            byte[] usernameBytes = (byte[]) userModel.get("username");
                            username = new String(usernameBytes);
                        }
                    }

                    // A missing or empty icon URL falls back to the bundled avatar that matches
                    // the current theme.
                    if (iconUrl == null || iconUrl.length() <= 0) {
                        if (this.appContext.themeManager.isDarkTheme()) {
                            holder.avatar.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatar.setImageResource(R.drawable.default_avatar_light);
                        }
                    } else {
                        Uri uri = Uri.parse(iconUrl);
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri(uri)
                                .setAutoPlayAnimations(true)
                                .setOldController(holder.avatar.getController())
                                .build();
                        holder.avatar.setController(controller);
                    }
                }
                if (username == null) {
                    username = conversation.author;
                }
                holder.author.setText(username);

                if (conversation.date != null) {
                    holder.time.setVisibility(View.VISIBLE);
                    // A post from today shows only its time, and an older one shows its date, both
                    // in the device time zone.
                    if (DurationFormatter.isSameDay(conversation.date, new Date())) {
                        holder.time.setText(DurationFormatter.formatTime(this.appContext, conversation.date, TimeZone.getDefault()));
                    } else {
                        holder.time.setText(DurationFormatter.formatDate(this.appContext, conversation.date, TimeZone.getDefault()));
                    }
                } else {
                    holder.time.setVisibility(View.VISIBLE);
                    // Empty text clears a time or date left over from a recycled row.
                    holder.time.setText("");
                }

                if (this.appContext.themeManager.isDarkTheme()) {
                    holder.title.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.time.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.author.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContent.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.title.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                    holder.time.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.author.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.shortContent.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                }
                // A missing or empty title is hidden so it takes no space in the card.
                if (conversation.title == null || conversation.title.length() <= 0) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(conversation.title);
                }
            } catch (Exception e) {
                // A failure while binding is logged, and the partly bound row is still returned so
                // the list keeps drawing.
                ErrorLogger.log(e);
            }
            return v;
        }
    }

    /**
     * Fetches one page off the main thread and merges it into the list on the main thread.
     * onPreExecute hides the empty view and shows the progress bar before the request starts.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<ConversationPage>> {
        public ConversationLoadTask() {
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ForumApi.ApiResult<ConversationPage> doInBackground(Void... params) {
            try {
                // For example, pageIndex -1 requests page 0, and after two successful loads
                // pageIndex is 1, so page 2 is requested.
                int nextPage = pageIndex + 1;
                return appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
            } catch (Exception e) {
                ErrorLogger.log(e);
                // A null result is treated as a failure in onPostExecute.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }

        @Override
        public void onPostExecute(ForumApi.ApiResult<ConversationPage> result) {
            // The fragment may have been detached while the request ran. Touching views or calling
            // getString then would fail.
            if (!ForumConversationBoxFragment.this.isAdded()) {
                return;
            }
            // A null result, a failed call or missing data all count as failure. The list is
            // hidden, the empty view is shown, and the server message is toasted, or a standard
            // error when there is none. pageIndex is left unchanged, so the next attempt asks for
            // the same page.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String messageString = null;
                if (!(result == null || result.message == null || result.message.length() <= 0)) {
                    messageString = result.message;
                }
                if (messageString == null) {
                    messageString = ForumConversationBoxFragment.this.getString(R.string.standard_error_message);
                }
                Toast.makeText(ForumConversationBoxFragment.this.getActivity(), messageString, Toast.LENGTH_LONG).show();
            } else {
                // pageIndex advances only here, on success.
                pageIndex++;
                // The first page creates the adapter around the returned list, using a dark or
                // light card layout by theme. Later pages are appended to the existing adapter.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // Reattaches the kept adapter when the list has none yet.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }
                // A short page means there is nothing more to load
                if (result.data.conversations.size() < pageSize) {
                    // For example, with pageSize 20 a page of 7 rows clears the flag, and a page
                    // of exactly 20 leaves it set.
                    hasMore = false;
                }
                if (!hasMore) {
                    // With no more pages the loading footer is dropped. restartPaging adds a new
                    // one on reload.
                    listView.removeFooterView(footerView);
                }
                // Visibility follows the adapter's total count across all loaded pages, not just
                // this page.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // pageIndex 0 means the first page has just arrived, so the list jumps to the
                // first row after the spacer header.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                ForumConversationBoxFragment.this.loading = false;
                fadeOutProgress();
            }
            // The progress bar is faded on both the success path and the failure path.
            fadeOutProgress();
        }
    }

    /**
     * Caches a row's child views. getView stores it in the row's tag.
     */
    public class ConversationViewHolder {
        public TextView title;
        public TextView author;
        public SimpleDraweeView avatar;
        public TextView shortContent;
        public TextView time;
    }

    /**
     * Implemented by the hosting activity, which onAttach enforces with a cast.
     */
    public interface ConversationSelectListener {
        void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Sets the progress bar to GONE when the fade ends, so it stays hidden and leaves the layout
     * after the animation.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public ForumConversationBoxFragment() {
        // Starting at -1 makes the first request ask for page 0. hasMore starts true so that
        // onActivityCreated adds a footer.
        this.pageIndex = -1;
        this.hasMore = true;
        this.loading = false;
        this.pageSize = 20;
    }

    /**
     * Checks getView first because this can be called from a task after the view has been
     * destroyed.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * A reload from page 0 pages on again: after the last page the footer was removed and paging
     * stopped.
     */
    public final void restartPaging() {
        // A footer is added only when paging had stopped. While hasMore is true the old footer is
        // still attached, and adding another would show two.
        if (!this.hasMore) {
            this.hasMore = true;
            this.footerView = addLoadingFooter(this.listView);
        }
    }

    /** Adds a new loading footer, which takes no taps, to the end of the list. */
    static View addLoadingFooter(ListView listView) {
        View footerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.footer_loading, listView, false);
        listView.addFooterView(footerView, null, false);
        return footerView;
    }

    /**
     * Reads the theme's action bar size in pixels. getDimensionPixelSize returns -1 when the
     * attribute has no value.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] textSizeAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray av = getActivity().obtainStyledAttributes(tv.data, textSizeAttr);
        int actionBarHeight = av.getDimensionPixelSize(0, -1);
        // The TypedArray goes back to the system pool here and must not be read afterwards.
        av.recycle();
        return actionBarHeight;
    }

    public final void openConversation(int position) {
        // The list has a header view, so adapter positions are shifted by one. The loading footer
        // after the last row has no conversation behind it.
        if (position < 1 || position > this.adapter.getCount()) {
            return;
        }
        // For example, with 20 loaded rows, position 1 opens item 0 and position 20 opens item 19.
        // Position 21, the footer, returns above.
        ForumConversation conversation = this.adapter.getItem(position - 1);
        // The chosen conversation is stored in the session before the listener runs, so the screen
        // it opens can read it.
        this.appContext.forumSession.currentConversation = conversation;
        this.listener.onConversationSelected(this.moduleId, conversation.id);
    }

    public final void showProgress() {
        try {
            // When the view is gone, getView returns null and the resulting exception is logged.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();

        try {
            AppCompatActivity mDrawerActivity = (AppCompatActivity) getActivity();
            ActionBar ab = mDrawerActivity.getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // The module id comes from the arguments under ARG_MODULE_ID. forumModule is used
            // later for the sign-in check on new conversations.
            this.moduleId = getArguments().getLong("ARG_MODULE_ID");
            this.forumModule = this.appContext.forumManager.getForumModule(this.moduleId);

            this.emptyView = (TextView) rootView.findViewById(R.id.empty);
            this.emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            this.listView = (ListView) rootView.findViewById(R.id.list);
            // The list stays hidden until a page arrives and onPostExecute decides between the
            // list and the empty view.
            this.listView.setVisibility(View.GONE);
            // Spacer header so the first item is not hidden under the action bar
            View v = new View(getActivity());
            // The spacer is the action bar height plus 2dp, so the first card clears the bar with
            // a small gap.
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(this.appContext, 2.0f)));
            v.setMinimumHeight(getActionBarHeight());
            v.setClickable(true);
            this.listView.addHeaderView(v);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position counts the spacer header, and openConversation shifts it back
                    // by one.
                    openConversation(position);
                }
            });
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is reached
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                        loadTask = new ConversationLoadTask();
                        loadTask.execute(new Void[0]);
                    }
                }
            });
            // A footer is added only when more pages may exist. If paging had already ended, none
            // is added.
            if (hasMore) {
                this.footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, this.listView, false);
                this.listView.addFooterView(this.footerView);
            }
            // An existing task means this fragment already loaded data, so no new load starts
            // here. Once the task is FINISHED, the kept adapter is reattached and its count picks
            // the list or the empty view. A task still running updates the views in onPostExecute.
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        this.listView.setAdapter(this.adapter);
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With no task yet, the first load fetches page 0.
                this.loadTask = new ConversationLoadTask();
                this.loadTask.execute(new Void[0]);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 8 matches the new-conversation launch in onOptionsItemSelected.
        // RESULT_FIRST_USER reloads the list from page 0.
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            // Existing rows are cleared and both views hidden, so the reload starts from an empty
            // list.
            if (this.adapter != null) {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }
            // Resetting to -1 makes the next request ask for page 0 again.
            this.pageIndex = -1;
            restartPaging();
            this.loadTask = new ConversationLoadTask();
            this.loadTask.execute(new Void[0]);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // carrying a message.
            this.listener = (ConversationSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's menu callbacks are not invoked.
        setHasOptionsMenu(true);
        // The application context is set here, before onActivityCreated, which reads its
        // forumManager and themeManager.
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            // The refresh and new-conversation items get the same icons on both branches. Only the
            // tint colour depends on the action bar contrast.
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            MenuItem newConversationMenuItem = menu.findItem(R.id.menu_new_conversation);

            // A white contrast color gets white icons. Any other contrast color gets grey icons.
            if (ColorUtils.getContrastColor(this.appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(this.appContext, refreshMenuItem, com.just.agentweb.R.color.white);

                newConversationMenuItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(this.appContext, newConversationMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(this.appContext, refreshMenuItem, R.color.grey600);

                newConversationMenuItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(this.appContext, newConversationMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                // A signed-in user gets the new-conversation screen, started with request code 8
                // so that onActivityResult reloads. Otherwise the sign-in screen starts from the
                // application context with no result.
                if (this.forumModule.isLoggedIn()) {
                    Intent navigateIntent = new Intent(this.appContext, ForumNewConversationActivity.class);
                    navigateIntent.putExtra("ARG_MODULE_ID", this.moduleId);
                    startActivityForResult(navigateIntent, 8);
                    break;
                }
                Intent navigateIntent2 = new Intent(this.appContext, ForumSignInActivity.class);
                navigateIntent2.putExtra("ARG_MODULE_ID", this.moduleId);
                this.appContext.startActivity(navigateIntent2);
                break;
            case R.id.menu_refresh:
                // Refresh is ignored while a load is still running. Otherwise it does the same
                // reset and reload as onActivityResult.
                if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (this.adapter != null) {
                        this.adapter.clear();
                        this.adapter.notifyDataSetChanged();
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.GONE);
                    }
                    this.pageIndex = -1;
                    restartPaging();
                    this.loadTask = new ConversationLoadTask();
                    this.loadTask.execute(new Void[0]);
                    break;
                }
        }
        // Both menu cases end here and return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // Refresh is enabled again each time the menu is prepared.
        refreshMenuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
