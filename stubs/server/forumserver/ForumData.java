/*
 * Stand-in for the forum server's data and rules: the forum held in memory, loaded from the data file
 * (stubs/forum-data.xml), and the XML-RPC methods the app's ForumApi calls. Callers hold the lock.
 */
package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

class ForumData {
	static class User {
		String id, name, password, avatar, email, status;
		boolean moderator, online;
		Date registered, lastActivity;
		int following, followers;
		Map<String, String> fields = new LinkedHashMap<>();
		Set<String> read = new HashSet<>(), subscribed = new HashSet<>(), subscribedForums = new HashSet<>();
	}

	static class Forum {
		String id, parentId, name, description;
		boolean leaf = true;
	}

	static class Post {
		String id, authorId, content;
		Date date;
	}

	static class Topic {
		String id, forumId, title, authorId, type;
		boolean closed, approved = true, deleted;
		int views;
		List<Post> posts = new ArrayList<>();
		List<String> reports = new ArrayList<>();
	}

	static class Conversation {
		String id, title;
		boolean closed;
		List<String> userIds = new ArrayList<>();
		List<Post> messages = new ArrayList<>();
	}

	static class Message {
		String id, fromId, subject, content;
		List<String> toIds = new ArrayList<>();
		Set<String> readBy = new HashSet<>();
		Date date;
	}

	private final String baseUrl;
	private final Map<String, Object> config = new HashMap<>();
	private final int guestsOnline;
	private final List<User> users = new ArrayList<>();
	private final List<Forum> forums = new ArrayList<>();
	private final List<Topic> topics = new ArrayList<>();
	private final List<Conversation> conversations = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	/** The message boxes: id, name and which messages they hold ("to" the user, or "from" the user). */
	private final List<String[]> boxes = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>();
	private int nextId = 1000;
	private User user;
	/** The cookie to set on the current response, if any. */
	String newCookie;

	ForumData(File file, String baseUrl) throws Exception {
		this.baseUrl = baseUrl;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		config.put("name", root.getAttribute("name"));
		for (String flag : new String[]{"sign_up", "messages", "conversations", "people", "statistics", "guest_search",
				"unread_tracking", "auto_mark_read", "mark_read_on_view"})
			config.put(flag, "true".equals(root.getAttribute(flag)));
		guestsOnline = Integer.parseInt(root.getAttribute("guests_online"));
		for (Element e : children(root, "user")) {
			User u = new User();
			u.id = e.getAttribute("id");
			u.name = e.getAttribute("name");
			u.password = e.getAttribute("password");
			u.avatar = e.getAttribute("avatar");
			u.email = e.getAttribute("email");
			u.status = e.getAttribute("status");
			u.moderator = "true".equals(e.getAttribute("moderator"));
			u.online = "true".equals(e.getAttribute("online"));
			u.registered = date(e.getAttribute("registered"));
			u.lastActivity = date(e.getAttribute("last_activity"));
			u.following = Integer.parseInt(e.getAttribute("following"));
			u.followers = Integer.parseInt(e.getAttribute("followers"));
			u.read.addAll(ids(e.getAttribute("read")));
			u.subscribed.addAll(ids(e.getAttribute("subscribed")));
			u.subscribedForums.addAll(ids(e.getAttribute("subscribed_forums")));
			for (Element f : children(e, "field"))
				u.fields.put(f.getAttribute("label"), f.getTextContent().trim());
			users.add(u);
		}
		for (Element e : children(root, "subforum"))
			loadForum(e, null);
		for (Element e : children(root, "conversation")) {
			Conversation c = new Conversation();
			c.id = e.getAttribute("id");
			c.title = e.getAttribute("title");
			c.closed = "true".equals(e.getAttribute("closed"));
			c.userIds.addAll(ids(e.getAttribute("users")));
			c.messages.addAll(posts(e));
			conversations.add(c);
		}
		for (Element e : children(root, "box"))
			boxes.add(new String[]{e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("holds")});
		for (Element e : children(root, "message")) {
			Message m = new Message();
			m.id = e.getAttribute("id");
			m.fromId = e.getAttribute("from");
			m.toIds.addAll(ids(e.getAttribute("to")));
			m.readBy.addAll(ids(e.getAttribute("read_by")));
			m.subject = e.getAttribute("subject");
			m.content = e.getTextContent().trim();
			m.date = date(e.getAttribute("date"));
			messages.add(m);
		}
	}

