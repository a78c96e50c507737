/*
 * Builds an AppCompat alert dialog from a Builder's title, inflated layout, button texts, show
 * listener and theme, and routes both button clicks to one Callback. Once the dialog is shown, the
 * positive button's click handling is replaced: the callback runs first, and the dialog closes
 * only when no text view in the custom view carries an error. A callback can therefore validate
 * fields by setting errors on them. The negative button keeps the standard handling and closes
 * after its callback.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import tiphu.com.monngon.R;

/**
 * A dialog with a title, a view of its own and positive/negative buttons whose clicks go to a
 * {@link Callback}. Made with {@link Builder}.
 */
public class CustomDialog extends AlertDialog {
	private View customView;
	private Callback callback;

	protected CustomDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public View getCustomView() {
		return customView;
	}

	/** The positive button keeps the dialog open while a field of its view shows an error (a failed check). */
	@Override
	public void show() {
		// Buttons exist only once the dialog is shown, so the listener can be swapped only after
		// this call.
		super.show();
		Button positive = getButton(BUTTON_POSITIVE);
		if (positive != null && callback != null) {
			// Replaces the listener AlertDialog installed, which would otherwise dismiss after
			// every click.
			positive.setOnClickListener(v -> {
				callback.onPositive(this);
				if (!showsError(customView)) dismiss();
			});
		}
	}

	/**
	 * Searches the tree depth first; a null view, as when no custom view was set, counts as no
	 * error.
	 */
	private static boolean showsError(View view) {
		if (view instanceof TextView) return ((TextView) view).getError() != null;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsError(((ViewGroup) view).getChildAt(i))) return true;
			}
		}
		return false;
	}

	/** Receives the button clicks; each method does nothing unless overridden. */
	public abstract static class Callback {
		public void onPositive(CustomDialog dialog) {
		}

		public void onNegative(CustomDialog dialog) {
		}
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private int customViewRes;
		private boolean wrapInScrollView;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private DialogInterface.OnShowListener onShowListener;
		private Callback callback;
		private DialogTheme theme = DialogTheme.LIGHT;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder title(int titleRes) {
			title = context.getText(titleRes);
			return this;
		}

		public Builder customView(int layoutRes, boolean wrapInScrollView) {
			customViewRes = layoutRes;
			this.wrapInScrollView = wrapInScrollView;
			return this;
		}

		public Builder positiveText(int textRes) {
			positiveText = context.getText(textRes);
			return this;
		}

		public Builder negativeText(int textRes) {
			negativeText = context.getText(textRes);
			return this;
		}

		public Builder onShow(DialogInterface.OnShowListener listener) {
			onShowListener = listener;
			return this;
		}

		public Builder callback(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Builder theme(DialogTheme theme) {
			this.theme = theme;
			return this;
		}

		public CustomDialog build() {
			final CustomDialog dialog = new CustomDialog(context,
					theme == DialogTheme.DARK ? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_AppCompat_Light_Dialog_Alert);
			dialog.setTitle(title);
			dialog.callback = callback;
			// A layout id of 0 means no custom view was requested.
			if (customViewRes != 0) {
				dialog.customView = LayoutInflater.from(dialog.getContext()).inflate(customViewRes, null);
				if (wrapInScrollView) {
					ScrollView scroll = new ScrollView(dialog.getContext());
					// The inflated view stays in customView, so getCustomView and the error check
					// see the form itself, not the scroll wrapper.
					scroll.addView(dialog.customView);
					dialog.setView(scroll);
				} else {
					dialog.setView(dialog.customView);
				}
			}
			if (positiveText != null) {
				// Still used when no callback was given, since show then leaves this listener in
				// place.
				dialog.setButton(BUTTON_POSITIVE, positiveText, (d, which) -> {
					if (callback != null) callback.onPositive(dialog);
				});
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, (d, which) -> {
					if (callback != null) callback.onNegative(dialog);
				});
			}
			if (onShowListener != null) dialog.setOnShowListener(onShowListener);
			return dialog;
		}

		public CustomDialog show() {
			CustomDialog dialog = build();
			dialog.show();
			return dialog;
		}
	}
}
