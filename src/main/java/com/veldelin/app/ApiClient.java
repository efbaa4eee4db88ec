/*
 * Sends the app's HTTP requests through Apache Commons HttpClient and returns each response body
 * as one string, with line breaks dropped. http_get and _post each make up to three attempts,
 * pausing one second after a failure, and return an empty string when no attempt reaches the body.
 * The cookie and user agent are cached in static fields shared by the process; getCookie fills the
 * cookie from AppConfig the first time, and _post replaces it after a successful request while
 * AppConfig's isLogin value is not "true". The public helpers call these two methods, and most of
 * them turn any exception into null or false.
 */
package com.veldelin.app;

import android.content.Context;

import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.StudyCenterInfo;
import com.veldelin.util.JsonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONObject;

public class ApiClient {
	public static final String UTF_8 = "UTF-8";
	public static final String ISLOGIN = "isLogin";
	public static final String ASC = "ascend";
	public static final String DESC = "descend";
	public static final String COOKIE = "cookie";
	private static final int RETRY_TIME = 3;
	private static final int TIMEOUT_CONNECTION = 20000;
	private static final int TIMEOUT_SOCKET = 20000;	
	private static int versionCode;
	private static String versionName;
	public static String cookie = null;
	private static String appCookie;
	private static String appUserAgent;
	
	/**
	 * Reads AppConfig only while the cached value is empty, so a cookie later written to AppConfig
	 * by other code is seen here only when _post also updates appCookie.
	 */
	private static String getCookie(Context context) {
		if (appCookie == null || appCookie == "") {
			AppConfig ac = AppConfig.getAppConfig(context);		
			appCookie = ac.get(COOKIE);
		}
		return appCookie;
	}


