package com.appyet.metadata;

/**
 * The theme colours of metadata.json, as "#RRGGBB" strings.
 */
public class MetadataTheme {
	public String ActionBarBgColor = "#2E7D32";
	public String FloatActionButtonBgColor = "#FF8F00";
}
