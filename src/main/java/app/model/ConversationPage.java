package app.model;

import java.util.ArrayList;

/**
 * One page of the conversation list.
 */
public class ConversationPage {
	public ArrayList<ForumConversation> conversations = new ArrayList<>();
}
