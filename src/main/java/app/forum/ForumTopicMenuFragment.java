/*
 * Adds topic actions to the options menu of the screen it sits on, and carries them out.
 * Everything reads the open topic from the shared forum session, not from arguments.
 * onCreateOptionsMenu shows items according to the module's sign-in and moderation rights and the
 * topic's flags. onOptionsItemSelected hands each choice to a dialog runnable or a confirm
 * listener. The background tasks call the forum manager, write their outcome back into the session
 * topic, and report through showResult.
 */
package app.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.forum.data.ForumTopicData;
import app.helper.ForumApi;
import app.model.ForumModule;
import common.BackgroundTask;
import models.ForumTopic;
import tiphu.com.monngon.R;
import util.ErrorLogger;

/**
 * The open topic's own menu, added beside ForumThreadFragment: edit the title and delete (for a
 * moderator), report (for a signed-in member). It builds the dialogs and runs their tasks.
 */
public class ForumTopicMenuFragment extends Fragment {

    public ApplicationContext appContext;
    public Long moduleId;
    public ForumModule module;

    /**
     * The topic a report for targetId is about, or null once it is no longer the open topic or is
     * deleted.
     */
    public static Object findReportTarget(ForumTopicMenuFragment fragment, String targetId) {
        // Read at call time, so a report dialog left open after the user moved on, or after the
        // topic was deleted, finds no target.
        ForumTopicData topic = fragment.appContext.forumSession.currentTopic;
        if (topic == null || topic.isDeleted || !TextUtils.equals(topic.topicId, targetId)) {
            return null;
        }
        return topic;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        module = appContext.forumManager.getForumModule(moduleId);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forum_topic_menu, menu);
        ForumTopicData topic = appContext.forumSession.currentTopic;
        // A moderator needs a current topic, a signed-in module and moderation rights. Because
        // moderator is false whenever topic is null, the next line can read topic.canDelete
        // without a null check.
        boolean moderator = topic != null && module.isLoggedIn() && module.canModerate();
        menu.findItem(R.id.menu_edit_title).setVisible(moderator);
        menu.findItem(R.id.menu_delete_topic).setVisible(moderator && topic.canDelete && !topic.isDeleted);
        // Reporting needs only a current topic and a sign-in.
        menu.findItem(R.id.menu_report).setVisible(topic != null && module.isLoggedIn());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ForumTopicData topic = appContext.forumSession.currentTopic;
        // With no open topic none of these items applies, so the choice passes to the default
        // handling.
        if (topic == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.menu_edit_title:
                new EditTitleDialogRunnable(this, topic.topicId, topic).run();
                return true;
            case R.id.menu_report:
                new ReportDialogRunnable(this, topic.topicId).run();
                return true;
            case R.id.menu_delete_topic:
                // One listener serves both buttons, so it must tell OK from Cancel by the button
                // it receives.
                ConfirmClickListener listener = new ConfirmClickListener(this, topic);
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.delete_topic_confirm)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener)
                        .show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showResult(boolean success, String message, int successMessage) {
        // getString needs an attached fragment, so once this fragment is detached no toast is
        // shown at all, on success or failure.
        if (!isAdded()) {
            return;
        }
        if (!success) {
            // A failure shows the server's message, or the generic error when there is none or the
            // call threw.
            Toast.makeText(appContext, TextUtils.isEmpty(message) ? getString(R.string.standard_error_message) : message,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(appContext, successMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the topic a new title; the thread's title follows.
     */
    public class EditTitleTask extends BackgroundTask<Void, Void, ForumApi.ForumTopicResult> {
        public final String targetId;
        public final String newTitle;

        public EditTitleTask(String targetId, String newTitle) {
            this.targetId = targetId;
            this.newTitle = newTitle;
        }

        @Override
        public ForumApi.ForumTopicResult doInBackground(Void... params) {
            try {
                return appContext.forumManager.renameTopic(moduleId, targetId, newTitle);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ForumTopicResult result) {
            // A null result, which comes from an exception, counts as failure.
            boolean success = result != null && result.success;
            if (success) {
                // The session topic is renamed even if this fragment is gone, as long as it is
                // still the topic that was renamed.
                ForumTopicData topic = appContext.forumSession.currentTopic;
                if (topic != null && TextUtils.equals(topic.topicId, targetId)) {
                    topic.title = newTitle;
                }
                if (isAdded()) {
                    // The thread fragment lives in the same fragment manager under this tag and
                    // reads its title from the session topic just updated.
                    Fragment thread = getParentFragmentManager().findFragmentByTag("ForumThreadFragment");
                    if (thread instanceof ForumThreadFragment) {
                        ((ForumThreadFragment) thread).setActionBarTitle();
                    }
                }
            }
            showResult(success, result == null ? null : result.message, R.string.edit_title_success_msg);
        }
    }

    /**
     * Sends a report with its reason to the forum's moderators.
     */
    public class ReportTask extends BackgroundTask<Void, Void, ForumApi.ForumActionResult> {
        public final String targetId;
        public final String reason;

        public ReportTask(String targetId, String reason) {
            this.targetId = targetId;
            this.reason = reason;
        }

        @Override
        public ForumApi.ForumActionResult doInBackground(Void... params) {
            try {
                return appContext.forumManager.reportTopic(moduleId, targetId, reason);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ForumActionResult result) {
            // A report changes nothing locally; only the outcome is shown.
            showResult(result != null && result.success, result == null ? null : result.message,
                    R.string.report_success_msg);
        }
    }

    /**
     * The confirmed action: deletes the topic and closes its screen.
     */
    public class TopicActionTask extends BackgroundTask<Void, Void, ForumApi.ForumTopicResult> {
        public final ForumTopic topic;

        public TopicActionTask(ForumTopic topic) {
            this.topic = topic;
        }

        @Override
        public ForumApi.ForumTopicResult doInBackground(Void... params) {
            try {
                // Only the topic's id is taken from the topic passed in.
                return appContext.forumManager.deleteTopic(moduleId, topic.topicId, 1, 1, null);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ForumTopicResult result) {
            boolean success = result != null && result.success;
            // Shown before the back stack pops, while this fragment is still attached.
            showResult(success, result == null ? null : result.message, R.string.delete_topic_success_msg);
            if (success) {
                ForumTopicData current = appContext.forumSession.currentTopic;
                if (current != null && TextUtils.equals(current.topicId, topic.topicId)) {
                    // Marking the session topic deleted hides the delete item and makes
                    // findReportTarget return null for it.
                    current.isDeleted = true;
                }
                if (isAdded()) {
                    // Pops the top entry of the manager holding this fragment, which closes the
                    // deleted topic's screen.
                    getParentFragmentManager().popBackStack();
                }
            }
        }
    }
}
