/*
 * Reads the module id from the intent and, on each button click, starts a SignUpTask with the
 * typed user name, password and email. In the background the task loads the module's config if it
 * has none yet. It then answers with a sign_up_not_allowed message when the module reports sign up
 * as off, and otherwise calls forumManager.signUp. A config load that throws and a refused sign up
 * both come back as an ApiResult that carries only a message. onPostExecute shows the message of
 * any unsuccessful result; a successful one sets RESULT_OK and closes the screen.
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
import app.model.ForumModule;
import common.BackgroundTask;
import tiphu.com.monngon.R;

/**
 * Registers a new account on the forum module ARG_MODULE_ID where the forum allows sign up (ForumApi keeps
 * its login) and returns RESULT_OK once signed in.
 */
public class ForumSignUpActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameText;
    public EditText emailText;
    public EditText passwordText;
    public TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_up_activity);
        setTitle(R.string.sign_up);
        appContext = (ApplicationContext) getApplicationContext();
        // Falls back to 0 when the extra is missing; the same id is used for the module lookup,
        // the config load and signUp.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        userNameText = findViewById(R.id.forum_sign_up_user_name);
        emailText = findViewById(R.id.forum_sign_up_email);
        passwordText = findViewById(R.id.forum_sign_up_password);
        errorText = findViewById(R.id.forum_sign_up_error);
        // The user name and email are trimmed but the password is not. The arguments follow the
        // constructor's order: user name, password, email.
        findViewById(R.id.forum_sign_up_button).setOnClickListener(v -> new SignUpTask(userNameText.getText().toString().trim(), passwordText.getText().toString(), emailText.getText().toString().trim()).execute());
    }

    /**
     * Holds the values read at click time, so later edits to the fields do not change a request
     * already started.
     */
    public class SignUpTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<ForumAccount>> {
        public final String userName;
        public final String password;
        public final String email;

        public SignUpTask(String userName, String password, String email) {
            this.userName = userName;
            this.password = password;
            this.email = email;
        }

        @Override
        public void onPreExecute() {
            // Clears the error from an earlier attempt before the new one runs.
            errorText.setVisibility(View.GONE);
        }

        @Override
        public ForumApi.ApiResult<ForumAccount> doInBackground(Void... params) {
            ForumModule module = appContext.forumManager.getForumModule(moduleId);
            try {
                // loadConfig runs only while module.config is still null, and always before
                // isSignUpEnabled is asked.
                if (module.config == null) appContext.forumManager.loadConfig(moduleId);
            } catch (Exception ex) {
                // An exception from the config load becomes a result whose message is the
                // exception's message. If that message is null, onPostExecute shows the generic
                // error instead.
                ForumApi.ApiResult<ForumAccount> result = new ForumApi.ApiResult<>();
                result.message = ex.getMessage();
                return result;
            }
            // Refused here, before any signUp request is sent, when the module says sign up is not
            // enabled.
            if (!module.isSignUpEnabled()) {
                ForumApi.ApiResult<ForumAccount> result = new ForumApi.ApiResult<>();
                result.message = getString(R.string.sign_up_not_allowed);
                return result;
            }
            return appContext.forumManager.signUp(moduleId, userName, password, email);
        }

        @Override
        public void onPostExecute(ForumApi.ApiResult<ForumAccount> result) {
            if (!result.success) {
                // A result with no message, such as a config exception without one, shows
                // standard_error_message.
                errorText.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            // Reached only when signUp reported success.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
