package com.appyet.metadata;

/**
 * The app-wide flags of metadata.json.
 */
public class MetadataSetting {
	public boolean IsAllowPodcastDownload;
	public boolean IsAutoPlayGif;
	public boolean IsShowPlusOnHomeTabbar;
	/** Where artwork for a local media file is looked up by its name, when the file itself shows none. */
	public String MediaUrl;
}
