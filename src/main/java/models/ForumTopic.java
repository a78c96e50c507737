package models;

/**
 * A topic that a topic action works on.
 */
public class ForumTopic {
	public String topicId;
	public String title;
}
