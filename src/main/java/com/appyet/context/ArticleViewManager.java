package com.appyet.context;

import android.app.Activity;

/**
 * Told how articles are shown and which activity shows them; nothing reads either yet.
 */
public class ArticleViewManager {
	public void setViewType(Constants.ArticleViewType viewType) {
	}

	public void attachActivity(Activity activity) {
	}
}
