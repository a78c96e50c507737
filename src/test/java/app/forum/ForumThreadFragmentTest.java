/*
 * Tests the forum thread screen: opening it from the topic list, paging its posts, going to a
 * page, reopening on the last page viewed, replying, moderating, subscribing, the screen shown
 * without a topic, and the topic menu's rename, report and delete. setUp starts a forum server on
 * its own port, points module 3 at it, and sets the post page size to 2 so that small topics span
 * several pages; only then does it build MainActivity. open does what the topic list does: it
 * copies the server's topic into forumSession.currentTopic and calls onForumSelected. shownThread
 * and shownPosts then wait for the fragment and its current page. Several tests change data on the
 * server, and some set it back at the end.
 */
package app.forum;

import static app.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumReplyPostActivity;
import com.appyet.context.AppSettings;
import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.forum.data.ForumTopicData;
import app.helper.ForumApi;
import app.model.ForumPost;
import common.BackgroundTask;
import dialogs.CustomDialog;
import forumserver.ForumServer;
import model.TopicInfo;
import tiphu.com.monngon.R;

/** The thread screen on the forum server stand-in, opened as the topic list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ForumThreadFragmentTest {
	private static final long FORUM = 3;
	/**
	 * Port of this class's own forum server, which setUp points module 3 at.
	 */
	private static final int PORT = 18085;
	private ApplicationContext app;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// a server of its own, started afresh with this JVM: the changes here meet no other test's
		ForumServer.ensureRunning(PORT);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// From here on, every forumManager call for module 3 goes to this class's server.
		app.forumManager.getForumModule(FORUM).url = "http://localhost:" + PORT + "/forum";
		// Two posts per page, so a 3-post topic spans 2 pages. commit() writes synchronously,
		// before the activity reads the setting.
		app.settings.getPreferences().edit().putInt(AppSettings.KEY_FORUM_PAGE_SIZE, 2).commit();
		// The activity is built last, so it starts with the url and page size set above.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void signIn(String user, String password) throws Exception {
		assertTrue(app.forumManager.signIn(FORUM, user, password).success);
		// Each sign-in here is followed by loadConfig, before any thread is opened.
		app.forumManager.loadConfig(FORUM);
	}

	/** As the topic list does: the tapped row becomes forumSession.currentTopic, then the listener opens it. */
	private ForumThreadFragment open(String forumId, String topicId) throws Exception {
		// Up to 100 topics of the forum are fetched, and the matching one is copied field by
		// field. The server's read flag is inverted into isUnread. If no topic matches,
		// currentTopic keeps whatever it held before.
		for (TopicInfo info : app.forumManager.getTopics(FORUM, forumId, 0, 100, "")) {
			if (!info.topicId.equals(topicId)) continue;
			ForumTopicData item = new ForumTopicData();
			item.type = ForumTopicData.ItemType.Topic;
			item.forumId = info.forumId;
			item.topicId = info.topicId;
			item.title = info.title;
			item.replyCount = info.replyCount;
			item.isClosed = info.closed;
			item.isSubscribed = info.subscribed;
			item.isUnread = !info.read;
			app.forumSession.currentTopic = item;
		}
		// Opens the thread the same way the topic list's listener does.
		activity.onForumSelected(FORUM, forumId, topicId);
		return shownThread();
	}

	private ForumThreadFragment shownThread() throws InterruptedException {
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ForumThreadFragment") != null);
		return (ForumThreadFragment) activity.getSupportFragmentManager().findFragmentByTag("ForumThreadFragment");
	}

	/** The texts of the posts on the pager's current page, once loaded. */
	private List<String> shownPosts(ForumThreadFragment thread) throws InterruptedException {
		List<String> texts = new ArrayList<>();
		// The callback returns true only after copying the texts, so they are collected once, from
		// the page fragment for the pager's current item. Other pages the pager keeps alive are
		// skipped.
		waitFor(() -> {
			for (Fragment page : thread.getChildFragmentManager().getFragments()) {
				if (page instanceof PostPageFragment && ((PostPageFragment) page).position == thread.pager.getCurrentItem()
						&& ((PostPageFragment) page).adapter != null) {
					PostPageFragment.PostAdapter adapter = ((PostPageFragment) page).adapter;
					for (int i = 0; i < adapter.getCount(); i++) texts.add(adapter.getItem(i).content);
					return true;
				}
			}
			return false;
		});
		return texts;
	}

	private List<ForumPost> serverPosts(String topicId) {
		// Reads the topic's first 100 posts straight from the server, bypassing the screen.
		return app.forumManager.fetchTopic(FORUM, topicId, 0, 100).data;
	}

	private boolean menuShows(int itemId) {
		// The shadow keeps the options menu the activity created, so an item's visibility can be
		// read without opening the menu.
		return shadowOf(activity).getOptionsMenu().findItem(itemId).isVisible();
	}

	private void tapMenu(int itemId) {
		// Idling the main looper runs the work the click posts before the test goes on.
		shadowOf(activity).clickMenuItem(itemId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row that shows this name, once the list shows it. */
	private void tapRow(Supplier<ListView> list, String name) throws Exception {
		waitFor(() -> ForumBrowseTest.names(list.get()).contains(name));
		ForumBrowseTest.tap(list.get(), name);
	}

	private Fragment forumsTab() {
		Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		// Page 0 of the forum tabs, found by FragmentPagerAdapter's tag.
		return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.forum_tabs_pager + ":0");
	}

	@Test
	public void opensFromTheTopicListPageByPageWithItsTitleAndGoesToAPage() throws Exception {
		// This test goes through the screens rather than open(), so the forum module must be
		// current.
		activity.setCurrentModule(FORUM);
		Supplier<ListView> forums = () -> ((ForumBrowseFragment) forumsTab().getChildFragmentManager()
				.findFragmentByTag("ForumBrowseFragment")).listView;
		tapRow(forums, "Kitchen");
		tapRow(forums, "Soups & noodles");
		tapRow(() -> ((ForumTopicFragment) forumsTab().getChildFragmentManager().findFragmentByTag("ForumTopicFragment")).listView,
				"Quick weeknight Mì vịt tiềm");

		ForumThreadFragment thread = shownThread();
		// The opened thread puts its topic title in the bar.
		assertEquals("Quick weeknight Mì vịt tiềm", activity.getSupportActionBar().getTitle().toString());
		// The tab bar is hidden while a thread is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.tab_bar).getVisibility());
		// 3 posts at 2 per page make 2 pages.
		assertEquals(2, thread.pageAdapter.getCount());
		List<String> first = shownPosts(thread);
		assertEquals(2, first.size());
		assertTrue(first.get(0).startsWith("Mì vịt tiềm: Quick weeknight Mì vịt tiềm."));

		tapMenu(R.id.menu_go_to);
		AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
		// The second entry reads "Page 2 (3-3)": with 2 posts per page, page 2 starts and ends at
		// post 3.
		assertEquals("Page 2 (3-3)", pages.getListView().getAdapter().getItem(1).toString());
		// Picking that entry moves the pager to index 1.
		pages.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, thread.pager.getCurrentItem());
		assertEquals(1, shownPosts(thread).size());
		assertTrue(shownPosts(thread).get(0).startsWith("Reply 2 on Mì vịt tiềm"));

		// Back (the up arrow) returns to the topic list
		activity.onBackPressed();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ForumThreadFragment") == null);
		// With the thread gone, the tab bar shows again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
	}

	@Test
	public void reopensOnTheLastPageViewedAndMarksTheTopicRead() throws Exception {
		signIn("tuan", "buncha");
		ForumThreadFragment thread = open("f2", "t27");
		// Opening the thread marks the topic read on the server, which drops it from the unread
		// list.
		waitFor(() -> !unreadIds().contains("t27"));

		thread.pager.setCurrentItem(1);
		// Leaving the thread stores the page being viewed, index 1, in the local database.
		activity.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(1, app.dbManager.getForumTopic(FORUM, "t27").getLastPageIndex());

		// Reopening the thread starts on the stored page.
		assertEquals(1, open("f2", "t27").pager.getCurrentItem());
	}

	private List<String> unreadIds() {
		List<String> ids = new ArrayList<>();
		try {
			for (TopicInfo topic : app.forumManager.getUnreadTopics(FORUM, 0, 100)) ids.add(topic.topicId);
		} catch (Exception e) {
			// Wrapped as an unchecked error so callers can use this inside waitFor's callback.
			throw new AssertionError(e);
		}
		return ids;
	}

	@Test
	public void aReplyIsPostedAndShownOnTheLastPage() throws Exception {
		signIn("lan", "goicuon");
		// The post count before replying fixes both the index and the page where the new post must
		// appear.
		int posts = serverPosts("t36").size();
		ForumThreadFragment thread = open("f2", "t36");
		// the pages have loaded before the reply is written
		waitFor(() -> thread.getChildFragmentManager().getFragments().stream()
				.filter(page -> page instanceof PostPageFragment && ((PostPageFragment) page).adapter != null).count() >= 2);
		assertTrue(menuShows(R.id.menu_reply));
		tapMenu(R.id.menu_reply);

		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ForumReplyPostActivity reply = Robolectric.buildActivity(ForumReplyPostActivity.class, intent).setup().get();
		EditText content = reply.findViewById(R.id.reply_content);
		reply.findViewById(R.id.reply_send).performClick();
		// An empty reply is refused with an error on the field, and the screen stays open.
		assertEquals("Required", content.getError().toString());
		content.setText("Lan's reply: a squeeze of lime.");
		reply.findViewById(R.id.reply_send).performClick();
		waitFor(reply::isFinishing);
		// Result code 1 is RESULT_FIRST_USER, returned after a successful post.
		assertEquals(1, shadowOf(reply).getResultCode());

		shadowOf(activity).receiveResult(intent, 1, null);
		// The new post is number posts + 1, and at 2 posts per page its zero-based page is posts /
		// 2: after 5 posts, the sixth lands on page index 2.
		assertEquals(posts / 2, thread.pager.getCurrentItem());
		List<String> last = shownPosts(thread);
		assertEquals("Lan's reply: a squeeze of lime.", last.get(last.size() - 1));
		// On the server, the new post sits at index posts, right after the ones counted before.
		assertEquals("Lan's reply: a squeeze of lime.", serverPosts("t36").get(posts).content);
	}

	@Test
	public void aModeratorClosesAndSticksTheTopicAndAMemberCannot() throws Exception {
		signIn("minh", "banhmi");
		ForumThreadFragment thread = open("f6", "t80");
		shownPosts(thread);
		// For an ordinary member the moderate item is hidden. Calling lockTopic directly still
		// reaches the server, whose refusal shows as a toast.
		assertFalse(menuShows(R.id.menu_moderate));
		thread.lockTopic();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Only a moderator may do this", ShadowToast.getTextOfLatestToast());
		activity.getSupportFragmentManager().popBackStackImmediate();

		// This account may moderate, so the moderate item shows for it.
		signIn("bich", "pho2024");
		thread = open("f6", "t80");
		shownPosts(thread);
		assertTrue(menuShows(R.id.menu_moderate));
		moderate("Close", "Topic closed");
		moderate("Stick", "Topic stuck to the top");
		ForumApi.ApiResult<List<ForumPost>> state = app.forumManager.fetchTopic(FORUM, "t80", 0, 1);
		// Each moderation action also updates the flags of the session's current topic.
		assertTrue(app.forumSession.currentTopic.isClosed);
		assertTrue(app.forumSession.currentTopic.isSticky);
		assertTrue(state.success);
		// Reopening and unsticking set the topic back, so later runs start from an open, unstuck
		// topic.
		moderate("Open", "Topic opened");
		moderate("Unstick", "Topic unstuck");
		assertFalse(app.forumManager.getTopics(FORUM, "f6", 0, 10, "").get(0).closed);
	}

	/** Picks an action of the moderation dialog and waits for the stand-in's answer. */
	private void moderate(String action, String toast) throws Exception {
		// Clearing earlier toasts keeps an old message from ending the wait.
		ShadowToast.reset();
		tapMenu(R.id.menu_moderate);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// Clicks every dialog item whose label equals the action name.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(action)) items.performItemClick(null, i, i);
		}
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void subscribeTogglesTheSubscriptionOnTheStandIn() throws Exception {
		signIn("hoa", "chelang");
		ForumThreadFragment thread = open("f5", "t70");
		// the first page brings the server's subscription state: the taps come after it
		shownPosts(thread);
		tapMenu(R.id.menu_toggle_subscribe);
		// The wait needs both the server's subscription list and the fragment's own topic to show
		// the change.
		waitFor(() -> subscribedIds().contains("t70") && thread.topic.isSubscribed);
		tapMenu(R.id.menu_toggle_subscribe);
		waitFor(() -> !subscribedIds().contains("t70"));
	}

	@Test
	public void aSubscribeThatFailsAfterTheThreadIsLeftEndsQuietly() throws Exception {
		signIn("hoa", "chelang");
		ForumThreadFragment thread = open("f5", "t70");
		shownPosts(thread);
		// the server can no longer be reached
		app.forumManager.getForumModule(FORUM).url = "http://localhost:1/forum";
		// SubscribeTask is an inner class, so it is created on this thread fragment.
		ForumThreadFragment.SubscribeTask subscribe = thread.new SubscribeTask();
		subscribe.execute();
		// The thread is left while the task is still running; the test passes if the task then
		// reaches FINISHED without the test failing.
		activity.getSupportFragmentManager().popBackStackImmediate();
		waitFor(() -> subscribe.getStatus() == BackgroundTask.TaskStatus.FINISHED);
	}

	private List<String> subscribedIds() {
		List<String> ids = new ArrayList<>();
		try {
			for (TopicInfo topic : app.forumManager.getSubscribedTopics(FORUM, 0, 100)) ids.add(topic.topicId);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return ids;
	}

	@Test
	public void withoutATopicTheRemovedMessageShows() throws Exception {
		// With no current topic, the thread screen has nothing to show.
		app.forumSession.currentTopic = null;
		activity.onForumSelected(FORUM, "f2", "t1");
		ForumThreadFragment thread = shownThread();
		// The removed-topic message replaces the pager.
		assertEquals(View.VISIBLE, thread.removedMsgView.getVisibility());
		assertEquals(View.GONE, thread.pager.getVisibility());
	}

	@Test
	public void theTopicMenuEditsTheTitleAndReportsButRefusesAnEmptyTitle() throws Exception {
		signIn("bich", "pho2024");
		open("f5", "t70");
		tapMenu(R.id.menu_edit_title);
		CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.text);
		// The rename dialog starts out with the current title.
		assertEquals("Hello from Cần Thơ", field.getText().toString());
		// A title of spaces only counts as empty.
		field.setText("   ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Required", field.getError().toString());
		// The dialog stays open, and the title on the server is unchanged.
		assertTrue(dialog.isShowing());
		assertEquals("Hello from Cần Thơ", app.forumManager.getTopics(FORUM, "f5", 0, 10, "").get(0).title);

		field.setText("Hello from Cần Thơ!");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Title changed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Hello from Cần Thơ!", app.forumManager.getTopics(FORUM, "f5", 0, 10, "").get(0).title);
		// The new title reaches the action bar as well as the server.
		assertEquals("Hello from Cần Thơ!", activity.getSupportActionBar().getTitle().toString());

		tapMenu(R.id.menu_report);
		dialog = (CustomDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.text)).setText("Duplicate of another topic");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Report sent".equals(ShadowToast.getTextOfLatestToast()));
		// The old title is restored on the server, so later runs find it again.
		assertTrue(app.forumManager.renameTopic(FORUM, "t70", "Hello from Cần Thơ").success);
	}

	@Test
	public void theTopicMenuDeletesTheTopicOnceConfirmed() throws Exception {
		signIn("bich", "pho2024");
		shownPosts(open("f3", "t61"));
		assertTrue(menuShows(R.id.menu_delete_topic));
		tapMenu(R.id.menu_delete_topic);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button confirms the delete, and the thread screen then closes.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ForumThreadFragment") == null);
		// The session's current topic is marked deleted.
		assertTrue(app.forumSession.currentTopic.isDeleted);
		assertTrue(app.forumManager.deleteTopic(FORUM, "t61", 1, 2, null).success);
	}
}
