/*
 * Polls a condition for up to 30 seconds, running queued main-thread work before each check and
 * sleeping 20 ms between checks so worker threads can post their results.
 */
package com.talrivel.jingshi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's worker threads talk to the stand-in, until a condition holds. */
public class Waits {
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop.
				fail("condition not reached in 30 s");
			}
			Thread.sleep(20);
		}
	}
}
