/*
 * Shows one module's web content inside a WebView wrapped by the AgentWeb library. It also adds
 * back, forward, stop, reload and find-in-page items to the action bar, and pull-to-refresh when
 * the module's metadata allows it. onCreate looks up the module, its Web record and metadata, sets
 * the action bar title and decides on ads. onViewCreated then picks the URL and builds agentWeb,
 * which the menu, back handling and destroy code all use afterwards. The webClient callbacks keep
 * two flags, pageLoaded and navigating, and onPrepareOptionsMenu reads them to show or hide the
 * stop item. getWebTopOffset supplies the toolbar height in pixels, used to place both the refresh
 * spinner and the web frame.
 */
package app.hometab;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import refresh.RefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Web;
import com.appyet.metadata.MetadataModuleWeb;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.IAgentWebSettings;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebListenerManager;
import com.just.agentweb.WebViewClient;

import callback.FragmentCallbacks;

import util.ColorUtils;
import util.DensityUtils;
import util.ErrorLogger;

import common.MenuItemTinter;
import util.NameLocalizer;

import webui.WebAgentUiController;

import tiphu.com.monngon.R;

public class WebPageFragment extends Fragment implements FragmentCallbacks,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SearchView.OnSuggestionListener, RefreshLayout.RefreshListener {
	// region Members
	public static final String TAG = WebPageFragment.class.getSimpleName();
	public MainActivity activity;
	public ApplicationContext appContext;
	public Long moduleId;
	public com.appyet.data.Module module;
	public Web web;
	public AgentWeb agentWeb;
	public SearchView searchView;
	public String query;
	public MultiSwipeRefreshLayout swipeRefresh;
	public SpannableString title;
	public MetadataModuleWeb metadata;
	/**
	 * Set true by onPageFinished only when no redirect is pending, and cleared when a page starts
	 * or a URL is overridden.
	 */
	public boolean pageLoaded = false;
	/**
	 * Marks a URL override that arrived while the current page was still loading. The next
	 * onPageFinished then closes the old load without declaring the page done.
	 */
	public boolean navigating = false;
	public MenuItem searchMenuItem = null;
	public MenuItem searchUpItem = null;
	public MenuItem searchDownItem = null;
	/**
	 * -1 stands for "not read yet" until onCreate stores the real orientation.
	 * onConfigurationChanged compares against this value.
	 */
	public int orientation = -1;
	// endregion
	public WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			try {
				ActionBar actionBar = getHostActivity(WebPageFragment.this).getSupportActionBar();
				// An empty title, or one starting with "w" plus the Web GUID, falls back to the
				// module title. That prefix is the name of the local asset file built in
				// onViewCreated.
				if (TextUtils.isEmpty(title) || title.startsWith("w" + getWeb(WebPageFragment.this).getGuid())) {
					actionBar.setTitle(getTitleText(WebPageFragment.this));
				} else {
					actionBar.setTitle(title);
				}
			} catch (Exception ex) {
				// Exceptions with a null message are swallowed without being logged.
				if (ex.getMessage() != null) {
					ErrorLogger.log(ex);
				}
			}
		}
	};
	public WebViewClient webClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView,
				WebResourceRequest request) {
			// Example: page A is loading when a redirect to B arrives, so navigating becomes true.
			// onPageFinished(A) then leaves pageLoaded false and clears navigating.
			// onPageFinished(B) sets pageLoaded and refreshes the menu, so the stop item stays
			// visible through the whole chain.
			if (!pageLoaded) {
				navigating = true;
			}

			pageLoaded = false;

			return super.shouldOverrideUrlLoading(webView, request);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!navigating) {
				pageLoaded = true;
			}

			// When the finish belongs to a superseded load, only the navigating flag is cleared.
			if (pageLoaded && !navigating) {
				// Refresh the menu so the cancel item is hidden once loading is done
				if (getActivity() != null) {
					((AppCompatActivity) getActivity())
							.supportInvalidateOptionsMenu();
				}
			} else {
				navigating = false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoaded = false;
		}
	};

	@Override
	public boolean onQueryTextChange(String query) {
		this.query = query;
		// Matches are highlighted as the user types. The up and down items are shown only for a
		// non-empty query.
		agentWeb.getWebCreator().getWebView().findAllAsync(query);

		if (TextUtils.isEmpty(query)) {
			searchUpItem.setVisible(false);
			searchDownItem.setVisible(false);
		} else {
			searchUpItem.setVisible(true);
			searchDownItem.setVisible(true);
		}
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onClose() {
		this.query = null;
		searchUpItem.setVisible(false);
		searchDownItem.setVisible(false);
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onRefreshRequested() {
		// The spinner is hidden after a fixed 1000 ms, whether or not the reload has finished.
		// This method runs only when swipeRefresh was set up in onActivityCreated, so the field is
		// not null there.
		swipeRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSwipeRefresh(WebPageFragment.this).setRefreshing(false);
			}
		}, 1000);
		agentWeb.getWebCreator().getWebView().reload();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity.setTabBarVisibility(View.GONE);
		activity.setFooterVisibility(View.GONE);

		// The up arrow is replaced only when there is a back stack to return to. A white contrast
		// colour picks the light arrow, and RTL layouts point it right.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				if (appContext.isRtl()) {
					actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_light);
				} else {
					actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_light);
				}
			} else {
				if (appContext.isRtl()) {
					actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_dark);
				} else {
					actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_dark);
				}
			}
		}
		// Set pull-to-refresh
		if (metadata != null && metadata.IsAllowPullToRefresh) {
			// swipe-to-refresh
			swipeRefresh = getView().findViewById(R.id.swipe_container);
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeResources(
					android.R.color.holo_red_light,
					android.R.color.holo_blue_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_green_light);
			int start = getResources().getDimensionPixelSize(
					R.dimen.swipe_refresh_progress_bar_start_margin);
			int end = getResources().getDimensionPixelSize(
					R.dimen.swipe_refresh_progress_bar_end_margin);
			// The top offset is added to both spinner positions so the spinner appears below the
			// toolbar. For example, in portrait without the extra toolbar it moves down by 56dp.
			int top = getWebTopOffset();

			swipeRefresh.setProgressViewOffset(false, start
					+ top, top + end);
			// R.id.web is assigned to the WebView in onViewCreated, which runs before this method,
			// so the lookup can find it.
			swipeRefresh.setSwipeableChildren(R.id.web);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The frame is re-padded only when the orientation really changes. The field is updated
		// first because getWebTopOffset reads it.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			View frameContainer = getView().findViewById(R.id.webagent_frame);
			frameContainer.setPadding(0, getWebTopOffset(), 0, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
		activity = (MainActivity) getActivity();
		orientation = getActivity().getResources().getConfiguration().orientation;

		// Extract ModuleId from Arguments
		moduleId = getArguments().getLong("ModuleId");
		web = this.appContext.dataManager.getWebByModuleId(moduleId);
		module = this.appContext.dataManager.getModule(moduleId);
		if (module != null) {
			metadata = this.appContext.metadataManager.getModuleWeb(module.getGuid());

			// Ads are hidden when the metadata turns them off. The block further down shows an ad
			// when the same metadata turns them on, and does nothing when no metadata is found.
			if (metadata != null && !metadata.IsShowAd && activity != null) {
				activity.hideAds();
			}
		}

		// The title is tinted with the contrast colour of the action bar background. The chrome
		// client reuses this span when a page gives no usable title.
		title = new SpannableString(module != null ? NameLocalizer.localize(appContext, module.getName()) : "");
		title.setSpan(new ForegroundColorSpan(
						ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))),
				0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		activity.getSupportActionBar().setTitle(title);
		// Without this call, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
		// invoked.
		setHasOptionsMenu(true);

		// Display ad if the module's metadata allows it
		if (module != null) {
			MetadataModuleWeb adMetadata = this.appContext.metadataManager.getModuleWeb(module.getGuid());

			if (adMetadata != null && adMetadata.IsShowAd && activity != null) {
				if (appContext.adController != null) {
					appContext.adController.showAd(getActivity());
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.webagent, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.web_fragment2_option_menu, menu);

		// Any failure while wiring the search items is logged, and the menu is still passed to
		// super.
		try {
			searchUpItem = menu.findItem(R.id.menu_search_up);
			searchDownItem = menu.findItem(R.id.menu_search_down);
			searchMenuItem = menu.findItem(R.id.menu_search);
			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();
			searchMenuItem.setIcon(R.drawable.magnify);

			// Icons are tinted white on bars whose contrast colour is white, and grey600
			// otherwise. This matches the checks in onPrepareOptionsMenu and onActivityCreated.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				MenuItemTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
				MenuItemTinter.tint(appContext, searchUpItem, com.just.agentweb.R.color.white);
				MenuItemTinter.tint(appContext, searchDownItem, com.just.agentweb.R.color.white);
			} else {
				MenuItemTinter.tint(appContext, searchMenuItem, R.color.grey600);
				MenuItemTinter.tint(appContext, searchUpItem, R.color.grey600);
				MenuItemTinter.tint(appContext, searchDownItem, R.color.grey600);
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroyView() {
		// The WebView's lifecycle is ended before the fragment's view goes away.
		agentWeb.getWebLifeCycle().onDestroy();

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The navigation items invalidate the menu, so onPrepareOptionsMenu recomputes the back,
		// forward and stop items. The find items move to the previous (false) or next (true)
		// match.
		switch (item.getItemId()) {
		case R.id.menu_forward:
			agentWeb.getWebCreator().getWebView().goForward();
			((AppCompatActivity) getActivity())
					.supportInvalidateOptionsMenu();
			break;
		case R.id.menu_backward:
			agentWeb.back();
			((AppCompatActivity) getActivity())
					.supportInvalidateOptionsMenu();
			break;
		case R.id.menu_cancel:
			agentWeb.getWebCreator().getWebView().stopLoading();
			((AppCompatActivity) getActivity())
					.supportInvalidateOptionsMenu();
			break;
		case R.id.menu_refresh:
			agentWeb.getWebCreator().getWebView().reload();
			((AppCompatActivity) getActivity())
					.supportInvalidateOptionsMenu();
			break;
		case R.id.menu_search_up:
			agentWeb.getWebCreator().getWebView().findNext(false);
			break;
		case R.id.menu_search_down:
			agentWeb.getWebCreator().getWebView().findNext(true);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Backward
		if (agentWeb.getWebCreator().getWebView() != null
				&& agentWeb.getWebCreator().getWebView().canGoBack()) {
			menu.findItem(R.id.menu_backward).setVisible(true);
		} else {
			menu.findItem(R.id.menu_backward).setVisible(false);
		}

		// Forward
		if (agentWeb.getWebCreator().getWebView() != null
				&& agentWeb.getWebCreator().getWebView().canGoForward()) {
			menu.findItem(R.id.menu_forward).setVisible(true);
		} else {
			menu.findItem(R.id.menu_forward).setVisible(false);
		}

		// Cancel/Close
		if (!pageLoaded || navigating) {
			menu.findItem(R.id.menu_cancel).setVisible(true);
		} else {
			menu.findItem(R.id.menu_cancel).setVisible(false);
		}

		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		MenuItem cancelItem = menu.findItem(R.id.menu_cancel);
		MenuItem forwardItem = menu.findItem(R.id.menu_forward);
		MenuItem backwardItem = menu.findItem(R.id.menu_backward);

		// Icons are set again on every prepare. A bar that wants white icons gets light arrows and a white tint.
		if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
			refreshItem.setIcon(R.drawable.refresh);
			MenuItemTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);

			cancelItem.setIcon(R.drawable.close);
			MenuItemTinter.tint(appContext, cancelItem, com.just.agentweb.R.color.white);

			forwardItem.setIcon(R.drawable.arrow_right_light);
			backwardItem.setIcon(R.drawable.arrow_left_light);
		} else {
			refreshItem.setIcon(R.drawable.refresh);
			MenuItemTinter.tint(appContext, refreshItem, R.color.grey600);

			cancelItem.setIcon(R.drawable.close);
			MenuItemTinter.tint(appContext, cancelItem, R.color.grey600);

			forwardItem.setIcon(R.drawable.arrow_right_dark);
			backwardItem.setIcon(R.drawable.arrow_left_dark);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// The fragment registers itself as the host's back handler. onBackPressed then returns
		// agentWeb.back().
		if (getActivity() instanceof MainActivity) {
			activity.setBackHandler(this);
		}

		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final View container = view.findViewById(R.id.webagent_frame);

		// data handling
		String url;
		if (web.getType().equals("Link")) {
			url = web.getData();
		} else {
			url = "file:///android_asset/web/w" + web.getGuid() + ".html";
		}
		// The web view fills the frame.
		agentWeb = AgentWeb.with(this).setAgentWebParent(
				((LinearLayout) container),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
				.useDefaultIndicator(
						appContext.getResources().getColor(R.color.link),
						1)
				.setAgentWebWebSettings(createWebSettings())
				.setWebViewClient(webClient)
				.setWebChromeClient(chromeClient)
				.setSecurityType(
						AgentWeb.SecurityType.STRICT_CHECK)
				.setAgentWebUIController(
						new WebAgentUiController(getActivity()))
				.setMainFrameErrorView(R.layout.agentweb_error_page, -1)
				.setOpenOtherPageWays(
						DefaultWebClient.OpenOtherPageWays.ASK)
				.interceptUnkownUrl().createAgentWeb().ready()
				.go(url);
		// These settings are applied once the load has been started by go(url). They turn on
		// JavaScript and fit-to-width layout, and allow pinch zoom without on-screen zoom buttons.
		agentWeb.getWebCreator().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);

		agentWeb.getAgentWebSettings().getWebSettings().setJavaScriptEnabled(true);
		agentWeb.getAgentWebSettings().getWebSettings().setLoadWithOverviewMode(true);
		agentWeb.getAgentWebSettings().getWebSettings().setUseWideViewPort(true);
		agentWeb.getAgentWebSettings().getWebSettings().setBuiltInZoomControls(true);
		agentWeb.getAgentWebSettings().getWebSettings().setDisplayZoomControls(false);
		// The ID lets the swipe-refresh layout pick this WebView as its swipeable child.
		agentWeb.getWebCreator().getWebView().setId(R.id.web);

	}

	@Override
	public boolean onBackPressed() {
		return agentWeb.back();
	}

	/**
	 * Returns the toolbar height in pixels for the stored orientation. It is 48dp in landscape and
	 * 56dp in portrait, and 50dp more when the host has an extra toolbar; for example, landscape
	 * with an extra toolbar gives 98dp.
	 */
	public int getWebTopOffset() {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (activity.hasExtraToolbar()) {
				return DensityUtils.dpToPx(appContext, 98);
			} else {
				return DensityUtils.dpToPx(appContext, 48);
			}
		} else {
			if (activity.hasExtraToolbar()) {
				return DensityUtils.dpToPx(appContext, 106);
			} else {
				return DensityUtils.dpToPx(appContext, 56);
			}
		}
	}

	/**
	 * Requires searchView to be set, which onCreateOptionsMenu does just before calling this. It
	 * registers this fragment for query, close and suggestion events.
	 */
	public final void setupSearchView() {
		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

		searchView.setIconifiedByDefault(true);

		String text = getString(R.string.search);
		searchView.setQueryHint(text);

		SearchManager searchManager = (SearchManager) appContext
				.getSystemService(Context.SEARCH_SERVICE);
		// Searchable info is attached only when the search service is available.
		if (searchManager != null) {
			SearchableInfo info = searchManager
					.getSearchableInfo(getActivity().getComponentName());
			searchView.setSearchableInfo(info);
		}
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);
	}

	/**
	 * These static accessors let the anonymous WebView clients and Runnable read fields through an
	 * explicit fragment reference.
	 */
	public static MainActivity getHostActivity(WebPageFragment fragment) {
		return fragment.activity;
	}

	public static Web getWeb(WebPageFragment fragment) {
		return fragment.web;
	}

	public static SpannableString getTitleText(WebPageFragment fragment) {
		return fragment.title;
	}

	public static MultiSwipeRefreshLayout getSwipeRefresh(WebPageFragment fragment) {
		return fragment.swipeRefresh;
	}

	public IAgentWebSettings createWebSettings() {
		// The settings object keeps the AgentWeb it is bound to in its own field, separate from
		// the fragment's agentWeb.
		return new AbsAgentWebSettings() {
			public AgentWeb agentWeb;

			@Override
			public void bindAgentWebSupport(AgentWeb agentWeb) {
				this.agentWeb = agentWeb;
			}

			// No downloader is attached to the web view.
			@Override
			public WebListenerManager setDownloader(WebView webView,
					DownloadListener downloadListener) {
				return null;
			}
		};
	}

}
