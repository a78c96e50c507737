/*
 * Holds one module entry of metadata.json. Fields missing from the JSON keep these defaults, so a
 * module starts out added.
 */
package com.appyet.metadata;

/**
 * One module of metadata.json.
 */
public class MetadataModule {
	public long ModuleId;
	public String Name;
	public String Type;
	public String Icon;
	public String Guid;
	public String Url;
	public String Layout;
	public boolean IsTab;
	public boolean IsAdded = true;
}
