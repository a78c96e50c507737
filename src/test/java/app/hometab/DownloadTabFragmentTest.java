/*
 * Robolectric tests that open MainActivity's Downloads screen and check both pages of its two-tab
 * pager. The first test writes files into the download folder and opens the screen from the
 * drawer. It then checks the Local page's rows, a recycled row's icon and the view intent that a
 * row's context button starts. The second test seeds the database with a two-episode feed and
 * ExoPlayer's download index with one completed download, then checks that only that episode's
 * Podcasts row shows the downloaded marker. The main looper is idled after each navigation so
 * queued fragment transactions have run before views are looked up.
 */
package app.hometab;

import static app.hometab.HomeTabFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.fragment.FeedFragment;
import com.appyet.fragment.LocalFilesFragment;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiphu.com.monngon.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadTabFragmentTest {
	/**
	 * Creates or truncates the file and fills it with size zero bytes; try-with-resources closes
	 * the stream even when the write throws. The Local page shows this size, so 2048 bytes reads
	 * "2 KB" and 10 reads "10 bytes".
	 */
	private static void write(File file, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	@Test
	public void downloadsShowsPodcastsAndLocalTabsAndTheLocalTabOpensAFileOfTheDownloadFolder() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The folder comes from the fragment itself, so the files land exactly where the Local
		// page lists from.
		File folder = LocalFilesFragment.getDownloadFolder(activity);
		write(new File(folder, "pho-broth.mp3"), 2048);
		write(new File(folder, "shopping-list.txt"), 10);
		// The audio file is stamped a minute newer than the text file, and the test expects it at
		// row 0, which fixes a newest-first order.
		new File(folder, "pho-broth.mp3").setLastModified(System.currentTimeMillis());
		new File(folder, "shopping-list.txt").setLastModified(System.currentTimeMillis() - 60000);

		ListView drawer = activity.findViewById(R.id.drawer_list);
		assertEquals("Downloads", drawer.getAdapter().getItem(4));
		// Drawer position 4 is the Downloads entry checked above; the click goes through the
		// list's item-click listener with no row view.
		drawer.performItemClick(null, 4, 4);
		// Idling runs the queued transaction, so the fragment tagged ContentFrameFragment exists
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment downloads = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		assertTrue(downloads instanceof DownloadTabFragment);
		assertEquals("Download", activity.getSupportActionBar().getTitle().toString());
		// The tab strip and tab_bar belong to the activity layout, not to the fragment, so they
		// are found through the activity.
		TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
		assertEquals(2, tabs.getTabCount());
		assertEquals("Podcasts", tabs.getTabAt(0).getText().toString());
		assertEquals("Local", tabs.getTabAt(1).getText().toString());

		((ViewPager) downloads.getView().findViewById(R.id.pager)).setCurrentItem(1, false);
		// Idling lets the pager create and attach the Local page before the child fragments are
		// scanned.
		shadowOf(Looper.getMainLooper()).idle();
		LocalFilesFragment local = null;
		// The Local page is picked out, and any FeedFragment page must have been created with
		// DisplayType "Download". That ties the Podcasts tab to the download listing.
		for (Fragment page : downloads.getChildFragmentManager().getFragments()) {
			if (page instanceof LocalFilesFragment) local = (LocalFilesFragment) page;
			if (page instanceof FeedFragment) assertEquals("Download", page.getArguments().getString("DisplayType"));
		}
		RecyclerView list = local.getView().findViewById(R.id.local_files_list);
		// An explicit 480 by 1000 pixel measure and layout makes the RecyclerView bind its visible
		// rows, so findViewHolderForAdapterPosition returns holders instead of null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1000);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("pho-broth.mp3", text(list, 0, R.id.title));
		assertEquals("2 KB", text(list, 0, R.id.size));
		assertEquals("10 bytes", text(list, 1, R.id.size));
		// the text file's row, recycled for the audio file, loses the file icon's tint
		RecyclerView.ViewHolder recycled = list.findViewHolderForAdapterPosition(1);
		assertNotNull(((ImageView) recycled.itemView.findViewById(R.id.icon)).getColorFilter());
		// Calling onBindViewHolder directly rebinds the same holder to position 0 without
		// scrolling, the same path a recycled row takes.
		list.getAdapter().onBindViewHolder(recycled, 0);
		assertNull(((ImageView) recycled.itemView.findViewById(R.id.icon)).getColorFilter());

		// Row 0 is the mp3. The activity's shadow records the started intent instead of launching
		// anything.
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.context).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The file is handed out as a content URI, not as a file path, and its MIME type follows
		// from the .mp3 name.
		assertEquals("content://tiphu.com.monngon.files/downloads/pho-broth.mp3", open.getDataString());
		assertEquals("audio/mpeg", open.getType());
	}

	@Test
	public void aCompletedDownloadShowsAsDownloadedInThePodcastsTab() throws Exception {
		// The feed, the episodes and the download record are stored before the activity is built,
		// so the Podcasts page's first load sees them.
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		Feed feed = new Feed();
		feed.setModuleId(2L);
		feed.setTitle("Kitchen radio");
		app.dbManager.saveFeed(feed);
		List<FeedItem> episodes = new ArrayList<>();
		// Pub dates fall 1000 ms per index: Episode 1 gets 100000000 - 1000 and Episode 2 gets
		// 100000000 - 2000. Episode 1 is therefore newer and expected at row 0.
		for (int i = 1; i <= 2; i++) {
			FeedItem episode = new FeedItem();
			episode.setTitle("Episode " + i);
			episode.setLink("http://localhost:18080/episodes/" + i);
			episode.setEnclosureLink("http://localhost:18080/episodes/" + i + ".mp3");
			episode.setEnclosureType("audio/mpeg");
			episode.setPubDate(new Date(100000000L - i * 1000L));
			episodes.add(episode);
		}
		app.dbManager.insertFeedItems(feed, episodes);
		// The download's id and URI are Episode 1's enclosure link, the only thing that sets its
		// record apart from Episode 2.
		String downloaded = "http://localhost:18080/episodes/1.mp3";
		long now = System.currentTimeMillis();
		// Writes a completed 4096-byte record straight into ExoPlayer's download index, with start
		// and update times of now and no stop or failure reason. No real download runs.
		new DefaultDownloadIndex(new StandaloneDatabaseProvider(app)).putDownload(new Download(
				new DownloadRequest.Builder(downloaded, Uri.parse(downloaded)).build(), Download.STATE_COMPLETED,
				now, now, 4096, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Module 5 opens the same download screen as the drawer does in the first test, here
		// without a click.
		activity.setCurrentModule(5);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment downloads = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		Fragment podcasts = null;
		// The FeedFragment among the child fragments is the Podcasts page.
		for (Fragment page : downloads.getChildFragmentManager().getFragments()) {
			if (page instanceof FeedFragment) podcasts = page;
		}
		RecyclerView list = podcasts.getView().findViewById(R.id.home_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		assertEquals(2, list.getAdapter().getItemCount());
		View first = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Episode 1", ((TextView) first.findViewById(R.id.feeditem_item_title)).getText().toString());
		// A visible download wrap with its progress view gone is how a finished download shows.
		// Episode 2 has no record, so its wrap is gone.
		assertEquals(View.VISIBLE, first.findViewById(R.id.exo_media_player_download_wrap).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.exo_media_player_download_progress).getVisibility());
		// an episode without a duration shows no time, and the rest of its row is bound too
		assertEquals("", ((TextView) first.findViewById(R.id.feeditem_item_podcasttxt)).getText().toString());
		// 17 times the density is 17 density-independent units at the default font scale, checked
		// within 0.1 px.
		assertEquals(17 * activity.getResources().getDisplayMetrics().density,
				((TextView) first.findViewById(R.id.feeditem_item_title)).getTextSize(), 0.1f);
		View second = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals(View.GONE, second.findViewById(R.id.exo_media_player_download_wrap).getVisibility());
	}
}
