package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.ForumPeopleFragment;

/**
 * The people of one forum module (ARG_MODULE_ID); a tap opens a profile.
 */
public class ForumPeopleActivity extends ForumHostActivity {
	@Override
	protected Fragment createFragment() {
		return new ForumPeopleFragment();
	}
}
