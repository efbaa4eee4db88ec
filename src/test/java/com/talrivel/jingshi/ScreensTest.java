/*
 * Opens screens directly and checks the launcher's button and its result handling, the downloads
 * page's default tab, and the shared wait dialog.
 */
package com.talrivel.jingshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.veldelin.util.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screens open with their layouts (the launcher and the downloads page) and the wait dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void launcherStartsVerificationWithItsExtras() {
		DiaoYongActivity launcher = Robolectric.setupActivity(DiaoYongActivity.class);
		launcher.findViewById(R.id.bt_diaoyong).performClick();
		// The launcher starts verification for a result, so the intent is read from the for-result
		// record.
		Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals("com.veldelin.activity.VerificationActivity", intent.getComponent().getClassName());
		assertEquals("demo_user", intent.getStringExtra("username"));
		assertEquals("990097", intent.getStringExtra("course_id"));
		assertEquals("1822708", intent.getStringExtra("course_item_id"));
		assertEquals("YOUR_ORG_ID", intent.getStringExtra("orgid"));
		assertEquals("", intent.getStringExtra("video_path_courseid"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured so the test can see what the result handling prints, and it is
		// restored in finally even if an assert fails.
		System.setOut(new PrintStream(printed));
		try {
			shadowOf(launcher).receiveResult(intent, Activity.RESULT_OK, null);
			// RESULT_OK prints nothing, while result code 3005 prints a line starting with four
			// underscores.
			assertEquals(0, printed.size());
			shadowOf(launcher).receiveResult(intent, 3005, null);
			assertTrue(printed.toString().startsWith("____"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void downloadsPageOpensOnTheDownloadedTab() {
		DownloadsActivity page = Robolectric.setupActivity(DownloadsActivity.class);
		assertEquals("下载管理", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
		// With no extras the page opens on the downloaded tab, whose label turns white as a
		// selected tab's does.
		assertEquals(page.getResources().getColor(R.color.White), ((TextView) page.findViewById(R.id.download_success)).getCurrentTextColor());
		assertTrue(page.findViewById(R.id.download_fragmentLayout).isShown());
	}

	@Test
	public void waitDialogShowsOnceAndDismisses() {
		DiaoYongActivity activity = Robolectric.setupActivity(DiaoYongActivity.class);
		DialogHelper.showWaitToast(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// A second show while a dialog is up reuses that dialog instead of stacking another.
		DialogHelper.showWaitToast(activity);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		// dismissWaitToast takes no activity, so the helper keeps hold of the dialog it showed.
		DialogHelper.dismissWaitToast();
		assertFalse(dialog.isShowing());
	}
}
