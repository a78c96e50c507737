package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.ForumModule;

/**
 * The user's settings, kept in SharedPreferences. The display values are read once and again on
 * {@link #reload()}; the others are read when asked.
 */
public class AppSettings {
	public enum ClassicStyle {
		ClassicSimple,
		ClassicRich
	}

	public enum IconSize {
		Small
	}

	public static final String KEY_DARK_THEME = "DarkTheme";
	public static final String KEY_CLASSIC_STYLE = "ClassicStyle";
	public static final String KEY_THUMB_SHAPE = "ThumbShape";
	public static final String KEY_TAB_EDITING = "TabEditing";
	public static final String KEY_FORUM_PAGE_SIZE = "ForumPageSize";
	public static final String KEY_FORUM_LAYOUT_MODE = "ForumLayoutMode";

	private final SharedPreferences preferences;
	private ClassicStyle classicStyle;
	private int thumbShape;

	public AppSettings(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		reload();
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public void reload() {
		try {
			classicStyle = ClassicStyle.valueOf(preferences.getString(KEY_CLASSIC_STYLE, ClassicStyle.ClassicRich.name()));
		} catch (IllegalArgumentException e) {
			classicStyle = ClassicStyle.ClassicRich;
		}
		thumbShape = preferences.getInt(KEY_THUMB_SHAPE, 0);
	}

	public boolean isDarkTheme() {
		return preferences.getBoolean(KEY_DARK_THEME, false);
	}

	public ClassicStyle getClassicStyle() {
		return classicStyle;
	}

	/** 1 draws thumbnails as circles, anything else with rounded corners. */
	public int getThumbShape() {
		return thumbShape;
	}

	public boolean isTabEditingEnabled() {
		return preferences.getBoolean(KEY_TAB_EDITING, true);
	}

	/** Posts per forum page, always above 0. */
	public int getForumPageSize() {
		return Math.max(1, preferences.getInt(KEY_FORUM_PAGE_SIZE, 20));
	}

	/** The forum list's search: 1 as a menu item, 2 as a field under the action bar. */
	public int getMode() {
		return preferences.getInt(KEY_FORUM_LAYOUT_MODE, 1);
	}

	/** The login saved for a forum module, with which ForumApi signs in again; null when signed out. */
	public String getLoginUrl(ForumModule module) {
		return preferences.getString("LoginUrl" + module.moduleId, null);
	}

	public void setLoginUrl(ForumModule module, String loginUrl) {
		preferences.edit().putString("LoginUrl" + module.moduleId, loginUrl).apply();
	}

	public String getLoginPost(ForumModule module) {
		return preferences.getString("LoginPost" + module.moduleId, null);
	}

	public void setLoginPost(ForumModule module, String loginPost) {
		preferences.edit().putString("LoginPost" + module.moduleId, loginPost).apply();
	}

	/** The forum API key and secret of a module, if the user has set them. */
	public String getApiKey(ForumModule module) {
		return preferences.getString("ApiKey" + module.moduleId, null);
	}

	public String getApiSecret(ForumModule module) {
		return preferences.getString("ApiSecret" + module.moduleId, null);
	}
}
