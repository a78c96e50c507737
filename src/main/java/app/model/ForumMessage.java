package app.model;

import java.util.Date;

/**
 * A message in a message box.
 */
public class ForumMessage {
	public String id;
	public String boxId;
	public String from;
	public String to;
	public String subject;
	public String content;
	public Date date;
	public boolean isRead;
}
