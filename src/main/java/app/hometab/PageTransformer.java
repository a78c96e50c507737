package app.hometab;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages to the right of centre stay in place, fading and shrinking toward MIN_SCALE. Pages on the
 * left slide normally.
 */
public class PageTransformer implements ViewPager.PageTransformer {

	public static float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View page, float position) {
		int pageWidth = page.getWidth();

		if (position < -2) { // [-Infinity,-2)
			// This page is way off-screen to the left.
			page.setAlpha(1);
		} else if (position < -1) { // [-2,-1)
			// This page is way off-screen to the left.
			page.setAlpha(0);
		} else if (position <= 0) { // [-1,0]
			// Use the default slide transition
			page.setAlpha(1);

			// Reset the translation
			page.setTranslationX(0);

			// Keep the page at full size
			page.setScaleX(1);
			page.setScaleY(1);

		} else if (position <= 1) { // (0,1]
			// Fade the page out.
			page.setAlpha(1 - position);

			// Counteract the default slide transition
			page.setTranslationX(pageWidth * -position);

			// Scale the page down (between MIN_SCALE and 1)
			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE)
					* (1 - Math.abs(position));
			// Example: at position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and the alpha is
			// 0.5.
			page.setScaleX(scaleFactor);
			page.setScaleY(scaleFactor);

		} else if (position > 2) { // (2,+Infinity]
									// This page is way off-screen to the right.
			page.setAlpha(1);
		} else { // (1,2]
			// This page is way off-screen to the right.
			page.setAlpha(0);
		}
	}
}
