/*
 * Plain bean for one module row. Other code matches type as an exact string: SyncManager syncs
 * only type "Feed" with a non-null url, and the explore list shows only added modules of the
 * home-tab types.
 */
package com.appyet.data;

/**
 * A module of the app: a screen that the drawer lists (Home, Feed, Forum, Web, Downloads, ...).
 */
public class Module {
	private Long moduleId;
	private String name;
	private String type;
	private String icon;
	private String guid;
	/**
	 * For a Feed module this is the RSS document's address; a Feed module whose url is null is
	 * skipped by sync.
	 */
	private String url;
	private String layout;
	private String statusLabel;
	/**
	 * The explore list flips this when its row is selected and saves the module.
	 */
	private boolean isTab;
	/**
	 * Only modules with this set appear in the explore list.
	 */
	private boolean isAdded;

	public Long getModuleId() { return moduleId; }
	public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getLayout() { return layout; }
	public void setLayout(String layout) { this.layout = layout; }
	public String getStatusLabel() { return statusLabel; }
	public void setStatusLabel(String statusLabel) { this.statusLabel = statusLabel; }
	public boolean getIsTab() { return isTab; }
	public void setIsTab(boolean isTab) { this.isTab = isTab; }
	public boolean getIsAdded() { return isAdded; }
	public void setIsAdded(boolean isAdded) { this.isAdded = isAdded; }
}
