/*
 * Shows the app's modules as swipeable home tabs. When the fragment's activity is created, it
 * either re-attaches an adapter it already has or starts LoadTabsTask. That task reads the modules
 * in the background, keeps the ones that qualify as tabs, and turns each into a TabInfo. When it
 * finishes on the UI thread, it publishes the list into _tabs, and TabPagerAdapter builds one
 * child fragment per entry from that shared list. A loading spinner appears only if a load is
 * still pending after a delay, driven by the _pendingLoads counter and posted callbacks.
 */
package app.hometab;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import util.ErrorLogger;
import app.helper.ThemeHelper;
import common.BackgroundTask;
import util.NameLocalizer;

import tiphu.com.monngon.R;

public class HomeTabFragment extends Fragment {
	public ApplicationContext _app;
	public MainActivity _activity;
	public List<Module> _modules = null;

	public List<TabInfo> _tabs;
	public TabPagerAdapter _adapter;
	public RtlViewPager _pager;
	public TabLayout _tabLayout;
	public boolean _tabsLoaded = false;
	public TextView _addButton;
	/**
	 * Starts at -1 and is changed only by onPageSelected, so it stays -1 until the user or the
	 * pager first selects a page.
	 */
	public int _currentPosition = -1;
	/**
	 * Incremented once per showProgressDelayed call and reset to zero, not decremented, by
	 * hideProgressDelayed.
	 */
	public int _pendingLoads;
	public TextView _searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts assume the host is a MainActivity whose application object is an
		// ApplicationContext; any other host throws ClassCastException here.
		_app = (ApplicationContext) getActivity().getApplicationContext();
		_activity = (MainActivity) getActivity();
		ThemeHelper.applyTheme(this.getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ThemeHelper.applyTheme(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_tab, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.home_tab_option_menu, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.menu_sync_now) {
			// Sync is started, but the result still comes from super, so this method does not
			// itself report the item as handled.
			_app.syncManager.startSync(null, true);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);


	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_pager = this.getView().findViewById(R.id.home_tab_pager);
		// The tab strip, add button and search view are looked up in the activity's layout, not
		// this fragment's view, so they must exist there before this runs.
		_tabLayout = this.getActivity().findViewById(R.id.home_tab_pager_tab);

		_addButton = _activity.findViewById(R.id.tablayout_add);
		_searchView = this.getActivity().findViewById(R.id.app_bar_search);

		_addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failure in the activity's add handler is logged instead of escaping the click
				// listener.
				try {
					((MainActivity)getActivity()).onTabAddClick();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		});
		_pager.setPageTransformer(true, new PageTransformer());
		// Keeps one page on each side of the current one alive.
		_pager.setOffscreenPageLimit(1);
		_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int newPosition) {
				// Clearing the activity's page state and invalidating the menu lets the newly
				// selected page rebuild its own options before the toolbar title is updated.
				_currentPosition = newPosition;
				if (getActivity() != null && getActivity() instanceof MainActivity) {
					MainActivity activity = (MainActivity)getActivity();
					activity.setPageState(null);

					_app.uiNotifier.onPageChanged();
					activity.supportInvalidateOptionsMenu();
				}
				updateTitleForPage(newPosition);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// An adapter survives view recreation in _adapter, so tabs are loaded from the data
		// manager only the first time; later views re-attach the existing adapter.
		if (_adapter == null && _pager.getAdapter() == null) {
			new LoadTabsTask().execute();
		} else {
			_pager.setAdapter(_adapter);
			_tabLayout.setupWithViewPager(_pager);

			// Hide or show tabs if needed
			updateTabBarVisibility();
		}
	}

	public final void updateTitleForPage(int position) {
		if (_adapter != null) {
			_activity.setToolbarTitle(String.valueOf(_adapter.getPageTitle(position)));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_pager != null) {
			updateTitleForPage(_pager.getCurrentItem());
		}

		try {
			FragmentManager fragmentManager = _activity.getSupportFragmentManager();
			// The home module is marked current only when no back-stack entry exists and the
			// content-frame fragment is this class, so this does not fire for screens pushed on
			// top.
			if (_app.homeModule != null && fragmentManager.getBackStackEntryCount() == 0) {
				if (fragmentManager.findFragmentByTag("ContentFrameFragment") instanceof HomeTabFragment) {
					_activity.setCurrentModule(_app.homeModule.getModuleId());
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public class LoadTabsTask extends BackgroundTask<Void, Void, Void> {
		public List<TabInfo> tabItems;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgressDelayed();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Runs off the UI thread and writes _modules and _tabsLoaded, which are shared
				// with the fragment.
				_modules = _app.dataManager.getModules();
				tabItems = new ArrayList<TabInfo>();
				// Resetting the flag just before the check means the list is rebuilt on every run;
				// it becomes true only after a pass that completes without an exception.
				_tabsLoaded = false;

				if (!_tabsLoaded) {
					if (_modules != null && _modules.size() > 0) {
						for (int i = 0; i < _modules.size(); i++) {
							Module module = _modules.get(i);
							if (module.getType().equals("Feed") || module.getType().equals("Home") || module.getType().equals("FeedQuery") || module.getType().equals("Media") || module.getType().equals("FeedGroup")
									|| module.getType().equals("Local.Video") || module.getType().equals("Local.Audio") || module.getType().equals("Local.Image")) {
								// Home and plain tab types need both isAdded and isTab, while
								// FeedQuery and FeedGroup need only isTab. For example, a
								// FeedGroup with isTab true and isAdded false is kept, but a Feed
								// with the same flags is skipped.
								if (module.getIsAdded() && (module.getIsTab() && module.getType().equals("Home") || module.getIsAdded() && module.getIsTab() && !module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup") || module.getIsTab() && (module.getType().equals("FeedQuery") || module.getType().equals("FeedGroup")))) {
									// A missing icon gets a default chosen by type; Home,
									// FeedQuery and FeedGroup have no branch here, so they keep a
									// null icon.
									if (module.getIcon() == null) {
										if (module.getType().equals("Feed")) {
											module.setIcon("feed.webp");
										} else if (module.getType().equals("Downloads")) {
											module.setIcon("download.webp");
										} else if (module.getType().equals("Sync")) {
											module.setIcon("sync_now.webp");
										} else if (module.getType().equals("Themes")) {
											module.setIcon("switch_theme.webp");
										} else if (module.getType().equals("Settings")) {
											module.setIcon("settings.webp");
										} else if (module.getType().equals("Explore")) {
											module.setIcon("explore.webp");
										} else if (module.getType().equals("Media")) {
											module.setIcon("media_player.webp");
										} else if (module.getType().equals("Local.Video")) {
											module.setIcon("video.webp");
										} else if (module.getType().equals("Local.Audio")) {
											module.setIcon("audio.webp");
										} else if (module.getType().equals("Local.Image")) {
											module.setIcon("image.webp");
										}
									} else {
										if (module.getIcon().endsWith(".png")) {
											// Stored .png names are rewritten to the .webp asset,
											// so "news.png" becomes "news.webp".
											module.setIcon(module.getIcon().replace(".png", ".webp"));
										}
									}

									TabInfo item = new TabInfo(NameLocalizer.localize(_app, module.getName()), module.getStatusLabel(),module.getType(), module.getModuleId(), module.getIcon(), module.getGuid(), null);
									tabItems.add(item);
								}
							}
						}
					}

					// If nothing qualifies, the home module becomes the single tab. This
					// guarantees at least one entry unless homeModule is null, in which case the
					// exception is logged and the list stays empty.
					if (tabItems.size() == 0) {
						Module module = _app.homeModule;
						TabInfo item = new TabInfo(NameLocalizer.localize(_app, module.getName()), module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(), module.getGuid(), null);
						tabItems.add(item);
					}

					_tabsLoaded = true;
				}

			} catch (Exception ex) {
				// If getModules throws, tabItems is never assigned and stays null, and
				// onPostExecute then publishes null into _tabs.
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs before the isAdded check, so the pending counter is reset even when the
			// fragment has already been detached.
			hideProgressDelayed();
			try {
				// The fragment may have left its activity while the task ran; touching child
				// fragment managers or views then would fail.
				if (!isAdded()) {
					return;
				}

				_tabs = tabItems;

				_activity.setTabEditingEnabled(_app.settings.isTabEditingEnabled());

				// With this behavior, only the visible page's fragment is resumed; the others stay
				// at most started.
				_adapter = new TabPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

				_pager.setAdapter(_adapter);
				_tabLayout.setupWithViewPager(_pager);

				// Hide or show tabs if needed
				updateTabBarVisibility();

				// Force refresh header title
				updateTitleForPage(_pager.getCurrentItem());
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public class TabPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Maps each position to its live fragment. Entries are added in instantiateItem and
		 * removed in destroyItem, so the map holds only pages the pager currently keeps.
		 */
		public SparseArray<Fragment> fragments;

		public TabPagerAdapter(FragmentManager fm, int mode) {
			super(fm, mode);
			fragments = new SparseArray<>();
		}

		@Override
		public int getCount() {
			// Depends on _tabs having been published by LoadTabsTask; the adapter is created only
			// after that assignment.
			return _tabs.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo tabItem = _tabs.get(position);
			Fragment fragment = null;
			Bundle args;

			// The cases match the types accepted by the loader's filter. Any other type leaves the
			// fragment null.
			switch (tabItem.type) {
				case "Home":
					fragment = new com.appyet.fragment.HomeFragment();
					args = new Bundle();
					args.putString("DisplayType", tabItem.type);
					// moduleId is a Long unboxed here, so a null id would throw.
					args.putLong("ModuleId", tabItem.moduleId);
					fragment.setArguments(args);
					fragment.setRetainInstance(true);
					break;
				case "Media":
				case "FeedQuery":
				case "Feed":
				case "FeedGroup":
					fragment = new com.appyet.fragment.FeedFragment();
					args = new Bundle();
					args.putString("DisplayType", tabItem.type);
					args.putLong("ModuleId", tabItem.moduleId);
					args.putBoolean("HideTabStrip", false);
					fragment.setArguments(args);
					fragment.setRetainInstance(true);
					break;
				case "Local.Audio":
				case "Local.Image":
				case "Local.Video":
					fragment = new com.appyet.fragment.LocalMediaFragment();
					args = new Bundle();
					args.putString("DisplayType", tabItem.type);
					args.putLong("ModuleId", tabItem.moduleId);
					args.putBoolean("HideTabStrip", false);
					fragment.setArguments(args);
					fragment.setRetainInstance(true);
					break;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence pageTitle = null;
			if (_tabs != null && position < _tabs.size()) {
				pageTitle = _tabs.get(position).title;
			}
			return pageTitle;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The super call returns the fragment the manager already holds for this position when
			// one exists, so the map tracks the instance actually shown, including after
			// recreation.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}
	}

	public void updateTabBarVisibility() {
		// The tab bar appears only with two or more tabs. The plus button shows only when tab
		// editing is enabled and the app metadata allows it on the home tab bar; otherwise the add
		// view is hidden.
		if (_adapter != null && _adapter.getCount() > 1) {
			if (_app.settings.isTabEditingEnabled() && _app.metadata.MetadataSetting.IsShowPlusOnHomeTabbar) {
				_activity.setTabBarVisibility(View.VISIBLE);
			} else {
				_activity.setTabBarAndAddVisibility(View.VISIBLE, View.GONE);
			}
		} else {
			_activity.setTabBarVisibility(View.GONE);
		}
	}

	private void showProgressIfPending() {
		try {
			// Checked when the delayed post fires, so a load that finished within the delay never
			// shows the spinner.
			if (_pendingLoads > 0) {
				ProgressBar spinner = getView().findViewById(R.id.progress);
				spinner.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void fadeOutProgress() {
		try {
			ProgressBar spinner = getView().findViewById(R.id.progress);

			// Fades only a visible spinner; ProgressFadeListener hides it once the animation ends,
			// because the animation alone would leave the view in place.
			if (spinner.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new ProgressFadeListener(spinner));
				spinner.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Holds the spinner so it can be set to GONE when the fade-out finishes.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}

	public final void showProgressDelayed() {
		try {
			_pendingLoads++;
			// The counter is raised before getView is called, so it still counts this load if
			// posting fails and the exception is logged.
			getView().postDelayed(() -> showProgressIfPending(), 500);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void hideProgressDelayed() {
		try {
			// Cleared outright rather than decremented, so one finished load cancels the spinner
			// for any other load still outstanding.
			_pendingLoads = 0;
			getView().postDelayed(() -> fadeOutProgress(), 500);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * One entry in _tabs, built by LoadTabsTask from a Module and read by TabPagerAdapter for
	 * titles, fragment type and arguments.
	 */
	public class TabInfo {
		/**
		 * The tab's title
		 */
		public String title;

		/**
		 * The status label
		 */
		public String statusLabel;

		/**
		 * The module's type
		 */
		public String type;

		/**
		 * The module's ID
		 */
		public Long moduleId;

		/**
		 * The module's guid
		 */
		public String guid;

		/**
		 * Icon
		 */
		public String icon;

		/**
		 * Both TabInfo constructions in this fragment pass null here.
		 */
		public List<String> subItems;

		public TabInfo(String title, String statusLabel, String type, Long moduleId, String icon, String guid, List<String> subItems) {
			this.title = title;
			this.statusLabel = statusLabel;
			this.icon = icon;
			this.subItems = subItems;
			this.type = type;
			this.moduleId = moduleId;
			this.guid = guid;
		}
	}
}
