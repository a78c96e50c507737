/*
 * Seeds module 2's feed with one episode, opens the home screen's page 1 and opens the playback
 * speed sheet from the toolbar menu. It then drives the sheet's speed wheel, skip-silence button
 * and reset button. Each change is checked both in playbackPreferences and on the media
 * controller's player. The sheet is looked up in the feed page's child fragment manager, not the
 * activity's.
 */
package app.hometab;

import static app.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.google.android.material.button.MaterialButton;
import com.lantouzi.wheelview.WheelView;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tiphu.com.monngon.R;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSpeedSheetTest {
	@Test
	public void theFeedMenuOpensTheSheetWhoseSpeedAndSkipSilenceAreKeptAndReachThePlayer() throws Exception {
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		Feed feed = new Feed();
		feed.setModuleId(2L);
		feed.setTitle("Kitchen radio");
		app.dbManager.saveFeed(feed);
		FeedItem episode = new FeedItem();
		episode.setTitle("Episode 1");
		episode.setLink("http://localhost:18080/episodes/1");
		episode.setEnclosureLink("http://localhost:18080/episodes/1.mp3");
		episode.setPubDate(new Date());
		app.dbManager.insertFeedItems(feed, Collections.singletonList(episode));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The pager is used only after waitFor sees the fragment's _adapter set.
		waitFor(() -> ((HomeTabFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment"))._adapter != null);
		HomeTabFragment home = (HomeTabFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		home._pager.setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The speed item must be visible on this page before it is invoked.
		assertTrue(toolbar.getMenu().findItem(R.id.menu_playback_speed).isVisible());
		toolbar.getMenu().performIdentifierAction(R.id.menu_playback_speed, 0);
		ShadowLooper.idleMainLooper();
		Fragment feedPage = home._adapter.fragments.get(1);
		PlaybackSpeedSheet sheet = (PlaybackSpeedSheet) feedPage.getChildFragmentManager().findFragmentByTag("PlaybackSpeedSheet");
		TextView label = sheet.getView().findViewById(R.id.media_player_speed_wheel_text);
		assertEquals("1.0x", label.getText().toString());

		WheelView wheel = sheet.getView().findViewById(R.id.media_player_speed_wheel);
		// Synthetic touch events share one timestamp. The drag starts at x 300 on the wheel.
		long now = SystemClock.uptimeMillis();
		float x = 300;
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		// Moves left 2 px per step until the label reads 1.5x. The cap of 400 steps ends the loop
		// if the label never gets there, and the assertion then fails; dragging left raises the
		// speed from 1.0x.
		for (int step = 0; step < 400 && !label.getText().toString().equals("1.5x"); step++) {
			x -= 2;
			wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0));
		}
		// ACTION_UP ends the drag at the last x reached.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		assertEquals("1.5x", label.getText().toString());
		// The new speed is both stored in the preferences and applied to the player.
		assertEquals(1.5f, app.playbackPreferences.getPlaybackSpeed(), 0);
		assertEquals(1.5f, app.mediaController.player.getPlaybackParameters().speed, 0);

		MaterialButton skipSilence = sheet.getView().findViewById(R.id.media_player_skip_silence);
		// The click toggles the checked state and turns skip silence on in the preferences and on
		// the player.
		skipSilence.performClick();
		assertTrue(skipSilence.isChecked());
		assertTrue(app.playbackPreferences.isSkipSilence());
		assertTrue(app.mediaController.player.getSkipSilenceEnabled());

		// Reset restores speed 1.0 and turns skip silence off on the player, then dismisses the
		// sheet; idling lets the dismissal run.
		sheet.getView().findViewById(R.id.media_player_reset).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1.0f, app.mediaController.player.getPlaybackParameters().speed, 0);
		assertFalse(app.mediaController.player.getSkipSilenceEnabled());
		assertFalse(sheet.isAdded());
	}
}
