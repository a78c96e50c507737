package common;

import android.graphics.Color;

/**
 * Lighter and darker shades of a colour, e.g. for a pressed button.
 */
public final class ColorShades {
	private ColorShades() {
	}

	/** The colour with each channel reduced by the given fraction (0 to 1). */
	public static int darken(int color, double fraction) {
		double factor = 1 - fraction;
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
				(int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
	}
}
