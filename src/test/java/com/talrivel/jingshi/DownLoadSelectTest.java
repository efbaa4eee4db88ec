/*
 * Drives DownLoadSelectActivity from a course detail answer fetched over HTTP. Each test posts a
 * course id, parses the JSON into PublicEntity and opens the activity with it. It then taps points
 * and packages and checks colours, toasts and the intent started for download. Taps that reach the
 * server are followed by Waits.until, which keeps the main looper running until the row changes or
 * a toast appears.
 */
package com.talrivel.jingshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talrivel.entity.EntityCourse;
import com.talrivel.entity.PublicEntity;
import com.talrivel.utils.Address;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.CoursePlatform;

/** Choosing downloads, started with what the app server's COURSE_DETAILS answers. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadSelectTest {
	/**
	 * CoursePlatform is started before every test so that the COURSE_DETAILS address answers.
	 */
	@Before
	public void startPlatform() throws Exception {
		CoursePlatform.start();
	}

	/**
	 * Sends userId=0 as form data; setup() then takes the activity through create, start and
	 * resume so that its lists are filled.
	 */
	private DownLoadSelectActivity open(String courseId) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Address.COURSE_DETAILS).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("courseId=" + courseId + "&userId=0").getBytes(StandardCharsets.UTF_8));
		}
		PublicEntity entity = JSON.parseObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8), PublicEntity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownLoadSelectActivity.class).putExtra("publicEntity", entity);
		return Robolectric.buildActivity(DownLoadSelectActivity.class, intent).setup().get();
	}

	private static ExpandableListView points(DownLoadSelectActivity activity) {
		return (ExpandableListView) activity.findViewById(R.id.download_expandablelist);
	}

	/** Taps a child point as the list does and waits for the app server's answer; returns its row. */
	private static View tapPoint(DownLoadSelectActivity activity, int child) throws Exception {
		// Cleared so that a toast from an earlier tap cannot end the wait.
		ShadowToast.reset();
		ExpandableListView list = points(activity);
		// Builds a fresh row for a child of group 0, which the click below passes in; the colour
		// the activity sets on it is read from this same view.
		View row = list.getExpandableListAdapter().getChildView(0, child, false, null, list);
		TextView text = (TextView) row.findViewById(R.id.download_child_text);
		int before = text.getCurrentTextColor();
		// Flat position 1 + child assumes group 0 is expanded with its header at position 0, so
		// child 2 is position 3.
		list.performItemClick(row, 1 + child, child);
		Waits.until(() -> text.getCurrentTextColor() != before || ShadowToast.getLatestToast() != null);
		return row;
	}

	@Test
	public void choosesPointsAndHandsThemOn() throws Exception {
		DownLoadSelectActivity activity = open("301");
		// Blue marks a chosen point, and the same colour marks the selected package tile further
		// down.
		int blue = activity.getResources().getColor(R.color.Blue);
		View chosen = tapPoint(activity, 0);
		assertEquals(blue, ((TextView) chosen.findViewById(R.id.download_child_text)).getCurrentTextColor());
		tapPoint(activity, 2);
		assertEquals("该类型暂不支持下载", ShadowToast.getTextOfLatestToast());

		ExpandableListView list = points(activity);
		// A click at flat position 4 with id 1 must leave group 1 collapsed.
		list.performItemClick(null, 4, 1);
		assertFalse(list.isGroupExpanded(1));

		activity.findViewById(R.id.download_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.veldelin.activity.VerificationDownloaderActivity", intent.getComponent().getClassName());
		// Only the point chosen at child 0 is handed on; child 2 was refused and is absent.
		assertEquals(Arrays.asList("1822708"), intent.getStringArrayListExtra("downloadlist"));
		assertEquals("990097", intent.getStringExtra("course_id"));

		GridView packages = (GridView) activity.findViewById(R.id.gridView);
		// Choosing package 1 reloads the points from the server, so the list is polled until it
		// holds a single group.
		packages.performItemClick(null, 1, 1);
		Waits.until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals("第一章 进阶", ((EntityCourse) list.getExpandableListAdapter().getGroup(0)).getName());
		assertEquals(blue, ((TextView) packages.getAdapter().getView(1, null, packages)).getCurrentTextColor());
	}

	@Test
	public void refusesWithTheRightMessage() throws Exception {
		DownLoadSelectActivity free = open("301");
		((GridView) free.findViewById(R.id.gridView)).performItemClick(null, 1, 1);
		Waits.until(() -> points(free).getExpandableListAdapter().getGroupCount() == 1);
		// tapPoint's flat positions need group 0's children to be shown, so the group is expanded
		// after the package switch.
		points(free).expandGroup(0);
		tapPoint(free, 0);
		assertEquals("该视频无法下载", ShadowToast.getTextOfLatestToast());

		tapPoint(open("302"), 0);
		assertEquals("请登录购买后下载", ShadowToast.getTextOfLatestToast());
		// commit() writes synchronously, so the next open already sees user 7 as logged in.
		RuntimeEnvironment.getApplication().getSharedPreferences("userId", 0).edit().putInt("userId", 7).commit();
		tapPoint(open("302"), 0);
		assertEquals("请购买后下载", ShadowToast.getTextOfLatestToast());
		// Once buy("7", "711") is recorded, the same point is accepted and turns blue.
		CoursePlatform.buy("7", "711");
		DownLoadSelectActivity bought = open("302");
		assertEquals(bought.getResources().getColor(R.color.Blue), ((TextView) tapPoint(bought, 0).findViewById(R.id.download_child_text)).getCurrentTextColor());
	}
}
