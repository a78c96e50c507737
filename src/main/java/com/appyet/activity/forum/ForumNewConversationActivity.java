/*
 * Composes a private message and sends it through the forum manager. onCreate reads the module id
 * and optional conversation id, and in reply mode hides the recipient and subject fields. The Send
 * menu item calls send(), which checks the input and starts a SendTask. That task's doInBackground
 * picks replyConversation or newConversation by whether conversationId is set, and its
 * onPostExecute either closes the screen with a result or shows a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.helper.ForumApi;
import common.BackgroundTask;
import util.ErrorLogger;
import tiphu.com.monngon.R;

/**
 * Writes a private conversation in one forum module (ARG_MODULE_ID): recipients, subject and body
 * start a new conversation; with ARG_CONVERSATION_ID the body is sent as a reply to that
 * conversation. A sent message ends the screen with result 1 (RESULT_FIRST_USER), on which the caller reloads.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;
	public String conversationId;
	public EditText recipientsView;
	public EditText subjectView;
	public EditText bodyView;
	public SendTask sendTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		// With no extra given, the module id is 0.
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		// A null value means a new conversation; any value means a reply. It decides both the
		// layout below and the call that SendTask makes.
		conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
		setContentView(R.layout.forum_new_conversation);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		recipientsView = findViewById(R.id.recipients);
		subjectView = findViewById(R.id.subject);
		bodyView = findViewById(R.id.body);
		// In reply mode send() skips the recipient check. The subject field is still read, but
		// replyConversation is not given it.
		if (conversationId != null) {
			setTitle(R.string.reply);
			recipientsView.setVisibility(View.GONE);
			subjectView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.forum_new_conversation_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == R.id.menu_send) {
			send();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void send() {
		List<String> recipients = new ArrayList<>();
		// Example: "anna, , bob" gives ["anna", "bob"]. Blank pieces are dropped, so a field
		// holding only commas or spaces counts as empty.
		for (String name : recipientsView.getText().toString().split(",")) {
			if (name.trim().length() > 0) recipients.add(name.trim());
		}
		String body = bodyView.getText().toString().trim();
		// Recipients are required only when starting a new conversation.
		if (conversationId == null && recipients.isEmpty()) {
			recipientsView.setError(getString(R.string.required));
			return;
		}
		if (TextUtils.isEmpty(body)) {
			bodyView.setError(getString(R.string.required));
			return;
		}
		// sendTask is never cleared, so its status decides instead. A tap while a send is still
		// running starts nothing.
		if (sendTask == null || sendTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
			sendTask = new SendTask(recipients, subjectView.getText().toString().trim(), body);
			sendTask.execute();
		}
	}

	public class SendTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<String>> {
		public List<String> recipients;
		public String subject;
		public String body;

		public SendTask(List<String> recipients, String subject, String body) {
			this.recipients = recipients;
			this.subject = subject;
			this.body = body;
		}

		@Override
		public ForumApi.ApiResult<String> doInBackground(Void... params) {
			try {
				if (conversationId != null) {
					return appContext.forumManager.replyConversation(moduleId, conversationId, body);
				}
				return appContext.forumManager.newConversation(moduleId, recipients, subject, body);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumApi.ApiResult<String> result) {
			// A screen already closing gets no result and no toast.
			if (isFinishing()) return;
			if (result != null && result.success) {
				setResult(RESULT_FIRST_USER);
				finish();
			} else {
				// The forum's own message is shown when present; null or empty falls back to the
				// standard text.
				String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
				Toast.makeText(ForumNewConversationActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
