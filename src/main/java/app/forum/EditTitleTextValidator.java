/*
 * Checks the title typed into the edit dialog. If the trimmed text is non-blank, it starts the
 * fragment's EditTitleTask for the target id with that text; otherwise the field is flagged as
 * required.
 */
package app.forum;

import android.text.TextUtils;
import android.widget.EditText;

import com.just.agentweb.R;

import dialogs.CustomDialog;

public class EditTitleTextValidator implements Runnable {
    public final EditTitleDialogCallback callback;
    public final CustomDialog dialog;

    public EditTitleTextValidator(EditTitleDialogCallback callback, CustomDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        EditText field = dialog.findViewById(R.id.text);
        // Trimming first means input of only spaces counts as empty: "   " becomes "" and is
        // rejected.
        String text = field.getText().toString().trim();

        if (TextUtils.isEmpty(text)) {
            field.setError(callback.runnable.fragment.getString(tiphu.com.monngon.R.string.required));
        } else {
            // Clears any error left on the field by an earlier empty submit.
            field.setError(null);
            callback.runnable.fragment.new EditTitleTask(callback.runnable.targetId, text).execute();
        }
    }
}
