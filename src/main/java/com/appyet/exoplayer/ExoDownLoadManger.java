/*
 * Lazily builds one shared ExoPlayer download setup. getSingle returns the process-wide instance,
 * and init stores the Context and drops any earlier objects. The first getExoDownloadTracker call
 * after init creates the database provider, a SimpleCache under files/exo_downloads that never
 * evicts, a DownloadManager on a two-thread pool, and a DownloadTracker over its index. Until init
 * has run, the tracker getter returns null.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The app's one ExoPlayer DownloadManager, made on first use: media downloads kept in a cache under the app's
 * files, and their index.
 */
public class ExoDownLoadManger {
	private static ExoDownLoadManger single;
	private Context context;
	private SimpleCache cache;
	private DownloadManager downloadManager;
	private DownloadTracker downloadTracker;

	public static synchronized ExoDownLoadManger getSingle() {
		if (single == null) {
			single = new ExoDownLoadManger();
		}
		return single;
	}

	public synchronized void init(Context context) {
		// A SimpleCache locks its folder, so the old cache is released before a later
		// getExoDownloadTracker opens the same folder again.
		if (cache != null) cache.release();
		this.context = context;
		cache = null;
		downloadManager = null;
		downloadTracker = null;
	}

	public synchronized DownloadTracker getExoDownloadTracker() {
		if (downloadTracker == null && context != null) {
			StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
			cache = new SimpleCache(new File(context.getFilesDir(), "exo_downloads"), new NoOpCacheEvictor(), databaseProvider);
			downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
			downloadTracker = new DownloadTracker(downloadManager.getDownloadIndex());
		}
		return downloadTracker;
	}
}
