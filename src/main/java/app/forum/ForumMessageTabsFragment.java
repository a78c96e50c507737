/*
 * Shows the message boxes of one forum module as swipeable tabs, one child page per box. onCreate
 * stores the application context, onViewCreated reads the module id and user from the arguments
 * and styles the tab strip and pager while they are hidden, and onActivityCreated then starts
 * LoadBoxesTask or reattaches an adapter kept from before. The task fetches the box list off the
 * main thread. A successful, non-empty result becomes `boxes` and a BoxPagerAdapter whose pages
 * are ForumBoxFragment instances keyed by module and box id; any other result shows the empty view
 * and a toast. The progress bar is shown before loading and faded out afterwards, and
 * BoxProgressHideListener hides it when the fade ends.
 */
package app.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.helper.ForumApi.ApiResult;
import common.BackgroundTask;
import model.ForumBox;
import app.model.ForumModule;
import app.hometab.PageTransformer;
import util.ColorUtils;
import util.DensityUtils;
import util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.appyet.view.PagerSlidingTabStrip;
import com.duolingo.open.rtlviewpager.RtlViewPager;

import java.util.List;

import tiphu.com.monngon.R;

public class ForumMessageTabsFragment extends Fragment {
	// UI
	public TextView emptyView;
	public PagerSlidingTabStrip tabStrip;
	public RtlViewPager pager;

	// Variables
	public ApplicationContext appContext;

	/**
	 * Read from ARG_MODULE_ID in onViewCreated; used both for the box request and as an argument
	 * for every box page.
	 */
	public long moduleId;
	public String userName;
	public String userId;
	public LoadBoxesTask loadTask;
	public ForumModule module;
	/**
	 * Assigned only when a load succeeds with at least one box; BoxPagerAdapter reads it for
	 * count, titles and pages, so the adapter is built only after this is set.
	 */
	public List<ForumBox> boxes;
	/**
	 * Null until the first successful load; onActivityCreated treats a non-null adapter as data
	 * already loaded and reattaches it instead of requesting the boxes again.
	 */
	public BoxPagerAdapter adapter;

	// Constructor
	public ForumMessageTabsFragment() {
	}

