package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.HomeFragment2;
import com.appyet.fragment.LocalMediaFragment;

import java.util.ArrayList;
import java.util.List;

import app.callback.MainActivityCallback;
import app.hometab.DownloadTabFragment;
import app.hometab.WebPageFragment;
import app.callback.RootFragmentCallback;
import app.forum.ForumTabFragment;
import app.forum.ForumThreadFragment;
import app.forum.ForumTopicFragment;
import app.helper.ThemeHelper;
import app.hometab.HomeTabFragment;
import base.MenuHostActivity;
import callback.FragmentCallbacks;
import menus.MenuHandler;
import tiphu.com.monngon.R;

/**
 * The main window: toolbar, tab bar, content frame and the drawer of modules.
 */
public class MainActivity extends MenuHostActivity implements ForumTopicFragment.ForumSelectListener {
	private ApplicationContext _app;
	private DrawerLayout _drawerLayout;
	private ActionBarDrawerToggle _drawerToggle;
	private ListView _drawerList;
	private final List<Module> _drawerModules = new ArrayList<>();
	private long _currentModuleId = -1;
	private Toolbar _toolbar;
	private View _tabBar;
	private View _tabAddButton;
	private View _footer;
	private boolean _tabEditingEnabled = true;
	private FragmentCallbacks _backHandler;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (ApplicationContext) getApplicationContext();
		setContentView(R.layout.main);
		_toolbar = findViewById(R.id.toolbar);
		_tabBar = findViewById(R.id.tab_bar);
		_tabAddButton = findViewById(R.id.tablayout_add);
		_footer = findViewById(R.id.footer);
		_app.floatingBar.attach(_footer);
		setSupportActionBar(_toolbar);
		refreshToolbar();
		_drawerLayout = findViewById(R.id.drawer_layout);
		_drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.drawer_open, R.string.drawer_close);
		_drawerLayout.addDrawerListener(_drawerToggle);
		_drawerToggle.syncState();
		// Over a forum thread the toolbar shows the up arrow, which goes back; back at the module, the toggle returns
		_drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
		getSupportFragmentManager().addOnBackStackChangedListener(() -> {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) return;
			_drawerToggle.setDrawerIndicatorEnabled(true);
			Module module = _app.dataManager.getModule(_currentModuleId);
			if (module != null) setToolbarTitle(module.getName());
		});
		_drawerList = findViewById(R.id.drawer_list);
		_drawerList.setOnItemClickListener((parent, view, position, id) -> {
			setCurrentModule(_drawerModules.get(position).getModuleId());
			_drawerLayout.closeDrawer(GravityCompat.START);
		});
		refreshDrawer();
		if (savedInstanceState == null && _app.homeModule != null) {
			setCurrentModule(_app.homeModule.getModuleId());
		}
	}

	public void refreshDrawer() {
		_drawerModules.clear();
		List<String> names = new ArrayList<>();
		for (Module module : _app.dataManager.getModules()) {
			if (!module.getIsAdded()) continue;
			_drawerModules.add(module);
			names.add(module.getName());
		}
		_drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
	}

	/** Lists the modules again; selects the given one (when not null) and opens the drawer if asked. */
	public void refreshDrawer(Long selectModuleId, boolean openDrawer) {
		refreshDrawer();
		long selected = selectModuleId != null ? selectModuleId : _currentModuleId;
		for (int i = 0; i < _drawerModules.size(); i++) {
			if (_drawerModules.get(i).getModuleId() == selected) _drawerList.setItemChecked(i, true);
		}
		if (openDrawer) _drawerLayout.openDrawer(GravityCompat.START);
	}

	/** Shows the module afresh, e.g. after its data was cleared. */
	public void reloadModule(boolean refreshDrawer, boolean openDrawer, long moduleId) {
		if (refreshDrawer) refreshDrawer(moduleId, openDrawer);
		_currentModuleId = -1;
		setCurrentModule(moduleId);
	}

	public void hideNavigationDrawer() {
		_drawerLayout.closeDrawer(GravityCompat.START);
	}

	/** Puts the module's screen in the content frame, unless it shows there already. */
	public void setCurrentModule(long moduleId) {
		Module module = _app.dataManager.getModule(moduleId);
		if (module == null) return;
		if (moduleId == _currentModuleId && getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") != null) return;
		_currentModuleId = moduleId;
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		setToolbarTitle(module.getName());
		Fragment fragment = null;
		switch (module.getType()) {
			case "Home":
			case "Feed":
			case "Media":
			case "FeedQuery":
			case "FeedGroup":
				fragment = new HomeTabFragment();
				break;
			case "Forum":
				fragment = new ForumTabFragment();
				fragment.setArguments(moduleArguments(moduleId));
				break;
			case "Web":
				fragment = new WebPageFragment();
				fragment.setArguments(moduleArguments(moduleId));
				break;
			case "Downloads":
				fragment = new DownloadTabFragment();
				fragment.setArguments(moduleArguments(moduleId));
				break;
			case "Explore":
				fragment = new HomeFragment2();
				break;
			case "Local.Video":
			case "Local.Audio":
			case "Local.Image":
				fragment = new LocalMediaFragment();
				fragment.setArguments(moduleArguments(moduleId));
				fragment.getArguments().putString("DisplayType", module.getType());
				setTabBarVisibility(View.GONE);
				break;
		}
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment, "ContentFrameFragment")
					.commitAllowingStateLoss();
		}
		for (int i = 0; i < _drawerModules.size(); i++) {
			if (_drawerModules.get(i).getModuleId() == moduleId) _drawerList.setItemChecked(i, true);
		}
	}

	private static Bundle moduleArguments(long moduleId) {
		Bundle args = new Bundle();
		args.putLong("ModuleId", moduleId);
		return args;
	}

	/** A topic of a forum list opens its thread over the module, with the up arrow; Back returns to the list. */
	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		_drawerToggle.setDrawerIndicatorEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ForumThreadFragment.open(this, R.id.content_frame, moduleId, forumId, topicId);
	}

	/** Signed in (3) or signed up (7) from the forum's account tab: the forum module shows the user's tabs. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) reloadModule(true, false, _currentModuleId);
	}

	public long getCurrentModuleId() {
		return _currentModuleId;
	}

	public void setToolbarTitle(String title) {
		if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
	}

	/** The action bar in the theme's colour, with the title in its contrast colour. */
	public void refreshToolbar() {
		int color = _app.themeManager.getPrimaryColor();
		_toolbar.setBackgroundColor(color);
		_tabBar.setBackgroundColor(color);
		_toolbar.setTitleTextColor(util.ColorUtils.getContrastColor(color));
		ThemeHelper.applyTheme(this);
		supportInvalidateOptionsMenu();
	}

	/** The toolbar with the tab bar under it, and the tab bar's "+". */
	public void setHeaderVisibility(int headerVisibility, int addVisibility) {
		_toolbar.setVisibility(headerVisibility);
		setTabBarAndAddVisibility(headerVisibility, addVisibility);
	}

	public void showToolbar(Runnable endAction) {
		_toolbar.setVisibility(View.VISIBLE);
		if (endAction != null) endAction.run();
	}

	public void hideToolbar(Runnable endAction) {
		_toolbar.setVisibility(View.GONE);
		if (endAction != null) endAction.run();
	}

	/** A new page starts with the bars shown; a page may pass its saved state (none yet). */
	public void setPageState(Bundle pageState) {
		showToolbar(null);
		showBottomBar(null);
	}

	public void setFooterVisibility(int visibility) {
		_footer.setVisibility(visibility);
	}

	public boolean isBottomBarShown() {
		return _app.floatingBar.isShown();
	}

	public void showBottomBar(Runnable endAction) {
		_app.floatingBar.show();
		if (endAction != null) endAction.run();
	}

	public void hideBottomBar(Runnable endAction) {
		_app.floatingBar.hide();
		if (endAction != null) endAction.run();
	}

	public void setTabBarVisibility(int visibility) {
		setTabBarAndAddVisibility(visibility, _tabEditingEnabled ? visibility : View.GONE);
	}

	public void setTabBarAndAddVisibility(int tabBarVisibility, int addVisibility) {
		_tabBar.setVisibility(tabBarVisibility);
		_tabAddButton.setVisibility(addVisibility);
	}

	/** Without tab editing the "+" button of the tab bar stays hidden. */
	public void setTabEditingEnabled(boolean enabled) {
		_tabEditingEnabled = enabled;
		if (!enabled) _tabAddButton.setVisibility(View.GONE);
	}

	/** The tab bar under the action bar is shown. */
	public boolean hasExtraToolbar() {
		return _tabBar.getVisibility() == View.VISIBLE;
	}

	/** The "+" of the tab bar opens the list of modules to mark as home tabs; Back returns to the home screen. */
	public void onTabAddClick() {
		_currentModuleId = -1;
		setTabBarVisibility(View.GONE);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new ExploreFragment(), "ExploreFragment")
				.addToBackStack(null)
				.commitAllowingStateLoss();
	}

	public void setBackHandler(FragmentCallbacks backHandler) {
		_backHandler = backHandler;
	}

	public void setRootFragmentCallback(RootFragmentCallback callback) {
		setBackHandler(callback);
	}

	public void setMenuHandler(MenuHandler menuHandler) {
		setBackHandler(menuHandler);
	}

	/** The callback hears onReady once the current work on the main thread is done. */
	public void setCallback(final MainActivityCallback callback) {
		if (callback != null) _handler.post(callback::onReady);
	}

	/** The ad service tells when an interstitial is due. */
	public boolean isInterstitialDue() {
		return _app.adController.isInterstitialDue();
	}

	public void showInterstitial(Runnable onClosed) {
		_app.adController.showAd(this);
		if (onClosed != null) onClosed.run();
	}

	/** The ad stand-in shows no ads in this window, so there is nothing to hide. */
	public void hideAds() {
	}

	@Override
	public void onBackPressed() {
		if (_drawerLayout.isDrawerOpen(GravityCompat.START)) {
			_drawerLayout.closeDrawer(GravityCompat.START);
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0 || _backHandler == null || !_backHandler.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return _drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
