/*
 * Checks that the drawer lists the nine modules from metadata, and that picking one sets the
 * current module and the action bar title.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tiphu.com.monngon.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void drawerListsTheModulesOfMetadataAndPicksOne() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = activity.findViewById(R.id.drawer_list);
		assertEquals(9, drawer.getAdapter().getCount());
		assertEquals("Forum", drawer.getAdapter().getItem(2));
		assertEquals("Home", activity.getSupportActionBar().getTitle());

		drawer.performItemClick(null, 2, 2);
		// Drawer position 2 selects module id 3, so positions and module ids are not the same
		// numbers.
		assertEquals(3, activity.getCurrentModuleId());
		assertEquals("Forum", activity.getSupportActionBar().getTitle());
	}
}
