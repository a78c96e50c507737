/*
 * Handles the buttons of a topic-action confirmation dialog. Only the positive button acts: it
 * posts a RunTaskOnUiThread, which runs the fragment's TopicActionTask for the stored topic.
 */
package app.forum;

import android.content.DialogInterface;

import models.ForumTopic;

public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final ForumTopicMenuFragment fragment;
    public final ForumTopic topic;

    public ConfirmClickListener(ForumTopicMenuFragment fragment, ForumTopic topic) {
        this.fragment = fragment;
        this.topic = topic;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative and neutral presses fall through and do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.getActivity().runOnUiThread(new RunTaskOnUiThread(this));
        }
    }
}
