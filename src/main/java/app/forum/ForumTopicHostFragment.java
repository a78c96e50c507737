/*
 * A container fragment that hosts one ForumTopicFragment in its frame and passes on the module id
 * and display mode from its own arguments. The child is added in a task posted after the activity
 * is created. It is looked up by tag first, so an existing child is reused instead of duplicated.
 * Menu visibility set on the host is passed down to that child. Becoming visible also installs a
 * new MenuHandler for this fragment on MainActivity.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;

import menus.MenuHandler;
import tiphu.com.monngon.R;

public class ForumTopicHostFragment extends Fragment {
    public long moduleId;
    public ForumDisplayMode displayMode;
    public ApplicationContext applicationContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments are read here, so the fields are set before the task posted in
        // onActivityCreated copies them into the child's arguments.
        moduleId = args.getLong("ARG_MODULE_ID");
        displayMode = (ForumDisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A zero delay still defers the child transaction until the current lifecycle callback has
        // returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment child;
                // The fragment can be detached before the posted task runs, and its child manager
                // is unusable then, so the task quits.
                if (!isAdded()) return;

                // After a recreation the child manager may already hold the child under this tag,
                // and creating another would stack a duplicate.
                child = getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
                if (child == null) {
                    child = new ForumTopicFragment();
                    Bundle args = new Bundle();
                    args.putLong("ARG_MODULE_ID", moduleId);
                    args.putSerializable("ARG_DISPLAY_MODE", displayMode);
                    child.setArguments(args);
                    child.setRetainInstance(true);
                    // Only the shown tab's list gets menu taps.
                    child.setMenuVisibility(isMenuVisible());

                    FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                    trans.replace(R.id.forum_topic_root_frame, child, "ForumTopicFragment");
                    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    trans.commit();
                }
            }
        }, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume marks the host visible, which pushes visibility to the child again and
        // reinstalls the menu handler.
        setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Before attachment there is no child manager to query, so the child is treated as absent.
        Fragment child = isAdded() ? getChildFragmentManager().findFragmentByTag("ForumTopicFragment") : null;
        if (child != null) child.setMenuVisibility(menuVisible);

        // Hiding never removes the handler; only becoming visible installs one.
        if (menuVisible && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.setMenuHandler(new MenuHandler(mainActivity, this));
            }
        }
    }
}
