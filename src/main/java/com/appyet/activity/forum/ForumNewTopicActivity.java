/*
 * Posts a new topic through the forum manager. onCreate reads the module and sub-forum ids and
 * wires the post button to start a PostTopicTask. That task disables the button, calls newTopic,
 * and enables the button again. It then either shows the failure message or finishes with the
 * result.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.helper.ForumApi;
import common.BackgroundTask;
import tiphu.com.monngon.R;

/**
 * Writes a new topic (subject and body) in the sub-forum ARG_FORUM_ID of the forum module
 * ARG_MODULE_ID; returns RESULT_FIRST_USER once posted, so the list reloads.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public EditText subjectText;
    public EditText bodyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic_activity);
        setTitle(R.string.new_topic);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        subjectText = findViewById(R.id.forum_new_topic_subject);
        bodyText = findViewById(R.id.forum_new_topic_body);
        // The subject is trimmed but the body is sent as typed. onPreExecute disables the button,
        // so taps on it are ignored while a post is running.
        findViewById(R.id.forum_new_topic_post).setOnClickListener(v -> new PostTopicTask(subjectText.getText().toString().trim(), bodyText.getText().toString()).execute());
    }

    public class PostTopicTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<String>> {
        public final String subject;
        public final String body;

        public PostTopicTask(String subject, String body) {
            this.subject = subject;
            this.body = body;
        }

        @Override
        public void onPreExecute() {
            findViewById(R.id.forum_new_topic_post).setEnabled(false);
        }

        @Override
        public ForumApi.ApiResult<String> doInBackground(Void... params) {
            return appContext.forumManager.newTopic(moduleId, forumId, subject, body);
        }

        @Override
        public void onPostExecute(ForumApi.ApiResult<String> result) {
            // The button is enabled again before the result is checked, so the user can retry
            // after a failure.
            findViewById(R.id.forum_new_topic_post).setEnabled(true);
            if (!result.success) {
                // A null message falls back to the standard text; an empty one is shown as it is.
                Toast.makeText(appContext, result.message != null ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                return;
            }
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }
}
