package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.model.ForumAccount;
import app.model.ForumModule;
import forumserver.ForumServer;
import model.TopicInfo;

/** ForumApi against the forum server stand-in (started here when nothing listens on its port). */
@RunWith(RobolectricTestRunner.class)
public class ForumApiTest {
	private static final long FORUM = 3;
	private ApplicationContext app;
	private ForumApi forum;

	@Before
	public void setUp() throws Exception {
		ForumServer.ensureRunning();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		forum = app.forumManager;
	}

	@Test
	public void signsInWithTheRightPasswordOnlyAndAgainWithTheSavedLogin() throws Exception {
		ForumApi.ApiResult<ForumAccount> wrong = forum.signIn(FORUM, "minh", "pho2024");
		assertFalse(wrong.success);
		assertEquals("Wrong user name or password", wrong.message);
		assertFalse(forum.isSessionActive());
		assertFalse(forum.getForumModule(FORUM).isLoggedIn());
		assertNull(app.settings.getLoginPost(forum.getForumModule(FORUM)));

		ForumApi.ApiResult<ForumAccount> right = forum.signIn(FORUM, "minh", "banhmi");
		assertTrue(right.success);
		assertEquals("2", right.data.userId);
		assertTrue(forum.getForumModule(FORUM).isLoggedIn());

		// the session cookie signs the next calls in
		forum.getForumModule(FORUM).account = null;
		forum.loadAccount(FORUM);
		assertEquals("minh", forum.getForumModule(FORUM).account.userName);

		// on the next start a new client signs in again with the saved login
		ForumApi next = new ForumApi(app);
		ForumModule module = next.getForumModule(FORUM);
		assertTrue(next.login(app.settings.getLoginUrl(module), app.settings.getLoginPost(module)).success);
		assertEquals("2", module.account.userId);
	}

	@Test
	public void listsTheTopicsOfASubForumPageByPage() throws Exception {
		List<String> paged = new ArrayList<>();
		int pages = 0;
		for (List<TopicInfo> page; (page = forum.getTopics(FORUM, "f2", pages, 20, "")).size() > 0; pages++) {
			for (TopicInfo topic : page)
				paged.add(topic.topicId);
		}
		assertTrue(pages >= 3);
		assertEquals(paged.size(), new HashSet<>(paged).size());
		List<String> all = new ArrayList<>();
		for (TopicInfo topic : forum.getTopics(FORUM, "f2", 0, 1000, ""))
			all.add(topic.topicId);
		assertEquals(all, paged);
		assertEquals(2, forum.getTopics(FORUM, "f2", 0, 20, "TOP").size());
	}
}