	/**
	 * Does nothing when the view is gone; the bar stays visible during the fade and is set GONE by
	 * the listener only when the animation ends.
	 */
	public final void fadeOutProgress() {
		try {
			if (this.getView() != null) {
				ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new BoxProgressHideListener(progress));
				progress.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Expects the fragment view to exist; with no view the lookup throws and the error is only
	 * logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Theme
		if (appContext.themeManager.isDarkTheme()) {
			emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
		} else {
			emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
		}

		// The first time, the adapter is null and the boxes are fetched; when the fragment
		// instance outlives its view, the existing adapter is put on the new pager without a new
		// request.
		if (this.adapter == null) {
			// load data
			this.loadTask = new LoadBoxesTask();
			this.loadTask.execute();
		} else {
			pager.setAdapter(this.adapter);
			tabStrip.setViewPager(pager);

			// Tabs are shown only when the kept adapter has at least one box.
			if (this.adapter == null || this.adapter.getCount() == 0) {
				this.emptyView.setVisibility(View.VISIBLE);
				this.pager.setVisibility(View.GONE);
				this.tabStrip.setVisibility(View.GONE);
			} else {
				this.emptyView.setVisibility(View.GONE);
				this.pager.setVisibility(View.VISIBLE);
				this.tabStrip.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before onViewCreated and onActivityCreated, which both read appContext.
		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}

	@Override
	public void onResume() {
		super.onResume();

		this.setMenuVisibility(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Argument or lookup failures are only logged, leaving moduleId at 0 and module possibly
		// null, and the UI setup below still runs.
		try {
			Bundle arguments = getArguments();
			moduleId = arguments.getLong("ARG_MODULE_ID");
			userName = arguments.getString("ARG_USER_NAME");
			userId = arguments.getString("ARG_USER_ID");

			module = appContext.forumManager.getForumModule(moduleId);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		// UI
		emptyView = (TextView) view.findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		// The action bar colour string is parsed for the strip background, and the tab text uses
		// its contrast colour so labels stay readable on it.
		tabStrip.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
		tabStrip.setIndicatorColor(0xFF96AA39);
		tabStrip.setIndicatorHeight(8);
		tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor)));
		tabStrip.setUnderlineColor(0);
		tabStrip.setUnderlineHeight(0);
		tabStrip.setDividerColor(0);
		tabStrip.setDividerPadding(0);
		// A 15dp text size is converted to pixels for the current screen density.
		tabStrip.setTextSize(DensityUtils.dpToPx(appContext, 15.0F));
		tabStrip.setAllCaps(false);
		// The strip and pager stay hidden until LoadBoxesTask shows them.
		tabStrip.setVisibility(View.GONE);

		pager = (RtlViewPager) view.findViewById(R.id.pager);
		pager.setPageTransformer(true, new PageTransformer());
		// ViewPager raises limits below 1 to its default of 1, so one neighbouring page on each
		// side stays alive.
		pager.setOffscreenPageLimit(0);
		pager.setVisibility(View.GONE);

		// 4dp converted to pixels; at density 2.0 this gives 8 px between pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		// The tab strip forwards the pager's page changes here; each selected page makes the host
		// activity rebuild its options menu.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				((AppCompatActivity) ForumMessageTabsFragment.this.getActivity()).supportInvalidateOptionsMenu();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root is not attached here; the fragment manager attaches
		// it.
		return inflater.inflate(R.layout.forum_message_tab, null);
	}

	/**
	 * State-keeping pager adapter over `boxes`; one ForumBoxFragment per box, titled with the box
	 * name.
	 */
	public class BoxPagerAdapter extends FragmentStatePagerAdapter {

		public BoxPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The adapter calls getItem only when a page must be created; saved page state is
			// restored onto the new fragment.
			ForumBox box = boxes.get(position);
			Fragment fragment = new ForumBoxFragment();

			Bundle args = new Bundle();
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putString("ARG_BOX_ID", box.id);
			fragment.setArguments(args);
			// Asks the fragment manager to keep this page instance across configuration changes.
			fragment.setRetainInstance(true);

			return fragment;
		}

		@Override
		public int getCount() {
			return boxes.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Generate title based on item position
			return boxes.get(position).name;
		}
	}

	/**
	 * Background Async Task to Load all Boxes
	 * */
	public class LoadBoxesTask extends BackgroundTask<Void, Void, ApiResult<List<ForumBox>>> {

		/**
		 * Before starting background thread
		 * */
		@Override
		public void onPreExecute() {
			// remove empty background
			emptyView.setVisibility(View.GONE);

			// show progress
			showProgress();
		}

		/**
		 * loading boxes
		 * */
		@Override
		public ApiResult<List<ForumBox>> doInBackground(Void... params) {
			// Any exception is logged and turned into a null result, which onPostExecute handles
			// like a failed request.
			try {
				return appContext.forumManager.getBoxes(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		/**
		 * After completing background task
		 * **/
		@Override
		public void onPostExecute(ApiResult<List<ForumBox>> result) {
			// If we are no longer attached the activity, we have no need to
			// continue processing
			if (!isAdded()) {
				return;
			}

			// Needs success and at least one box, and reads result.data whenever success is true;
			// an empty list goes to the else branch, giving the empty view and a toast.
			if (result != null && result.success && result.data.size() > 0) {
				boxes = result.data;
				adapter = new BoxPagerAdapter(getChildFragmentManager());
				pager.setAdapter(adapter);
				tabStrip.setViewPager(pager);

				if (adapter == null || adapter.getCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					pager.setVisibility(View.GONE);
					tabStrip.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					pager.setVisibility(View.VISIBLE);
					tabStrip.setVisibility(View.VISIBLE);
				}
			} else {
				emptyView.setVisibility(View.VISIBLE);
				pager.setVisibility(View.GONE);
				tabStrip.setVisibility(View.GONE);

				// There was a problem
				String message = null;
				// Uses the server's message when it is non-empty, else the standard error text.
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			// Runs after both branches, so the progress bar fades out whether loading succeeded or
			// failed.
			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... params) {
		}
	}

	/**
	 * Holds the progress bar passed in by fadeOutProgress and sets it GONE when the fade animation
	 * finishes.
	 */
	public class BoxProgressHideListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public BoxProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
