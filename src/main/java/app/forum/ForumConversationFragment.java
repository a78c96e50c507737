/*
 * Shows one forum conversation as a horizontal pager of post pages, with one child fragment per
 * page of pageSize posts. onCreate reads the module and conversation ids from the arguments and
 * derives pageCount from the reply count of the session's current conversation, and onViewCreated
 * wires the adapter, the underline indicator and the action bar. Menu items jump to a chosen page,
 * reload every page, or open the reply screen (or sign-in when logged out). When the reply screen
 * returns RESULT_FIRST_USER, the reply count is bumped, pageCount is recomputed and the adapter is
 * told to rebuild its pages.
 */
package app.forum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ArticleViewType;
import com.appyet.data.Module;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.viewpagerindicator.UnderlinePageIndicator;

import app.hometab.PageTransformer;
import app.model.ForumConversation;
import app.model.ForumModule;
import util.ColorUtils;
import util.ErrorLogger;
import common.MenuItemTinter;

import java.util.ArrayList;

import tiphu.com.monngon.R;

public class ForumConversationFragment extends Fragment implements ViewPager.OnPageChangeListener {
    /**
     * Taken from the application's forum session in onCreate. Its replyCount drives pageCount and
     * the page-select labels, and it is raised by one locally after each reply.
     */
    public ForumConversation conversation;
    public UnderlinePageIndicator indicator;
    public RtlViewPager pager;
    public ConversationPagerAdapter pagerAdapter;

    /**
     * Counts the first post plus replyCount replies as replyCount / pageSize + 1 pages, so 25
     * replies with pageSize 10 give 3 pages and 19 replies (20 posts) give 2. It is 0 when there
     * is no current conversation, and getCount returns it unchanged.
     */
    public int pageCount;

    /**
     * Default only: onCreate overwrites it from settings before pageCount is computed.
     */
    public int pageSize = 10;
    /**
     * Current page index, seeded from ARG_POSITION and updated on each page selection.
     */
    public int position;
    public ApplicationContext appContext;
    public Module module;
    public ForumModule forumModule;
    public Long moduleId;
    public String conversationId;

    /**
     * Builds a fresh PostPageFragment for a page index, giving it the page size, index, module id
     * and conversation id so it can load its own slice of posts.
     */
    public class ConversationPagerAdapter extends FragmentStatePagerAdapter {
        public ConversationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PostPageFragment pageFragment = new PostPageFragment();
            pageFragment.setPageSize(ForumConversationFragment.this.pageSize);
            pageFragment.setPageIndex(position);
            pageFragment.setModuleId(ForumConversationFragment.this.moduleId);
            pageFragment.setConversationId(ForumConversationFragment.this.conversationId);
            return pageFragment;
        }

