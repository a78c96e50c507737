package menus;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import app.callback.RootFragmentCallback;

/**
 * Installed by the visible forum topic list: Back first leaves the sub-forums it stacked in its
 * host fragment.
 */
public class MenuHandler extends RootFragmentCallback {
	public MenuHandler(MainActivity activity, Fragment fragment) {
		super(activity, fragment);
	}
}
