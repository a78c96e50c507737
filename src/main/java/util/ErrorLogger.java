package util;

import android.util.Log;

/**
 * Writes caught exceptions to the log, so a screen that catches one keeps running.
 */
public final class ErrorLogger {
	private static final String TAG = "ErrorLogger";

	private ErrorLogger() {
	}

	public static void log(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
