package com.appyet.context;

import android.app.Application;

import com.appyet.data.DataManager;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;

import app.helper.ForumApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The application: reads metadata.json at start and holds what the screens share.
 */
public class ApplicationContext extends Application {
	public Metadata metadata;
	public DataManager dataManager;
	public Module homeModule;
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
		dataManager = new DataManager(metadata);
		forumManager = new ForumApi(this);
		forumSession = new ForumSession();
		for (Module module : dataManager.getModules()) {
			if ("Home".equals(module.getType())) {
				homeModule = module;
				break;
			}
		}
	}

	public boolean isRtl() {
		return getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
	}
}
