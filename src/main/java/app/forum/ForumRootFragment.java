/*
 * Hosts a ForumBrowseFragment for one module inside this fragment's own frame, using the child
 * fragment manager. onCreateView reads the module id from the "ModuleId" argument.
 * onActivityCreated posts a task that adds the child under a fixed tag, so a later run finds it
 * and adds nothing. onResume registers a RootFragmentCallback with MainActivity.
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

import app.callback.RootFragmentCallback;
import util.ErrorLogger;
import tiphu.com.monngon.R;

public class ForumRootFragment extends Fragment {
    public long moduleId;
    public ApplicationContext appContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Posting with a zero delay runs the transaction after the current lifecycle callback
            // returns. The isAdded check covers the fragment being detached in between.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ForumRootFragment.this.isAdded()) {
                        return;
                    }
                    // The tag lookup stops a second child from being added when this runs again
                    // and the child fragment manager already holds one.
                    if (ForumRootFragment.this.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment forumBrowseFragment = new ForumBrowseFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", ForumRootFragment.this.moduleId);
                        forumBrowseFragment.setArguments(bundle);
                        // A retained child keeps its instance, and with it its loaded state,
                        // across activity recreation.
                        forumBrowseFragment.setRetainInstance(true);
                        FragmentTransaction transaction = ForumRootFragment.this.getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0L);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // moduleId is set here, before the posted task passes it to the child.
        this.moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            // This assumes the host is MainActivity. A different host throws, and the exception is
            // logged.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setRootFragmentCallback(new RootFragmentCallback(mainActivity, this));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
