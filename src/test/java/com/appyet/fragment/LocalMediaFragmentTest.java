/*
 * One test that fills a MediaStore provider made for the test, then walks the app's local media
 * screens. Three videos in two folders are inserted. Module 6 is made a home tab and saved before
 * MainActivity starts, so the home pager shows a LocalMediaFragment. The test then checks the
 * folder list, opens a folder, and returns via its header. It next opens the drawer's video, audio
 * and image modules and checks that each lists its folder and the folder's first file. text() lays
 * the list out on each call, because view holders exist only after layout.
 */
package com.appyet.fragment;

import static app.BackgroundWork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.hometab.HomeTabFragment;
import app.list.MediaGridAdapter;
import tiphu.com.monngon.R;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaFragmentTest {
	/** MediaStore's provider, which Robolectric lacks: it keeps the rows put in and answers queries from them. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows per content URI, in insertion order. Nothing is ever removed.
		 */
		private final Map<Uri, List<ContentValues>> rows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the table URI itself rather than a URI for the new row.
			rows.computeIfAbsent(uri, key -> new ArrayList<>()).add(values);
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Selection, its arguments and sortOrder are ignored, so every row of the URI is
			// returned in insertion order. projection must not be null, since its length is read.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues values : rows.getOrDefault(uri, new ArrayList<>())) {
				Object[] row = new Object[projection.length];
				// A column the row was not given reads as null.
				for (int i = 0; i < projection.length; i++) row[i] = values.get(projection[i]);
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Delete and update change nothing and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Stores one file with its path under /sdcard/DCIM/<folder>/. folderColumn names the column
	 * that holds the folder: the bucket name for video and images, the album for audio.
	 */
	private static void putMedia(Uri uri, String folderColumn, String name, String folder, long durationMs) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/" + folder + "/" + name);
		values.put(folderColumn, folder);
		values.put(MediaStore.MediaColumns.DURATION, durationMs);
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
	}

	private static void putVideo(String name, String folder, long durationMs) {
		putMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, name, folder, durationMs);
	}

	private static RecyclerView laidOut(RecyclerView list) {
		// A fixed 480 by 2000 layout makes the RecyclerView bind its holders. Without it,
		// findViewHolderForAdapterPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static String text(RecyclerView list, int position, int id) {
		// Lays out again on each call, so the text comes from the adapter's current data after a
		// click.
		return ((TextView) laidOut(list).findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	@Test
	public void theVideosTabAndTheDrawersMediaModulesListTheFoldersOfMediaStoreAndAFoldersFiles() throws Exception {
		// The provider must be registered under MediaStore's authority before the inserts, or the
		// resolver would have nowhere to store them.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		putVideo("pho.mp4", "Camera", 65000);
		putVideo("banh-mi.mp4", "Camera", 3723000);
		putVideo("bun-cha.mp4", "Recipes", 30000);
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// Module 6 is the videos module. It is saved as a tab before the activity is built, so the
		// home pager includes it.
		Module videos = app.dataManager.getModule(6);
		videos.setIsTab(true);
		app.dataManager.saveModule(videos);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the home tab's pager adapter exists before using it.
		waitFor(() -> ((HomeTabFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment"))._adapter != null);
		HomeTabFragment home = (HomeTabFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		// Page 2 must be the videos tab, as the next assertion checks.
		home._pager.setCurrentItem(2, false);
		ShadowLooper.idleMainLooper();
		Fragment page = home._adapter.fragments.get(2);
		assertTrue(page instanceof LocalMediaFragment);

		RecyclerView list = page.getView().findViewById(R.id.local_media_list);
		// A Folders header plus one row per folder: Camera and Recipes.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Folders", text(list, 0, R.id.group_ba_title));
		assertEquals("Camera", text(list, 1, R.id.media_file_name));
		// Camera holds two videos and Recipes one.
		assertEquals("2", text(list, 1, R.id.media_folder_count));
		assertEquals("1", text(list, 2, R.id.media_folder_count));

		// Opening Camera gives its name as the header, then its two files.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Camera", text(list, 0, R.id.group_ba_title));
		// Durations show as m:ss or h:mm:ss: 65000 ms is 65 s, shown as 1:05, and 3723000 ms is
		// 3723 s, shown as 1:02:03.
		assertEquals("1:05", text(list, 1, R.id.media_info_text));
		assertEquals("1:02:03", text(list, 2, R.id.media_info_text));

		// Clicking the folder's header returns to the folder list.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertEquals("Recipes", text(list, 2, R.id.media_file_name));

		// the drawer's Videos, Music and Pictures modules: their folders, and a folder's files in a list (audio) or a grid
		putMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ALBUM, "ca-dao.mp3", "Folk songs", 180000);
		// Image files are stored with duration 0.
		putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "goi-cuon.jpg", "Snapshots", 0);
		// Each row holds a module id, the folder it should list first, and the first file in that
		// folder. Module 8 reads folders from the audio album column.
		for (String[] module : new String[][]{{"6", "Camera", "pho.mp4"}, {"8", "Folk songs", "ca-dao.mp3"}, {"9", "Snapshots", "goi-cuon.jpg"}}) {
			activity.setCurrentModule(Long.parseLong(module[0]));
			// Runs the fragment change that setCurrentModule posts.
			ShadowLooper.idleMainLooper();
			list = ((LocalMediaFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment")).getView().findViewById(R.id.local_media_list);
			assertEquals(module[1], text(list, 1, R.id.media_file_name));
			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			assertEquals(module[2], text(list, 1, R.id.media_file_name));
		}
		// The last module in the loop (9, images) shows a folder's files in a grid.
		assertTrue(list.getAdapter() instanceof MediaGridAdapter);
	}
}
