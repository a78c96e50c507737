package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.ForumProfileTabsFragment;
import app.forum.ForumThreadFragment;
import app.forum.ForumTopicFragment;

/**
 * One member's profile and topics (ARG_MODULE_ID, ARG_USER_NAME, ARG_USER_ID). A topic picked in
 * the topic tabs opens over them; Back returns to the tabs.
 */
public class ForumProfileActivity extends ForumHostActivity implements ForumTopicFragment.ForumSelectListener {
	@Override
	protected Fragment createFragment() {
		return new ForumProfileTabsFragment();
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		ForumThreadFragment.open(this, android.R.id.content, moduleId, forumId, topicId);
	}
}
