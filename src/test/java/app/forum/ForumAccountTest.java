/*
 * Drives the forum module's account tab end to end in Robolectric with ForumServer running. It
 * checks the signed-out tabs and rows, then completes sign-in through the sign-in activity and
 * feeds its result back. It then checks the member's tabs and rows and the screen each row opens,
 * and finally signs out through the confirmation dialog. The helpers find a card's row by its
 * exact label and click the nearest clickable ancestor, since the label text itself is not the
 * clickable view.
 */
package app.forum;

import static app.forum.ForumConversationsTest.FORUM;
import static app.forum.ForumConversationsTest.shows;
import static app.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import forumserver.ForumServer;
import tiphu.com.monngon.R;

/** The forum module's account tab in the main window: sign in, the rows of a member, sign out. */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {
	static View row(View root, int cardId, String label) {
		// Matches the whole text exactly, so a label that only contains it does not count; returns
		// null when no row has it.
		return find(root.findViewById(cardId), text -> label.equals(text.getText().toString()));
	}

	/** The first text view under this one that matches. */
	static View find(View view, Predicate<TextView> match) {
		// Checks the view itself before its children, giving a depth-first, pre-order search.
		if (view instanceof TextView && match.test((TextView) view)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void tap(View root, int cardId, String label) {
		View view = row(root, cardId, label);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
	}

	@Test
	public void signInShowsTheMembersRowsAndSignOutReturnsToTheSignedOutCard() throws Exception {
		ForumServer.ensureRunning();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ApplicationContext app = (ApplicationContext) activity.getApplication();
		// The pager appears only after the module loads, so the test waits for it.
		activity.setCurrentModule(FORUM);
		waitFor(() -> activity.findViewById(R.id.forum_tabs_pager) != null);
		ViewPager tabs = activity.findViewById(R.id.forum_tabs_pager);
		// signed out, the user's own lists are not offered
		assertEquals(3, tabs.getAdapter().getCount());
		assertEquals("Timeline", tabs.getAdapter().getPageTitle(1));
		// The account tab is the last page, both signed out and signed in.
		tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
		View root = activity.getWindow().getDecorView();
		waitFor(() -> shows(root, "Sign up"));
		assertNull(row(root, R.id.card_account, "Sign out"));
		assertTrue(shows(root.findViewById(R.id.card_forum), "People"));

		// signing in on the sign-in screen brings the member's card
		tap(root, R.id.card_account, "Sign in");
		// The main activity starts sign-in for a result; the test launches that intent itself,
		// since Robolectric does not start it.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		ForumSignInActivity signInActivity = Robolectric.buildActivity(ForumSignInActivity.class, signIn.intent).setup().get();
		((EditText) signInActivity.findViewById(R.id.forum_sign_in_user_name)).setText("minh");
		((EditText) signInActivity.findViewById(R.id.forum_sign_in_password)).setText("banhmi");
		signInActivity.findViewById(R.id.forum_sign_in_button).performClick();
		waitFor(signInActivity::isFinishing);
		// Pins the request code the main activity chose for sign-in.
		assertEquals(3, signIn.requestCode);
		// Hands the main activity a successful result as if the sign-in screen had returned it.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		// the module comes back with the member's lists, Subscribed holding minh's topics
		waitFor(() -> ((ViewPager) activity.findViewById(R.id.forum_tabs_pager)).getAdapter().getCount() == 6);
		ViewPager signedIn = activity.findViewById(R.id.forum_tabs_pager);
		assertEquals("Subscribed", signedIn.getAdapter().getPageTitle(1));
		signedIn.setCurrentItem(1);
		waitFor(() -> shows(root, "How do I make the broth clear for Phở bò?"));
		signedIn.setCurrentItem(signedIn.getAdapter().getCount() - 1);
		waitFor(() -> row(root, R.id.card_account, "minh") != null);
		for (String label : new String[]{"Messages", "Conversations", "Profile", "Forum settings", "Sign out"})
			assertTrue(label, row(root, R.id.card_account, label) != null);

		// each row opens its screen for this module
		Object[][] rows = {{R.id.card_account, "Messages", ForumMessageActivity.class}, {R.id.card_account, "Conversations", ForumConversationActivity.class},
				{R.id.card_account, "Profile", ForumProfileActivity.class}, {R.id.card_account, "Forum settings", ForumSettingsActivity.class},
				{R.id.card_forum, "People", ForumPeopleActivity.class}, {R.id.card_forum, "Statistics", ForumStatisticsActivity.class}};
		// Each entry is card id, row label and the activity class that row must start.
		for (Object[] r : rows) {
			tap(root, (Integer) r[0], (String) r[1]);
			android.content.Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) r[2]).getName(), started.getComponent().getClassName());
			// A default of 0 makes a missing extra fail the check.
			assertEquals(FORUM, started.getLongExtra("ARG_MODULE_ID", 0));
		}

		// sign out asks first, then the module comes back signed out
		tap(root, R.id.card_account, "Sign out");
		// The sign-out row opens a confirmation dialog; pressing its positive button confirms.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((ViewPager) activity.findViewById(R.id.forum_tabs_pager)).getAdapter().getCount() == 3);
		// The session manager must agree that no one is signed in, not just the tabs.
		assertFalse(app.forumManager.isSessionActive());
		ViewPager reloaded = activity.findViewById(R.id.forum_tabs_pager);
		// The pager was rebuilt, so the new instance is looked up before moving to its last tab.
		reloaded.setCurrentItem(reloaded.getAdapter().getCount() - 1);
		waitFor(() -> row(activity.getWindow().getDecorView(), R.id.card_account, "Sign in") != null);
	}
}
