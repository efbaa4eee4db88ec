/*
 * Runs VerificationActivity with the extras a caller sends and checks each outcome: the player
 * intent and its playlist, the result code and toast on refusal, the PDF view intent, and the
 * decrypt-then-re-encrypt cycle of a local file. Every run goes through verify, which waits for
 * the first visible outcome.
 */
package com.veldelin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.talrivel.jingshi.Waits;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.CoursePlatform;

/** VerificationActivity against the stand-in: play online, refusals, PDF, offline. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
	@Before
	public void startPlatform() throws Exception {
		CoursePlatform.start();
	}

	/** Runs the verification until it starts something, finishes or shows a toast. */
	private VerificationActivity verify(String org, String key, String password, String course, String item, String local)
			throws Exception {
		// Cleared first so a toast left by an earlier run cannot count as this run's outcome.
		ShadowToast.reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class);
		intent.putExtra("username", "demo_user");
		intent.putExtra("password", password);
		intent.putExtra("course_id", course);
		intent.putExtra("course_item_id", item);
		// snapshot_id is always empty in these tests.
		intent.putExtra("snapshot_id", "");
		intent.putExtra("orgid", org);
		intent.putExtra("orgKey", key);
		intent.putExtra("video_path_courseid", local);
		VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
		Waits.until(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null
				|| ShadowToast.getLatestToast() != null);
		return activity;
	}

	private VerificationActivity verify(String course, String item) throws Exception {
		// Login mode with organisation id, key and password all filled and no local file.
		return verify("YOUR_ORG_ID", "YOUR_ORG_KEY", "YOUR_PASSWORD", course, item, "");
	}

	private static String played(VerificationActivity activity) {
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		return player.getStringArrayListExtra("playlist").get(0);
	}

	@Test
	public void playsOnlineInLoginAndFlowMode() throws Exception {
		assertEquals("http://www.veldelin.com/files/1822708.flv", played(verify("990097", "1822708")));
		// An empty password with the FLOW organisation takes flow mode, which plays an .asa file;
		// the same ids with the login key fail the check.
		assertEquals("http://www.veldelin.com/files/1822730.asa",
				played(verify("FLOW_ORG_ID", "FLOW_ORG_KEY", "", "990099", "1822730", "")));
		VerificationActivity wrongKey = verify("FLOW_ORG_ID", "YOUR_ORG_KEY", "", "990099", "1822730", "");
		// The activity is waited on again because the toast can appear before it finishes.
		Waits.until(wrongKey::isFinishing);
		assertEquals("校验失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusesWithResultCodes() throws Exception {
		// Expected codes: wrong password 3010, unknown course or item 3005, items 1822711 and
		// 1822712 give 3006 and 3011, and an unbought course gives 3012.
		assertEquals(3010, shadowOf(verify("YOUR_ORG_ID", "", "wrong", "990097", "1822708", "")).getResultCode());
		assertEquals(3005, shadowOf(verify("990000", "1822708")).getResultCode());
		assertEquals(3005, shadowOf(verify("990097", "1822799")).getResultCode());
		assertEquals(3006, shadowOf(verify("990097", "1822711")).getResultCode());
		assertEquals(3011, shadowOf(verify("990097", "1822712")).getResultCode());
		VerificationActivity notBought = verify("990098", "1822720");
		assertEquals(3012, shadowOf(notBought).getResultCode());
		// The toast for 3012 can come after the result is set, so it is waited for.
		Waits.until(() -> "请购买后观看".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void refusesWithToasts() throws Exception {
		VerificationActivity swf = verify("990097", "1822713");
		assertEquals("暂不支持swf文件的播放!", ShadowToast.getTextOfLatestToast());
		assertTrue(swf.isFinishing());
		VerificationActivity threeScreen = verify("990100", "1822740");
		assertEquals("暂不支持双视频或三分屏!", ShadowToast.getTextOfLatestToast());
		assertTrue(threeScreen.isFinishing());
		VerificationActivity expired = verify("990101", "1822750");
		// The expiry toast is waited for rather than read at once.
		Waits.until(() -> "已过课程有效期！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(expired.isFinishing());
		assertEquals(3012, shadowOf(expired).getResultCode());
		// the platform's message leaves no pool thread behind
		Waits.until(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.toString(trace).contains("sonThreedToast")));
		verify("990097", "1822715");
		assertEquals("请购买后观看", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensPdfItems() throws Exception {
		Intent view = shadowOf(verify("990097", "1822714")).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The PDF is written to this fixed path under external storage and opened from there.
		File pdf = new File(Environment.getExternalStorageDirectory(), "Hust/temp/temp.pdf");
		assertEquals(pdf.getPath(), view.getData().getPath());
		// The bytes must match what CoursePlatform serves for 1822714.pdf with length 2048.
		assertArrayEquals(CoursePlatform.content("1822714.pdf", 2048), Files.readAllBytes(pdf.toPath()));
	}

	@Test
	public void playsDownloadedFileRestoringAndEncryptingIt() throws Exception {
		// 98304 bytes is 96 KiB, more than one 64 KiB block, so block-wise processing such as
		// ASEncrypt.FileEncrypt's needs two passes to cover the file.
		byte[] plain = CoursePlatform.content("1822708.flv", 98304);
		byte[] encrypted = plain.clone();
		for (int i = 0; i < encrypted.length; i++) {
			// The stored form is the plain content XOR-ed byte by byte with 'a'.
			encrypted[i] ^= 'a';
		}
		File local = File.createTempFile("1822708", "");
		Files.write(local.toPath(), encrypted);
		VerificationActivity activity = verify("YOUR_ORG_ID", "YOUR_ORG_KEY", "YOUR_PASSWORD", "990097", "1822708", local.getPath());
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(Arrays.asList(local.getPath()), player.getStringArrayListExtra("playlist"));
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, player).setup();
		// Setting up the player restores the plain bytes in place before playback.
		assertArrayEquals(plain, Files.readAllBytes(local.toPath()));
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		assertEquals(local.getPath(), shadowOf((VideoView) content.getChildAt(0)).getVideoPath());
		controller.pause().stop().destroy();
		// Destroying the player XORs the file again, leaving it exactly as it was stored.
		assertArrayEquals(encrypted, Files.readAllBytes(local.toPath()));
	}
}
