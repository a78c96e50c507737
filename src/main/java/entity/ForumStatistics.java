package entity;

/**
 * The forum's statistics; a number the server leaves out stays null.
 */
public class ForumStatistics {
	public Integer totalThreads;
	public Integer totalPosts;
	public Integer totalMembers;
	public Integer activeMembers;
	public Integer totalOnline;
	public Integer guestOnline;
}
