package com.appyet.context;

import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.card.MaterialCardView;

import util.ColorUtils;

/**
 * The app's look: dark or light as the settings say, and the colours of metadata.json's theme.
 */
public class ThemeManager {
	private final AppSettings settings;
	private final MetadataTheme theme;

	public ThemeManager(AppSettings settings, MetadataTheme theme) {
		this.settings = settings;
		this.theme = theme;
	}

	public boolean isDarkTheme() {
		return settings.isDarkTheme();
	}

	/** The theme colours as "#RRGGBB" strings (ActionBarBgColor, FloatActionButtonBgColor). */
	public MetadataTheme getTheme() {
		return theme;
	}

	/** The action bar colour. */
	public int getPrimaryColor() {
		return Color.parseColor(theme.ActionBarBgColor);
	}

	/** The floating button colour, also used for marks such as stars and progress. */
	public int getAccentColor() {
		return Color.parseColor(theme.FloatActionButtonBgColor);
	}

	public int getSecondaryColor() {
		return isDarkTheme() ? Color.rgb(0xBD, 0xBD, 0xBD) : Color.rgb(0x75, 0x75, 0x75);
	}

	public int getProgressColor() {
		return getAccentColor();
	}

	public int getGroupBarColor() {
		return getPrimaryColor();
	}

	public int getBadgeBackgroundColor() {
		return getAccentColor();
	}

	public int getBadgeTextColor() {
		return ColorUtils.getContrastColor(getAccentColor());
	}

	/** The background of a card. */
	public int getBadgeColor() {
		return isDarkTheme() ? Color.rgb(0x30, 0x30, 0x30) : Color.WHITE;
	}

	public int getBorderColor() {
		return isDarkTheme() ? Color.rgb(0x42, 0x42, 0x42) : Color.rgb(0xE0, 0xE0, 0xE0);
	}

	/**
	 * Colours a feed row: read items dimmed, unread ones in full, on a dark or light card. The views
	 * may be null.
	 */
	public void applyItemStyle(boolean isRead, TextView title, TextView pubDate, TextView snippet, TextView podcastText,
			TextView subtitle, TextView extra1, TextView extra2, TextView extra3, MaterialCardView card, RelativeLayout frame,
			String displayMode) {
		boolean dark = isDarkTheme();
		int titleColor = dark ? (isRead ? Color.rgb(0x9E, 0x9E, 0x9E) : Color.WHITE) : (isRead ? Color.rgb(0x75, 0x75, 0x75) : Color.rgb(0x21, 0x21, 0x21));
		int textColor = getSecondaryColor();
		if (title != null) title.setTextColor(titleColor);
		for (TextView view : new TextView[]{pubDate, snippet, podcastText, subtitle, extra1, extra2, extra3}) {
			if (view != null) view.setTextColor(textColor);
		}
		if (card != null) card.setCardBackgroundColor(getBadgeColor());
		if (frame != null) frame.setBackgroundColor(getBadgeColor());
	}
}
