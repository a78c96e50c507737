/*
 * Handles the buttons of the report dialog. Cancel keeps the default behaviour. Submit posts a
 * ReportTextValidator to the UI thread to check the report text, and any exception thrown while
 * posting is logged instead of propagated.
 */
package app.forum;

import dialogs.CustomDialog;
import util.ErrorLogger;

public class ReportDialogCallback extends CustomDialog.Callback {
    public final ReportDialogRunnable runnable;

    public ReportDialogCallback(ReportDialogRunnable runnable) {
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
            runnable.fragment.getActivity()
                    .runOnUiThread(new ReportTextValidator(this, dialog));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
