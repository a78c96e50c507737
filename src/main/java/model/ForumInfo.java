/*
 * Plain public fields of one sub-forum, with no behaviour of its own.
 */
package model;

/**
 * A sub-forum.
 */
public class ForumInfo {
	public String forumId;
	public String parentId;
	public String forumName;
	public String description;
	public String iconUrl;
	public boolean isLeaf;
	public boolean isRead;
}
