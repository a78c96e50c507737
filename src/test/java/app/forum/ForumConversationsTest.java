/*
 * Exercises the signed-in message screens of the forum module: the inbox and sent tabs, writing a
 * new conversation, opening it and replying, and the paging of the conversation list. The @Before
 * method signs one account into module 3 before each test, and start builds each screen with that
 * module id added to its intent. Results travel as on a device, but by hand: the child screen is
 * built from the captured intent, it finishes, and its result code is passed back to the parent
 * with receiveResult. shows and start are static and package-visible, and ForumPeopleTest reuses
 * them along with FORUM.
 */
package app.forum;

import static app.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import forumserver.ForumServer;
import tiphu.com.monngon.R;

import static org.robolectric.Shadows.shadowOf;

/** The message boxes and the conversations of the forum module, signed in, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumConversationsTest {
	/**
	 * Module id, also imported statically by ForumPeopleTest.
	 */
	static final long FORUM = 3;
	ApplicationContext app;

	@Before
	public void signIn() throws Exception {
		ForumServer.ensureRunning();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// Every screen in this class needs a signed-in account, so the test fails here if the
		// sign-in is refused.
		assertTrue(app.forumManager.signIn(FORUM, "minh", "banhmi").success);
	}

	/**
	 * Only views that report isShown can match, so text on a hidden tab or page is not counted.
	 * The match is by substring, not by whole text.
	 */
	static boolean shows(View view, String text) {
		return ForumAccountTest.find(view, shown -> shown.isShown() && shown.getText().toString().contains(text)) != null;
	}

	/**
	 * Adds the module id to the given intent itself, then takes the activity through its full
	 * setup.
	 */
	static <T extends AppCompatActivity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent.putExtra("ARG_MODULE_ID", FORUM)).setup().get();
	}

	@Test
	public void theInboxTabListsItsMessages() throws Exception {
		AppCompatActivity activity = start(ForumMessageActivity.class, new Intent());
		View root = activity.getWindow().getDecorView();
		// The inbox loads in the background, so the first message is awaited before the rest is
		// checked.
		waitFor(() -> shows(root, "Welcome, Minh"));
		assertTrue(shows(root, "Your bánh mì recipe"));
		// the Sent box names the recipient
		ForumMessageTabsFragment tabs = (ForumMessageTabsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Pager item 1 is the Sent box; its list loads only after the switch.
		tabs.pager.setCurrentItem(1);
		waitFor(() -> shows(root, "Chè recipes"));
		// Sent rows show the recipient's name.
		assertTrue(shows(root, "hoa"));
	}

	@Test
	public void aNewConversationAppearsInTheListAndAPickedOneShowsItsPagesAndAReply() throws Exception {
		AppCompatActivity activity = start(ForumConversationActivity.class, new Intent());
		View root = activity.getWindow().getDecorView();
		ForumConversationBoxFragment box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Waits until the box has both an adapter and at least one conversation.
		waitFor(() -> box.adapter != null && box.adapter.getCount() > 0);

		// a new conversation, sent from its screen, is in the list when the screen returns
		String subject = "Chè for the party " + System.currentTimeMillis();
		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
		// The compose screen is started for a result, so its intent comes from the for-result
		// queue.
		ShadowActivity.IntentForResult compose = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumNewConversationActivity.class.getName(), compose.intent.getComponent().getClassName());
		ForumNewConversationActivity writer = Robolectric.buildActivity(ForumNewConversationActivity.class, compose.intent).setup().get();
		((EditText) writer.findViewById(R.id.recipients)).setText("lan, hoa");
		((EditText) writer.findViewById(R.id.subject)).setText(subject);
		((EditText) writer.findViewById(R.id.body)).setText("Who brings the chè?");
		writer.send();
		waitFor(writer::isFinishing);
		// The writer's own result code is passed on, so the box reacts to exactly what the compose
		// screen reported.
		shadowOf(activity).receiveResult(compose.intent, shadowOf(writer).getResultCode(), null);
		waitFor(() -> shows(root, subject));

		// picked, it opens on its first page, with its title in the bar
		ListView list = root.findViewById(R.id.list);
		// List positions start at 1 because the list has one header row, so list position p shows
		// adapter item p - 1.
		int position = 1;
		while (!subject.equals(box.adapter.getItem(position - 1).title)) position++;
		list.performItemClick(null, position, 0);
		waitFor(() -> shows(root, "Who brings the chè?"));
		// The opened conversation puts its subject in the bar.
		assertEquals(subject, activity.getSupportActionBar().getTitle().toString());

		// a reply written on the reply screen is on the conversation's page when it returns
		Fragment conversation = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The content fragment is now the conversation, so the reply item goes to it and not to
		// the box.
		conversation.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reply));
		ShadowActivity.IntentForResult reply = shadowOf(activity).getNextStartedActivityForResult();
		ForumNewConversationActivity replier = Robolectric.buildActivity(ForumNewConversationActivity.class, reply.intent).setup().get();
		((EditText) replier.findViewById(R.id.body)).setText("I bring the spring rolls.");
		replier.send();
		waitFor(replier::isFinishing);
		shadowOf(activity).receiveResult(reply.intent, shadowOf(replier).getResultCode(), null);
		waitFor(() -> shows(root, "I bring the spring rolls."));

		// Back returns to the list under the screen's own title
		activity.onBackPressed();
		// Going back puts the box's own title in the bar again.
		waitFor(() -> "Conversations".equals(activity.getSupportActionBar().getTitle().toString()));
	}

	@Test
	public void aRefreshAfterTheLastPagePagesOnAndTheLoadingRowOpensNothing() throws Exception {
		AppCompatActivity activity = start(ForumConversationActivity.class, new Intent());
		ForumConversationBoxFragment box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Waits until the whole list has loaded (hasMore is false) with at least two
		// conversations, so count is the full total.
		waitFor(() -> box.adapter != null && box.adapter.getCount() > 1 && !box.hasMore);
		int count = box.adapter.getCount();
		// one conversation a page from now on
		box.pageSize = 1;
		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		ListView list = activity.findViewById(R.id.list);
		waitFor(() -> box.hasMore && list.getVisibility() == View.VISIBLE);
		// the loading row after the rows
		list.performItemClick(null, list.getCount() - 1, 0);
		// Idling runs anything the tap posted before the content fragment is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(box, activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
		// scrolled to its end, the list pages on to the last conversation
		waitFor(() -> {
			list.scrollListBy(list.getHeight());
			return box.adapter.getCount() == count && !box.hasMore;
		});
	}
}
