/*
 * Lists the plain files in the app's external downloads folder, newest first, and opens a tapped
 * one in another app. The list is rebuilt on every onResume inside the same list object the
 * adapter was given, so notifyDataSetChanged is enough to show it, and the empty view is toggled
 * from that list. A file opens through a FileProvider content URI carrying a read grant, so the
 * receiving app does not need access to the folder itself.
 */
package com.appyet.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.list.FileListAdapter;
import tiphu.com.monngon.R;
import util.ErrorLogger;
import util.MimeTypeUtils;

/**
 * The Downloads screen's "Local" tab: the files in the app's download folder, newest first; a tap opens one.
 */
public class LocalFilesFragment extends Fragment implements FileListAdapter.OnItemClickListener {
	/**
	 * Set in onViewCreated, which runs before onResume and before any tap can reach onItemClick.
	 */
	private ApplicationContext appContext;
	/**
	 * Shared with the adapter: onResume clears and refills this same instance instead of replacing
	 * it, so the adapter always reads the current files.
	 */
	private final List<File> files = new ArrayList<>();
	private FileListAdapter adapter;
	private View emptyView;

	/**
	 * This is an app-specific folder under external storage, and the download code must write to
	 * the same place for files to show here.
	 */
	public static File getDownloadFolder(Context context) {
		return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_files, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appContext = (ApplicationContext) requireContext().getApplicationContext();
		emptyView = view.findViewById(R.id.local_files_empty);
		RecyclerView list = view.findViewById(R.id.local_files_list);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new FileListAdapter(appContext, files, R.layout.file_list_item);
		adapter.setItemClickListener(this);
		list.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		files.clear();
		// listFiles returns null when the folder is missing or cannot be read, and the
		// File::isFile filter drops subfolders.
		File[] found = getDownloadFolder(appContext).listFiles(File::isFile);
		if (found != null) files.addAll(Arrays.asList(found));
		// Comparing b with a gives descending order: a file modified at 200 comes before one
		// modified at 100.
		Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(int position, View v) {
		File file = adapter.getItem(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority must equal the name of a registered FileProvider, and the MIME type is
		// taken from the file path.
		intent.setDataAndType(FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".files", file),
				MimeTypeUtils.getMimeType(file.getPath()));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ErrorLogger.log(e);
		}
	}
}
