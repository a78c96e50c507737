/*
 * Checks the forum module's people list, member profiles, statistics and per-module settings
 * screens. Each screen is built with start from ForumConversationsTest, and its text is checked
 * with shows. List rows are tapped through ForumBrowseTest's names and tap, and statistics rows
 * are found with ForumAccountTest.row. No test here signs in; @Before only makes sure the forum
 * server runs.
 */
package app.forum;

import static app.forum.ForumConversationsTest.FORUM;
import static app.forum.ForumConversationsTest.shows;
import static app.forum.ForumConversationsTest.start;
import static app.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import forumserver.ForumServer;
import tiphu.com.monngon.R;

/** People, profiles, statistics and the per-module settings of the forum module, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumPeopleTest {
	@Before
	public void startServer() throws Exception {
		ForumServer.ensureRunning();
	}

	@Test
	public void peopleListATapOpensTheProfileWithItsTabsAndRefreshPagesAgain() throws Exception {
		AppCompatActivity activity = start(ForumPeopleActivity.class, new Intent());
		View root = activity.getWindow().getDecorView();
		// The people list loads in the background, so a known member is awaited first.
		waitFor(() -> shows(root, "lan"));
		ForumPeopleFragment people = (ForumPeopleFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		int position = 0;
		while (!"minh".equals(people.adapter.getItem(position).userName)) position++;
		((ListView) root.findViewById(R.id.list)).performItemClick(null, position, 0);
		// The profile is opened with a plain start, not for a result, and carries the member's id
		// as a string extra.
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("ARG_USER_ID"));

		// Built from the captured intent, since Robolectric does not launch it.
		AppCompatActivity profileActivity = Robolectric.buildActivity(ForumProfileActivity.class, profile).setup().get();
		View profileRoot = profileActivity.getWindow().getDecorView();
		waitFor(() -> shows(profileRoot, "Đà Nẵng"));
		assertTrue(shows(profileRoot, "Followers"));
		// The profile shows the follower count and both activity counts.
		assertTrue(shows(profileRoot, "Topics started") && shows(profileRoot, "Replies"));

		// the topics the member started, one of them opened over the tabs
		((ViewPager) profileRoot.findViewById(R.id.pager)).setCurrentItem(1);
		// The topics tab loads only after it is selected.
		waitFor(() -> shows(profileRoot, "Bánh mì bread at home"));
		// The profile's tabs are children of its content fragment. The loop taps only the topic
		// tab that has an adapter and lists the title, then breaks, so exactly one row is tapped.
		for (Fragment tab : profileActivity.getSupportFragmentManager().findFragmentById(android.R.id.content).getChildFragmentManager().getFragments()) {
			if (tab instanceof ForumTopicFragment && ((ForumTopicFragment) tab).adapter != null && ForumBrowseTest.names(((ForumTopicFragment) tab).listView).contains("Bánh mì bread at home")) {
				ForumBrowseTest.tap(((ForumTopicFragment) tab).listView, "Bánh mì bread at home");
				break;
			}
		}
		// The thread replaces the tabs as content; "#1" marks its first post, showing the posts
		// have loaded.
		waitFor(() -> profileActivity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ForumThreadFragment && shows(profileRoot, "#1"));
		assertTrue(shows(profileRoot, "Steam in the oven for the thin crust."));
		// Back shows the tabs under the screen's own title
		profileActivity.onBackPressed();
		// Back shows the tabs again under the "Profile" title.
		waitFor(() -> "Profile".equals(profileActivity.getSupportActionBar().getTitle().toString()));

		// the list ended after its one short page; a refresh asks again from the first page on
		assertEquals(0, people.listView.getFooterViewsCount());
		people.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// hasMore turns true at once when refresh is selected, before any page has arrived.
		assertTrue(people.hasMore);
		// After the first page loads again, the short list ends once more.
		waitFor(() -> shows(root, "minh") && !people.hasMore);
	}

	@Test
	public void statisticsShowTheForumsCounts() throws Exception {
		AppCompatActivity activity = start(ForumStatisticsActivity.class, new Intent());
		View root = activity.getWindow().getDecorView();
		waitFor(() -> shows(root, "Members"));
		// the counts the forum gives now
		entity.ForumStatistics counts = ((com.appyet.context.ApplicationContext) activity.getApplication()).forumManager.getForumStatistics(FORUM).data;
		assertEquals(String.valueOf(counts.totalMembers), value(root, "Members"));
		assertEquals(String.valueOf(counts.totalOnline), value(root, "Online now"));
		assertEquals(String.valueOf(counts.guestOnline), value(root, "Guests online"));
	}

	@Test
	public void aSignatureSetInSettingsIsThereOnReopening() throws Exception {
		ForumProfileSettingsFragment settings = openSettings();
		// Setting the preference's text saves it to the default shared preferences under a key
		// ending in the module id: FORUM_SETTINGS_SIGNATURE_3 here.
		settings.signaturePreference.setText("Phở every day");
		assertEquals("Phở every day", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("FORUM_SETTINGS_SIGNATURE_" + FORUM, null));
		// A newly built settings screen reads the saved signature back.
		assertEquals("Phở every day", openSettings().signaturePreference.getText());
	}

	private static String value(View root, String label) {
		// row finds the label inside the statistics card; its parent is the whole row, which also
		// holds the value view.
		View row = (View) ForumAccountTest.row(root, R.id.card_statistics_stats, label).getParent();
		return ((TextView) row.findViewById(R.id.row_value)).getText().toString();
	}

	private static ForumProfileSettingsFragment openSettings() {
		AppCompatActivity activity = start(ForumSettingsActivity.class, new Intent());
		// The settings fragment lives in the platform FragmentManager, not the support one.
		// Pending transactions are run so it is attached before the lookup.
		activity.getFragmentManager().executePendingTransactions();
		return (ForumProfileSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}
}
