package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.ForumMessageTabsFragment;

/**
 * The message boxes of one forum module (ARG_MODULE_ID), one tab per box.
 */
public class ForumMessageActivity extends ForumHostActivity {
	@Override
	protected Fragment createFragment() {
		return new ForumMessageTabsFragment();
	}
}
