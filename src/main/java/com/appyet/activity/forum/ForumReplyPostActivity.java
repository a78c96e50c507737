/*
 * Sends a reply to one topic. onCreate reads the module and topic ids and wires the send button to
 * send(). send() checks the text, appends the forum's signature and starts a ReplyTask. _replyTask
 * stays set until onPostExecute clears it, which keeps a second reply from starting meanwhile. The
 * task shows progress while it calls replyTopic, then finishes the screen on success or shows a
 * toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.appyet.context.ApplicationContext;

import app.helper.ForumApi;
import common.BackgroundTask;
import tiphu.com.monngon.R;
import util.ErrorLogger;

/**
 * Writes a reply to a topic. Finishes with result 1 (RESULT_FIRST_USER) once the forum has
 * stored it, which tells the thread to show its last page.
 */
public class ForumReplyPostActivity extends AppCompatActivity {
	private ApplicationContext _app;
	private Long _moduleId;
	private String _topicId;
	private EditText _content;
	private ReplyTask _replyTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (ApplicationContext) getApplicationContext();
		setContentView(R.layout.forum_reply_post);
		setTitle(R.string.reply);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A missing extra gives 0, and that 0 also names the signature key read in send().
		_moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		_topicId = getIntent().getStringExtra("ARG_TOPIC_ID");
		_content = findViewById(R.id.reply_content);
		findViewById(R.id.reply_send).setOnClickListener(v -> send());
	}

	public void send() {
		String text = _content.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			_content.setError(getString(R.string.required));
			return;
		}
		// This guard comes after the empty check, so an empty field still shows its error even
		// while a reply is being sent.
		if (_replyTask != null) return;
		// The signature set for this forum in its settings ends each reply.
		String signature = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("FORUM_SETTINGS_SIGNATURE_" + _moduleId, "");
		// Example: "Thanks" with signature "See you" is sent as "Thanks\n\nSee you". Only the
		// typed text was checked for emptiness above.
		if (!TextUtils.isEmpty(signature)) text = text + "\n\n" + signature;
		_replyTask = new ReplyTask(text);
		_replyTask.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public class ReplyTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<String>> {
		private final String _text;

		public ReplyTask(String text) {
			_text = text;
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			findViewById(R.id.reply_send).setEnabled(false);
		}

		@Override
		public ForumApi.ApiResult<String> doInBackground(Void... params) {
			try {
				// Any exception is logged and becomes null, which onPostExecute reports with the
				// standard error message.
				return _app.forumManager.replyTopic(_moduleId, _topicId, _text);
			} catch (Exception e) {
				ErrorLogger.log(e);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumApi.ApiResult<String> result) {
			// The guard is cleared before the finishing check, so it is reset even when the screen
			// is closing.
			_replyTask = null;
			if (isFinishing()) return;
			findViewById(R.id.progress).setVisibility(View.GONE);
			findViewById(R.id.reply_send).setEnabled(true);
			// On failure the progress is hidden, the button is enabled again and the typed text
			// stays, so the user can send again.
			if (result != null && result.success) {
				setResult(RESULT_FIRST_USER);
				finish();
			} else {
				Toast.makeText(ForumReplyPostActivity.this, result != null && !TextUtils.isEmpty(result.message)
						? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}
		}
	}
}
