/*
 * Turns the forum screens' requests into XML-RPC calls and the replies into the app's model
 * objects. Each call builds a fresh client for the module's URL, and a SessionTransport sends and
 * captures one session cookie shared by every module, so signing in or out affects all later
 * calls. Module state (account, settings and sub-forum lists) is cached in a map keyed by module
 * id and filled lazily by getForumModule and the load methods. List fetches throw XmlRpcException
 * to their caller. The result and action helpers wrap the other calls so that any exception,
 * including a failed cast of an unexpected reply, becomes a failed ApiResult with a message.
 */
package app.helper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.ProfileItem;
import app.forum.data.ForumTopicData;
import app.model.ConversationPage;
import app.model.ForumAccount;
import app.model.ForumConversation;
import app.model.ForumMessage;
import app.model.ForumModule;
import app.model.ForumPost;
import app.model.UserProfile;
import entity.ForumStatistics;
import model.ForumBox;
import model.ForumInfo;
import model.ForumUser;
import model.TopicInfo;
import model.UserPage;

/**
 * The forum client: talks XML-RPC over HTTP to each forum module's URL (metadata.json) and keeps the
 * server's session cookie. Calls block, so the screens make them from background tasks. Pages are
 * counted from 0.
 */
public class ForumApi {
	/** A call's outcome: on failure success is false and message holds the server's message. */
	public static class ApiResult<T> {
		/**
		 * True only when the call returned without any exception; on failure data stays null.
		 */
		public boolean success;
		public String message;
		public T data;
	}

	/**
	 * Carries no data: action fills only success and message.
	 */
	public static class ForumActionResult extends ApiResult<Void> {
	}

	/**
	 * Returned by the moderation and rename calls; it adds nothing to ForumActionResult.
	 */
	public static class ForumTopicResult extends ForumActionResult {
	}

	private final ApplicationContext app;
	/**
	 * Cache of module state by module id, guarded by this object's lock, which getForumModule and
	 * knownModules both take.
	 */
	private final Map<Long, ForumModule> modules = new HashMap<>();
	/**
	 * One cookie for all modules and calls; volatile because the transport, on whatever thread
	 * makes the call, reads and replaces it.
	 */
	private volatile String sessionCookie;
	private String apiKey;
	private String apiSecret;

	public ForumApi(ApplicationContext app) {
		this.app = app;
	}

	// ---- module, session and account ----

	/** The forum state of a Forum module of metadata.json, created on first use. */
	public synchronized ForumModule getForumModule(long moduleId) {
		ForumModule module = modules.get(moduleId);
		// A module is created once and then reused, so the account, config and lists written to it
		// stay visible to later calls.
		if (module == null) {
			Module source = app.dataManager.getModule(moduleId);
			// No such module in the data manager: null goes back and nothing is cached, so a later
			// call looks it up again.
			if (source == null)
				return null;
			module = new ForumModule();
			module.moduleId = moduleId;
			module.url = source.getUrl();
			modules.put(moduleId, module);
		}
		return module;
	}

	public void loadConfig(long moduleId) throws XmlRpcException {
		// Replaces any earlier settings; the flags ForumModule reads fall back to false while
		// config is null.
		getForumModule(moduleId).config = map(call(moduleId, "get_config"));
	}

	public boolean isSessionActive() {
		return sessionCookie != null;
	}

	public boolean hasApiKey() {
		return apiKey != null;
	}

	public void setApiKey(String key, String secret) {
		apiKey = key;
		apiSecret = secret;
	}

