package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.Constants.ForumDisplayMode;

import app.forum.ForumThreadFragment;
import app.forum.ForumTopicFragment;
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
        // A thread shown over the results puts its title in the bar; back on the results, the query returns.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) getSupportActionBar().setTitle(query);
        });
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
        ForumThreadFragment.open(this, R.id.forum_search_frame, moduleId, forumId, topicId);
    }
}
