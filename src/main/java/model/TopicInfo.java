/*
 * Holds one topic's fields as public, mutable members with no logic; strings and dates stay null
 * until set.
 */
package model;

import java.util.Date;

/**
 * A topic as a topic list gets it from the server.
 */
public class TopicInfo {
	public String forumId;
	public String topicId;
	public String title;
	public String forumTitle;
	public String authorId;
	public String authorName;
	public String ownerId;
	public String ownerName;
	public String avatarUrl;
	public String shortContent;
	public String lastPosterName;
	public String lastPostId;
	public String firstPostId;
	public String lastPostAuthor;
	public String lastPostUser;
	public Date lastPostTime;
	public Date createdDate;
	public Date lastPostDate;
	/**
	 * Primitive counters and flags, so a topic whose count was never set reads as zero and its
	 * flags as false.
	 */
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public boolean closed;
	public boolean read;
	public boolean subscribed;
	public boolean isHidden;
	public boolean pinnedFlag;
	public boolean announcementFlag;
}