	/** The post of the login a sign-in saves, for signing in again with login(loginUrl, loginPost). */
	private static String loginPost(String userName, String password) {
		try {
			// Values are URL-encoded so an '&' or '=' in a name or password survives the split in
			// login; e.g. the password a=b&c becomes a%3Db%26c.
			return "username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/** Signs in with a user name and password; the account goes to the module and the login is saved in the settings. */
	public ApiResult<ForumAccount> signIn(long moduleId, String userName, String password) {
		ForumModule module = getForumModule(moduleId);
		return saveLogin(module, login(module.url, loginPost(userName, password)), userName, password);
	}

	private ApiResult<ForumAccount> saveLogin(ForumModule module, ApiResult<ForumAccount> result, String userName, String password) {
		// Nothing is stored on failure, so a wrong password leaves any previously saved login in
		// place.
		if (result.success) {
			module.account = result.data;
			app.settings.setLoginUrl(module, module.url);
			app.settings.setLoginPost(module, loginPost(userName, password));
		}
		return result;
	}

	/** Signs in again with the login saved for this module. */
	public ApiResult<ForumAccount> login(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		// Reads the saved URL and post from the settings for this module; the URL, not the module
		// id, then decides which modules receive the account.
		return login(app.settings.getLoginUrl(module), app.settings.getLoginPost(module));
	}

	/** Signs in with a saved login; every module of that URL gets the account. */
	public ApiResult<ForumAccount> login(String loginUrl, String loginPost) {
		ApiResult<ForumAccount> result = result(() -> {
			// Throwing inside the lambda lets result report the missing login as a failed result
			// with this message.
			if (loginUrl == null || loginPost == null)
				throw new IllegalStateException("No saved login");
			Map<String, String> form = new HashMap<>();
			// Parses the saved form back; e.g. 'username=a%26b&password=x' gives the user name
			// 'a&b' and the password 'x'. A pair with no '=' maps to an empty string, and text
			// sends a missing field as an empty string.
			for (String pair : loginPost.split("&")) {
				String[] parts = pair.split("=", 2);
				form.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
			return account(map(call(loginUrl, "login", text(form.get("username")), text(form.get("password")))));
		});
		// success is tested first, so a null loginUrl after a failed attempt is never
		// dereferenced. On success every cached module with the same URL gets the account, not
		// only the one asked for.
		for (ForumModule module : knownModules()) {
			if (result.success && loginUrl.equals(module.url))
				module.account = result.data;
		}
		return result;
	}

	/** Creates an account and signs it in; the login is saved in the settings. */
	public ApiResult<ForumAccount> signUp(long moduleId, String userName, String password, String email) {
		// The register reply is read as an account, so a successful sign-up leaves the module
		// signed in and saves the login, just as signIn does.
		return saveLogin(getForumModule(moduleId), result(() -> account(map(call(moduleId, "register", userName, password, email)))),
				userName, password);
	}

	/** Reads the signed-in account; without a valid session the module is signed out. */
	public void loadAccount(long moduleId) throws XmlRpcException {
		ForumModule module = getForumModule(moduleId);
		// Cleared before the call, so both a missing cookie and a failed call leave the module
		// signed out.
		module.account = null;
		if (sessionCookie == null)
			return;
		try {
			module.account = account(map(call(moduleId, "get_account")));
		} catch (XmlRpcException e) {
			// A rejected session is dropped so that isSessionActive turns false; the exception
			// still reaches the caller.
			sessionCookie = null;
			throw e;
		}
	}

	public boolean clearModuleData(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		// Only the cached data goes: the module object stays in the map, and the session cookie is
		// left as it is.
		if (module == null)
			return false;
		module.account = null;
		module.config = null;
		module.sections = null;
		module.forums = null;
		module.subscribedForums = null;
		return true;
	}

	/** Signs out on the server and forgets the session cookie. */
	public void clearSession() {
		if (sessionCookie != null) {
			// Logs out at each cached module's URL in turn, carrying on past failures, and clears
			// every module's account.
			for (ForumModule module : knownModules()) {
				try {
					call(module.url, "logout");
				} catch (XmlRpcException e) {
					// a session the server no longer knows is gone anyway
				}
				module.account = null;
			}
		}
		// Set last, because the logout replies may have replaced the cookie through the transport.
		sessionCookie = null;
	}

	// ---- sub-forums ----

	public void loadSections(long moduleId) throws XmlRpcException {
		ForumModule module = getForumModule(moduleId);
		// Built in local lists and assigned only after the loop, so a failed call or a bad item
		// keeps the previous lists.
		List<ForumInfo> sections = new ArrayList<>();
		List<ForumInfo> forums = new ArrayList<>();
		for (Object item : (Object[]) call(moduleId, "get_forums")) {
			ForumInfo forum = forum(map(item));
			sections.add(forum);
			// Items without a parent are the top level; sections keeps every item, the top level
			// included.
			if (forum.parentId == null)
				forums.add(forum);
		}
		module.forums = forums;
		module.sections = sections;
	}

	public ForumInfo getForumInfo(long moduleId, String forumId) throws XmlRpcException {
		ForumModule module = getForumModule(moduleId);
		// Loads on the first lookup only; an id that is not found returns null without a reload.
		if (module.sections == null)
			loadSections(moduleId);
		for (ForumInfo forum : module.sections) {
			if (forum.forumId.equals(forumId))
				return forum;
		}
		return null;
	}

	public void refreshSubscribedForums(long moduleId) throws XmlRpcException {
		List<ForumInfo> forums = new ArrayList<>();
		for (Object item : (Object[]) call(moduleId, "get_subscribed_forums"))
			forums.add(forum(map(item)));
		// Assigned only after the whole reply is read, so a failure keeps whatever list was there
		// before.
		getForumModule(moduleId).subscribedForums = forums;
	}

	public List<ForumInfo> getSubscribedForums(long moduleId) {
		return getForumModule(moduleId).subscribedForums;
	}

	/** Forgets the subscribed sub-forums, so that the next refresh fetches them again. */
	public void resetSubscriptions(long moduleId) {
		getForumModule(moduleId).subscribedForums = null;
	}

	// ---- topic lists ----

	/** Topics of a sub-forum; mode "TOP" gives the pinned ones, "ANN" the announcements, "" the others. */
	public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException {
		// Page numbers become a start offset: page 2 with pageSize 20 asks for 20 topics from
		// offset 40.
		return topics(call(moduleId, "get_topics", forumId, page * pageSize, pageSize, mode));
	}

	public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
		return topics(call(moduleId, "get_subscribed_topics", page * pageSize, pageSize));
	}

	public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException {
		// A null name or id goes out as an empty string.
		return topics(call(moduleId, "get_participated_topics", page * pageSize, pageSize, text(userName), text(userId)));
	}

	public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
		return topics(call(moduleId, "get_unread_topics", page * pageSize, pageSize));
	}

	public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
		return topics(call(moduleId, "get_latest_topics", page * pageSize, pageSize));
	}

