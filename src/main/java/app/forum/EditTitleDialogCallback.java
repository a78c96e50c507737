/*
 * Handles the buttons of the edit-title dialog. Cancel keeps the default behaviour. Submit posts
 * an EditTitleTextValidator to the UI thread to check the entered title, and any exception thrown
 * while posting is logged instead of propagated.
 */
package app.forum;

import dialogs.CustomDialog;
import util.ErrorLogger;

public class EditTitleDialogCallback extends CustomDialog.Callback {
    public final EditTitleDialogRunnable runnable;

    public EditTitleDialogCallback(EditTitleDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onNegative(CustomDialog dialog) {
        super.onNegative(dialog);
    }

    @Override
    public void onPositive(CustomDialog dialog) {
        super.onPositive(dialog);
        try {
            runnable.fragment.getActivity().runOnUiThread(new EditTitleTextValidator(this,
                    dialog));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
