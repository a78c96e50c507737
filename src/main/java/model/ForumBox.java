package model;

/**
 * A message box (inbox, sent, ...).
 */
public class ForumBox {
	public String id;
	public String name;
}
