package app.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import callback.FragmentCallbacks;

/**
 * Back for a root fragment that stacks its screens in its own fragment manager (the forum's
 * sub-forums): Back leaves the last of them before it leaves the root.
 */
public class RootFragmentCallback implements FragmentCallbacks {
	public final MainActivity activity;
	public final Fragment fragment;

	public RootFragmentCallback(MainActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public boolean onBackPressed() {
		if (!fragment.isVisible() || fragment.getChildFragmentManager().getBackStackEntryCount() == 0) return false;
		fragment.getChildFragmentManager().popBackStack();
		return true;
	}
}
