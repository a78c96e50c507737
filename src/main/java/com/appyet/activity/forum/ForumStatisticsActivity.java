package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.StatisticsFragment;

/**
 * The statistics of one forum module (ARG_MODULE_ID).
 */
public class ForumStatisticsActivity extends ForumHostActivity {
	@Override
	protected Fragment createFragment() {
		return new StatisticsFragment();
	}
}
