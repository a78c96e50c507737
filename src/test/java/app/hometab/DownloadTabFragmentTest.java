package app.hometab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.fragment.FeedFragment;
import com.appyet.fragment.LocalFilesFragment;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tiphu.com.monngon.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadTabFragmentTest {
	private static void write(File file, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	private static String text(RecyclerView list, int position, int id) {
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadsShowsPodcastsAndLocalTabsAndTheLocalTabOpensAFileOfTheDownloadFolder() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		File folder = LocalFilesFragment.getDownloadFolder(activity);
		write(new File(folder, "pho-broth.mp3"), 2048);
		write(new File(folder, "shopping-list.txt"), 10);
		new File(folder, "pho-broth.mp3").setLastModified(System.currentTimeMillis());
		new File(folder, "shopping-list.txt").setLastModified(System.currentTimeMillis() - 60000);

		ListView drawer = activity.findViewById(R.id.drawer_list);
		assertEquals("Downloads", drawer.getAdapter().getItem(4));
		drawer.performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment downloads = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		assertTrue(downloads instanceof DownloadTabFragment);
		assertEquals("Download", activity.getSupportActionBar().getTitle().toString());
		TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());
		assertEquals(2, tabs.getTabCount());
		assertEquals("Podcasts", tabs.getTabAt(0).getText().toString());
		assertEquals("Local", tabs.getTabAt(1).getText().toString());

		((ViewPager) downloads.getView().findViewById(R.id.pager)).setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		LocalFilesFragment local = null;
		for (Fragment page : downloads.getChildFragmentManager().getFragments()) {
			if (page instanceof LocalFilesFragment) local = (LocalFilesFragment) page;
			if (page instanceof FeedFragment) assertEquals("Download", page.getArguments().getString("DisplayType"));
		}
		RecyclerView list = local.getView().findViewById(R.id.local_files_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1000);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("pho-broth.mp3", text(list, 0, R.id.title));
		assertEquals("2 KB", text(list, 0, R.id.size));
		assertEquals("10 bytes", text(list, 1, R.id.size));

		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.context).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://tiphu.com.monngon.files/downloads/pho-broth.mp3", open.getDataString());
		assertEquals("audio/mpeg", open.getType());
	}
}
