package com.appyet.fragment;

/**
 * Holds just the type that app.list.MediaSourceDiffCallback reads.
 */
public class MediaSourceFragment {
	public static class MediaSource {
		public String id;
		public String thumbnail;
		public int order;
		public String name;
		public boolean enabled;
		public int type;
	}
}
