/*
 * Robolectric tests of the home module's tabbed screen. They cover the tab titles and each page's
 * toolbar menu items, a sync that fills the Recipes feed from a local stub server, paging of the
 * feed list, and the home list's rows and search. They also cover the two Explore screens that
 * toggle a module's tab or added state. The start, home and page helpers share the activity field,
 * so start must run before the others. The list helpers force a measure and layout so rows are
 * bound before they are read. Tests that use storeItems call it before start, so the first load
 * sees the stored items.
 */
package app.hometab;

import static app.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.FeedFragment;
import com.appyet.fragment.HomeFragment;
import com.appyet.fragment.HomeFragment2;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import tiphu.com.monngon.R;

/** The home module's screen as MainActivity opens it at start: its tabs, their pages and lists. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabFragmentTest {
	/**
	 * Set by start and read by every helper that follows.
	 */
	private MainActivity activity;
	private ApplicationContext app;

	/**
	 * waitFor holds the test until the content frame holds a HomeTabFragment whose _adapter is
	 * set. The main looper is then idled so posted UI work has run.
	 */
	private HomeTabFragment start() throws InterruptedException {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = (ApplicationContext) activity.getApplication();
		waitFor(() -> home() != null && home()._adapter != null);
		ShadowLooper.idleMainLooper();
		return home();
	}

	/**
	 * Returns null while the content frame holds any other fragment, such as while the Explore
	 * screen has replaced home.
	 */
	private HomeTabFragment home() {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		return fragment instanceof HomeTabFragment ? (HomeTabFragment) fragment : null;
	}

	/**
	 * Reads the pager adapter's own fragment list, so a page exists here only once the adapter has
	 * created it.
	 */
	private Fragment page(int position) {
		return home()._adapter.fragments.get(position);
	}

	/**
	 * The default height of 4000 px is tall enough that far rows, such as position 9 of the home
	 * list, get bound holders.
	 */
	private RecyclerView list(Fragment page) {
		return list(page, 4000);
	}

	/** The page's list, laid out at this height. */
	private RecyclerView list(Fragment page, int height) {
		RecyclerView list = page.getView().findViewById(R.id.home_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	/**
	 * Package-private and static so DownloadTabFragmentTest can reuse it. It throws
	 * NullPointerException when the row at that position has not been laid out, because the holder
	 * lookup then returns null.
	 */
	static String text(RecyclerView list, int position, int id) {
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	private boolean menuHas(int itemId) {
		// Menu changes after a page switch are applied later on the main looper, so it is idled
		// first; otherwise the previous page's menu would be read.
		ShadowLooper.idleMainLooper();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId) != null;
	}

	@Test
	public void homeShowsTheTabModulesAndEachPageItsOwnMenu() throws Exception {
		HomeTabFragment home = start();
		TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
		// Two tabs: the Home page, plus the Recipes module, which starts marked as a tab.
		assertEquals(2, tabs.getTabCount());
		assertEquals("Home", tabs.getTabAt(0).getText().toString());
		assertEquals("Recipes", tabs.getTabAt(1).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tablayout_add).getVisibility());
		assertTrue(page(0) instanceof HomeFragment);
		assertTrue(menuHas(R.id.menu_sync_now));
		assertFalse(menuHas(R.id.menu_mark_all_read));

		// Selecting page 1 sets the title to the page's name and adds the mark-all-read item.
		// Nothing is stored, so the feed's empty view shows.
		home._pager.setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		assertTrue(page(1) instanceof FeedFragment);
		assertEquals("Recipes", activity.getSupportActionBar().getTitle());
		assertTrue(menuHas(R.id.menu_mark_all_read));
		assertEquals(View.VISIBLE, page(1).getView().findViewById(R.id.home_list_empty).getVisibility());

		// No idle is needed here because menuHas idles before reading the menu.
		home._pager.setCurrentItem(0, false);
		assertFalse(menuHas(R.id.menu_mark_all_read));
	}

	@Test
	public void syncNowFillsTheFeedTabFromTheStubServer() throws Exception {
		// The stub server has to be running before the sync is triggered.
		forumserver.ForumServer.ensureRunning();
		HomeTabFragment home = start();
		home._pager.setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// performIdentifierAction runs the same handler as tapping the sync item.
		toolbar.getMenu().performIdentifierAction(R.id.menu_sync_now, 0);
		FeedFragment feed = (FeedFragment) page(1);
		// The sync finishes in the background. Each check calls list again so that newly arrived
		// rows are bound, until all four items appear.
		waitFor(() -> list(feed).getAdapter().getItemCount() == 4);
		RecyclerView list = list(feed);
		assertEquals("Phở bò: beef noodle soup", text(list, 0, R.id.feeditem_item_title));
		assertEquals("Món Ngon Recipes", text(list, 0, R.id.feeditem_item_subtitle));
		assertEquals("12:41", text(list, 0, R.id.feeditem_item_podcasttxt));
		assertEquals("Cà phê sữa đá", text(list, 3, R.id.feeditem_item_title));
		assertEquals(View.GONE, feed.getView().findViewById(R.id.home_list_empty).getVisibility());

		// Clicking row 1 opens its link. It also marks that item read, so module 2's unread count
		// drops from 4 to 3.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals("http://localhost:18080/feeds/banh-mi.html", opened.getDataString());
		assertTrue(app.dataManager.getFeedItems(2L, false, 0, 20).get(1).getIsRead());
		assertEquals(3, app.dbManager.getUnreadCount(2));
		home._pager.setCurrentItem(0, false);
		ShadowLooper.idleMainLooper();
		RecyclerView homeList = list(page(0));
		// The home list's adapter is a ConcatAdapter whose first child holds the source rows;
		// position 3 there is the Recipes row. Its badge carries the unread count of 3 that is
		// left after the click.
		HomeFragment.SourceItem recipes = ((app.list.HomeListAdapter) ((androidx.recyclerview.widget.ConcatAdapter) homeList.getAdapter()).getAdapters().get(0)).getItem(3);
		assertEquals("3", recipes.badge);
		assertEquals("http://localhost:18080/feeds/pho-bo.png", recipes.imageUrls.get(0));
	}

	/** Stores count items titled prefix + number, newest first, in the Recipes feed. */
	private static void storeItems(String prefix, int count) {
		ApplicationContext app = (ApplicationContext) org.robolectric.RuntimeEnvironment.getApplication();
		Feed feed = new Feed();
		feed.setModuleId(2L);
		feed.setTitle("Kitchen");
		app.dbManager.saveFeed(feed);
		List<FeedItem> items = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			FeedItem item = new FeedItem();
			item.setTitle(prefix + i);
			item.setLink("http://k/" + i);
			item.setPubDate(new Date(100000000L - i * 1000L));
			if (i == 0) item.setThumbnail("http://localhost:18080/feeds/pho-bo.png");
			items.add(item);
		}
		app.dbManager.insertFeedItems(feed, items);
	}

	@Test
	public void theFeedTabLoadsTheNextPageAtTheEndOfItsList() throws Exception {
		storeItems("Item ", 25);
		HomeTabFragment home = start();
		home._pager.setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		// At 600 px only some rows fit, so the first load shows just one page of PAGE_SIZE items.
		RecyclerView list = list(page(1), 600);
		assertEquals(FeedFragment.PAGE_SIZE, list.getAdapter().getItemCount());
		// Scrolling near the end and laying out again binds the last rows, which loads the next
		// page; all 25 stored items are then present.
		list.scrollToPosition(19);
		list(page(1), 600);
		assertEquals(25, list.getAdapter().getItemCount());
		list.scrollToPosition(24);
		list(page(1), 600);
		// The newest-first order holds across the page boundary: Item 19 and Item 24 sit at their
		// own positions.
		assertEquals("Item 24", text(list, 24, R.id.feeditem_item_title));
		assertEquals("Item 19", text(list, 19, R.id.feeditem_item_title));
	}

	@Test
	public void theHomeListShowsItsRowsAndSearchesThem() throws Exception {
		storeItems("Weekend soup ", 1);
		start();
		RecyclerView list = list(page(0));
		// Twelve rows with nothing filtered; row 1 holds the search box, and group headers sit
		// between the module rows.
		assertEquals(12, list.getAdapter().getItemCount());
		assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.search_edittext) instanceof ClearableEditText);
		assertEquals("Tabs", text(list, 2, R.id.group_title));
		assertEquals("Recipes", text(list, 3, R.id.home_item_title));
		assertEquals("More", text(list, 4, R.id.group_title));
		assertEquals("Forum", text(list, 5, R.id.home_item_title));

		ClearableEditText search = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.search_edittext);
		// Leading and trailing spaces and upper case still match "Web" and "Weekend soup 0", so
		// the query is trimmed and compared without regard to case.
		search.setText("  WE ");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// a sync, or the tab showing again, keeps the search
		((HomeFragment) page(0)).onSyncCompleted();
		list(page(0));
		// Filtering leaves 7 rows, among them the matching module and the matching stored item.
		assertEquals(7, list.getAdapter().getItemCount());
		assertEquals("Web", text(list, 4, R.id.home_item_title));
		assertEquals("Weekend soup 0", text(list, 6, R.id.home_item_title));
		list.findViewHolderForAdapterPosition(6).itemView.performClick();
		assertEquals("http://k/0", Shadows.shadowOf(app).getNextStartedActivity().getDataString());

		((HomeFragment) page(0)).search(null);
		list(page(0));
		assertEquals(12, list.getAdapter().getItemCount());
		// Row 3, Recipes, has item 0's thumbnail; row 5, Forum, has none.
		assertRecycledRowShowsNoThumbnail(list, 3, 5);
	}

	@Test
	public void theAddTabButtonOpensTheExploreListWhereSelectingMarksATab() throws Exception {
		start();
		// performClick returns true only when a click listener is attached.
		assertTrue(activity.findViewById(R.id.tablayout_add).performClick());
		// Runs the pending transaction, so the ExploreFragment is added before it is looked up by
		// tag.
		activity.getSupportFragmentManager().executePendingTransactions();
		Fragment explore = activity.getSupportFragmentManager().findFragmentByTag("ExploreFragment");
		assertTrue(explore instanceof ExploreFragment);
		RecyclerView list = list(explore);
		assertEquals(7, list.getAdapter().getItemCount());
		assertEquals("Recipes", text(list, 3, R.id.home_item_title));
		View recipes = list.findViewHolderForAdapterPosition(3).itemView;
		int selected = activity.getColor(R.color.home_item_background_selected);
		// Recipes starts as a tab, so its row uses the selected background. Clicking it clears the
		// selection and module 2's isTab flag.
		assertEquals(selected, ((ColorDrawable) recipes.findViewById(R.id.home_item_root).getBackground()).getColor());

		recipes.performClick();
		list(explore);
		assertFalse(((ExploreFragment.GroupItem) ((app.list.ExploreListAdapter) list.getAdapter()).getItem(3)).selected);
		assertEquals(activity.getColor(R.color.home_item_background),
				((ColorDrawable) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.home_item_root).getBackground()).getColor());
		assertFalse(app.dataManager.getModule(2).getIsTab());

		// Going back removes Explore, and home is rebuilt with a single page, which hides the tab
		// bar.
		activity.onBackPressed();
		waitFor(() -> home() != null && home()._adapter != null && home()._adapter.getCount() == 1);
		assertEquals(View.GONE, activity.findViewById(R.id.tab_bar).getVisibility());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("ExploreFragment"));
		assertNotNull(page(0));
	}

	/** A row recycled from one with a thumbnail to one without shows none. */
	private static void assertRecycledRowShowsNoThumbnail(RecyclerView list, int withThumbnail, int without) {
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(withThumbnail);
		assertNotNull(((SimpleDraweeView) row.itemView.findViewById(R.id.home_item_thumb)).getController());
		list.getAdapter().onBindViewHolder(row, without);
		assertNull(((SimpleDraweeView) row.itemView.findViewById(R.id.home_item_thumb)).getController());
	}

	@Test
	public void theExploreModuleFromTheHomeListMarksTheAddedModulesAndSelectingOneRemovesIt() throws Exception {
		storeItems("Weekend soup ", 1);
		start();
		RecyclerView homeList = list(page(0));
		// Row 9 of the home list is Explore, which opens in the content frame in place of home, as
		// a HomeFragment2.
		assertEquals("Explore", text(homeList, 9, R.id.home_item_title));
		homeList.findViewHolderForAdapterPosition(9).itemView.performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		Fragment explore = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		assertTrue(explore instanceof HomeFragment2);
		RecyclerView list = list(explore);
		// This list has 10 rows. Forum at row 4 starts selected because the module is added, and
		// clicking it clears module 3's isAdded flag and removes Forum from the drawer.
		assertEquals(10, list.getAdapter().getItemCount());
		assertEquals("Tabs", text(list, 1, R.id.group_title));
		assertEquals("Recipes", text(list, 2, R.id.home_item_title));
		assertEquals("More", text(list, 3, R.id.group_title));
		assertEquals("Forum", text(list, 4, R.id.home_item_title));
		int selected = activity.getColor(R.color.home_item_background_selected);
		assertEquals(selected, ((ColorDrawable) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.home_item_root).getBackground()).getColor());

		list.findViewHolderForAdapterPosition(4).itemView.performClick();
		list(explore);
		assertEquals(activity.getColor(R.color.home_item_background),
				((ColorDrawable) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.home_item_root).getBackground()).getColor());
		assertFalse(app.dataManager.getModule(3).getIsAdded());
		ListView drawer = activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getCount(); i++) assertFalse("Forum".equals(drawer.getItemAtPosition(i)));
		// Row 2, Recipes, carries the thumbnail; row 4, Forum, has none.
		assertRecycledRowShowsNoThumbnail(list, 2, 4);
	}
}
