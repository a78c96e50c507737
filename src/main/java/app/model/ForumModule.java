package app.model;

import java.util.List;
import java.util.Map;

import model.ForumInfo;

/**
 * One forum module of metadata.json as the forum screens see it: the server's settings, the signed-in account
 * and the sub-forums, filled by ForumApi.
 */
public class ForumModule {
	public long moduleId;
	public String url;
	/** The server's settings (get_config), null until loaded. */
	public Map<String, Object> config;
	/** The signed-in user, null when signed out. */
	public ForumAccount account;
	/** Every sub-forum, null until loaded. */
	public List<ForumInfo> sections;
	/** The top-level sub-forums. */
	public List<ForumInfo> forums;
	/** The subscribed sub-forums, null until fetched again. */
	public List<ForumInfo> subscribedForums;

	public boolean isLoggedIn() {
		return account != null;
	}

	public boolean hasUserName() {
		return account != null && account.userName != null && account.userName.length() > 0;
	}

	public boolean canModerate() {
		return account != null && account.isModerator;
	}

	public boolean isSignUpEnabled() {
		return flag("sign_up");
	}

	public boolean isMessageEnabled() {
		return flag("messages");
	}

	public boolean isConversationEnabled() {
		return flag("conversations");
	}

	public boolean isPeopleEnabled() {
		return flag("people");
	}

	public boolean isStatisticsEnabled() {
		return flag("statistics");
	}

	public boolean isGuestSearchAllowed() {
		return flag("guest_search");
	}

	public boolean hasUnreadTracking() {
		return flag("unread_tracking");
	}

	public boolean isAutoMarkAsRead() {
		return flag("auto_mark_read");
	}

	public boolean marksReadOnView() {
		return flag("mark_read_on_view");
	}

	private boolean flag(String name) {
		return config != null && Boolean.TRUE.equals(config.get(name));
	}
}
