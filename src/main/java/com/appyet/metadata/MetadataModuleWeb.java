package com.appyet.metadata;

/**
 * The flags of a web module in metadata.json ("ModuleWebs"), found by the module's guid.
 */
public class MetadataModuleWeb {
	public String Guid;
	public boolean IsAllowPullToRefresh;
	public boolean IsShowAd;
}
