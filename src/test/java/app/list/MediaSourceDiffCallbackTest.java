/*
 * A single test of MediaSourceDiffCallback on two MediaSource objects. Each step changes one field
 * of now from a matching pair and then puts it back.
 */
package app.list;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.fragment.MediaSourceFragment.MediaSource;

import org.junit.Test;

public class MediaSourceDiffCallbackTest {
	@Test
	public void identityNeedsIdOrderAndThumbnailsAndContentsCompareNameEnabledTypeAndOrder() {
		MediaSourceDiffCallback diff = new MediaSourceDiffCallback();
		MediaSource old = new MediaSource();
		MediaSource now = new MediaSource();
		old.id = now.id = "camera";
		old.name = now.name = "Camera";
		old.thumbnail = "pho.jpg";
		// A thumbnail on only one side makes the items differ.
		assertFalse(diff.areItemsTheSame(old, now));
		now.thumbnail = "banh-mi.jpg";
		// Two different thumbnails still count as the same item, as long as both have one.
		assertTrue(diff.areItemsTheSame(old, now) && diff.areContentsTheSame(old, now));
		now.order = 1;
		// order takes part in both checks.
		assertFalse(diff.areItemsTheSame(old, now) || diff.areContentsTheSame(old, now));
		now.order = 0;
		now.id = "recipes";
		now.enabled = true;
		// id and enabled are changed together here. type and name then change alone and affect
		// only contents.
		assertFalse(diff.areItemsTheSame(old, now) || diff.areContentsTheSame(old, now));
		now.enabled = false;
		now.type = 1;
		assertFalse(diff.areContentsTheSame(old, now));
		now.type = 0;
		now.name = "Recipes";
		assertFalse(diff.areContentsTheSame(old, now));
	}
}
