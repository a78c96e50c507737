/*
 * Drives the forum module of MainActivity under Robolectric, from the list of forums down to a
 * sub-forum's topics, and checks paging, refresh, search, sign-in, sign-up, new topics,
 * subscriptions and the hiding of the floating button and bottom bar on scroll. setUp builds
 * MainActivity and switches it to module 3. The helpers then reach each fragment by walking the
 * fragment managers: from the content frame, through the tab ViewPager's page, to the nested list
 * fragment. Rows are found and tapped by their label through names, position and tap. Every
 * background load is awaited with waitFor rather than asserted at once. Some tests sign in through
 * forumManager first, so the account on the server shapes which lists and menu items they see.
 */
package app.forum;

import static app.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.observablescrollview.ScrollState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.forum.data.ForumTopicData;
import common.BackgroundTask;
import forumserver.ForumServer;
import model.ForumInfo;
import tiphu.com.monngon.R;

/** The forum module from the drawer, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class ForumBrowseTest {
	/**
	 * Module id shared by setCurrentModule and every forumManager call in this class.
	 */
	private static final long FORUM = 3;
	/**
	 * The controller is kept, not just the activity, so a test can drive the lifecycle again, as
	 * the sign-in test does with pause().resume().
	 */
	private ActivityController<MainActivity> main;
	private MainActivity activity;
	private ApplicationContext app;

	@Before
	public void setUp() throws Exception {
		// Runs before the activity is built, because setting up the module starts network loads
		// against the forum server.
		ForumServer.ensureRunning();
		// setup() takes the activity through create, start and resume, so its views and fragments
		// exist when the next lines read them.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		activity = main.get();
		app = (ApplicationContext) activity.getApplication();
		// page() and the lookups built on it search the content frame for the forum tabs, so every
		// test depends on this switch.
		activity.setCurrentModule(FORUM);
	}

	/**
	 * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>", so
	 * the page at a position can be found by that tag without going through the adapter.
	 */
	private Fragment page(int position) {
		Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.forum_tabs_pager + ":" + position);
	}

	/**
	 * After a sub-forum is tapped, page 0 holds a ForumTopicFragment instead, and this lookup can
	 * then find nothing.
	 */
	private ForumBrowseFragment browse() {
		return (ForumBrowseFragment) page(0).getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
	}

	private ForumTopicFragment topics(int position) {
		return (ForumTopicFragment) page(position).getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
	}

	/**
	 * Items that are neither ForumInfo nor ForumTopicData, such as a loading footer, add no name.
	 * The indexes of the result therefore need not match list positions; position() gives those.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ForumInfo) names.add(((ForumInfo) item).forumName);
			if (item instanceof ForumTopicData) names.add(name((ForumTopicData) item));
		}
		return names;
	}

	/**
	 * Forum rows are labelled by their forum name and topic rows by their title, matching the text
	 * the user taps.
	 */
	private static String name(ForumTopicData row) {
		return row.type == ForumTopicData.ItemType.Forum ? row.forumName : row.title;
	}

	/** The list position (headers counted) of the row named so. */
	private static int position(ListView list, String name) {
		// The loop walks the ListView's own adapter, headers and footers included, so the index
		// returned is a ListView position that performItemClick and getChildAt accept. If two rows
		// share a name, the first one wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ForumInfo && name.equals(((ForumInfo) item).forumName)) return i;
			if (item instanceof ForumTopicData && name.equals(name((ForumTopicData) item))) return i;
		}
		// Failing with the missing name is clearer than returning -1, which would only fail later
		// with a bad position.
		throw new AssertionError(name + " not listed");
	}

	/** Scrolls as a finger would, until the last row shows. */
	private static void scrollToEnd(ListView list) throws Exception {
		// Each try scrolls down by one list height and then checks again. The list can grow while
		// it scrolls, as new pages arrive, so the end is measured afresh on every try.
		waitFor(() -> {
			list.scrollListBy(list.getHeight());
			return list.getLastVisiblePosition() == list.getCount() - 1;
		});
	}

	/**
	 * The row view comes from the adapter with no view to recycle. The position is passed as both
	 * position and id, so the click listener sees the same row the name matched.
	 */
	static void tap(ListView list, String name) {
		int position = position(list, name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Opens Kitchen, then Soups & noodles, in the forums tab. */
	private ForumTopicFragment openSoups() throws Exception {
		// Each level loads in the background, so every tap waits for its row to be listed first.
		waitFor(() -> names(browse().listView).contains("Kitchen"));
		tap(browse().listView, "Kitchen");
		waitFor(() -> names(browse().listView).contains("Soups & noodles"));
		tap(browse().listView, "Soups & noodles");
		// Tapping a sub-forum puts a topic fragment on page 0; the wait ends once its first page
		// has rows.
		waitFor(() -> topics(0).adapter.getCount() > 0);
		return topics(0);
	}

	private void signIn() throws Exception {
		assertTrue(app.forumManager.signIn(FORUM, "lan", "goicuon").success);
	}

	@Test
	public void subForumsShowAndASubForumsTopicsPageIn() throws Exception {
		// names() would throw on a null adapter, so the first assertion waits for the browse list
		// to be filled.
		waitFor(() -> browse().listView.getAdapter() != null);
		// Only the top-level forums are listed at first, in the server's order.
		assertEquals(List.of("Kitchen", "Community", "Market & ingredients"), names(browse().listView));
		ForumTopicFragment list = openSoups();
		// page 0: the announcement and the pinned topics on top, then the first 20 others
		assertEquals("Read first: how this sub-forum works", list.adapter.getItem(0).title);
		// 23 rows: the first page's 20 ordinary topics plus 3 rows on top (the announcement and
		// the pinned topics).
		assertEquals(23, list.adapter.getCount());
		// The count is captured before scrolling, so the wait below passes only when scrolling to
		// the end has appended the next page.
		int first = list.adapter.getCount();
		scrollToEnd(list.listView);
		waitFor(() -> list.adapter.getCount() > first);

		// the loading footer takes no taps
		assertFalse(list.listView.getAdapter().isEnabled(list.listView.getCount() - 1));

		// Back leaves the topics for the sub-forums
		activity.onBackPressed();
		// While the topics are shown, browse() can be null, hence the null check. Back restores
		// the Kitchen level, whose sub-forums include Street food, rather than the top-level list.
		waitFor(() -> browse() != null && names(browse().listView).contains("Street food"));
	}

	@Test
	public void refreshPagesInAgainAfterTheListEnd() throws Exception {
		ForumTopicFragment list = openSoups();
		// Pages in until hasMore turns false. The cap of 10 pages makes a list that never ends
		// fail at the assertion below instead of looping.
		for (int pages = 0; list.hasMore && pages < 10; pages++) {
			int count = list.adapter.getCount();
			scrollToEnd(list.listView);
			// The last page may add no rows and only clear hasMore, so either outcome ends the
			// wait.
			waitFor(() -> list.adapter.getCount() > count || !list.hasMore);
		}
		assertFalse(list.hasMore);
		// The refresh is sent straight to the fragment's options handler, not through a menu.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// A refresh starts again from the first page, giving the same 23 rows as the first load.
		waitFor(() -> list.adapter.getCount() == 23);
		scrollToEnd(list.listView);
		// Scrolling to the end appends again, so the refresh must have reset hasMore after the
		// list had ended.
		waitFor(() -> list.adapter.getCount() > 23);
	}

	@Test
	public void aPageThatFailedToLoadIsAskedForAgain() throws Exception {
		ForumTopicFragment list = openSoups();
		int first = list.adapter.getCount();
		// The module's url is kept so it can be put back after the failed load.
		String url = list.forumModule.url;
		// Nothing listens on port 1, so the next page request fails.
		list.forumModule.url = "http://localhost:1/forum";
		// The first page's task is captured so the wait below can tell a new page request apart
		// from it.
		BackgroundTask<?, ?, ?> loaded = list.loadTask;
		scrollToEnd(list.listView);
		waitFor(() -> list.loadTask != loaded && list.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		// A failed page adds no rows.
		assertEquals(first, list.adapter.getCount());

		list.forumModule.url = url;
		// Jumping back to the top first means scrollToEnd really moves the list again, and that
		// movement is what asks for the failed page once more.
		list.listView.setSelection(0);
		scrollToEnd(list.listView);
		waitFor(() -> list.adapter.getCount() > first);
	}

	@Test
	public void searchFindsATopic() throws Exception {
		ForumTopicFragment list = openSoups();
		SearchView search = list.searchView;
		// A SearchView must be expanded before a submitted query reaches its listener.
		search.setIconified(false);
		search.setQuery("xèo", true);
		// The search screen is started through the application context, so its intent is read from
		// the application's shadow, not the activity's.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records the started intent but does not launch the activity, so the search
		// screen is built from that intent here.
		ForumSearchActivity searchActivity = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		waitFor(() -> {
			ForumTopicFragment found = (ForumTopicFragment) searchActivity.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
			return names(found.listView).contains("Crispy bánh xèo batter");
		});
		// a result opens its thread
		ForumTopicFragment found = (ForumTopicFragment) searchActivity.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
		tap(found.listView, "Crispy bánh xèo batter");
		waitFor(() -> searchActivity.getSupportFragmentManager().findFragmentByTag("ForumThreadFragment") != null);
		// Opening a result stores its row as forumSession.currentTopic, which the thread screen
		// reads.
		assertEquals("Crispy bánh xèo batter", app.forumSession.currentTopic.title);
		searchActivity.onBackPressed();
		// Idling the main looper lets the back transaction finish before the title is read.
		shadowOf(searchActivity.getMainLooper()).idle();
		// Back on the results, the bar shows the query again.
		assertEquals("xèo", searchActivity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void signInRefusesAWrongPasswordAndKeepsTheRightOne() throws Exception {
		ForumTopicFragment list = openSoups();
		// No account is signed in here, so the floating button leads to the sign-in screen.
		list.floatingButton.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
		// started from the application context, which the platform allows only in a new task
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The sign-in screen is built from the captured intent, as the platform would launch it.
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
		((EditText) signIn.findViewById(R.id.forum_sign_in_user_name)).setText("lan");
		((EditText) signIn.findViewById(R.id.forum_sign_in_password)).setText("pho2024");
		signIn.findViewById(R.id.forum_sign_in_button).performClick();
		TextView error = signIn.findViewById(R.id.forum_sign_in_error);
		// The refusal arrives after the server answers, so the error text is awaited.
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Wrong user name or password", error.getText().toString());
		// The screen stays open after a refusal, so the user can try again.
		assertFalse(signIn.isFinishing());

		((EditText) signIn.findViewById(R.id.forum_sign_in_password)).setText("goicuon");
		signIn.findViewById(R.id.forum_sign_in_button).performClick();
		waitFor(signIn::isFinishing);
		// A successful sign-in finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertTrue(list.forumModule.isLoggedIn());
		// back on the module, the user's own tabs show
		main.pause().resume();
		waitFor(() -> ((ViewPager) activity.findViewById(R.id.forum_tabs_pager)).getAdapter().getCount() == 6);
		// the kept login signs in again on the next start
		app.forumManager.clearSession();
		assertTrue(app.forumManager.login(app.settings.getLoginUrl(list.forumModule), app.settings.getLoginPost(list.forumModule)).success);
	}

	@Test
	public void aNewTopicAppearsInItsList() throws Exception {
		// Signs in before opening the list, because posting a new topic needs an account.
		signIn();
		ForumTopicFragment list = openSoups();
		// the pencil item: one new-topic screen, for this sub-forum (the other tabs' lists hear no menu tap)
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_new_thread));
		// The new-topic screen is started for a result, so it is read from the for-result queue.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ForumNewTopicActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the open sub-forum's id, so the topic is posted there.
		assertEquals(list.forumId, intent.getStringExtra("ARG_FORUM_ID"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
		((EditText) newTopic.findViewById(R.id.forum_new_topic_subject)).setText("Phở chay for guests");
		((EditText) newTopic.findViewById(R.id.forum_new_topic_body)).setText("Mushroom broth, no bones.");
		newTopic.findViewById(R.id.forum_new_topic_post).performClick();
		waitFor(newTopic::isFinishing);
		// RESULT_FIRST_USER is the code the new-topic screen finishes with after a successful
		// post.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(newTopic).getResultCode());
		// Robolectric does not return results by itself; handing the code to MainActivity lets the
		// list reload and show the new topic.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_FIRST_USER, null);
		waitFor(() -> names(list.listView).contains("Phở chay for guests"));
	}

	@Test
	public void aSubscribedTopicShowsUnderSubscribed() throws Exception {
		signIn();
		// the stand-in keeps its state between runs
		app.forumManager.unsubscribeTopic(FORUM, "t3");
		ForumTopicFragment list = openSoups();
		String title = "Fish sauce brands compared";
		// position() counts header rows, which is what setSelection and the context-menu info
		// expect.
		int position = position(list.listView, title);
		list.listView.setSelection(position);
		// getChildAt takes an index among the laid-out children, so the first visible position is
		// subtracted. The row is laid out only after the selection has been applied, hence the
		// wait.
		waitFor(() -> list.listView.getChildAt(position - list.listView.getFirstVisiblePosition()) != null);
		View row = list.listView.getChildAt(position - list.listView.getFirstVisiblePosition());
		// Built by hand the way a long press on a ListView row would build it; the anonymous
		// RoboMenuItem returns it, because a plain RoboMenuItem carries no menu info.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
		RoboMenuItem subscribe = new RoboMenuItem(R.id.menu_toggle_subscribe) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		// Dispatching through the activity routes the item to the fragment's context-menu handler,
		// as a real context-menu tap would.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, subscribe));
		// Adapter items exclude the header rows, so the list position minus headerCount indexes
		// the adapter: with 1 header, list position 4 is adapter item 3.
		waitFor(() -> list.adapter.getItem(position - list.headerCount).isSubscribed);
		assertEquals(title, list.adapter.getItem(position - list.headerCount).title);

		((ViewPager) activity.findViewById(R.id.forum_tabs_pager)).setCurrentItem(1);
		// Tab 1 lists what the account subscribes to. Its first load must finish first, so that
		// the refresh below fetches a list that includes the new subscription.
		waitFor(() -> topics(1).loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		topics(1).onRefresh();
		waitFor(() -> names(topics(1).listView).contains(title));
	}

	@Test
	public void signUpRegistersAndSignsIn() throws Exception {
		// The sign-up screen is opened directly, with the module id as its only extra.
		Intent intent = new Intent(app, ForumSignUpActivity.class).putExtra("ARG_MODULE_ID", FORUM);
		ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, intent).setup().get();
		((EditText) signUp.findViewById(R.id.forum_sign_up_user_name)).setText("cook" + System.nanoTime());
		((EditText) signUp.findViewById(R.id.forum_sign_up_email)).setText("cook@example.com");
		((EditText) signUp.findViewById(R.id.forum_sign_up_password)).setText("canhchua");
		signUp.findViewById(R.id.forum_sign_up_button).performClick();
		waitFor(signUp::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		// Registering also signs the new account in.
		assertTrue(app.forumManager.getForumModule(FORUM).isLoggedIn());
	}

	@Test
	public void aSubscribedForumOpensOnItsTopics() throws Exception {
		// This account already subscribes to the Street food sub-forum, which tab 1 shows as a
		// row.
		assertTrue(app.forumManager.signIn(FORUM, "minh", "banhmi").success);
		waitFor(() -> activity.findViewById(R.id.forum_tabs_pager) != null);
		((ViewPager) activity.findViewById(R.id.forum_tabs_pager)).setCurrentItem(1);
		// Tab 1 lists the subscribed forum as a row; tapping it puts a browse fragment on page 1,
		// with that forum's topic list nested inside it.
		waitFor(() -> names(topics(1).listView).contains("Street food"));
		tap(topics(1).listView, "Street food");
		waitFor(() -> {
			Fragment forum = page(1).getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
			ForumTopicFragment list = (ForumTopicFragment) forum.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
			return names(list.listView).contains("Crispy bánh xèo batter");
		});
	}

	@Test
	public void scrollingUpHidesTheNewTopicButtonAndTheBottomBar() throws Exception {
		ForumTopicFragment list = openSoups();
		assertFalse(list.floatingButton.isHidden());
		// Scroll states are fed straight to the fragment's callback. UP hides the floating button
		// and the bottom bar; DOWN shows both again.
		list.onUpOrCancelMotionEvent(ScrollState.UP);
		assertTrue(list.floatingButton.isHidden());
		assertFalse(activity.isBottomBarShown());
		list.onUpOrCancelMotionEvent(ScrollState.DOWN);
		assertFalse(list.floatingButton.isHidden());
		assertTrue(activity.isBottomBarShown());
	}
}
