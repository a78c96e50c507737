package base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An activity whose options menu is made of the fragments registered with it: a fragment's items
 * show while it is registered.
 */
public class MenuHostActivity extends AppCompatActivity {
	private final Set<Fragment> menuFragments = new LinkedHashSet<>();

	/** True when the fragment was not registered yet. */
	public boolean addMenuFragment(Fragment fragment) {
		if (!menuFragments.add(fragment)) return false;
		fragment.setHasOptionsMenu(true);
		invalidateOptionsMenu();
		return true;
	}

	/** True when the fragment was registered. */
	public boolean removeMenuFragment(Fragment fragment) {
		if (!menuFragments.remove(fragment)) return false;
		fragment.setHasOptionsMenu(false);
		invalidateOptionsMenu();
		return true;
	}
}
