/*
 * Reads the module id from the intent and, on each button click, starts a SignInTask with the
 * typed user name and password. The task hides the old error and disables the button, calls
 * forumManager.signIn with the module id, then re-enables the button. On failure it shows a
 * message in the error line; on success it sets RESULT_OK and closes. The inner task reads the
 * activity's fields (appContext, moduleId, errorText) directly, so they must be set in onCreate
 * before any click.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.helper.ForumApi;
import app.model.ForumAccount;
import common.BackgroundTask;
import tiphu.com.monngon.R;

/**
 * Signs in to the forum module ARG_MODULE_ID with a user name and password (ForumApi keeps the login for
 * the next start) and returns RESULT_OK once signed in.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameText;
    public EditText passwordText;
    public TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in_activity);
        setTitle(R.string.sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // Falls back to 0 when the extra is missing; the value is passed to signIn unchanged.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        userNameText = findViewById(R.id.forum_sign_in_user_name);
        passwordText = findViewById(R.id.forum_sign_in_password);
        errorText = findViewById(R.id.forum_sign_in_error);
        // The user name is trimmed but the password is not, so spaces inside or around a password
        // are kept.
        findViewById(R.id.forum_sign_in_button).setOnClickListener(v -> new SignInTask(userNameText.getText().toString().trim(), passwordText.getText().toString()).execute());
    }

    /**
     * Holds the credentials read at click time, so later edits to the fields do not change a
     * request already started.
     */
    public class SignInTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<ForumAccount>> {
        public final String userName;
        public final String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            errorText.setVisibility(View.GONE);
            // The button stays disabled until onPostExecute, so a second click cannot start
            // another task while this one runs.
            findViewById(R.id.forum_sign_in_button).setEnabled(false);
        }

        @Override
        public ForumApi.ApiResult<ForumAccount> doInBackground(Void... params) {
            // The sign-in request; the returned ApiResult's success flag and message decide what
            // onPostExecute does.
            return appContext.forumManager.signIn(moduleId, userName, password);
        }

        @Override
        public void onPostExecute(ForumApi.ApiResult<ForumAccount> result) {
            // Re-enabled for both outcomes so the user can try again after a failure.
            findViewById(R.id.forum_sign_in_button).setEnabled(true);
            if (!result.success) {
                // A result with no message shows the generic standard_error_message text instead.
                errorText.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            // Lets the caller tell a completed sign-in from a back press, which leaves the default
            // result.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
