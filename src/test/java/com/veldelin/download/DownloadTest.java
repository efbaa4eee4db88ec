/*
 * Runs the app's download path end to end under Robolectric against CoursePlatform.
 * VerificationDownloaderActivity checks the chosen items and starts DownloadService, which fetches
 * them one at a time through Downloader, records rows in Dao and broadcasts MyData updates;
 * AgainDownloadService continues a paused row. Each test starts the platform, opens a Dao on the
 * application and writes files into a fresh temporary folder. Background work is polled with
 * Waits.until, and the main looper is idled by hand wherever a handler message or a late
 * startService must land before an assertion. The static fields
 * VerificationDownloaderActivity.list and SD_PATH are set or cleared by the tests themselves.
 */
package com.veldelin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrivel.jingshi.DownloadsActivity;
import com.talrivel.jingshi.R;
import com.talrivel.jingshi.Waits;
import com.veldelin.activity.VerificationDownloaderActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.CoursePlatform;

/** Preparing downloads, the download queue, pause and continue and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private Dao dao;
	private String dir;

	@Before
	public void startPlatform() throws Exception {
		CoursePlatform.start();
		app = RuntimeEnvironment.getApplication();
		dao = new Dao(app);
		// Kept with a trailing slash because the test joins it straight to a file name, as in dir
		// + id and dir + "x1".
		dir = folder.getRoot().getPath() + "/";
	}

	/** Runs VerificationDownloaderActivity as DownLoadSelectActivity starts it; returns the service it starts. */
	private Intent prepare(String username, String... items) throws Exception {
		VerificationDownloaderActivity activity = start(username, items);
		// Either outcome ends the wait: a finished activity once it has started the service, or a
		// toast when an item is refused.
		Waits.until(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
		// Null when the activity refused the items and started nothing.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			// A device parcels the intent in startService; Robolectric keeps the very list that the
			// activity clears next. The activity's record file holds the addresses it sent.
			File record = new File(Environment.getExternalStorageDirectory(), "veldelin_record.txt");
			List<String> lines = Files.readAllLines(record.toPath());
			// The last line is the list as printed by toString, e.g. [a.flv, b.flv]. Stripping the
			// brackets and splitting on ", " gives back the two addresses in order.
			String sent = lines.get(lines.size() - 1);
			service.putStringArrayListExtra("url", new ArrayList<String>(Arrays.asList(sent.substring(1, sent.length() - 1).split(", "))));
		}
		return service;
	}

	private VerificationDownloaderActivity start(String username, String... items) {
		// Cleared so that the toast which prepare waits for and checks belongs to this run.
		ShadowToast.reset();
		Intent intent = new Intent(app, VerificationDownloaderActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("password", "YOUR_PASSWORD");
		intent.putExtra("course_id", "990097");
		intent.putExtra("orgid", "YOUR_ORG_ID");
		intent.putExtra("orgKey", "YOUR_ORG_KEY");
		intent.putExtra("downloadlist", new ArrayList<String>(Arrays.asList(items)));
		intent.putExtra("sd_path", dir);
		return Robolectric.buildActivity(VerificationDownloaderActivity.class, intent).setup().get();
	}

	/**
	 * True once the file written for this id, with every byte XORed with 'a', equals the
	 * platform's bytes for id.flv at that size. Because XOR undoes itself, this shows the stored
	 * copy is the served content XORed with 'a'. A missing or half-written file fails the
	 * comparison or throws, giving false, so Waits.until keeps polling.
	 */
	private boolean encrypted(String id, int size) {
		try {
			byte[] bytes = Files.readAllBytes(new File(dir + id).toPath());
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= 'a';
			}
			return Arrays.equals(CoursePlatform.content(id + ".flv", size), bytes);
		} catch (Exception e) {
			return false;
		}
	}

	private List<MyData> updates(String action) {
		List<MyData> list = new ArrayList<MyData>();
		// getBroadcastIntents holds every broadcast sent so far, in send order, so the returned
		// list is chronological.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals(action)) {
				list.add((MyData) intent.getSerializableExtra(DownloadService.DATA));
			}
		}
		return list;
	}

	@Test
	public void preparesDownloadsAndReportsRefusals() throws Exception {
		Intent service = prepare("demo_user", "1822708", "1822709");
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// The addresses come from the record file (see prepare), in the order the items were
		// chosen.
		assertEquals(Arrays.asList("http://www.coursehub.example/files/1822708.flv", "http://www.coursehub.example/files/1822709.flv"),
				service.getStringArrayListExtra("url"));
		List<?> list = (List<?>) service.getSerializableExtra("list");
		assertEquals("1822709", ((HashMap<?, ?>) list.get(1)).get("id"));
		// The test fixes the shouquan value the activity put into this item's map.
		assertEquals("5", ((HashMap<?, ?>) list.get(1)).get("shouquan"));
		// a refused item, first or later in the list: its toast, and no download starts
		assertNull(prepare("demo_user", "1822715"));
		assertEquals("请购买后观看", ShadowToast.getTextOfLatestToast());
		// A refused item that follows an accepted one still stops the whole batch.
		assertNull(prepare("demo_user", "1822708", "1822715"));
		assertEquals("请购买后观看", ShadowToast.getTextOfLatestToast());
		// Gives background work time to post a late startService, then runs the main looper so
		// such a call would be recorded before checking that none happened.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		// only an swf item chosen: it is filtered out and nothing starts
		VerificationDownloaderActivity.list = null;
		start("demo_user", "1822713");
		Waits.until(() -> VerificationDownloaderActivity.list != null);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadsOneAfterAnotherAndEncrypts() throws Exception {
		// startCommand(0, 1) hands the prepared intent to onStartCommand with start id 1, as
		// startService would.
		Robolectric.buildService(DownloadService.class, prepare("demo_user", "1822708", "1822709")).create().startCommand(0, 1);
		// Waits for the second chosen item's row, so the extra row is queued behind both chosen
		// items.
		Waits.until(() -> !dao.getInfos("1822709").isEmpty());
		waitingRowOfAMissingCourse();
		// The platform sends 8192 bytes every 40 ms, so 98304 and 65536 bytes are 12 and 8 pieces.
		Waits.until(() -> dao.getUserInfos(1, "demo_user").size() == 2 && encrypted("1822708", 98304)
				&& encrypted("1822709", 65536));
		assertKeptWaiting();
		// Turns each broadcast into its action when it carries no MyData, into "progress <id>"
		// when flag is set, and into "state" otherwise.
		List<String> order = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			MyData data = (MyData) intent.getSerializableExtra(DownloadService.DATA);
			order.add(data == null ? intent.getAction() : data.flag ? "progress " + data.courseid : "state");
		}
		// The second item's progress starts only after the first DownlodeOK, and all of the first
		// item's progress comes before it. There are exactly two DownlodeOK broadcasts, so the row
		// left waiting never completes.
		assertTrue(order.indexOf("DownlodeOK") < order.indexOf("progress 1822709"));
		assertTrue(order.lastIndexOf("progress 1822708") < order.indexOf("DownlodeOK"));
		assertEquals(2, order.stream().filter("DownlodeOK"::equals).count());
	}

	@Test
	public void pausesAndContinuesFromTheDownloadingTab() throws Exception {
		Robolectric.buildService(DownloadService.class, prepare("demo_user", "1822710", "1822709")).create().startCommand(0, 1);
		// Waits until the first item has some bytes, so the click below pauses it mid-download.
		Waits.until(() -> dao.searchCompelete("1822710", "demo_user") > 0);
		DownloadsActivity page = Robolectric.buildActivity(DownloadsActivity.class, new Intent().putExtra("boolean", true)).setup().get();
		// the downloading tab is the first fragment in the container
		ViewGroup tabs = (ViewGroup) page.findViewById(R.id.download_fragmentLayout);
		ListView rows = (ListView) tabs.getChildAt(0).findViewById(R.id.downloaded_listview);
		// A click on the first row of the downloading list pauses that item.
		rows.performItemClick(null, 0, 0);
		// At 8192 bytes every 40 ms, this item's 327680 bytes take 40 pieces, at least 1.6 s. The
		// wait lets the pause settle, and a second read one second later must be equal, showing
		// that no more bytes arrive.
		Thread.sleep(1500);
		int paused = dao.searchCompelete("1822710", "demo_user");
		Thread.sleep(1000);
		assertEquals(paused, dao.searchCompelete("1822710", "demo_user"));
		// Fewer than the whole file: the pause landed before the end.
		assertTrue(paused < 327680);
		assertEquals(0, dao.getInfos("1822710").get(0).getDownstatus());

		// Clicking the paused row continues it: a dialog shows, and AgainDownloadService starts
		// rather than DownloadService.
		rows.performItemClick(null, 0, 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(AgainDownloadService.class.getName(), again.getComponent().getClassName());
		Robolectric.buildService(AgainDownloadService.class, again).create().startCommand(0, 1);
		// the continued item finishes, then the service takes the one still waiting
		waitingRowOfAMissingCourse();
		Waits.until(() -> encrypted("1822710", 327680) && encrypted("1822709", 65536) && dao.getUserInfos(1, "demo_user").size() == 2);
		assertKeptWaiting();
		// The dialog is dismissed once the continued work is done.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The continued download's first update reports exactly the bytes kept at the pause, so it
		// resumes from there rather than from zero.
		assertEquals(paused, updates(AgainDownloadService.ACTION_UPDATE_DATA).get(0).progress);
	}

	/** Queued after the chosen items: the platform finds no address for it. */
	private void waitingRowOfAMissingCourse() {
		dao.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 0, "http://www.coursehub.example/files/1822711.flv", 0, "t", "1822711",
				"990000", "", "demo_user", -1, 0, 0, null, "0", "video")));
	}

	/** The service stops at the row without an address and leaves it waiting, address unchanged. */
	private void assertKeptWaiting() throws Exception {
		// Sleeps and idles the main looper in between, so the service can reach the extra row,
		// fail to get its address and handle the resulting messages before the row is read.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		DownloadInfo row = dao.getInfos("1822711").get(0);
		assertEquals(0, row.getDownstatus());
		assertEquals("http://www.coursehub.example/files/1822711.flv", row.getUrl());
	}

	@Test
	public void downloaderWritesOnlyTheAskedRangeAndReportsFailures() throws Exception {
		List<Integer> messages = new ArrayList<Integer>();
		// Collects the what of every message Downloader sends, in arrival order.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		// no length from a closed port: no row is saved, and 4 is reported
		new Downloader("http://www.coursehub.example:81/files/1822708.flv", dir, dir + "x1", 1, app, handler, "t", "x1", "990097", "",
				"u", -1, 0, 0, null, "0", "video").getDownloaderInfors();
		// Runs the main looper so the posted message reaches the handler before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// isHasInfors is true when no row exists for the id and user, as daoSelectsRows shows.
		assertTrue(dao.isHasInfors("x1", "u"));
		assertEquals(Arrays.asList(4), messages);
		// a resumed range answered with a whole page: nothing is written, and 4 is reported
		String page = "http://www.coursehub.example/state/page";
		// A row with 10 bytes already done makes Downloader resume at byte 10. The platform
		// answers /state/ paths with the whole page and status 200, whatever Range asks for.
		dao.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 10, page, 0, "t", "x2", "990097", "", "u", -1, 0, 0, null, "0", "video")));
		Downloader resumed = new Downloader(page, dir, dir + "x2", 1, app, handler, "t", "x2", "990097", "", "u", -1, 0, 0, null, "0", "video");
		resumed.getDownloaderInfors();
		resumed.download();
		// Three messages: the 4 from the first Downloader, then two from this one; the test fixes
		// their values and order.
		Waits.until(() -> messages.size() == 3);
		assertEquals(Arrays.asList(4, 663, 4), messages);
		// Still 10: none of the wrong answer's bytes were counted.
		assertEquals(10, dao.searchCompelete("x2", "u"));
	}

	@Test
	public void daoSelectsRows() {
		// The table is empty here, so there is no row and the answer is true.
		assertTrue(dao.isHasInfors("1", "u"));
		dao.saveInfos(Arrays.asList(row("1", 0, 0), row("2", 1, 0), row("3", 0, 100), row("4", 1, 100)));
		assertFalse(dao.isHasInfors("1", "u"));
		// The same id under another user has no row, so rows are kept per user.
		assertTrue(dao.isHasInfors("1", "other"));
		// Marks item 4 finished; the lists below must then leave it out, although its status is 1
		// and it has 100 bytes.
		dao.updatefinish(1, "4");
		// As asserted, searchinfo(0, u) gives the status 0 rows, searchdownloading gives the
		// unfinished status 1 row, and searchhaddownload gives the unfinished rows that have 100
		// bytes.
		assertEquals(Arrays.asList("1", "3"), ids(dao.searchinfo(0, "u")));
		assertEquals(Arrays.asList("2"), ids(dao.searchdownloading("u")));
		assertEquals(Arrays.asList("3"), ids(dao.searchhaddownload()));
		// Raising item 2 to 100 bytes brings it into the downloaded list.
		dao.updataInfos(100, "2");
		assertEquals(Arrays.asList("2", "3"), ids(dao.searchhaddownload()));
		assertEquals(100, dao.searchCompelete("2", "u"));
	}

	private static DownloadInfo row(String id, int downstatus, int compelete) {
		// Every row belongs to user u and course 990097; rows differ only in id, title, status and
		// bytes done.
		return new DownloadInfo(0, 0, 99, compelete, "http://h/" + id, 0, "t" + id, id, "990097", "", "u", -1, 0, downstatus, null, "0", "video");
	}

	private static List<String> ids(Cursor cursor) {
		List<String> ids = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// Column 8 is where the test expects the item id; the cursor is closed after the last
			// row.
			ids.add(cursor.getString(8));
		}
		cursor.close();
		return ids;
	}

	@Test
	public void serviceMarksUnusableAddressesAndReportsFailures() throws Exception {
		// Set directly because this test starts DownloadService without the activity.
		VerificationDownloaderActivity.SD_PATH = dir;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		ArrayList<String> urls = new ArrayList<String>();
		// Each item points at its own address under /files/missing/, named after the state the
		// test expects for it.
		for (String state : new String[] { "not_exist", "done_fail", "doing", "files" }) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", "e-" + state);
			map.put("title", state);
			map.put("shouquan", "null");
			map.put("isexist", "done");
			map.put("isfree", "false");
			map.put("contentType", "video");
			list.add(map);
			urls.add("http://www.coursehub.example/files/missing/" + state + ".flv");
		}
		// the first item alone, then the other three with the service still running
		Intent first = new Intent(app, DownloadService.class).putExtra("list", new ArrayList<HashMap<String, String>>(list.subList(0, 1)))
				.putExtra("username", "u").putStringArrayListExtra("url", new ArrayList<String>(urls.subList(0, 1)));
		// The first item runs alone until its row reaches status 1. The other three then arrive
		// through a second start command while the same service is still alive.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, first).create().startCommand(0, 1);
		Waits.until(() -> dao.getInfos("e-not_exist").size() == 1 && dao.getInfos("e-not_exist").get(0).getDownstatus() == 1);
		service.withIntent(new Intent(first).putExtra("list", new ArrayList<HashMap<String, String>>(list.subList(1, 4)))
				.putStringArrayListExtra("url", new ArrayList<String>(urls.subList(1, 4)))).startCommand(0, 2);
		// Waits for the last item's row and for an update flagged serverError.
		Waits.until(() -> !dao.getInfos("e-files").isEmpty() && updates(DownloadService.ACTION_UPDATE_DATA).stream().anyMatch(data -> data.serverError));
		String[] codes = new String[4];
		int[] status = new int[4];
		for (int i = 0; i < 4; i++) {
			DownloadInfo info = dao.getInfos("e-" + list.get(i).get("title")).get(0);
			codes[i] = info.getIsexist();
			status[i] = info.getDownstatus();
		}
		// The expected isexist codes and statuses, in list order; only the last item ends with
		// code 0 and status 0.
		assertArrayEquals(new String[] { "1", "2", "3", "0" }, codes);
		assertArrayEquals(new int[] { 1, 2, 2, 0 }, status);
		// The first serverError update names the first item and carries flag, downloadError and
		// downloadTimeOutError together.
		MyData failure = updates(DownloadService.ACTION_UPDATE_DATA).stream().filter(data -> data.serverError).findFirst().get();
		assertEquals("e-not_exist", failure.courseid);
		assertTrue(failure.flag && failure.downloadError && failure.downloadTimeOutError);
	}
}
