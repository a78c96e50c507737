package base;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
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
		invalidateOptionsMenu();
		return true;
	}

	/** True when the fragment was registered. */
	public boolean removeMenuFragment(Fragment fragment) {
		if (!menuFragments.remove(fragment)) return false;
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean show = super.onCreateOptionsMenu(menu);
		for (Fragment fragment : new ArrayList<>(menuFragments)) fragment.onCreateOptionsMenu(menu, getMenuInflater());
		return show || !menuFragments.isEmpty();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean show = super.onPrepareOptionsMenu(menu);
		for (Fragment fragment : new ArrayList<>(menuFragments)) fragment.onPrepareOptionsMenu(menu);
		return show || !menuFragments.isEmpty();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		for (Fragment fragment : new ArrayList<>(menuFragments)) {
			if (fragment.onOptionsItemSelected(item)) return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
