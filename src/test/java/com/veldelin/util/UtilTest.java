/*
 * Tests parsers and small helpers without Robolectric: JsonUtil's readers for login, study-centre
 * and course-detail replies, TimerThread's counter and URLs._MakeURL. Course replies are built
 * from a fixed overview and description, so each test states only the fields it varies.
 * TimerThread is checked by real sleeps, so that test takes several seconds.
 */
package com.veldelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldelin.domain.CourseContent;
import com.veldelin.domain.CourseInfo;
import com.veldelin.entity.LoginResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** JsonUtil, TimerThread and URLs._MakeURL; org.json comes from android-all. */
public class UtilTest {
	/**
	 * %s sits just before the closing brace, so an extra must begin with a comma; an empty string
	 * leaves the overview unchanged.
	 */
	private static final String OVERVIEW = "{\"id\":\"990097\",\"courseTitle\":\"t\",\"owner\":\"o\",\"photoUrl\":\"p.jpg\","
			+ "\"coursePhotoUrl\":\"c.jpg\",\"createTime\":1,\"courseType\":\"single\",\"totalLength\":\"0\",\"studyTimes\":\"0\","
			+ "\"commentCnt\":\"0\",\"canRead\":false,\"price\":9.5,\"isExternalLink\":false,\"isFree\":false%s}";
	private static final String DESCRIPTION = "{\"FTopicTitle\":\"\",\"TTopicTitle\":\"\",\"STopicTitle\":\"\",\"description\":\"\",\"tags\":\"\"}";

	/**
	 * Joins overviewInfo, descriptionInfo and the given trailing member, so rest must be a whole
	 * "key":value pair. For example, course("", "\"courseContentList\":null") gives a reply whose
	 * content list is JSON null.
	 */
	private static String course(String overviewExtra, String rest) {
		return "{\"overviewInfo\":" + String.format(OVERVIEW, overviewExtra) + ",\"descriptionInfo\":" + DESCRIPTION + "," + rest + "}";
	}

	@Test
	public void parsesLoginResults() throws Exception {
		LoginResult ok = JsonUtil.parserLoginResult("{\"success\":true,\"message\":\"hi\",\"sS\":0,\"iI\":true,\"iP\":false,\"alertMessage\":\"\"}");
		assertTrue(ok.isSuccess());
		assertEquals("hi", ok.getMessage());
		// A failed reply needs no iI, iP or alertMessage.
		assertFalse(JsonUtil.parserLoginResult("{\"success\":false,\"message\":\"bad\",\"sS\":1}").isSuccess());
		try {
			// Without sS, the parser throws NumberFormatException instead of returning a result.
			JsonUtil.parserLoginResult("{\"success\":true}");
			throw new AssertionError("a reply without sS is not a login result");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void parsesStudyCentreInfo() throws Exception {
		assertEquals("demo_user", JsonUtil.GetStudyInfo("{\"username\":\"demo_user\",\"myFavoriteTotalCount\":\"0\","
				+ "\"optionalCourseTotalCount\":\"2\",\"customCourseTotalCount\":\"0\",\"photoUrl\":\"\"}").getUsername());
	}

	@Test
	public void parsesCourseContentList() throws Exception {
		CourseInfo info = JsonUtil.CourseInfoJson(course(",\"threewinType\":\"three\"", "\"courseContentList\":{\"list\":["
				+ "{\"contentType\":\"video\",\"id\":\"1\",\"contentTitle\":\"a\",\"timesLeft\":null,\"convertStatus\":\"done\"},"
				+ "{\"contentType\":\"pdf\",\"id\":\"2\",\"contentTitle\":\"b\",\"timesLeft\":\"0\"}]}"));
		assertEquals("990097", info.getId());
		assertEquals(9.5, info.getPrice(), 0);
		assertFalse(info.getCanRead());
		assertNull(info.getSnapshotId());
		assertEquals("three", info.getThreewinType());
		CourseContent first = info.getCourseContentLists().get(0);
		// A JSON null timesLeft comes back as the string null, not as null.
		assertEquals("null", first.getTimesLeft());
		assertEquals("done", first.getConvertStatus());
		// An absent convertStatus comes back as null.
		assertNull(info.getCourseContentLists().get(1).getConvertStatus());
		// A null courseContentList gives a null list, not an empty one.
		assertNull(JsonUtil.CourseInfoJson(course("", "\"courseContentList\":null")).getCourseContentLists());
	}

	@Test
	public void parsesBundledChildren() throws Exception {
		CourseInfo info = JsonUtil.CourseInfoJson(course(",\"snapshotId\":\"77\"", "\"childrenCourseList\":{\"list\":["
				+ "{\"id\":\"3\",\"courseTitle\":\"c\",\"description\":\"\",\"photoUrl\":\"\",\"courseType\":\"single\"}]}"));
		assertEquals("77", info.getSnapshotId());
		assertEquals(1, info.getChildrenCourseLists().size());
		// A bundle reply has children but no content list, so that list stays null.
		assertNull(info.getCourseContentLists());
	}

	@Test
	public void timerCountsSuspendsAndResumes() throws Exception {
		TimerThread timer = new TimerThread("timer");
		Thread.sleep(2500);
		// After 2.5 s of running the count must be at least 2, so it is expected in seconds.
		assertTrue(timer.getTime() >= 2);
		timer.setSuspendFlag();
		// The extra 0.1 s beyond a second lets a tick already under way finish before the count is
		// read.
		Thread.sleep(1100);
		long suspended = timer.getTime();
		Thread.sleep(2000);
		// Two seconds while suspended must not move the count.
		assertEquals(suspended, timer.getTime());
		timer.setResume();
		Thread.sleep(1500);
		assertTrue(timer.getTime() > suspended);
		timer.stopCaculate();
	}

	@Test
	public void makesQueryStrings() {
		// LinkedHashMap keeps a before b, so the query order is fixed.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("a", 1);
		params.put("b", "x");
		assertEquals("http://h/p?a=1&b=x", URLs._MakeURL("http://h/p", params));
		// An address that already has a query gets the parameters appended after an &.
		assertEquals("http://h/p?c=2&a=1&b=x", URLs._MakeURL("http://h/p?c=2", params));
	}
}
