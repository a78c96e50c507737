package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;
import com.appyet.data.ForumTopic;

import app.forum.ForumThreadFragment;
import app.forum.ForumTopicFragment;
import app.forum.ForumTopicMenuFragment;
import tiphu.com.monngon.R;

/**
 * The topics that a forum search finds (ARG_MODULE_ID, ARG_SEARCH_QUERY), listed by
 * ForumTopicFragment in Search mode.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search_activity);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // As in MainActivity: the thread with its menu, above the results; Back returns to them.
        ForumTopic saved = ((ApplicationContext) getApplicationContext()).dbManager.getForumTopic(moduleId, topicId);
        Bundle args = new Bundle();
        args.putInt("ARG_POSITION", saved != null ? saved.getLastPageIndex() : 0);
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_FORUM_ID", forumId);
        args.putString("ARG_TOPIC_ID", topicId);
        Fragment thread = new ForumThreadFragment();
        thread.setArguments(args);
        Fragment menu = new ForumTopicMenuFragment();
        menu.setArguments(new Bundle(args));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.forum_search_frame, thread, "ForumThreadFragment")
                .add(menu, "ForumTopicMenuFragment")
                .addToBackStack("ForumThreadFragment")
                .commit();
    }
}
