package util;

import android.content.Context;

/**
 * Shows a module name in the user's language: a string resource named "module_" plus the name
 * (lower case, letters and digits) replaces it when there is one.
 */
public final class NameLocalizer {
	private NameLocalizer() {
	}

	public static String localize(Context context, String name) {
		if (name == null) return null;
		String key = "module_" + name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "_");
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : name;
	}
}