	private void loadForum(Element e, String parentId) {
		Forum f = new Forum();
		f.id = e.getAttribute("id");
		f.parentId = parentId;
		f.name = e.getAttribute("name");
		f.description = e.getAttribute("description");
		forums.add(f);
		for (Element child : children(e, "subforum")) {
			f.leaf = false;
			loadForum(child, f.id);
		}
		for (Element t : children(e, "topic")) {
			Topic topic = new Topic();
			topic.id = t.getAttribute("id");
			topic.forumId = f.id;
			topic.title = t.getAttribute("title");
			topic.type = t.getAttribute("type");
			topic.closed = "true".equals(t.getAttribute("closed"));
			topic.approved = !"false".equals(t.getAttribute("approved"));
			topic.deleted = "true".equals(t.getAttribute("deleted"));
			topic.views = t.hasAttribute("views") ? Integer.parseInt(t.getAttribute("views")) : 0;
			topic.posts.addAll(posts(t));
			topic.authorId = topic.posts.get(0).authorId;
			topics.add(topic);
		}
	}

	private List<Post> posts(Element parent) {
		List<Post> posts = new ArrayList<>();
		for (Element e : children(parent, "post")) {
			Post p = new Post();
			p.id = "p" + nextId++;
			p.authorId = e.getAttribute("author");
			p.date = date(e.getAttribute("date"));
			p.content = e.getTextContent().trim();
			posts.add(p);
		}
		return posts;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name))
				list.add((Element) n);
		}
		return list;
	}

	private static List<String> ids(String value) {
		return value.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(value.trim().split("\\s+"));
	}

	private static Date date(String value) {
		return Date.from(Instant.parse(value));
	}

	/** Reads the session from the request's Cookie header. */
	void beginRequest(String cookie) {
		newCookie = null;
		user = null;
		if (cookie == null)
			return;
		for (String part : cookie.split(";")) {
			String[] pair = part.trim().split("=", 2);
			if (pair[0].equals("FORUMSESSION") && pair.length == 2 && sessions.containsKey(pair[1]))
				user = userById(sessions.get(pair[1]));
		}
		if (user != null)
			user.lastActivity = new Date();
	}

	Object call(String method, Object[] p) throws XmlRpcException {
		switch (method) {
			case "get_config":
				return config;
			case "login": {
				User u = userByName(str(p, 0));
				if (u == null || !u.password.equals(str(p, 1)))
					throw fault("Wrong user name or password");
				return signIn(u);
			}
			case "register": {
				if (!Boolean.TRUE.equals(config.get("sign_up")))
					throw fault("Sign-up is closed");
				if (str(p, 0).trim().isEmpty() || str(p, 1).isEmpty())
					throw fault("A user name and a password are needed");
				if (userByName(str(p, 0).trim()) != null)
					throw fault("That user name is taken");
				User u = new User();
				u.id = String.valueOf(nextId++);
				u.name = str(p, 0).trim();
				u.password = str(p, 1);
				u.email = str(p, 2);
				u.avatar = u.status = "";
				u.registered = u.lastActivity = new Date();
				users.add(u);
				return signIn(u);
			}
			case "logout":
				sessions.values().removeIf(id -> user != null && id.equals(user.id));
				newCookie = "FORUMSESSION=";
				return true;
			case "get_account":
				return account(signedIn());
			case "get_forums":
				return forums.stream().map(this::forum).toArray();
			case "get_subscribed_forums": {
				User u = signedIn();
				return forums.stream().filter(f -> u.subscribedForums.contains(f.id)).map(this::forum).toArray();
			}
			case "get_topics": {
				Forum f = forums.stream().filter(x -> x.id.equals(str(p, 0))).findFirst().orElseThrow(() -> fault("No such sub-forum"));
				String mode = str(p, 3);
				return page(t -> t.forumId.equals(f.id) && t.type.equals(mode), p, 1);
			}
			case "get_subscribed_topics": {
				User u = signedIn();
				return page(t -> u.subscribed.contains(t.id), p, 0);
			}
			case "get_unread_topics": {
				User u = signedIn();
				return page(t -> !u.read.contains(t.id), p, 0);
			}
			case "get_latest_topics":
				return page(t -> true, p, 0);
			case "get_participated_topics": {
				User u = str(p, 2).isEmpty() && str(p, 3).isEmpty() ? signedIn() : findUser(str(p, 2), str(p, 3));
				return page(t -> t.posts.stream().anyMatch(x -> x.authorId.equals(u.id)), p, 0);
			}
			case "search_topics": {
				String query = str(p, 0).toLowerCase();
				return page(t -> t.title.toLowerCase().contains(query)
						|| t.posts.stream().anyMatch(x -> x.content.toLowerCase().contains(query)), p, 1);
			}
			case "get_user_topics": {
				User u = findUser(str(p, 0), str(p, 1));
				return visible(t -> t.authorId.equals(u.id)).stream().map(this::topic).toArray();
			}
			case "get_user_replies": {
				User u = findUser(str(p, 0), str(p, 1));
				return visible(t -> t.posts.stream().skip(1).anyMatch(x -> x.authorId.equals(u.id))).stream().map(this::topic).toArray();
			}
			case "get_posts": {
				Topic t = topic(str(p, 0));
				if (num(p, 1) == 0)
					t.views++;
				Map<String, Object> result = new HashMap<>();
				Map<String, Object> topic = topic(t);
				topic.put("can_moderate", user != null && user.moderator);
				result.put("topic", topic);
				result.put("posts", t.posts.stream().skip(num(p, 1)).limit(num(p, 2)).map(this::post).toArray());
				return result;
			}
			case "new_topic": {
				User u = signedIn();
				Forum f = forums.stream().filter(x -> x.id.equals(str(p, 0)) && x.leaf).findFirst()
						.orElseThrow(() -> fault("Topics can only be started in a sub-forum"));
				Topic t = new Topic();
				t.id = "t" + nextId++;
				t.forumId = f.id;
				t.title = text(str(p, 1), "A title is needed");
				t.authorId = u.id;
				t.type = "";
				t.posts.add(newPost(u, str(p, 2)));
				topics.add(t);
				u.read.add(t.id);
				return t.id;
			}
			case "reply_topic": {
				User u = signedIn();
				Topic t = topic(str(p, 0));
				if (t.closed && !u.moderator)
					throw fault("This topic is closed");
				Post post = newPost(u, str(p, 1));
				t.posts.add(post);
				for (User other : users)
					other.read.remove(t.id);
				u.read.add(t.id);
				return post.id;
			}
			case "subscribe_topic":
				return signedIn().subscribed.add(topic(str(p, 0)).id);
			case "unsubscribe_topic":
				return signedIn().subscribed.remove(topic(str(p, 0)).id);
			case "mark_read": {
				User u = signedIn();
				for (Object id : (Object[]) p[0])
					u.read.add(topic(String.valueOf(id)).id);
				return true;
			}
			case "moderate_topic": {
				if (!signedIn().moderator)
					throw fault("Only a moderator may do this");
				Topic t = topic(str(p, 0));
				boolean on = num(p, 2) == 1;
				switch (str(p, 1)) {
					case "approve": t.approved = on; break;
					case "delete": t.deleted = on; break;
					case "close": t.closed = on; break;
					case "stick": t.type = on ? "TOP" : ""; break;
					default: throw fault("Unknown action");
				}
				return topic(t);
			}
			case "rename_topic": {
				if (!signedIn().moderator)
					throw fault("Only a moderator may do this");
				Topic t = topic(str(p, 0));
				t.title = text(str(p, 1), "A title is needed");
				return topic(t);
			}
			case "report_topic": {
				User u = signedIn();
				topic(str(p, 0)).reports.add(u.id + ": " + text(str(p, 1), "A reason is needed"));
				return true;
			}
			case "get_online_users": {
				List<Object> list = new ArrayList<>();
				for (User u : users) {
					if (!u.online)
						continue;
					Map<String, Object> m = account(u);
					m.put("display_name", u.name);
					m.put("display_text", u.status);
					list.add(m);
				}
				return list.stream().skip(num(p, 0)).limit(num(p, 1)).toArray();
			}
			case "get_user": {
				User u = findUser(str(p, 0), str(p, 1));
				Map<String, Object> m = new HashMap<>();
				m.put("display_name", u.name);
				m.put("avatar_url", url(u.avatar));
				m.put("online", u.online);
				m.put("last_activity", u.lastActivity);
				m.put("register_date", u.registered);
				m.put("post_count", (int) allPosts().filter(x -> x.authorId.equals(u.id)).count());
				m.put("following_count", u.following);
				m.put("follower_count", u.followers);
				m.put("custom_fields", u.fields.entrySet().stream().map(e -> {
					Map<String, Object> field = new HashMap<>();
					field.put("label", e.getKey());
					field.put("value", e.getValue());
					return field;
				}).toArray());
				return m;
			}
			case "get_statistics": {
				Map<String, Object> m = new HashMap<>();
				int online = (int) users.stream().filter(u -> u.online).count();
				m.put("total_threads", (int) topics.stream().filter(t -> !t.deleted).count());
				m.put("total_posts", (int) allPosts().count());
				m.put("total_members", users.size());
				m.put("active_members", (int) users.stream().filter(u -> allPosts().anyMatch(x -> x.authorId.equals(u.id))).count());
				m.put("total_online", online + guestsOnline);
				m.put("guest_online", guestsOnline);
				return m;
			}
			case "get_conversations": {
				User u = signedIn();
				return conversations.stream().filter(c -> c.userIds.contains(u.id))
						.sorted(Comparator.comparing((Conversation c) -> last(c.messages).date).reversed())
						.skip(num(p, 0)).limit(num(p, 1)).map(this::conversation).toArray();
			}
			case "get_conversation": {
				Conversation c = conversation(str(p, 0));
				Map<String, Object> result = new HashMap<>();
				result.put("conversation", conversation(c));
				result.put("messages", c.messages.stream().skip(num(p, 1)).limit(num(p, 2)).map(this::post).toArray());
				return result;
			}
			case "new_conversation": {
				User u = signedIn();
				Conversation c = new Conversation();
				c.id = "c" + nextId++;
				c.userIds.add(u.id);
				for (User to : recipients(p[0]))
					c.userIds.add(to.id);
				c.title = text(str(p, 1), "A title is needed");
				c.messages.add(newPost(u, str(p, 2)));
				conversations.add(c);
				return c.id;
			}
			case "reply_conversation": {
				Conversation c = conversation(str(p, 0));
				if (c.closed)
					throw fault("This conversation is closed");
				Post post = newPost(signedIn(), str(p, 1));
				c.messages.add(post);
				return post.id;
			}
			case "get_boxes": {
				User u = signedIn();
				return boxes.stream().map(b -> {
					Map<String, Object> m = new HashMap<>();
					m.put("box_id", b[0]);
					m.put("name", b[1]);
					m.put("unread_count", b[2].equals("to") ? (int) messages.stream()
							.filter(x -> x.toIds.contains(u.id) && !x.readBy.contains(u.id)).count() : 0);
					return m;
				}).toArray();
			}
			case "get_messages": {
				User u = signedIn();
				boolean inbox = boxes.stream().filter(b -> b[0].equals(str(p, 0))).findFirst()
						.orElseThrow(() -> fault("No such message box"))[2].equals("to");
				return messages.stream().filter(m -> inbox ? m.toIds.contains(u.id) : m.fromId.equals(u.id))
						.sorted(Comparator.comparing((Message m) -> m.date).reversed())
						.skip(num(p, 1)).limit(num(p, 2)).map(m -> {
							Map<String, Object> result = new HashMap<>();
							result.put("message_id", m.id);
							result.put("from", userById(m.fromId).name);
							result.put("to", m.toIds.stream().map(id -> userById(id).name).collect(Collectors.joining(", ")));
							result.put("subject", m.subject);
							result.put("content", m.content);
							result.put("date", m.date);
							result.put("read", !inbox || m.readBy.contains(u.id));
							return result;
						}).toArray();
			}
			default:
				throw fault("Unknown method " + method);
		}
	}

	// ---- rules ----

	private Map<String, Object> signIn(User u) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, u.id);
		newCookie = "FORUMSESSION=" + session;
		user = u;
		return account(u);
	}

	private User signedIn() throws XmlRpcException {
		if (user == null)
			throw fault("Please sign in first");
		return user;
	}

	/** Deleted or unapproved topics are seen by moderators only. */
	private List<Topic> visible(Predicate<Topic> filter) {
		boolean moderator = user != null && user.moderator;
		return topics.stream().filter(t -> moderator || (t.approved && !t.deleted)).filter(filter)
				.sorted(Comparator.comparing((Topic t) -> last(t.posts).date).reversed()).collect(Collectors.toList());
	}

	/** A page of topics; p[first] is the offset and p[first + 1] the count. */
	private Object[] page(Predicate<Topic> filter, Object[] p, int first) {
		return visible(filter).stream().skip(num(p, first)).limit(num(p, first + 1)).map(this::topic).toArray();
	}

	private Topic topic(String id) throws XmlRpcException {
		for (Topic t : visible(t -> t.id.equals(id)))
			return t;
		throw fault("No such topic");
	}

	private Conversation conversation(String id) throws XmlRpcException {
		User u = signedIn();
		return conversations.stream().filter(c -> c.id.equals(id) && c.userIds.contains(u.id)).findFirst()
				.orElseThrow(() -> fault("No such conversation"));
	}

	private List<User> recipients(Object names) throws XmlRpcException {
		List<User> list = new ArrayList<>();
		for (Object name : (Object[]) names) {
			User u = userByName(String.valueOf(name).trim());
			if (u == null)
				throw fault("No such user: " + name);
			list.add(u);
		}
		if (list.isEmpty())
			throw fault("A recipient is needed");
		return list;
	}

	private Post newPost(User u, String content) throws XmlRpcException {
		Post post = new Post();
		post.id = "p" + nextId++;
		post.authorId = u.id;
		post.content = text(content, "A message is needed");
		post.date = new Date();
		return post;
	}

	private User findUser(String name, String id) throws XmlRpcException {
		User u = !id.isEmpty() ? userById(id) : userByName(name);
		if (u == null)
			throw fault("No such user");
		return u;
	}

	private User userById(String id) {
		return users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
	}

	private User userByName(String name) {
		return users.stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	private java.util.stream.Stream<Post> allPosts() {
		return topics.stream().filter(t -> !t.deleted).flatMap(t -> t.posts.stream());
	}

	// ---- wire structs ----

	private Map<String, Object> account(User u) {
		Map<String, Object> m = new HashMap<>();
		m.put("user_id", u.id);
		m.put("username", u.name);
		m.put("avatar_url", url(u.avatar));
		m.put("moderator", u.moderator);
		return m;
	}

	private Map<String, Object> forum(Forum f) {
		Map<String, Object> m = new HashMap<>();
		m.put("forum_id", f.id);
		if (f.parentId != null)
			m.put("parent_id", f.parentId);
		m.put("name", f.name);
		m.put("description", f.description);
		m.put("leaf", f.leaf);
		m.put("read", user == null || visible(t -> t.forumId.equals(f.id)).stream().allMatch(t -> user.read.contains(t.id)));
		m.put("subscribed", user != null && user.subscribedForums.contains(f.id));
		return m;
	}

	private Map<String, Object> topic(Topic t) {
		Map<String, Object> m = new HashMap<>();
		Post first = t.posts.get(0), last = last(t.posts);
		User author = userById(t.authorId);
		m.put("forum_id", t.forumId);
		m.put("forum_title", forums.stream().filter(f -> f.id.equals(t.forumId)).findFirst().get().name);
		m.put("topic_id", t.id);
		m.put("title", t.title);
		m.put("author_id", author.id);
		m.put("author_name", author.name);
		m.put("avatar_url", url(author.avatar));
		m.put("short_content", first.content.length() > 100 ? first.content.substring(0, 100) : first.content);
		m.put("first_post_id", first.id);
		m.put("last_post_id", last.id);
		m.put("last_poster_name", userById(last.authorId).name);
		m.put("created_date", first.date);
		m.put("last_post_date", last.date);
		m.put("reply_count", t.posts.size() - 1);
		m.put("view_count", t.views);
		m.put("closed", t.closed);
		m.put("sticky", t.type.equals("TOP"));
		m.put("announcement", t.type.equals("ANN"));
		m.put("approved", t.approved);
		m.put("deleted", t.deleted);
		m.put("read", user == null || user.read.contains(t.id));
		m.put("subscribed", user != null && user.subscribed.contains(t.id));
		return m;
	}

	private Map<String, Object> post(Post p) {
		Map<String, Object> m = new HashMap<>();
		User author = userById(p.authorId);
		m.put("post_id", p.id);
		m.put("author_id", author.id);
		m.put("author_name", author.name);
		m.put("avatar_url", url(author.avatar));
		m.put("content", p.content);
		m.put("date", p.date);
		return m;
	}

	/** Participants are keyed by name, each with its name as bytes ("username") and its avatar ("icon_url"). */
	private Map<String, Object> conversation(Conversation c) {
		Map<String, Object> m = new HashMap<>();
		Map<String, Object> participants = new HashMap<>();
		for (String id : c.userIds) {
			User u = userById(id);
			Map<String, Object> participant = new HashMap<>();
			participant.put("user_id", u.id);
			participant.put("username", u.name.getBytes(StandardCharsets.UTF_8));
			participant.put("icon_url", url(u.avatar));
			participants.put(u.name, participant);
		}
		m.put("conversation_id", c.id);
		m.put("title", c.title);
		m.put("author", userById(c.messages.get(0).authorId).name);
		m.put("date", last(c.messages).date);
		m.put("reply_count", c.messages.size() - 1);
		m.put("closed", c.closed);
		m.put("participants", participants);
		return m;
	}

	private String url(String path) {
		return path.isEmpty() ? "" : baseUrl + path;
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	private static String str(Object[] p, int i) {
		return i < p.length && p[i] != null ? String.valueOf(p[i]) : "";
	}

	private static int num(Object[] p, int i) {
		return i < p.length ? ((Number) p[i]).intValue() : 0;
	}

	private static String text(String value, String missing) throws XmlRpcException {
		if (value.trim().isEmpty())
			throw fault(missing);
		return value;
	}

	private static XmlRpcException fault(String message) {
		return new XmlRpcException(1, message);
	}
}
