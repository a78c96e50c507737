/*
 * Robolectric tests that open the drawer's Web module in MainActivity and check how
 * WebPageFragment ties the WebView to the toolbar. They cover the title, the cancel, back and
 * forward items, reloading from the menu and by pulling down, the find-in-page arrows, and the
 * question asked before a link opens in another app. Robolectric has no web engine, so
 * finishLoading plays the page callbacks by hand. menu() rebuilds the menu before each visibility
 * check. Every test starts from the state that openWebModuleFromDrawer leaves.
 */
package app.hometab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.just.agentweb.AgentWebUIControllerImplBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import tiphu.com.monngon.R;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {
	/**
	 * HOME is the page the module must load when it opens, as the first test asserts. HERBS is a
	 * second page that gives the history one step back and one step forward.
	 */
	private static final String HOME = "http://localhost:18080/web/index.html";
	private static final String HERBS = "http://localhost:18080/web/herbs.html";
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView shadowWebView;

	@Before
	public void openWebModuleFromDrawer() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = activity.findViewById(R.id.drawer_list);
		// Guards the click below: drawer position 3 must be the Web entry, or the test would open
		// another module.
		assertEquals("Web", drawer.getAdapter().getItem(3));
		drawer.performItemClick(null, 3, 3);
		// The module switch is posted to the main looper, so the fragment can only be found after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof WebPageFragment);
		webView = activity.findViewById(R.id.web);
		shadowWebView = shadowOf(webView);
	}

	/** What the web engine, which Robolectric lacks, does when a page has loaded. */
	private void finishLoading(String url, String title) {
		// The history entry lets the shadow's back and forward checks count this page. The
		// callbacks follow the engine's order: started, finished, then title. The final idle runs
		// whatever the fragment posts from them.
		shadowWebView.pushEntryToHistory(url);
		shadowWebView.getWebViewClient().onPageStarted(webView, url, null);
		shadowWebView.getWebViewClient().onPageFinished(webView, url);
		shadowWebView.getWebChromeClient().onReceivedTitle(webView, title);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Menu menu() {
		// Forces onPrepareOptionsMenu to run again with the current page state. Without it, the
		// visibility checks would read a menu built for an earlier state.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void loadsTheModulePageAndShowsItsTitle() {
		assertEquals(HOME, shadowWebView.getLastLoadedUrl());
		assertEquals("Web", activity.getSupportActionBar().getTitle().toString());
		// Before any load finishes, the page counts as loading, so cancel is offered.
		assertTrue(menu().findItem(R.id.menu_cancel).isVisible());

		finishLoading(HOME, "Món Ngon kitchen");
		assertEquals("Món Ngon kitchen", activity.getSupportActionBar().getTitle().toString());
		assertFalse(menu().findItem(R.id.menu_cancel).isVisible());
		// With a single history entry there is nothing to go back to.
		assertFalse(menu().findItem(R.id.menu_backward).isVisible());
	}

	@Test
	public void backAndForwardMoveBetweenTwoPages() {
		finishLoading(HOME, "Món Ngon kitchen");
		webView.loadUrl(HERBS);
		finishLoading(HERBS, "Fresh herbs");
		// Two history entries, so back is offered.
		assertTrue(menu().findItem(R.id.menu_backward).isVisible());

		shadowOf(activity).clickMenuItem(R.id.menu_backward);
		assertEquals(1, shadowWebView.getGoBackInvocations());
		// After one goBack the shadow's history has a page ahead, so forward appears.
		assertTrue(menu().findItem(R.id.menu_forward).isVisible());

		shadowOf(activity).clickMenuItem(R.id.menu_forward);
		assertEquals(1, shadowWebView.getGoForwardInvocations());
		// Forward returns to the newest entry, leaving nothing ahead.
		assertFalse(menu().findItem(R.id.menu_forward).isVisible());
	}

	@Test
	public void refreshFromMenuAndByPullingReloadsThePage() {
		finishLoading(HOME, "Món Ngon kitchen");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The shadow counts reload calls. The menu item gives 1, and the pull below should give 2.
		assertEquals(1, shadowWebView.getReloadInvocations());

		MultiSwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
		// All events share one timestamp. The drag runs from y=100 through moves at 120, 180, ...,
		// 900 (14 moves), 800 px in total, far enough for the layout to start refreshing on
		// release.
		long now = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
		for (int y = 120; y <= 900; y += 60) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 900, 0));
		assertTrue(swipe.isRefreshing());
		// The spinner's animation ends by calling the listener; Robolectric does not run view animations.
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		assertEquals(2, shadowWebView.getReloadInvocations());
		// Idling one second of looper time lets the fragment's delayed stop of the spinner run.
		ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void findInPageShowsTheArrowsWhileThereIsAQueryAndClosingClearsIt() {
		finishLoading(HOME, "Món Ngon kitchen");
		Menu menu = menu();
		// The SearchView is only in use once the search item is expanded.
		menu.findItem(R.id.menu_search).expandActionView();
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		// A typed, unsubmitted query is enough to show the arrows.
		searchView.setQuery("basil", false);
		assertTrue(menu.findItem(R.id.menu_search_down).isVisible());
		// No assertion follows: these clicks only show that the arrow handlers run with a query
		// set.
		shadowOf(activity).clickMenuItem(R.id.menu_search_down);
		shadowOf(activity).clickMenuItem(R.id.menu_search_up);

		menu.findItem(R.id.menu_search).collapseActionView();
		// Collapsing the search must empty the query and hide both arrows.
		assertEquals("", searchView.getQuery().toString());
		assertFalse(menu.findItem(R.id.menu_search_up).isVisible());
		assertFalse(menu.findItem(R.id.menu_search_down).isVisible());
	}

	@Test
	public void theQuestionBeforeALinkOpensInAnotherAppOpensItOnYes() {
		WebPageFragment page = (WebPageFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
		// A one-element array, so the lambda can record the call.
		boolean[] opened = {false};
		((AgentWebUIControllerImplBase) ReflectionHelpers.getField(page.agentWeb, "uiController")).onOpenPagePrompt("geo:21.03,105.85?q=pho", () -> opened[0] = true);
		// The latest dialog is the question that onOpenPagePrompt has just shown.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The link must not open before the user answers.
		assertTrue(ask.isShowing() && !opened[0]);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles in case the Yes handling is posted rather than run at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(opened[0]);
	}
}
