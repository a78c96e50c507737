package util;

import android.graphics.Color;

/**
 * Colour helpers for text and icons drawn on a coloured bar.
 */
public final class ColorUtils {
	private ColorUtils() {
	}

	/** White on a dark background, black on a light one. */
	public static int getContrastColor(int backgroundColor) {
		double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
				+ 0.114 * Color.blue(backgroundColor)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The contrast colour of a "#RRGGBB" background. */
	public static int getContrastColor(String backgroundColor) {
		return getContrastColor(Color.parseColor(backgroundColor));
	}
}
