package com.appyet.metadata;

/**
 * The app-wide flags of metadata.json.
 */
public class MetadataSetting {
	public boolean IsAllowPodcastDownload;
	public boolean IsAutoPlayGif;
	public boolean IsShowPlusOnHomeTabbar;
}
