package app;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** The tests' wait for background work: runs the main thread until the condition holds (one that throws does not yet). */
public final class BackgroundWork {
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
		throw new AssertionError("timed out");
	}
}