	/**
	 * Built once per process; the random UUID at the end means each process start gets a new
	 * identifier, giving a string like
	 * "…/<versionName>_<versionCode>/Android/<release>/<model>/<uuid>".
	 */
	private static String getUserAgent(Context context) {
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("CoursePortal.NET");
			ua.append('/' + versionName + '_' + versionCode);
			ua.append("/Android");
			// 手机系统版本
			ua.append("/" + android.os.Build.VERSION.RELEASE);
			// 手机型号
			ua.append("/" + android.os.Build.MODEL);
			// 客户端唯一标识
			ua.append("/" + UUID.randomUUID().toString());
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * A new client is made for every attempt, so no cookie state carries over between attempts;
	 * _post reads cookies from this client right after its own request.
	 */
	private static HttpClient getHttpClient() {
		HttpClient httpClient = new HttpClient();
		// 设置 HttpClient 接收 Cookie,用与浏览器一样的策略
		httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// 设置 默认的超时重试处理策略
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());
		// 设置 连接超时时间
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION);
		// 设置 读数据超时时间
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET);
		// 设置 字符集
		httpClient.getParams().setContentCharset(UTF_8);
		return httpClient;
	}

	/**
	 * The cookie passed in is sent as the Cookie header, so GET requests carry whatever session
	 * getCookie returned.
	 */
	private static GetMethod getHttpGet(String url, String cookie,String userAgent) {
		GetMethod httpGet = new GetMethod(url);
		// 设置请求超时时间
		httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpGet.setRequestHeader("Host", "http://s.courseportal.example");
		httpGet.setRequestHeader("Connection", "Keep-Alive");
		httpGet.setRequestHeader("Cookie", cookie);
		httpGet.setRequestHeader("User-Agent", "courseportalapp");
		return httpGet;
	}
	/**
	 * post请求
	 * @param url
	 * @param userAgent
	 * @return
	 */
	private static PostMethod getHttpPost(String url,String userAgent) {
		PostMethod httpPost = new PostMethod(url);
		// 设置请求超时时间
		httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpPost.setRequestHeader("Host", "http://s.courseportal.example");
		httpPost.setRequestHeader("Connection", "Keep-Alive");
		httpPost.setRequestHeader("User-Agent", "courseportalapp");
		httpPost.setRequestHeader("Referer", "http://www.courseportal.example/login.do");
		return httpPost;
	}
	
	/**
	 * 返回gson字符串
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static String http_get(Context context, String url)
			throws Exception {
		String cookie = getCookie(context);
		String userAgent = getUserAgent(context);
		HttpClient httpClient = null;
		GetMethod httpGet = null;
		String responseBody = "";
		StringBuffer sb = null;
		int time = 0;
		// Retry trace: an IOException on attempt 1 sets time to 1, sleeps and loops; a failure on
		// attempt 3 sets time to 3, prints and leaves; an HttpException follows the same count.
		do {
			try {
				httpClient = getHttpClient();
			    httpGet = getHttpGet(url, cookie, userAgent);
				httpClient.executeMethod(httpGet);
				InputStream is = httpGet.getResponseBodyAsStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				// The buffer is replaced at the start of each read, so the text returned comes
				// from the last attempt that got a response stream.
				sb = new StringBuffer();
				String s = null;
				while ((s = reader.readLine()) != null) {
					sb.append(s);
				}
				// Success leaves the loop at once; the finally block still releases the
				// connection.
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				e.printStackTrace();
				break;
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
				} else {
					e.printStackTrace();
					break;
				}
			} finally {
				// 释放连接
				httpGet.releaseConnection();
				httpClient = null;
			}
		} while (time < RETRY_TIME);
		// sb is null only when no attempt got as far as the response stream.
		responseBody = (sb == null) ? "" : sb.toString();// 重试都失败时返回空串
		return responseBody;
	}

	/**
	 * The parts array is built once, before the loop, and the same parts are sent again on every
	 * retry.
	 */
	private static String _post(Context context, String url,
			Map<String, Object> params, Map<String, File> files)
			throws Exception {
		
		String userAgent = getUserAgent(context);
		HttpClient httpClient = null;
		PostMethod httpPost = null;
		String responseBody = "";
		StringBuffer sb = null;
		// post表单参数处理
		int length = (params == null ? 0 : params.size())
				+ (files == null ? 0 : files.size());
		// Sized for every string parameter plus every file, e.g. two params and one file give
		// three parts.
		Part[] parts = new Part[length];
		int i = 0;
		if (params != null)
			for (String name : params.keySet()) {
				
				// String.valueOf turns each value into text, so a null value is sent as "null".
				parts[i++] = new StringPart(name, String
						.valueOf(params.get(name)), UTF_8);
			}
		if (files != null)
			for (String file : files.keySet()) {
				try {
					parts[i++] = new FilePart(file, files.get(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		int time = 0;
		do {
			try {
			    httpClient = getHttpClient();
				httpPost = getHttpPost(url, userAgent);
				
				httpPost.setRequestEntity(new MultipartRequestEntity(parts,
						httpPost.getParams()));
				int statusCode = httpClient.executeMethod(httpPost);
				// The cookie is captured only on a 200 response and only while AppConfig does not
				// hold "true" under isLogin.
				if (statusCode == HttpStatus.SC_OK
						&& !"true".equals(AppConfig.getAppConfig(context).
								get(ApiClient.ISLOGIN))) {
					Cookie[] cookies = httpClient.getState().getCookies();
					String tmpcookies = "";
					for (Cookie ck : cookies) {
						// Each cookie is appended with a trailing ";", e.g. two cookies give
						// "a=1;b=2;"; the later trim removes only whitespace.
						tmpcookies += ck + ";";
					}
					// 保存cookie
					if (context != null && tmpcookies != "") {
						
						// The cookie is saved in AppConfig and in both static fields, so later
						// http_get calls send it without reading AppConfig again.
						AppConfig.getAppConfig(context).set(
									ApiClient.COOKIE, tmpcookies);			
						appCookie = tmpcookies.trim();
						cookie = tmpcookies.trim();
					}
				}

				InputStream is = httpPost.getResponseBodyAsStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				sb = new StringBuffer();
				String s = null;
				while ((s = reader.readLine()) != null) {
					sb.append(s);
				}

				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				break;
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
				} else {
					// 发生网络异常
					e.printStackTrace();
					break;
				}
			} finally {

				// 释放连接
				httpPost.releaseConnection();
				httpClient = null;
			}
		} while (time < RETRY_TIME);
		responseBody = (sb == null) ? "" : sb.toString();// 重试都失败时返回空串
		
		return responseBody;
	}
	


	/**
	 * 登录
	 */
	public static String login(Context context, String url, Map<String, Object> params)
			throws Exception {
		// Stays null when _post throws, so callers must treat null as failure.
		String result = null;
		try {
		
			result = _post(context, url, params, null);
		} catch (Exception e) {
			
		}

		return result;
	}
	
	public static String getcourseurl(Context context,String url)throws Exception{
		return http_get(context, url);
		
	}
	// 获取用户信息
	public static StudyCenterInfo getUserInfo(Context context, String url)
			throws Exception {
		// Returns null when the request or the parsing throws; an empty body left after failed
		// retries is still passed to JsonUtil.
		StudyCenterInfo study = null;
		String json = null;
		try {
			json = http_get(context, url);
			study = JsonUtil.GetStudyInfo(json);

		} catch (Exception e) {
	

		}
		return study;
	}

	// 获取课程信息
	public static CourseInfo getCourseInfo(Context context, String url)
			throws Exception {
		CourseInfo courseinfo = null;
		String json = null;
		try {
			json = http_get(context, url);
			courseinfo = JsonUtil.CourseInfoJson(json);
		} catch (Exception e) {
		}
		return courseinfo;
	}

	

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; the input stream is left open
	 * for the caller to close.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024]; // 用数据装
		int len = -1;
		while ((len = is.read(buffer)) != -1) {
			outstream.write(buffer, 0, len);
		}
		outstream.close();
		return outstream.toByteArray();
	}
	
	
	/**
	 * 根据组织id，判断是否流量模式
	 * @param cxt
	 * @param orgID
	 * @return 
	 */
	public static boolean queryOrgProperty(Context cxt ,String orgID){
		// Returns true only when the response's outChainMode is exactly "flow"; an empty body
		// makes the JSONObject constructor throw, which is caught and gives false.
		boolean isFlowMode = false;
		String urlpath="http://www.courseportal.example/organization.do?action=getOrgAdminProfile&organizationId="+orgID;
		System.out.println("urlpath---"+urlpath);
		try {
			JSONObject json = new JSONObject(http_get(cxt, urlpath));
			if(json.optString("outChainMode").equals("flow")){
				isFlowMode = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isFlowMode;
	}
		
}
