package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.appyet.data.DataManager;
import com.appyet.data.DbManager;
import com.appyet.data.Module;
import com.appyet.data.SyncManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import app.helper.AdHelper;
import app.helper.ForumApi;
import app.helper.AnalyticsTracker;
import app.util.FileUtils;

/**
 * The application: reads metadata.json at start and holds what the screens share.
 */
public class ApplicationContext extends Application {
	public Metadata metadata;
	public DbManager dbManager;
	public DataManager dataManager;
	public SyncManager syncManager;
	public Module homeModule;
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
	public ForumApi forumManager;
	public ForumSession forumSession;

	@Override
	public void onCreate() {
		super.onCreate();
		try (InputStream in = getAssets().open("metadata.json")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			metadata = Metadata.parse(out.toString("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException("metadata.json cannot be read", e);
		}
		Fresco.initialize(this);
		FileUtils.cacheDir = new File(getCacheDir(), "images");
		settings = new AppSettings(this);
		themeManager = new ThemeManager(settings, metadata.MetadataTheme);
		analyticsTracker = new AnalyticsTracker();
		adController = new AdHelper("App", this, 0);
		firstListAdLoader = new AdHelper("FirstList", this, 0);
		firstMagazineAdLoader = new AdHelper("FirstMagazine", this, 0);
		listAdLoader = new AdHelper("List", this, 0);
		magazineAdLoader = new AdHelper("Magazine", this, 0);
		floatingBar = new FloatingBar();
		uiNotifier = new UiNotifier(floatingBar);
		articleViewManager = new ArticleViewManager();
		isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		dbManager = new DbManager(this);
		dataManager = new DataManager(metadata, dbManager);
		syncManager = new SyncManager(dbManager);
		forumManager = new ForumApi(this);
		forumSession = new ForumSession();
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
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}

	public boolean isRtl() {
		return getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
	}
}
