package app.model;

import java.util.Date;
import java.util.List;

import app.data.ProfileItem;

/**
 * A member's profile; a field the server leaves out stays null.
 */
public class UserProfile {
	public String displayName;
	public String avatarUrl;
	public Boolean online;
	public Date lastActivity;
	public Date registerDate;
	public Integer postCount;
	public Integer followingCount;
	public Integer followerCount;
	public List<ProfileItem> customFields;
}
