package com.appyet.data;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's modules, as metadata.json lists them.
 */
public class DataManager {
	private final List<Module> modules = new ArrayList<>();

	public DataManager(Metadata metadata) {
		for (MetadataModule m : metadata.Modules) {
			Module module = new Module();
			module.setModuleId(m.ModuleId);
			module.setName(m.Name);
			module.setType(m.Type);
			module.setIcon(m.Icon);
			module.setGuid(m.Guid);
			module.setUrl(m.Url);
			module.setIsTab(m.IsTab);
			module.setIsAdded(m.IsAdded);
			modules.add(module);
		}
	}

	public List<Module> getModules() {
		return new ArrayList<>(modules);
	}

	public Module getModule(long moduleId) {
		for (Module module : modules) {
			if (module.getModuleId() == moduleId) return module;
		}
		return null;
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
