/*
 * Checks DownloadsActivity against rows written straight into the download table through Dao:
 * finished rows fill the downloaded tab and the rest fill the downloading tab. Each test seeds
 * rows, opens the page on one tab, then drives taps, context-menu items and broadcasts. Clicks and
 * broadcasts are followed by idling the main looper so receivers and posted work run before the
 * asserts.
 */
package com.talrivel.jingshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldelin.activity.VerificationActivity;
import com.veldelin.download.AgainDownloadService;
import com.veldelin.download.Dao;
import com.veldelin.download.DownloadInfo;
import com.veldelin.download.DownloadService;
import com.veldelin.download.MyData;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The downloads page with its downloaded and downloading tabs, on the rows the download table holds. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsPageTest {
	private Application app;
	private Dao dao;

	@Before
	public void setUp() {
		// Dao is built on the Robolectric application, so rows saved here are the ones the page
		// reads.
		app = RuntimeEnvironment.getApplication();
		dao = new Dao(app);
	}

	/** A row as the download services save it, for the user the downloads page shows. */
	private void save(String id, int finish, int downstatus, int compelete) {
		// Fixed values are byte range 0..99, shouquan -1, usetimes 0, isexist "0" and contentType
		// "video". The id goes into courseid and the URL, and "990097" goes into snapid. With this
		// range, compelete 30 shows as progress 30 of 100.
		dao.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, compelete, "http://www.veldelin.com/files/" + id + ".flv", finish,
				"title " + id, id, "990097", "", "demo_user", -1, 0, downstatus, null, "0", "video")));
	}

	/** A finished row and its file, at the fixed path the downloaded tab plays and deletes. */
	private File finished(String id) throws Exception {
		save(id, 1, 1, 100);
		// The file is empty; only its existence matters, since playing passes the path on and
		// deleting must remove it.
		File file = new File("/mnt/sdcard/jsxl/video/" + id);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	private DownloadsActivity open(boolean downloading) {
		// The "boolean" extra picks the starting tab: true opens on downloading and false on
		// downloaded.
		return Robolectric.buildActivity(DownloadsActivity.class, new Intent().putExtra("boolean", downloading)).setup().get();
	}

	/** The list of a tab: the downloading fragment's view is first in the container, the downloaded one second. */
	private static ListView list(DownloadsActivity page, int tab) {
		ViewGroup tabs = (ViewGroup) page.findViewById(R.id.download_fragmentLayout);
		return (ListView) tabs.getChildAt(tab).findViewById(R.id.downloaded_listview);
	}

	/**
	 * getView with no convert view builds a new row from the adapter's current data, so rows must
	 * be fetched again after each change to see it.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String label(DownloadsActivity page) {
		return ((TextView) page.findViewById(R.id.email_text)).getText().toString();
	}

	private static void tap(DownloadsActivity page, int id) {
		page.findViewById(id).performClick();
		// Clicks may post work to the main looper, and idling runs it before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchesTabsAndEditsOnlyATabWithItems() {
		// Only a finished row exists, so the downloaded tab has an item and the downloading tab
		// has none.
		save("1", 1, 1, 100);
		DownloadsActivity page = open(false);
		assertTrue(list(page, 1).isShown());
		tap(page, R.id.email_text);
		assertEquals("完成", label(page));
		tap(page, R.id.email_text);
		assertEquals("编辑", label(page));
		tap(page, R.id.download_ing);
		assertFalse(list(page, 1).isShown());
		assertEquals(page.getResources().getColor(R.color.White), ((TextView) page.findViewById(R.id.download_ing)).getCurrentTextColor());
		// On the empty downloading tab the edit toggle does nothing and the label stays 编辑; the
		// same holds when the page opens on that tab.
		tap(page, R.id.email_text);
		assertEquals("编辑", label(page));
		DownloadsActivity onDownloading = open(true);
		assertFalse(list(onDownloading, 1).isShown());
		tap(onDownloading, R.id.email_text);
		assertEquals("编辑", label(onDownloading));
	}

	@Test
	public void recreatedPageKeepsOneOfEachTabAndLeavesNoReceiver() {
		save("a", 0, 1, 30);
		// recreate() destroys and rebuilds the activity, and the container must still hold exactly
		// one fragment view per tab.
		ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
				new Intent().putExtra("boolean", true)).setup().recreate();
		DownloadsActivity page = controller.get();
		assertEquals(2, ((ViewGroup) page.findViewById(R.id.download_fragmentLayout)).getChildCount());
		tap(page, R.id.email_text);
		// Edit mode shows the delete button on the downloading row that survived the rebuild.
		assertEquals(View.VISIBLE, row(list(page, 0), 0).findViewById(R.id.courses_del).getVisibility());
		controller.pause().stop().destroy();
		// After destroy, no receiver may remain for the DownlodeOK action that the page refreshes
		// on.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("DownlodeOK")).isEmpty());
	}

	@Test
	public void downloadedTabPlaysDeletesAndRefreshes() throws Exception {
		File file = finished("1822708");
		// An unfinished row is saved too, so a count of 1 shows that the downloaded tab filters on
		// finish.
		save("1822709", 0, 1, 50);
		DownloadsActivity page = open(false);
		ListView downloaded = list(page, 1);
		assertEquals(1, downloaded.getAdapter().getCount());
		assertEquals("title 1822708", ((TextView) row(downloaded, 0).findViewById(R.id.title)).getText().toString());

		// Tapping the row plays the file through VerificationActivity, passing the item id and the
		// fixed local path.
		downloaded.performItemClick(null, 0, 0);
		Intent play = shadowOf(page).getNextStartedActivity();
		assertEquals(VerificationActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("1822708", play.getStringExtra("course_item_id"));
		assertEquals("/mnt/sdcard/jsxl/video/1822708", play.getStringExtra("video_path_courseid"));

		// Deleting removes the row from the adapter, the file from disk and every table row for
		// the item.
		row(downloaded, 0).findViewById(R.id.courses_del).performClick();
		assertEquals(0, downloaded.getAdapter().getCount());
		assertFalse(file.exists());
		assertTrue(dao.getInfos("1822708").isEmpty());

		// Marking the second item finished changes nothing on screen until the DownlodeOK
		// broadcast makes the tab reload from the table.
		dao.updatefinish(1, "1822709");
		app.sendBroadcast(new Intent("DownlodeOK"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list(page, 1).getAdapter().getCount());
	}

	@Test
	public void downloadedTabDeletesALongPressedRow() throws Exception {
		File file = finished("1822708");
		DownloadsActivity page = open(false);
		ListView downloaded = list(page, 1);
		// the item of the row's context menu, as FragmentActivity hands it to the fragment
		RoboMenuItem delete = new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Position 0 tells the fragment which row was long-pressed; the row view is built
				// fresh, as elsewhere in this class.
				return new AdapterView.AdapterContextMenuInfo(row(downloaded, 0), 0, 0);
			}
		};
		delete.setGroupId(20000001);
		// FEATURE_CONTEXT_MENU routes the item to context-item handling, which returns true when
		// the item was handled.
		assertTrue(page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, delete));
		assertEquals(0, list(page, 1).getAdapter().getCount());
		assertFalse(file.exists());
		assertTrue(dao.getInfos("1822708").isEmpty());
	}

	/**
	 * Sends a MyData update under DownloadService.DATA with the given action, then idles the
	 * looper so the receiving tab applies it before the next assert.
	 */
	private void update(String action, String courseid, boolean flag, boolean error, int progress) {
		MyData data = new MyData();
		data.courseid = courseid;
		data.flag = flag;
		data.downloadError = error;
		data.progress = progress;
		app.sendBroadcast(new Intent(action).putExtra(DownloadService.DATA, data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadingTabShowsProgressAndCancels() {
		// Row a is in progress at 30 with downstatus 1, and row b is at 0 with downstatus 0; the
		// rows appear in the order they were saved.
		save("a", 0, 1, 30);
		save("b", 0, 0, 0);
		DownloadsActivity page = open(true);
		ListView downloading = list(page, 0);
		assertEquals(2, downloading.getAdapter().getCount());
		ProgressBar bar = (ProgressBar) row(downloading, 0).findViewById(R.id.download_progress);
		assertEquals(30, bar.getProgress());
		assertEquals(100, bar.getMax());
		assertEquals("暂停", ((TextView) row(downloading, 0).findViewById(R.id.download_state)).getText().toString());
		assertEquals("继续", ((TextView) row(downloading, 1).findViewById(R.id.download_state)).getText().toString());
		// The delete button stays hidden until edit mode is on.
		assertEquals(View.GONE, row(downloading, 0).findViewById(R.id.courses_del).getVisibility());

		update(DownloadService.ACTION_UPDATE_DATA, "a", true, false, 60);
		assertEquals(60, ((ProgressBar) row(downloading, 0).findViewById(R.id.download_progress)).getProgress());
		// Updates sent under AgainDownloadService's action reach the same tab, and with
		// downloadError set the row reads 下载出错.
		update(AgainDownloadService.ACTION_UPDATE_DATA, "b", true, true, 0);
		assertEquals("下载出错", ((TextView) row(downloading, 1).findViewById(R.id.download_state)).getText().toString());

		tap(page, R.id.email_text);
		assertEquals("完成", label(page));
		row(downloading, 1).findViewById(R.id.courses_del).performClick();
		assertEquals(1, downloading.getAdapter().getCount());
		assertTrue(dao.getInfos("b").isEmpty());
		// Row a is marked finished in the table first, so the update with flag false drops it from
		// the downloading list.
		dao.updatefinish(1, "a");
		update(DownloadService.ACTION_UPDATE_DATA, "a", false, false, 100);
		assertEquals(0, downloading.getAdapter().getCount());
	}
}
