package app.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.appyet.context.ApplicationContext;

/**
 * Gives an activity the app's theme: the window background dark or light, as the settings say.
 */
public final class ThemeHelper {
	private ThemeHelper() {
	}

	public static void applyTheme(Activity activity) {
		if (activity == null) return;
		ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(app.themeManager.isDarkTheme() ? Color.rgb(0x21, 0x21, 0x21) : Color.WHITE));
	}
}
