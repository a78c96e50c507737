/*
 * Shows the download screen as a tabbed pager. There is a podcast download tab when the metadata
 * allows it, and always a local files tab. onCreate reads the module id and context, and
 * onActivityCreated styles the toolbar title and up arrow. onViewCreated builds parallel title and
 * type lists that the inner adapter turns into pages and tab labels. Page changes and scroll
 * gestures show or hide the toolbar and floating bar.
 */
package app.hometab;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.fragment.FeedFragment;
import com.appyet.fragment.LocalFilesFragment;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import tiphu.com.monngon.R;
import util.ColorUtils;
import util.ErrorLogger;

public class DownloadTabFragment extends Fragment implements ObservableScrollViewCallbacks {

	public MainActivity activity;
	public ApplicationContext appContext;

	public RtlViewPager viewPager;
	public TabLayout tabLayout;
	/**
	 * Parallel to types: entry i of each list describes page i, and the page count comes from this
	 * list.
	 */
	public List<String> titles;
	public List<String> types;
	public DownloadPagerAdapter pagerAdapter;
	/**
	 * Read from the ModuleId argument in onCreate and passed into each podcast page's arguments.
	 */
	public Long moduleId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the XML root are not applied by the
        // inflater.
        return inflater.inflate(R.layout.viewpager, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onResume repeats these calls.
		activity.setHeaderVisibility(View.VISIBLE, View.GONE);
		activity.setFooterVisibility(View.GONE);
		activity.refreshToolbar();
		SpannableString title = new SpannableString(getResources().getString(R.string.download));
        // The contrast color of the theme's action bar background is spanned over the whole title
        // so it stays readable on that bar.
        title.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
  	    // Color.WHITE means light text on a dark bar, so the light arrow is used. In RTL
  	    // the arrow points right.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		activity = (MainActivity) getActivity();
		Bundle args = getArguments();
		// The fragment needs an arguments bundle. Bundle.getLong returns 0 when ModuleId is
		// missing.
		moduleId = args.getLong("ModuleId");
		appContext.analyticsTracker.trackPageView("Download");

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so footer and header state set by other screens is restored when
		// returning here.
		setMenuVisibility(true);
		activity.setFooterVisibility(View.GONE);
		activity.setHeaderVisibility(View.VISIBLE, View.GONE);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get bundle of arguments
		try {
			getArguments();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}


		// The tab strip is looked up in the activity layout, not in this fragment's view.
		tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
		titles = new ArrayList<String>();
		types = new ArrayList<String>();

		// With podcast downloads allowed, titles and types become two entries each, with "Exo" at
		// index 0 and "Local" at index 1. Otherwise there is only the one local page.
		if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
			titles.add(getString(R.string.podcasts));
			types.add("Exo");
			activity.setFooterVisibility(View.GONE);
		}

		titles.add(getString(R.string.local));
		types.add("Local");

		viewPager = view.findViewById(R.id.pager);
		// There are at most two pages, so this limit keeps every page attached instead of
		// rebuilding it on swipe.
		viewPager.setOffscreenPageLimit(5);
		// With this behavior only the current page is resumed, and the other page is held at the
		// started state.
		pagerAdapter = new DownloadPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		viewPager.setPageTransformer(true, new PageTransformer());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// getActivity is null once the fragment is detached, so a late page change does
				// nothing instead of failing.
				if (getActivity() != null && getActivity() instanceof MainActivity) {
					MainActivity activity = (MainActivity) getActivity();
					// The toolbar and floating bar are brought back on every page switch, so a
					// page never opens with them hidden by an earlier scroll.
					activity.showToolbar(null);
					appContext.floatingBar.show();
					// Rebuilds the options menu so it reflects the newly selected page.
					activity.supportInvalidateOptionsMenu();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Converts 4dp to pixels and truncates. For example, at density 2.75 this gives 11 pixels
		// between pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		// Called after the adapter is set, so the tabs are created from getPageTitle for each
		// page.
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState state) {
		// An upward gesture hides the toolbar and floating bar, and a downward one shows them. Any
		// other state leaves them as they are.
		if (state == ScrollState.UP) {
			activity.hideToolbar(null);
			appContext.floatingBar.hide();
		} else if (state == ScrollState.DOWN) {
			activity.showToolbar(null);
			appContext.floatingBar.show();
		}
	}

	public class DownloadPagerAdapter extends FragmentStatePagerAdapter {

		public DownloadPagerAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

		@Override
		public Fragment getItem(int position) {
			// Any type other than "Local" gets a feed page in download display mode, so "Exo" is
			// handled here.
			String type = types.get(position);
			Fragment fragment;
			if (type.equals("Local")) {
				fragment = new LocalFilesFragment();
				// Each new page is retained across configuration changes, as the feed page below
				// is too.
				fragment.setRetainInstance(true);
			} else {
				fragment = new FeedFragment();
				// Put module id into arguments
				Bundle args = new Bundle();
				args.putString("DisplayType", "Download");
				args.putLong("ModuleId", moduleId);
				args.putBoolean("HideTabStrip", false);
				fragment.setArguments(args);

				fragment.setRetainInstance(true);
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			// Both getItem and getPageTitle index by position, so titles and types must stay the
			// same length.
			return titles.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}
}
