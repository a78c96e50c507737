/*
 * Plain bean that ties a module to a remote forum's forum id and topic id, both kept as strings,
 * and to a page index.
 */
package com.appyet.data;

/**
 * A forum topic the user has opened, kept in the local database: the page last viewed.
 */
public class ForumTopic {
	private Long forumTopicId;
	private Long moduleId;
	private String apiForumId;
	private String apiTopicId;
	/**
	 * Because this is an int, a new record starts at page index 0 until a value is set.
	 */
	private int lastPageIndex;

	public Long getForumTopicId() { return forumTopicId; }
	public void setForumTopicId(Long forumTopicId) { this.forumTopicId = forumTopicId; }
	public Long getModuleId() { return moduleId; }
	public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
	public String getApiForumId() { return apiForumId; }
	public void setApiForumId(String apiForumId) { this.apiForumId = apiForumId; }
	public String getApiTopicId() { return apiTopicId; }
	public void setApiTopicId(String apiTopicId) { this.apiTopicId = apiTopicId; }
	public int getLastPageIndex() { return lastPageIndex; }
	public void setLastPageIndex(int lastPageIndex) { this.lastPageIndex = lastPageIndex; }
}
