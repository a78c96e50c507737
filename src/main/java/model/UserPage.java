package model;

import java.util.ArrayList;

/**
 * One page of the people list.
 */
public class UserPage {
	public ArrayList<ForumUser> users = new ArrayList<>();
}
