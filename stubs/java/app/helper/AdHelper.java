package app.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service (banners, interstitials, ads in lists): it loads and shows no ad,
 * leaves each ad container empty and hidden, and answers that the app is not ad-free (unpaid).
 */
public class AdHelper {
	/** The banner sizes a list asks for. */
	public enum AdSize {
		LARGE_BANNER,
		RECTANGLE
	}

	private static final String TAG = "AdHelper";
	private final String placement;

	public AdHelper(String placement, Context context, int type) {
		this.placement = placement;
	}

	/** An empty, hidden view where a list would show an ad. */
	public static View createAdView(Context context) {
		View view = new android.widget.RelativeLayout(context);
		view.setVisibility(View.GONE);
		return view;
	}

	public boolean isAdFree() {
		return false;
	}

	/** No interstitial is shown, so none is ever due. */
	public boolean isInterstitialDue() {
		return false;
	}

	public void resetInterstitialCounter() {
	}

	public void showAd(Activity activity) {
		Log.i(TAG, "no interstitial shown: " + placement);
	}

	public void load(ViewGroup container) {
		attach(container);
	}

	public void attach(ViewGroup container) {
		if (container != null) container.setVisibility(View.GONE);
	}

	public void show(ViewGroup container, AdSize size) {
		attach(container);
	}

	public void destroy() {
	}
}
