/*
 * A show listener for the edit-title dialog that does nothing when the dialog appears. It stores
 * the runnable but never reads it.
 */
package app.forum;

import android.content.DialogInterface;

public class EmptyOnShowListener implements DialogInterface.OnShowListener {
    public final EditTitleDialogRunnable runnable;

    public EmptyOnShowListener(EditTitleDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
