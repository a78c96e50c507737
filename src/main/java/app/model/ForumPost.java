package app.model;

import java.util.Date;

/**
 * A post of a topic, or a message of a conversation.
 */
public class ForumPost {
	public String id;
	public String authorId;
	public String authorName;
	public String avatarUrl;
	public String content;
	public Date date;
}
