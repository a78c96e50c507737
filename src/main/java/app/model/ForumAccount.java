package app.model;

/**
 * The signed-in user of a forum module.
 */
public class ForumAccount {
	public String userId;
	public String userName;
	public String avatarUrl;
	public boolean isModerator;
}
