package com.appyet.context;

import android.app.Activity;

/**
 * Remembers how articles are shown and which activity shows them.
 */
public class ArticleViewManager {
	private Constants.ArticleViewType viewType = Constants.ArticleViewType.FeedArticleView;
	private Activity activity;

	public void setViewType(Constants.ArticleViewType viewType) {
		this.viewType = viewType;
	}

	public void attachActivity(Activity activity) {
		this.activity = activity;
	}
}
