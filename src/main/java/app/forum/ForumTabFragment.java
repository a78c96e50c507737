package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.model.ForumModule;
import tiphu.com.monngon.R;

/**
 * The forum module's screen in MainActivity's content frame: its tabs on the activity's tab bar
 * (the forums, a topic list per mode that needs no sub-forum, the account).
 */
public class ForumTabFragment extends Fragment {
    public long moduleId;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public final List<String> titles = new ArrayList<>();
    public final List<ForumDisplayMode> modes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getArguments().getLong("ModuleId");
        // A null mode is the forums tab; the user's own lists show while signed in (or with a saved login).
        addTab(R.string.forums, null);
        if (isSignedIn()) {
            addTab(R.string.subscribed, ForumDisplayMode.Subscribed);
            addTab(R.string.participated, ForumDisplayMode.Participated);
            addTab(R.string.unread, ForumDisplayMode.Unread);
        }
        addTab(R.string.timeline, ForumDisplayMode.Timeline);
        // The last tab is the account.
        addTab(R.string.account, null);
    }

    private boolean isSignedIn() {
        ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        ForumModule module = appContext.forumManager.getForumModule(moduleId);
        return module.isLoggedIn() || appContext.settings.getLoginPost(module) != null;
    }

    /** A sign-in or sign-out made elsewhere (a topic list's new-topic button, say) brings the matching tabs. */
    @Override
    public void onResume() {
        super.onResume();
        if (isSignedIn() != modes.contains(ForumDisplayMode.Subscribed)) ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
    }

    private void addTab(int title, ForumDisplayMode mode) {
        titles.add(getString(title));
        modes.add(mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.forum_tabs_pager);
        viewPager.setAdapter(new ForumPagerAdapter());
        // The tab strip is the activity's, as for the other tabbed modules.
        ((MainActivity) getActivity()).setTabBarAndAddVisibility(View.VISIBLE, View.GONE);
        tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
        tabLayout.setupWithViewPager(viewPager);
    }

    public class ForumPagerAdapter extends FragmentPagerAdapter {
        public ForumPagerAdapter() {
            super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            Fragment fragment;
            if (position == 0) {
                fragment = new ForumRootFragment();
                args.putLong("ModuleId", moduleId);
            } else if (position == titles.size() - 1) {
                fragment = new ForumAccountFragment();
                args.putLong("ARG_MODULE_ID", moduleId);
            } else {
                fragment = new ForumTopicHostFragment();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", modes.get(position));
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
