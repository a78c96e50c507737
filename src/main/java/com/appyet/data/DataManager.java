package com.appyet.data;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;

import java.util.List;

/**
 * The app's modules, feeds and feed items. The modules come from metadata.json at the first start,
 * then from the database, where their tab and added state is kept.
 */
public class DataManager {
	private final DbManager dbManager;

	public DataManager(Metadata metadata, DbManager dbManager) {
		this.dbManager = dbManager;
		if (!dbManager.getModules().isEmpty()) return;
		for (MetadataModule m : metadata.Modules) {
			Module module = new Module();
			module.setModuleId(m.ModuleId);
			module.setName(m.Name);
			module.setType(m.Type);
			module.setIcon(m.Icon);
			module.setGuid(m.Guid);
			module.setUrl(m.Url);
			module.setLayout(m.Layout);
			module.setIsTab(m.IsTab);
			module.setIsAdded(m.IsAdded);
			dbManager.saveModule(module);
		}
	}

	public List<Module> getModules() {
		return dbManager.getModules();
	}

	public Module getModule(long moduleId) {
		return dbManager.getModule(moduleId);
	}

	public void saveModule(Module module) {
		dbManager.saveModule(module);
	}

	public List<FeedItem> getFeedItems(Long moduleId, boolean enclosuresOnly, int offset, int limit) {
		return dbManager.getFeedItems(moduleId, enclosuresOnly, null, offset, limit);
	}

	/** The newest items of all feeds whose title holds text. */
	public List<FeedItem> searchFeedItems(String text, int limit) {
		return dbManager.getFeedItems(null, false, text, 0, limit);
	}

	/** The page of a Web module: its URL from metadata.json as a "Link" web, or its bundled page when it has none. */
	public Web getWebByModuleId(long moduleId) {
		Module module = getModule(moduleId);
		if (module == null || !"Web".equals(module.getType())) return null;
		Web web = new Web();
		web.setModuleId(module.getModuleId());
		web.setGuid(module.getGuid());
		web.setType(module.getUrl() != null ? "Link" : "Html");
		web.setData(module.getUrl());
		return web;
	}
}
