package model;

/**
 * A member as the people list shows it.
 */
public class ForumUser {
	public String id;
	public String userName;
	public String displayName;
	public String avatarUrl;
	public String displayText;
}
