/*
 * Shows a bottom sheet dialog that opens fully expanded, is no wider than the shorter screen side
 * or a width dimension, and tints the navigation bar to match the sheet in the light or dark
 * theme. While the dialog is built, its window is made non-focusable and takes the activity's
 * system UI flags. The show listener then makes the window focusable again, then sizes and expands
 * the sheet. Cancelling the sheet is passed on to an optional dismiss listener.
 */
package app.hometab;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.appyet.context.ApplicationContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import tiphu.com.monngon.R;

public class AppBottomSheetFragment extends BottomSheetDialogFragment {

	public ApplicationContext appContext;
    /**
     * When false, the dialog window does not dim the content behind it. It is read only in
     * onCreateDialog, so it must be set before the dialog is created.
     */
    public boolean focusable = true;

    public DialogInterface.OnDismissListener dismissListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getContext().getApplicationContext();
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This is the only place the listener is called in this class, so it hears cancellation
        // but not other ways the dialog is closed.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!focusable) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        applyImmersiveFlag(dialog);

        // Sheet width: the smaller screen side, capped by the max width dimension
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For a 1080x2340 screen this starts at 1080. A dimension of 600px then gives 600, while a
        // dimension above 1080 leaves 1080.
        int width = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.menu_bottom_sheet_max_width);
        if (maxWidth <= width) {
            width = maxWidth;
        }

		Window window = dialog.getWindow();
        // setNavigationBarColor only takes effect when the window draws the system bar
        // backgrounds, so this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (appContext.themeManager.isDarkTheme()) {
			window.setNavigationBarColor(getResources().getColor(R.color.bottomsheet_background_dark));
		} else {
			window.setNavigationBarColor(getResources().getColor(R.color.bottomsheet_background_light));
		}

        final int sheetWidth = width;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dia) {
                // The window was made non-focusable before showing. Clearing that flag here lets
                // the sheet take input once it is on screen.
                updateLayoutAfterShow(AppBottomSheetFragment.this, dialog);
                final FrameLayout bottomSheet = dialog.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Skipping the collapsed state and forcing expanded makes the sheet open at full
                // height, with no peek height in between.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // The width is applied once the window is showing. A width of zero or less falls
                // back to full width.
                dialog.getWindow().setLayout(sheetWidth > 0 ? sheetWidth : WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().setCanceledOnTouchOutside(true);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public final void applyImmersiveFlag(Dialog dialog) {
        // Must run before the dialog is shown, because clearImmersiveFlag undoes it from the show
        // listener. The activity's system UI visibility is copied onto the dialog's decor view.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility());
    }

    public static void updateLayoutAfterShow(AppBottomSheetFragment fragment, Dialog dialog) {
        fragment.clearImmersiveFlag(dialog);
    }

    public final void clearImmersiveFlag(Dialog dialog) {
        // Clearing the flag alone only changes the local attributes. updateViewLayout pushes them
        // to the window manager for the decor view that is already attached.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .updateViewLayout(getDialog().getWindow().getDecorView()
                        , getDialog().getWindow().getAttributes());
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogLight;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

}
