package app.callback;

/**
 * Told by MainActivity when the window is ready, e.g. for a banner to be attached.
 */
public interface MainActivityCallback {
	void onReady();
}
