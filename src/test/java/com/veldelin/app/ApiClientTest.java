/*
 * Checks ApiClient, JsonUtil's login parsing, AppConfig's stored cookie and PageReader over real
 * HTTP against CoursePlatform. Each test starts the platform on loopback and uses the Robolectric
 * application as the Context. The login test runs in a fixed order: the later GETs succeed only
 * because the cookie from the good login stays in AppConfig, and the purchase in the middle
 * changes the answers that follow it.
 */
package com.veldelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldelin.util.JsonUtil;
import com.veldelin.util.MD5Util;
import com.veldelin.util.PageReader;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CoursePlatform;

/** The platform client and PageReader against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private Context context;

	@Before
	public void startPlatform() throws Exception {
		CoursePlatform.start();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Posts j_username and the MD5 of the password. CoursePlatform compares that value with the
	 * MD5 hex of the user's stored password and, on a mismatch, answers success false with sS 1,
	 * which parserLoginResult then reads.
	 */
	private boolean login(String password) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("j_username", "demo_user");
		params.put("j_password", MD5Util.getMD5(password));
		return JsonUtil.parserLoginResult(ApiClient.login(context, "https://passport.coursehub.example/login.do?ajax=true&src=android",
				params)).isSuccess();
	}

	@Test
	public void loginCookieIsKeptForLaterGets() throws Exception {
		// The refused attempt comes first; the platform sends Set-Cookie only with a successful
		// reply.
		assertFalse(login("wrong"));
		assertTrue(login("YOUR_PASSWORD"));
		assertTrue(AppConfig.getAppConfig(context).get(ApiClient.COOKIE).startsWith("JSESSIONID="));
		// CoursePlatform finds the user only through the JSESSIONID cookie, so this name comes
		// back only if ApiClient sends the cookie it stored.
		String userInfo = "http://www.veldelin.com/studyCenter.do?action=getUserInfo";
		assertEquals("demo_user", ApiClient.getUserInfo(context, userInfo).getUsername());
		String paidCourse = "http://mobile.veldelin.com/course.do?action=getCourseDetail&courseId=990099&snapshotId=";
		// For a priced course, canRead turns true only once the user has bought it, so the answer
		// flips after buy.
		assertFalse(ApiClient.getCourseInfo(context, paidCourse).getCanRead());
		CoursePlatform.buy("demo_user", "990099");
		assertTrue(ApiClient.getCourseInfo(context, paidCourse).getCanRead());
		// The platform counts the user's purchases here: the single buy above.
		assertEquals("1", ApiClient.getUserInfo(context, userInfo).getOptionalCourseTotalCount());
		// An unknown course answers success false with no overviewInfo, and the client is expected
		// to give null.
		assertNull(ApiClient.getCourseInfo(context, "http://mobile.veldelin.com/course.do?action=getCourseDetail&courseId=1&snapshotId="));
	}

	@Test
	public void answersEmptyWhenNoRequestGetsThrough() throws Exception {
		// CoursePlatform listens only on ports 80 and 443, so port 81 refuses the connection; both
		// calls must swallow the failure and answer an empty string.
		String closedPort = "http://www.veldelin.com:81/course.do";
		assertEquals("", ApiClient.getcourseurl(context, closedPort));
		assertEquals("", ApiClient.login(context, closedPort, new HashMap<String, Object>()));
	}

	@Test
	public void queriesFlowMode() {
		// The platform answers an organisation's mode as outChainMode and fails an unknown
		// organisation; only the flow-mode one is expected to give true.
		assertFalse(ApiClient.queryOrgProperty(context, "YOUR_ORG_ID"));
		assertTrue(ApiClient.queryOrgProperty(context, "FLOW_ORG_ID"));
		assertFalse(ApiClient.queryOrgProperty(context, "NO_SUCH_ORG"));
	}

	@Test
	public void pageReaderFollowsRedirectsAndReportsCodes() throws Exception {
		PageReader reader = new PageReader();
		// No path was handed out for id nothing, so videoUrlForMobile answers a 302 to
		// /state/not_login, which then answers 200; connect is expected to return the address it
		// ended at.
		String unknownPath = "http://www.veldelin.com/course.do?action=videoUrlForMobile&id=nothing&courseId=1822708&src=android";
		assertEquals("http://www.veldelin.com/state/not_login", reader.connect(unknownPath));
		// missing.flv matches no item's file, so the host answers 404. connect reports this as
		// error404.
		assertEquals("error404", reader.connect("http://www.veldelin.com/files/missing.flv"));
		// getdownloadurls gives the final status code first and the final address second.
		assertArrayEquals(new String[] { "200", "http://www.veldelin.com/state/not_login" }, reader.getdownloadurls(unknownPath));
		assertEquals("404", reader.getdownloadurls("http://www.veldelin.com/files/missing.flv")[0]);
	}
}
