package app;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** The tests' wait for the app's background work, whose results arrive on the main thread. */
public final class BackgroundWork {
	private BackgroundWork() {
	}

	/** Runs the main thread until the condition holds; one that throws (its screen not built yet) does not hold. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				if (condition.getAsBoolean()) return;
			} catch (RuntimeException notYet) {
				// the screen is not built yet
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
