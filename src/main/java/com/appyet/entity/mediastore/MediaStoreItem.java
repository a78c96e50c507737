package com.appyet.entity.mediastore;

/**
 * One row of a local media list, read from MediaStore: a header (itemType 0, with its title) or a media file.
 */
public class MediaStoreItem {
	public int itemType;
	public String title;
	public String bucketName;
	public long duration;
	public int count;
	public String path;
	public String thumbnailUrl;
}
