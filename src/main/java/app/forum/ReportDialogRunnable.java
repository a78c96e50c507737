/*
 * Shows a dialog where the user writes a report about a target, but only when the fragment can
 * resolve a report target for the stored id. The dialog's submit button leads to
 * ReportDialogCallback, which reads this object's fragment and id.
 */
package app.forum;

import tiphu.com.monngon.R;

import dialogs.CustomDialog;
import dialogs.DialogTheme;

public class ReportDialogRunnable implements Runnable {
    public final ForumTopicMenuFragment fragment;
    public final String targetId;

    @Override
    public void run() {
        // With no resolved target there is nothing to report on, so no dialog opens.
        if (ForumTopicMenuFragment.findReportTarget(fragment, targetId) == null) {
            return;
        }

        new CustomDialog.Builder(fragment.getActivity())
                .title(R.string.report)
                .customView(R.layout.forum_report_dialog_edittext, false)
                .positiveText(R.string.submit)
                .callback(new ReportDialogCallback(this))
                .negativeText(R.string.cancel)
                .theme(DialogTheme.DARK)
                .show();
    }

    public ReportDialogRunnable(ForumTopicMenuFragment fragment, String targetId) {
        this.fragment = fragment;
        this.targetId = targetId;
    }
}
