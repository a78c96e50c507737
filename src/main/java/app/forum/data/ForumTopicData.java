package app.forum.data;

import java.util.Date;

import models.ForumTopic;

/**
 * A row of a topic list (a topic or a sub-forum), and the topic the thread screen shows; as a
 * ForumTopic (topicId, title) it is the topic the topic menu's dialogs work on.
 */
public class ForumTopicData extends ForumTopic {
	public enum ItemType { Forum, Topic }

	public ItemType type;
	public String forumId;
	public String forumName;
	public String forumDescription;
	public String forumIconUrl;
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
	public int replyCount;
	public int postCount;
	public int viewCount;
	public int likeCount;
	public boolean isRead;
	public boolean isUnread;
	public boolean isSticky;
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isHidden;
	public boolean isSubscribed;
	public boolean isApproved;
	public boolean isDeleted;
	public boolean canApprove;
	public boolean canDelete;
	public boolean canMove;
	public boolean canStick;
	public boolean canClose;
}
