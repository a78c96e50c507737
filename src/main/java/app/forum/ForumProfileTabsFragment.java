/*
 * Hosts three swipeable tabs for one forum user: the profile, the topics the user started, and the
 * topics the user replied to. onViewCreated reads the module id and user name or id from the
 * arguments, styles the tab strip from the theme's action bar color and binds the pager to a
 * ProfilePagerAdapter. The adapter builds a new ForumProfileFragment or ForumTopicFragment per
 * position, each with the same module and user arguments; the two topic tabs differ only in
 * display mode. Selecting a page rebuilds the activity's options menu.
 */
package app.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;
import com.appyet.view.PagerSlidingTabStrip;
import com.duolingo.open.rtlviewpager.RtlViewPager;

import app.hometab.PageTransformer;
import app.model.ForumModule;
import util.ColorUtils;
import util.DensityUtils;
import util.ErrorLogger;

import tiphu.com.monngon.R;

public class ForumProfileTabsFragment extends Fragment {
    /**
     * Set in onCreate and read in onViewCreated, so the context is in place before the tabs are
     * styled.
     */
    public ApplicationContext appContext;
    public long moduleId;
    public ForumModule module;
    /**
     * Both are passed on to every tab as they are, so each may be null.
     */
    public String userName;
    public String userId;
    public ProfilePagerAdapter pagerAdapter;
    public RtlViewPager pager;
    public PagerSlidingTabStrip tabStrip;

    public ForumProfileTabsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get app context
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * Argument reading is wrapped in try, so a missing bundle is only logged and the fields stay 0
     * or null, which every tab then receives. The view setup below runs either way.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        try {
            Bundle bundle = getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            module = appContext.forumManager.getForumModule(moduleId);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        tabStrip = view.findViewById(R.id.tabs);
        // ActionBarBgColor is parsed as a color string with Color.parseColor, and the tab text
        // uses its contrast color so the labels stay readable.
        tabStrip.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
        tabStrip.setIndicatorColor(0xFF96AA39);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor)));
        tabStrip.setUnderlineColor(Color.TRANSPARENT);
        tabStrip.setUnderlineHeight(0);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setDividerPadding(0);
        // The text size is converted from 15 dp to pixels for this screen.
        tabStrip.setTextSize(DensityUtils.dpToPx(appContext, 15));
        tabStrip.setAllCaps(false);

        pager = view.findViewById(R.id.pager);
        pager.setPageTransformer(true, new PageTransformer());
        pager.setOffscreenPageLimit(0);
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // applyDimension multiplies the 4 dp by the screen density, so a density of 3.0 gives a
        // 12-pixel gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        // Bound after the adapter is set, so the strip can take the three tab titles from
        // getPageTitle.
        tabStrip.setViewPager(pager);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflated with a null parent, so no container layout params are applied to its root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_profile_tab, null);
    }

    /**
     * The titles are resolved with getString when the adapter is built, which needs the fragment
     * attached. Their count fixes the number of tabs, and their order must match getItem: profile,
     * started by, replies.
     */
    public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        public final String[] tabTitles = {getString(R.string.profile), getString(R.string.started_by), getString(R.string.replies)};

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        /**
         * Called whenever the pager needs a fragment for a page, so each call returns a new
         * instance. Any position other than 1 or 2 gives the profile tab. Each fragment is set to
         * be retained across configuration changes.
         */
        @Override
        public Fragment getItem(int position) {

            if (position == 1) {

                Fragment fragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putString("ARG_USER_NAME", userName);
                bundle.putString("ARG_USER_ID", userId);
                // The display mode is the only argument that tells this tab from the replies tab,
                // which passes RepliedBy instead.
                bundle.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.StartedBy);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                return fragment;
            } else if (position == 2) {

                Fragment fragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putString("ARG_USER_NAME", userName);
                bundle.putString("ARG_USER_ID", userId);
                bundle.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.RepliedBy);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                return fragment;
            } else {
    
                Fragment fragment = new ForumProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putString("ARG_USER_NAME", userName);
                bundle.putString("ARG_USER_ID", userId);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                return fragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }
}
