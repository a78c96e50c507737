/*
 * Checks the report text entered in the dialog. Blank text marks the field as required; otherwise
 * the fragment's ReportTask starts for the target id with the trimmed text.
 */
package app.forum;

import android.text.TextUtils;
import android.widget.EditText;

import com.just.agentweb.R;

import dialogs.CustomDialog;

public class ReportTextValidator implements Runnable {
    public final ReportDialogCallback callback;
    public final CustomDialog dialog;

    public ReportTextValidator(ReportDialogCallback callback, CustomDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        EditText field = dialog.findViewById(R.id.text);
        String text = field.getText().toString().trim();

        // Input of only whitespace trims to empty and is rejected, for example "   ".
        if (TextUtils.isEmpty(text)) {
            field.setError(callback.runnable.fragment.getString(tiphu.com.monngon.R.string.required));
        } else {
            // Clears any error left on the field by an earlier empty submit.
            field.setError(null);
            callback.runnable.fragment.new ReportTask(callback.runnable.targetId, text).execute();
        }
    }
}
