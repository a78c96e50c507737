package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.forum.ForumConversationBoxFragment;
import app.forum.ForumConversationFragment;

/**
 * The conversations of one forum module (ARG_MODULE_ID). A picked conversation opens over the list;
 * Back returns to the list.
 */
public class ForumConversationActivity extends ForumHostActivity implements ForumConversationBoxFragment.ConversationSelectListener {
	@Override
	protected Fragment createFragment() {
		return new ForumConversationBoxFragment();
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", moduleId);
		args.putString("ARG_CONVERSATION_ID", conversationId);
		args.putInt("ARG_POSITION", 0);
		showOver(new ForumConversationFragment(), args);
	}
}