        @Override
        public int getCount() {
            return ForumConversationFragment.this.pageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every page count as stale, so
            // notifyDataSetChanged rebuilds all pages; the reply refresh and the refresh menu item
            // both rely on this to reload posts.
            return PagerAdapter.POSITION_NONE;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.forum_conversation, null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void goToFirstPage() {
        // Does nothing when the pager already shows the first page.
        if (this.pager.getCurrentItem() != 0) {
            this.pager.setCurrentItem(0);
        }
    }

    public void goToLastPage() {
        if (this.pager.getCurrentItem() != this.pageCount - 1) {
            this.pager.setCurrentItem(this.pageCount - 1);
        }
    }

    public void goToNextPage() {
        // The guard stops at the last index pageCount - 1; with 3 pages, a call from index 2 does
        // nothing.
        if (this.pager.getCurrentItem() != this.pageCount - 1) {
            this.pager.setCurrentItem(this.pager.getCurrentItem() + 1);
        }
    }

    public void goToPreviousPage() {
        if (this.pager.getCurrentItem() != 0) {
            this.pager.setCurrentItem(this.pager.getCurrentItem() - 1);
        }
    }

    private void updateActionBarTitle() {
        try {
            // The title comes from the session's current conversation rather than the conversation
            // field; any exception is logged and the title is left as it was.
            SpannableString spannableString = new SpannableString(this.appContext.forumSession.currentConversation.title);
            // The title is drawn in the colour that contrasts with the action bar background.
            spannableString.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(this.appContext.themeManager.getTheme().ActionBarBgColor))), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(spannableString);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 6 and 9 are handled alike, and only RESULT_FIRST_USER counts as a new
        // post; code 9 is the one the reply menu item uses.
        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (this.conversation != null) {
                    this.conversation.replyCount = this.conversation.replyCount + 1;
                    // One more reply can start a new page: with pageSize 10, going from 19 replies
                    // (2 pages) to 20 gives 20 / 10 + 1 = 3 pages.
                    this.pageCount = (this.conversation.replyCount.intValue() / this.pageSize) + 1;
                } else {
                    this.pageCount = 0;
                }
                if (this.pagerAdapter != null) {
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so
                    // the one holding the new reply reloads.
                    this.pagerAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 9 && resultCode == Activity.RESULT_FIRST_USER) {
            if (this.conversation != null) {
                this.conversation.replyCount = this.conversation.replyCount + 1;
                this.pageCount = (this.conversation.replyCount.intValue() / this.pageSize) + 1;
            } else {
                this.pageCount = 0;
            }
            if (this.pagerAdapter != null) {
                this.pagerAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
        // The fragment needs an arguments bundle; a missing key yields 0, 0L or null instead of an
        // error.
        this.position = getArguments().getInt("ARG_POSITION");
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.module = this.appContext.dataManager.getModule(this.moduleId);
        this.forumModule = this.appContext.forumManager.getForumModule(this.moduleId);
        this.conversationId = getArguments().getString("ARG_CONVERSATION_ID");
        // The conversation is read from the shared application session, not from the arguments, so
        // it must be set there before this fragment is created.
        this.conversation = this.appContext.forumSession.currentConversation;
        // pageSize must be set before the pageCount division below, or the default of 10 would be
        // used.
        this.pageSize = this.appContext.settings.getForumPageSize();
        if (this.conversation != null) {
            this.pageCount = (this.conversation.replyCount.intValue() / this.pageSize) + 1;
        } else {
            this.pageCount = 0;
        }
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.forum_conversation_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem replyItem = menu.findItem(R.id.menu_reply);
            // Icons are tinted white when the contrast colour of the bar is white, and grey otherwise.
            if (ColorUtils.getContrastColor(this.appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(this.appContext, refreshItem, com.just.agentweb.R.color.white);
                replyItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(this.appContext, replyItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(this.appContext, refreshItem, R.color.grey600);
                replyItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(this.appContext, replyItem, R.color.grey600);
            }
            // Replying is hidden for closed conversations. If conversation is null the exception
            // is caught and logged, leaving both icons tinted but visibility unchanged.
            replyItem.setVisible(!this.conversation.isClosed);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            // Three actions are handled: go-to opens the page list, refresh rebuilds all pages,
            // and reply opens the composer or sign-in.
            if (menuItem.getItemId() == R.id.menu_go_to) {
                showPageSelectDialog();
            } else if (menuItem.getItemId() == R.id.menu_refresh) {
                if (this.pagerAdapter != null) {
                    this.pagerAdapter.notifyDataSetChanged();
                }
            } else if (menuItem.getItemId() == R.id.menu_reply) {
                // Login is checked on each tap, so a user who signs in via the screen below gets
                // the composer on the next tap.
                if (this.forumModule.isLoggedIn()) {
                    Intent intent = new Intent(this.appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", this.moduleId);
                    intent.putExtra("ARG_CONVERSATION_ID", this.conversationId);
                    startActivityForResult(intent, 9);
                } else {
                    Intent intent = new Intent(this.appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", this.moduleId);
                    // Sign-in is started without a result, so nothing here refreshes when it
                    // finishes.
                    this.appContext.startActivity(intent);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // The superclass result is returned whether or not an item was handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPageSelected(int position) {
        // Invalidating the menu makes onCreateOptionsMenu run again, re-applying tint and the
        // closed-conversation check.
        setPosition(position);
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restores menu visibility and the title each time the fragment returns to the
            // foreground, and sets the article view type to FeedArticleView.
            setMenuVisibility(true);
            updateActionBarTitle();
            this.appContext.articleViewManager.setViewType(ArticleViewType.FeedArticleView);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The saved index is restored in onViewCreated, where it overrides ARG_POSITION.
        bundle.putInt("pageItem", this.pager.getCurrentItem());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        this.pager = (RtlViewPager) getView().findViewById(R.id.pager);
        this.pager.setPageTransformer(true, new PageTransformer());
        // An existing adapter is kept when the view is recreated and reattached to the new pager.
        if (this.pagerAdapter == null) {
            this.pagerAdapter = new ConversationPagerAdapter(getChildFragmentManager());
        }
        this.pager.setAdapter(this.pagerAdapter);
        // The page starts at ARG_POSITION, then the saved page replaces it when a saved state
        // exists.
        this.pager.setCurrentItem(this.position);
        setPosition(this.position);
        if (bundle != null) {
            this.pager.setCurrentItem(bundle.getInt("pageItem", 0));
        }
        this.indicator = (UnderlinePageIndicator) getView().findViewById(R.id.indicator);
        // The indicator attaches to the pager and forwards page events through
        // setOnPageChangeListener below, which is how onPageSelected on this fragment is reached.
        this.indicator.setViewPager(this.pager);
        // Thumb width is fixed at 130.
        this.indicator.setThumbWidth(130);
        this.indicator.setCurrentItem(this.pager.getCurrentItem());
        this.indicator.setOnPageChangeListener(this);
        this.indicator.setSelectedColor(getResources().getColor(R.color.underline_page_indicator));
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        super.onViewCreated(view, bundle);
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
    public void onDestroy() {
        super.onDestroy();
    }

    private void setPosition(int position) {
        try {
            this.position = position;
            // Every selection, including the initial one from onViewCreated, records a
            // "ForumThread" page view; failures are only logged.
            this.appContext.analyticsTracker.trackPageView("ForumThread");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void showPageSelectDialog() {
        try {
            ArrayList<CharSequence> entries = new ArrayList<>();
            // Same formula as pageCount, so the list has one entry per pager page.
            int count = (this.conversation.replyCount.intValue() / this.pageSize) + 1;
            for (int i = 0; i < count; i++) {
                int pageNumber = i + 1;
                // Page 2 with pageSize 10 covers posts 11-20. lastPost is capped at replyCount + 1
                // total posts, so 25 replies give a last entry of "Page 3 (21-26)".
                int firstPost = (this.pageSize * i) + 1;
                int lastPost = this.pageSize * pageNumber;
                if (lastPost > this.conversation.replyCount.intValue() + 1) {
                    lastPost = this.conversation.replyCount.intValue() + 1;
                }
                StringBuilder label = new StringBuilder();
                label.append(getResources().getString(R.string.page));
                label.append(" ");
                label.append(pageNumber);
                label.append(" (");
                label.append(firstPost);
                label.append("-");
                label.append(lastPost);
                label.append(")");
                entries.add(label.toString());
            }
            // The current page is preselected; the tapped entry index equals the page index, so
            // the pager jumps to it directly.
            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(entries.toArray(new CharSequence[entries.size()]), this.pager.getCurrentItem(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ForumConversationFragment.this.pager.setCurrentItem(which);
                    dialogInterface.dismiss();
                }
            }).show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
