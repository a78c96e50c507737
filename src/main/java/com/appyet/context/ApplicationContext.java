/*
 * Builds the shared services once, in onCreate, then screens read them straight from the public
 * fields. The order of the steps matters. metadata.json is parsed first because the metadata,
 * theme and data managers are built from it. The settings come before the theme manager that reads
 * them, and the database manager before the data and sync managers. After that it keeps
 * orientation current on configuration changes, adds FLAG_ACTIVITY_NEW_TASK to every activity it
 * starts, and offers small helpers for feed images, media URLs and layout direction.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.appyet.data.DataManager;
import com.appyet.data.DbManager;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaController;
import com.appyet.exoplayer.PlaybackPreferences;
import com.appyet.data.SyncManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import app.helper.AdHelper;
import app.helper.ForumApi;
import app.helper.AnalyticsTracker;
import app.util.FileUtils;

/**
 * The application: reads metadata.json at start and holds what the screens share.
 */
public class ApplicationContext extends Application {
	/**
	 * Set in onCreate, except homeModule, which stays null when no module has type "Home", and the
	 * playback state fields, which onCreate does not set.
	 */
	public Metadata metadata;
	public MetadataManager metadataManager;
	public DbManager dbManager;
	public DataManager dataManager;
	public SyncManager syncManager;
	public Module homeModule;
	public PlaybackPreferences playbackPreferences;
	public MediaController mediaController;
	public AppSettings settings;
	public ThemeManager themeManager;
	public AnalyticsTracker analyticsTracker;
	public AdHelper adController;
	public AdHelper firstListAdLoader;
	public AdHelper firstMagazineAdLoader;
	public AdHelper listAdLoader;
	public AdHelper magazineAdLoader;
	public FloatingBar floatingBar;
	public UiNotifier uiNotifier;
	public ArticleViewManager articleViewManager;
	public boolean isTablet;
	/** The screen's orientation, as Configuration.ORIENTATION_* says. */
	public int orientation;
	/** The feed item that the player holds, and its state (1: playing). */
	public Long playingFeedItemId;
	public int playState;
	public ForumApi forumManager;
	public ForumSession forumSession;

	@Override
	public void onCreate() {
		super.onCreate();
		// A failure to read or parse the file is rethrown, so the app stops at start instead of
		// running without metadata.
		try (InputStream in = getAssets().open("metadata.json")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the asset in 8 KB chunks, then decodes all bytes at once as UTF-8, so a
			// multi-byte character split across two chunks still decodes correctly.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			metadata = Metadata.parse(out.toString("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException("metadata.json cannot be read", e);
		}
		metadataManager = new MetadataManager(metadata);
		Fresco.initialize(this);
		FileUtils.cacheDir = new File(getCacheDir(), "images");
		settings = new AppSettings(this);
		// Built after settings, since it reads the dark-theme flag from them on every colour
		// request.
		themeManager = new ThemeManager(settings, metadata.MetadataTheme);
		analyticsTracker = new AnalyticsTracker();
		adController = new AdHelper("App", this, 0);
		firstListAdLoader = new AdHelper("FirstList", this, 0);
		firstMagazineAdLoader = new AdHelper("FirstMagazine", this, 0);
		listAdLoader = new AdHelper("List", this, 0);
		magazineAdLoader = new AdHelper("Magazine", this, 0);
		floatingBar = new FloatingBar();
		// Wraps this same floatingBar, so onPageChanged shows the bar that MainActivity attaches.
		uiNotifier = new UiNotifier(floatingBar);
		articleViewManager = new ArticleViewManager();
		// A smallest width of 600dp or more counts as a tablet: a 411dp phone does not, an 800dp
		// tablet does.
		isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		orientation = getResources().getConfiguration().orientation;
		dbManager = new DbManager(this);
		// Built after dbManager; its constructor copies the metadata modules into an empty Module
		// table on the first start.
		dataManager = new DataManager(metadata, dbManager);
		syncManager = new SyncManager(dbManager);
		forumManager = new ForumApi(this);
		forumSession = new ForumSession();
		playbackPreferences = new PlaybackPreferences(this);
		mediaController = new MediaController(this, playbackPreferences);
		ExoDownLoadManger.getSingle().init(this);
		// Runs after DataManager is built, so on the first start the modules copied from metadata
		// are already in the database; the first module of type "Home" wins.
		for (Module module : dataManager.getModules()) {
			if ("Home".equals(module.getType())) {
				homeModule = module;
				break;
			}
		}
	}

	/** Screens start activities through this context, which has no task of its own. */
	@Override
	public void startActivity(Intent intent) {
		// Android refuses to start an activity from a non-activity context without this flag, so
		// it is added to every call here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the field current, since screens read orientation from here rather than from the
		// resources.
		orientation = newConfig.orientation;
	}

	/** The images that stand for a feed in a list: its channel image, when it has one on the web; else null. */
	public List<String> getFeedImageUrls(Module module, Feed feed, AppSettings.IconSize size) {
		// Only icons whose URL starts with "http" (so https too) count; a null feed or icon, or a
		// local path, gives null rather than an empty list.
		if (feed == null || feed.getFavIcon() == null || !feed.getFavIcon().startsWith("http")) return null;
		return Collections.singletonList(feed.getFavIcon());
	}

	/** The artwork URL of a local media file, by its name. */
	public String getMediaUrl(String name) {
		// The name is URI-encoded before it is appended, so "my song.mp3" becomes "my%20song.mp3".
		return metadata.MetadataSetting.MediaUrl + android.net.Uri.encode(name);
	}

	public boolean isRtl() {
		return getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
	}
}
