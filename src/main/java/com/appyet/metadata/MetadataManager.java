/*
 * Scans the ModuleWebs list of the given Metadata for the entry with a matching Guid. It returns
 * null when nothing matches, including when guid is null.
 */
package com.appyet.metadata;

/**
 * Looks up the per-module parts of metadata.json.
 */
public class MetadataManager {
	private final Metadata metadata;

	public MetadataManager(Metadata metadata) {
		this.metadata = metadata;
	}

	public MetadataModuleWeb getModuleWeb(String guid) {
		for (MetadataModuleWeb moduleWeb : metadata.ModuleWebs) {
			if (moduleWeb.Guid != null && moduleWeb.Guid.equals(guid)) return moduleWeb;
		}
		return null;
	}
}
