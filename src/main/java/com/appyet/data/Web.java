package com.appyet.data;

/**
 * The page of a web module: a "Link" web loads its data as the URL, any other type a bundled asset page.
 */
public class Web {
	private Long moduleId;
	private String guid;
	private String type;
	private String data;

	public Long getModuleId() { return moduleId; }
	public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