	public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
		return topics(call(moduleId, "search_topics", text(query), page * pageSize, pageSize));
	}

	/** Every topic the user started (data: List of TopicInfo). */
	public ApiResult<List<TopicInfo>> getStartedByTopics(long moduleId, String userName, String userId) {
		return topicResult(moduleId, "get_user_topics", userName, userId);
	}

	/** Every topic the user replied to (data: List of TopicInfo). */
	public ApiResult<List<TopicInfo>> getRepliedByTopics(long moduleId, String userName, String userId) {
		return topicResult(moduleId, "get_user_replies", userName, userId);
	}

	public static String getTopicShareUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
		return module.url + "?forum=" + forumId + "&topic=" + topicId;
	}

	// ---- one topic ----

	/**
	 * The posts of a topic from index start up to, not including, end (data). The topic in forumSession gets
	 * the server's counts, state and rights.
	 */
	public ApiResult<List<ForumPost>> fetchTopic(long moduleId, String topicId, int start, int end) {
		return result(() -> {
			// The server gets a count, not the end index: start 20 and end 40 asks for 20 posts,
			// and an end not above start asks for 0.
			Map<String, Object> page = map(call(moduleId, "get_posts", topicId, start, Math.max(0, end - start)));
			Map<String, Object> topic = map(page.get("topic"));
			ForumTopicData current = app.forumSession.currentTopic;
			// Only the topic the thread screen holds is updated; a fetch for any other topic just
			// returns the posts.
			if (current != null && topicId.equals(current.topicId)) {
				current.title = str(topic, "title");
				// The server counts replies without the first post: reply_count 5 gives postCount
				// 6 and replyCount 5.
				current.postCount = num(topic, "reply_count") + 1;
				current.replyCount = current.postCount - 1;
				current.isClosed = bool(topic, "closed");
				current.isSticky = bool(topic, "sticky");
				current.isApproved = bool(topic, "approved");
				current.isDeleted = bool(topic, "deleted");
				current.isSubscribed = bool(topic, "subscribed");
				// A missing read flag counts as unread, because bool treats an absent key as
				// false.
				current.isUnread = !bool(topic, "read");
				boolean moderator = bool(topic, "can_moderate");
				// All four rights come from the single can_moderate flag; canMove is left as it
				// was.
				current.canApprove = current.canDelete = current.canStick = current.canClose = moderator;
			}
			return posts(page.get("posts"));
		});
	}

	/** Starts a topic in a sub-forum; data is the new topic's id. */
	public ApiResult<String> newTopic(long moduleId, String forumId, String title, String content) {
		return idResult(moduleId, "new_topic", forumId, text(title), text(content));
	}

	/** Replies to a topic; data is the new post's id. */
	public ApiResult<String> replyTopic(long moduleId, String topicId, String content) {
		return idResult(moduleId, "reply_topic", topicId, text(content));
	}

	public ForumActionResult subscribeTopic(long moduleId, String topicId) {
		return action(new ForumActionResult(), moduleId, "subscribe_topic", topicId);
	}

	public ForumActionResult unsubscribeTopic(long moduleId, String topicId) {
		return action(new ForumActionResult(), moduleId, "unsubscribe_topic", topicId);
	}

	public ForumActionResult markTopicsRead(long moduleId, List<String> topicIds) {
		// The cast keeps the id array as one XML-RPC parameter; without it the array would fill
		// the varargs, and each id would go out as a separate parameter.
		return action(new ForumActionResult(), moduleId, "mark_read", (Object) topicIds.toArray());
	}

	/** mode 1 approves, 2 unapproves. */
	public ForumTopicResult approveTopic(long moduleId, String topicId, int mode) {
		// Approve, delete, close and stick share one server method and are told apart by the
		// action name and the mode.
		return action(new ForumTopicResult(), moduleId, "moderate_topic", topicId, "approve", mode);
	}

	/** mode 1 deletes, 2 undeletes; type and reason are not used by the server. */
	public ForumTopicResult deleteTopic(long moduleId, String topicId, int type, int mode, String reason) {
		return action(new ForumTopicResult(), moduleId, "moderate_topic", topicId, "delete", mode);
	}

	/** mode 1 closes, 2 opens. */
	public ForumTopicResult closeTopic(long moduleId, String topicId, int mode) {
		return action(new ForumTopicResult(), moduleId, "moderate_topic", topicId, "close", mode);
	}

	/** mode 1 pins, 2 unpins. */
	public ForumTopicResult stickTopic(long moduleId, String topicId, int mode) {
		return action(new ForumTopicResult(), moduleId, "moderate_topic", topicId, "stick", mode);
	}

	/** Gives a topic a new title (moderators). */
	public ForumTopicResult renameTopic(long moduleId, String topicId, String title) {
		return action(new ForumTopicResult(), moduleId, "rename_topic", topicId, text(title));
	}

	/** Reports a topic to the moderators, with the reason. */
	public ForumActionResult reportTopic(long moduleId, String topicId, String reason) {
		return action(new ForumActionResult(), moduleId, "report_topic", topicId, text(reason));
	}

	// ---- people, profiles, statistics ----

	/** The users online now. */
	public ApiResult<UserPage> getUsers(long moduleId, int page, int pageSize) {
		return result(() -> {
			UserPage users = new UserPage();
			// The offset is worked out as in the topic lists: page times pageSize.
			for (Object item : (Object[]) call(moduleId, "get_online_users", page * pageSize, pageSize)) {
				Map<String, Object> m = map(item);
				ForumUser user = new ForumUser();
				user.id = str(m, "user_id");
				user.userName = str(m, "username");
				user.displayName = str(m, "display_name");
				user.avatarUrl = str(m, "avatar_url");
				user.displayText = str(m, "display_text");
				users.users.add(user);
			}
			return users;
		});
	}

	/** A member's profile, by name or id. */
	public ApiResult<UserProfile> getUserProfile(long moduleId, String userName, String userId) {
		return result(() -> {
			Map<String, Object> m = map(call(moduleId, "get_user", text(userName), text(userId)));
			UserProfile profile = new UserProfile();
			profile.displayName = str(m, "display_name");
			profile.avatarUrl = str(m, "avatar_url");
			// A value of another type makes the cast throw inside result, which turns the whole
			// call into a failed ApiResult.
			profile.online = (Boolean) m.get("online");
			profile.lastActivity = (Date) m.get("last_activity");
			profile.registerDate = (Date) m.get("register_date");
			profile.postCount = (Integer) m.get("post_count");
			profile.followingCount = (Integer) m.get("following_count");
			profile.followerCount = (Integer) m.get("follower_count");
			// Without custom_fields, the profile's customFields is left as it was.
			if (m.get("custom_fields") != null) {
				profile.customFields = new ArrayList<>();
				for (Object field : (Object[]) m.get("custom_fields")) {
					ProfileItem item = new ProfileItem();
					item.label = str(map(field), "label");
					item.value = str(map(field), "value");
					profile.customFields.add(item);
				}
			}
			return profile;
		});
	}

	public ApiResult<ForumStatistics> getForumStatistics(long moduleId) {
		return result(() -> {
			Map<String, Object> m = map(call(moduleId, "get_statistics"));
			ForumStatistics statistics = new ForumStatistics();
			statistics.totalThreads = (Integer) m.get("total_threads");
			statistics.totalPosts = (Integer) m.get("total_posts");
			statistics.totalMembers = (Integer) m.get("total_members");
			statistics.activeMembers = (Integer) m.get("active_members");
			statistics.totalOnline = (Integer) m.get("total_online");
			statistics.guestOnline = (Integer) m.get("guest_online");
			return statistics;
		});
	}

	// ---- private conversations ----

	public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
		return result(() -> {
			ConversationPage conversations = new ConversationPage();
			for (Object item : (Object[]) call(moduleId, "get_conversations", page * pageSize, pageSize))
				conversations.conversations.add(conversation(map(item)));
			return conversations;
		});
	}

	/**
	 * The messages of a conversation from index start up to, not including, end (data). The conversation in
	 * forumSession gets the server's reply count.
	 */
	public ApiResult<List<ForumPost>> fetchConversation(long moduleId, String conversationId, int start, int end) {
		return result(() -> {
			Map<String, Object> page = map(call(moduleId, "get_conversation", conversationId, start, Math.max(0, end - start)));
			ForumConversation current = app.forumSession.currentConversation;
			// Only the open conversation is refreshed, and only its reply count and closed state;
			// its title and participants stay as they were.
			if (current != null && conversationId.equals(current.id)) {
				ForumConversation fetched = conversation(map(page.get("conversation")));
				current.replyCount = fetched.replyCount;
				current.isClosed = fetched.isClosed;
			}
			return posts(page.get("messages"));
		});
	}

	/** Starts a conversation with the named users; data is its id. */
	public ApiResult<String> newConversation(long moduleId, List<String> userNames, String title, String content) {
		// The name array stays one parameter here because the title and content follow it in the
		// varargs.
		return idResult(moduleId, "new_conversation", userNames.toArray(), text(title), text(content));
	}

	/** Adds a message to a conversation; data is the message's id. */
	public ApiResult<String> replyConversation(long moduleId, String conversationId, String content) {
		return idResult(moduleId, "reply_conversation", conversationId, text(content));
	}

	// ---- message boxes ----

	public ApiResult<List<ForumBox>> getBoxes(long moduleId) {
		return result(() -> {
			List<ForumBox> boxes = new ArrayList<>();
			for (Object item : (Object[]) call(moduleId, "get_boxes")) {
				Map<String, Object> m = map(item);
				ForumBox box = new ForumBox();
				box.id = str(m, "box_id");
				box.name = str(m, "name");
				boxes.add(box);
			}
			return boxes;
		});
	}

	/** One page of a message box, newest first. */
	public ApiResult<List<ForumMessage>> getMessages(long moduleId, String boxId, int page, int pageSize) {
		return result(() -> {
			List<ForumMessage> messages = new ArrayList<>();
			for (Object item : (Object[]) call(moduleId, "get_messages", boxId, page * pageSize, pageSize)) {
				Map<String, Object> m = map(item);
				ForumMessage message = new ForumMessage();
				message.id = str(m, "message_id");
				message.boxId = boxId;
				message.from = str(m, "from");
				message.to = str(m, "to");
				message.subject = str(m, "subject");
				message.content = str(m, "content");
				message.date = (Date) m.get("date");
				message.isRead = bool(m, "read");
				messages.add(message);
			}
			return messages;
		});
	}

	// ---- the wire ----

	private List<ForumModule> knownModules() {
		synchronized (this) {
			// Returns a copy so that callers can iterate, and make network calls, without holding
			// the lock that getForumModule needs.
			return new ArrayList<>(modules.values());
		}
	}

	private Object call(long moduleId, String method, Object... params) throws XmlRpcException {
		return call(getForumModule(moduleId).url, method, params);
	}

	private Object call(String url, String method, Object... params) throws XmlRpcException {
		// A new config and client are built for each call; only the cookie carries over between
		// calls.
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
		} catch (IOException e) {
			// A malformed URL is reported as an XmlRpcException, so callers handle a single
			// exception type.
			throw new XmlRpcException("Bad forum URL: " + url, e);
		}
		// Timeouts in milliseconds: 15 seconds to connect and 30 seconds to wait for the reply.
		config.setConnectionTimeout(15000);
		config.setReplyTimeout(30000);
		final XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// The factory gives each request a SessionTransport bound to this client, which is why
		// client is final.
		client.setTransportFactory(() -> new SessionTransport(client));
		return client.execute(method, params);
	}

	/** HTTP transport that sends the session cookie and keeps the one the server sets. */
	private class SessionTransport extends XmlRpcSunHttpTransport {
		SessionTransport(XmlRpcClient client) {
			super(client);
		}

		@Override
		protected URLConnection newURLConnection(URL url) throws IOException {
			URLConnection connection = super.newURLConnection(url);
			// Read once into a local because another thread may replace the volatile field in the
			// meantime.
			String cookie = sessionCookie;
			if (cookie != null)
				connection.setRequestProperty("Cookie", cookie);
			return connection;
		}

		@Override
		protected InputStream getInputStream() throws XmlRpcException {
			InputStream in = super.getInputStream();
			String cookie = getURLConnection().getHeaderField("Set-Cookie");
			if (cookie != null) {
				// Keeps only name=value: 'sid=abc; Path=/' becomes 'sid=abc'. A cookie with an
				// empty value, such as 'sid=; Max-Age=0', ends in '=' and so clears the session.
				cookie = cookie.split(";", 2)[0];
				sessionCookie = cookie.endsWith("=") ? null : cookie;
			}
			return in;
		}
	}

	private ApiResult<List<TopicInfo>> topicResult(long moduleId, String method, String userName, String userId) {
		return result(() -> topics(call(moduleId, method, text(userName), text(userId))));
	}

	private ApiResult<String> idResult(long moduleId, String method, Object... params) {
		// String.valueOf turns any reply into text, so a numeric id arrives as its digits.
		return result(() -> String.valueOf(call(moduleId, method, params)));
	}

	private interface Call<T> {
		T run() throws Exception;
	}

	/**
	 * Catches Exception, so XML-RPC errors and failed casts of an unexpected reply both end as
	 * success false with a message.
	 */
	private static <T> ApiResult<T> result(Call<T> call) {
		ApiResult<T> result = new ApiResult<>();
		try {
			result.data = call.run();
			result.success = true;
		} catch (Exception e) {
			result.message = message(e);
		}
		return result;
	}

	/**
	 * Like result, but the reply is ignored; the caller passes in the result object so that the
	 * subtype it returns is kept.
	 */
	private <R extends ForumActionResult> R action(R result, long moduleId, String method, Object... params) {
		try {
			call(moduleId, method, params);
			result.success = true;
		} catch (Exception e) {
			result.message = message(e);
		}
		return result;
	}

	private static String message(Exception e) {
		// Some exceptions carry no message; toString then still gives at least the class name.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	private static String text(String value) {
		// Keeps null out of the request parameters; a missing string is sent as empty.
		return value == null ? "" : value;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return (Map<String, Object>) value;
	}

	private static String str(Map<String, Object> m, String key) {
		Object value = m.get(key);
		return value == null ? null : value.toString();
	}

	private static int num(Map<String, Object> m, String key) {
		Object value = m.get(key);
		// A missing count reads as 0; a value that is not an Integer throws ClassCastException.
		return value == null ? 0 : (Integer) value;
	}

	private static boolean bool(Map<String, Object> m, String key) {
		// Only a Boolean true counts; a missing key or a value of any other type gives false.
		return Boolean.TRUE.equals(m.get(key));
	}

	private static ForumAccount account(Map<String, Object> m) {
		ForumAccount account = new ForumAccount();
		account.userId = str(m, "user_id");
		account.userName = str(m, "username");
		account.avatarUrl = str(m, "avatar_url");
		account.isModerator = bool(m, "moderator");
		return account;
	}

	private static ForumInfo forum(Map<String, Object> m) {
		ForumInfo forum = new ForumInfo();
		forum.forumId = str(m, "forum_id");
		forum.parentId = str(m, "parent_id");
		forum.forumName = str(m, "name");
		forum.description = str(m, "description");
		forum.iconUrl = str(m, "icon_url");
		forum.isLeaf = bool(m, "leaf");
		forum.isRead = bool(m, "read");
		return forum;
	}

	private static List<TopicInfo> topics(Object items) {
		List<TopicInfo> topics = new ArrayList<>();
		for (Object item : (Object[]) items) {
			Map<String, Object> m = map(item);
			TopicInfo topic = new TopicInfo();
			topic.forumId = str(m, "forum_id");
			topic.topicId = str(m, "topic_id");
			topic.title = str(m, "title");
			topic.forumTitle = str(m, "forum_title");
			// The server gives one author, used for both author and owner; the three last-poster
			// fields likewise hold a single name.
			topic.authorId = topic.ownerId = str(m, "author_id");
			topic.authorName = topic.ownerName = str(m, "author_name");
			topic.avatarUrl = str(m, "avatar_url");
			topic.shortContent = str(m, "short_content");
			topic.lastPosterName = topic.lastPostAuthor = topic.lastPostUser = str(m, "last_poster_name");
			topic.lastPostId = str(m, "last_post_id");
			topic.firstPostId = str(m, "first_post_id");
			topic.createdDate = (Date) m.get("created_date");
			topic.lastPostDate = topic.lastPostTime = (Date) m.get("last_post_date");
			topic.replyCount = num(m, "reply_count");
			topic.viewCount = num(m, "view_count");
			topic.closed = bool(m, "closed");
			topic.read = bool(m, "read");
			topic.subscribed = bool(m, "subscribed");
			// Hidden when unapproved or deleted; a topic without the approved flag counts as
			// unapproved and so is hidden.
			topic.isHidden = !bool(m, "approved") || bool(m, "deleted");
			topics.add(topic);
		}
		return topics;
	}

	private static List<ForumPost> posts(Object items) {
		List<ForumPost> posts = new ArrayList<>();
		for (Object item : (Object[]) items) {
			Map<String, Object> m = map(item);
			ForumPost post = new ForumPost();
			post.id = str(m, "post_id");
			post.authorId = str(m, "author_id");
			post.authorName = str(m, "author_name");
			post.avatarUrl = str(m, "avatar_url");
			post.content = str(m, "content");
			post.date = (Date) m.get("date");
			posts.add(post);
		}
		return posts;
	}

	private static ForumConversation conversation(Map<String, Object> m) {
		ForumConversation conversation = new ForumConversation();
		conversation.id = str(m, "conversation_id");
		conversation.title = str(m, "title");
		conversation.author = str(m, "author");
		conversation.date = (Date) m.get("date");
		conversation.replyCount = num(m, "reply_count");
		conversation.isClosed = bool(m, "closed");
		// Kept as the server's raw struct for each participant name; none of its fields are
		// converted here.
		conversation.participants = map(m.get("participants"));
		return conversation;
	}
}
