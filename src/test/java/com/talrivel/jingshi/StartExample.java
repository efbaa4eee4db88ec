/*
 * Runs the whole start path once and prints the outcome. The launcher's click produces the
 * verification intent, which is then run as its own activity until it starts a player or finishes.
 */
package com.talrivel.jingshi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldelin.activity.VerificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stub.CoursePlatform;

/**
 * The start example (mvn -q test -Dtest=StartExample): opens DiaoYongActivity against the course
 * platform stand-in, taps its button, runs the verification it starts and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		CoursePlatform.start();
		DiaoYongActivity launcher = Robolectric.setupActivity(DiaoYongActivity.class);
		launcher.findViewById(R.id.bt_diaoyong).performClick();
		Intent request = shadowOf(launcher).getNextStartedActivity();
		VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, request).setup().get();
		ShadowActivity shadow = shadowOf(verification);
		// Verification talks to the server on worker threads, so the main looper is run until one
		// of the two outcomes appears.
		Waits.until(() -> verification.isFinishing() || shadow.peekNextStartedActivity() != null);
		Intent player = shadow.getNextStartedActivity();
		if (player != null) {
			System.out.println("PlayerActivity plays " + player.getStringArrayListExtra("playlist"));
		} else {
			System.out.println("VerificationActivity finished with result code " + shadow.getResultCode());
			// The result is handed back to the launcher so that its own result handling runs, as
			// it would on a device.
			shadowOf(launcher).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
		}
	}
}
