package app.model;

import java.util.Date;
import java.util.Map;

/**
 * A private conversation. participants maps each participant's name to the server's struct:
 * "username" (bytes) and "icon_url".
 */
public class ForumConversation {
	public String id;
	public String title;
	public String author;
	public Date date;
	public Map<String, Object> participants;
	public Integer replyCount;
	public boolean isClosed;
}
