/*
 * Reads the local images, videos or audio files from MediaStore once per view creation and groups
 * them into folders. The screen then switches between two states held in openFolder. With
 * openFolder null it shows a header followed by one row per folder. With a folder name set it
 * shows a header followed by that folder's files, as a three-column grid for images and videos or
 * as a list for audio. Each switch builds a new shownItems list, layout manager and adapter.
 * Tapping a folder row opens that folder, and tapping the header of an open folder goes back to
 * the folder list.
 */
package com.appyet.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.list.MediaGridAdapter;
import app.list.MediaListAdapter;
import app.list.MediaStoreAdapter;
import tiphu.com.monngon.R;
import util.ErrorLogger;

/**
 * A home tab of local media (DisplayType Local.Image, Local.Video or Local.Audio): the MediaStore folders of that
 * kind, and a tapped folder's files in a grid (images, videos) or a list (audio); its header leads back.
 */
public class LocalMediaFragment extends Fragment {
	/**
	 * The header spans all three columns, and each file takes one cell.
	 */
	private static final int GRID_COLUMNS = 3;
	private ApplicationContext appContext;
	private String displayType;
	/**
	 * LinkedHashMap keeps folders in the order they were first met. Because the query is sorted
	 * newest-added first, the folder holding the newest file comes first.
	 */
	private final Map<String, List<MediaStoreItem>> folders = new LinkedHashMap<>();
	private List<MediaStoreItem> shownItems = new ArrayList<>();
	/**
	 * The field lives with the fragment, so after the view is recreated, onViewCreated reopens the
	 * same folder.
	 */
	private String openFolder;
	private RecyclerView list;
	private View emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) requireContext().getApplicationContext();
		displayType = getArguments().getString("DisplayType");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_media, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		list = view.findViewById(R.id.local_media_list);
		emptyView = view.findViewById(R.id.local_media_empty);
		list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(@NonNull View child) {
				child.setOnClickListener(v -> onItemClick(list.getChildAdapterPosition(v)));
			}

			@Override
			public void onChildViewDetachedFromWindow(@NonNull View child) {
			}
		});
		// The load must run before showFolder, which reads folders to build its rows.
		loadMedia();
		showFolder(openFolder);
	}

	private void onItemClick(int position) {
		// Guards against NO_POSITION (-1), which the view holder reports for a child that is being
		// removed.
		if (position < 0 || position >= shownItems.size()) return;
		MediaStoreItem item = shownItems.get(position);
		// A folder row (itemType 1) in the folder list opens that folder. The header (itemType 0)
		// of an open folder returns to the list. Any other tap does nothing.
		if (openFolder == null && item.itemType != 0) {
			showFolder(item.title);
		} else if (openFolder != null && item.itemType == 0) {
			showFolder(null);
		}
	}

	/** Reads the files of this tab's kind from MediaStore, grouped by folder (by album for audio). */
	private void loadMedia() {
		folders.clear();
		Uri uri;
		// Images and videos are grouped by their bucket (folder) display name, and audio files are
		// grouped by album instead.
		String folderColumn = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME;
		boolean hasDuration = true;
		if ("Local.Video".equals(displayType)) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else if ("Local.Audio".equals(displayType)) {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			folderColumn = MediaStore.Audio.Media.ALBUM;
		} else {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			hasDuration = false;
		}
		// The column order matters: the loop reads name, path, folder and duration by index 0 to
		// 3.
		String[] projection = hasDuration
				? new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, folderColumn, MediaStore.MediaColumns.DURATION}
				: new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, folderColumn};
		try (Cursor cursor = appContext.getContentResolver().query(uri, projection, null, null,
				MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
			// The resolver may return a null cursor, and the null check makes that case produce no
			// folders.
			while (cursor != null && cursor.moveToNext()) {
				MediaStoreItem item = new MediaStoreItem();
				item.itemType = 1;
				item.title = cursor.getString(0);
				item.path = cursor.getString(1);
				item.bucketName = displayType;
				// MediaStore durations are in milliseconds, so 125000 is stored as 125 seconds.
				// Images have no duration column and get 0.
				item.duration = hasDuration ? cursor.getLong(3) / 1000 : 0;
				// Files whose folder column is null are grouped under the empty name.
				String folder = cursor.isNull(2) ? "" : cursor.getString(2);
				if (!folders.containsKey(folder)) folders.put(folder, new ArrayList<>());
				folders.get(folder).add(item);
			}
		} catch (Exception e) {
			// If the query fails, folders keeps whatever was read before the failure.
			ErrorLogger.log(e);
		}
	}

	/** Shows the folder list (folder null) or one folder's files, each under a header. */
	private void showFolder(String folder) {
		openFolder = folder;
		shownItems = new ArrayList<>();
		MediaStoreItem header = new MediaStoreItem();
		header.itemType = 0;
		shownItems.add(header);
		if (folder == null) {
			header.title = getString(R.string.local_media_folders);
			for (Map.Entry<String, List<MediaStoreItem>> entry : folders.entrySet()) {
				MediaStoreItem folderItem = new MediaStoreItem();
				folderItem.itemType = 1;
				folderItem.title = entry.getKey();
				// The count is the number of files in the folder, and the path is the folder's
				// first file, which is its most recently added one.
				folderItem.count = entry.getValue().size();
				folderItem.path = entry.getValue().get(0).path;
				shownItems.add(folderItem);
			}
			list.setLayoutManager(new LinearLayoutManager(getContext()));
			list.setAdapter(new MediaStoreAdapter(appContext, shownItems, R.layout.media_folder_item));
		} else {
			header.title = folder;
			// The name comes from the folder list, so the folders map holds a key for it.
			shownItems.addAll(folders.get(folder));
			if ("Local.Audio".equals(displayType)) {
				list.setLayoutManager(new LinearLayoutManager(getContext()));
				list.setAdapter(new MediaListAdapter(appContext, shownItems, R.layout.media_list_item));
			} else {
				GridLayoutManager grid = new GridLayoutManager(getContext(), GRID_COLUMNS);
				// The span lookup captures this list, because shownItems is replaced on the next
				// switch while this grid's adapter still shows this one.
				final List<MediaStoreItem> items = shownItems;
				grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						return items.get(position).itemType == 0 ? GRID_COLUMNS : 1;
					}
				});
				list.setLayoutManager(grid);
				list.setAdapter(new MediaGridAdapter(appContext, shownItems, R.layout.media_grid_item));
			}
		}
		// This is checked against folders, not shownItems, because shownItems always holds at
		// least the header.
		emptyView.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
