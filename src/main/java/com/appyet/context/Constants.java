package com.appyet.context;

/**
 * Enums shared by the screens.
 */
public class Constants {
	/**
	 * What a topic list shows; passed between fragments as ARG_DISPLAY_MODE.
	 */
	public enum ForumDisplayMode {
		Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
	}

	/**
	 * The kind of article screen that the list on show opens.
	 */
	public enum ArticleViewType {
		FeedArticleView
	}
}
