package com.appyet.context;

/**
 * Values shared by several screens.
 */
public final class Constants {
	private Constants() {
	}

	/** How an opened article is shown. */
	public enum ArticleViewType {
		FeedArticleView
	}
}
