package com.appyet.context;

import app.forum.data.ForumTopicData;
import app.model.ForumConversation;

/**
 * What the forum screens hand to each other: the topic and the conversation opened last.
 */
public class ForumSession {
	public ForumTopicData currentTopic;
	public ForumConversation currentConversation;
}
