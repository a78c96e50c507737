/*
 * Builds and shows the dialog for renaming a forum topic, with the field prefilled with the
 * topic's current title. The dialog's callback and show listener keep this object, so the
 * validator can reach the fragment and target id through it on submit.
 */
package app.forum;

import android.widget.EditText;

import tiphu.com.monngon.R;

import dialogs.CustomDialog;
import dialogs.DialogTheme;
import models.ForumTopic;

public class EditTitleDialogRunnable implements Runnable {
    public final ForumTopicMenuFragment fragment;
    public final String targetId;
    public final ForumTopic topic;

    public EditTitleDialogRunnable(ForumTopicMenuFragment fragment, String targetId, ForumTopic topic) {
        this.fragment = fragment;
        this.targetId = targetId;
        this.topic = topic;
    }

    @Override
    public void run() {
        CustomDialog dialog = new CustomDialog.Builder(fragment.getActivity())
                .title(R.string.edit_title)
                .customView(R.layout.forum_moderate_edit_topic_title_edittext, false)
                .positiveText(R.string.submit)
                .onShow(new EmptyOnShowListener(this))
                .callback(new EditTitleDialogCallback(this))
                .negativeText(R.string.cancel)
                .theme(DialogTheme.DARK)
                .build();

        // Set the value of the title of the topic
        EditText field = dialog.getCustomView().findViewById(com.just.agentweb.R.id.text);
        // Prefilling lets the user edit the title instead of retyping it. Submitting it unchanged
        // sends the current title, trimmed.
        field.setText(topic.title);
        dialog.show();
    }
}
