package common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints the icon of a menu item with a colour resource, so it reads on the action bar.
 */
public final class MenuItemTinter {
	private MenuItemTinter() {
	}

	public static void tint(Context context, MenuItem item, int colorResId) {
		if (item == null || item.getIcon() == null) return;
		Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
		DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
		item.setIcon(icon);
	}
}
