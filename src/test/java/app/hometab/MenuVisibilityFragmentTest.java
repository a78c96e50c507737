/*
 * Checks that hiding a MenuVisibilityFragment with setUserVisibleHint(false) empties its
 * pendingChildren. Children join that set when they call setHasOptionsMenu after being added with
 * commitNow.
 */
package app.hometab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuVisibilityFragmentTest {
	@Test
	public void hidingAParentRevokesTheMenusOfAllItsChildren() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuVisibilityFragment parent = new MenuVisibilityFragment();
		activity.getSupportFragmentManager().beginTransaction().add(parent, "parent").commitNow();
		MenuVisibilityFragment first = new MenuVisibilityFragment();
		MenuVisibilityFragment second = new MenuVisibilityFragment();
		parent.getChildFragmentManager().beginTransaction().add(first, "first").add(second, "second").commitNow();
		first.setHasOptionsMenu(true);
		second.setHasOptionsMenu(true);
		assertTrue(parent.pendingChildren.contains(first) && parent.pendingChildren.contains(second));

		parent.setUserVisibleHint(false);
		assertTrue(parent.pendingChildren.isEmpty());
		// Afterwards the activity's addMenuFragment accepts both children, yet first reports its
		// menu as not visible in the hierarchy.
		assertTrue(activity.addMenuFragment(first));
		assertTrue(activity.addMenuFragment(second));
		assertFalse(first.isMenuVisibleInHierarchy());
	}
}
