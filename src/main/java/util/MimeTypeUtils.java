package util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type of a file from its extension, or null when it is unknown.
 */
public final class MimeTypeUtils {
	private MimeTypeUtils() {
	}

	public static String getMimeType(String path) {
		int dot = path == null ? -1 : path.lastIndexOf('.');
		if (dot < 0 || dot == path.length() - 1) return null;
		String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
