package app.list;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.fragment.MediaSourceFragment.MediaSource;

import org.junit.Test;

public class MediaSourceDiffCallbackTest {
	private static MediaSource camera() {
		MediaSource source = new MediaSource();
		source.id = "camera";
		source.thumbnail = "/sdcard/DCIM/Camera/pho.jpg";
		source.name = "Camera";
		return source;
	}

	@Test
	public void identityNeedsIdOrderAndThumbnailsAndContentsCompareNameEnabledTypeAndOrder() {
		MediaSourceDiffCallback diff = new MediaSourceDiffCallback();
		MediaSource old = camera();
		MediaSource now = camera();
		now.thumbnail = "/sdcard/DCIM/Camera/banh-mi.jpg";
		assertTrue(diff.areItemsTheSame(old, now));
		assertTrue(diff.areContentsTheSame(old, now));
		now.order = 1;
		assertFalse(diff.areItemsTheSame(old, now));
		assertFalse(diff.areContentsTheSame(old, now));
		now.order = 0;
		now.thumbnail = null;
		assertFalse(diff.areItemsTheSame(old, now));
		now.id = "recipes";
		now.thumbnail = old.thumbnail;
		assertFalse(diff.areItemsTheSame(old, now));

		now.enabled = true;
		assertFalse(diff.areContentsTheSame(old, now));
		now.enabled = false;
		now.type = 1;
		assertFalse(diff.areContentsTheSame(old, now));
		now.type = 0;
		now.name = "Recipes";
		assertFalse(diff.areContentsTheSame(old, now));
	}
}
