/*
 * A started service that downloads one course's file given in the Intent, then chains through the
 * waiting items in Dao one at a time. onStartCommand builds a Downloader on the thread pool and
 * starts it. Downloader reports back through mHandler: when message 1 shows a finished download,
 * the handler marks the row finished, encrypts the file in the background, looks up the next row,
 * and fetches its address with getdownloadurl. It then posts message 100, which starts that row.
 * The handler and the pool threads share cursor, downloadUrl, loadInfo and max; progress and
 * errors go out as MyData broadcasts through sendUpdateData until onDestroy sets threadDisable.
 */
package com.veldelin.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.veldelin.activity.VerificationDownloaderActivity;
import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.CourseUrl;
import com.veldelin.util.ASEncrypt;
import com.veldelin.util.DialogHelper;
import com.veldelin.util.PageReader;
import com.veldelin.util.ThreadPoolUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 该下载类只为重新获取视频下载地址，若视频地址已经存在，则无需进行此操作，可直接下载
 */
public class AgainDownloadService extends Service {
	/**
	 * Static and keyed by course id, so all instances of the service share it; onStartCommand
	 * empties it on every start.
	 */
	public static Map<String, Downloader> downloaders = Collections.synchronizedMap(new HashMap<String, Downloader>());// 下载器集合
	String url, downloadUrl;
	private String username;
	String courseid;// 课程ID
	String sinapids;
	Cursor cursor;
	Dao dao;
	LoadInfo loadInfo;
	String playtime;
	/**
	 * onStartCommand uses local copies from the Intent; only the message 100 path reads these
	 * fields, and they stay 0 in this class.
	 */
	int usetimes = 0;
	int downstatus = 0;
	/**
	 * Set from msg.arg2 in message 1 and reused by later broadcasts, including error messages.
	 */
	int max;// 最大下载量
	// 标识Activity更新数据的Action
	public final static String ACTION_UPDATE_DATA = "com.veldelin.service.MyService.ACTION_UPDATE_DATA";
	// 广播中数据的键
	public final static String DATA = "data";
	SharedPreferences sp;
	boolean threadDisable;
	CourseUrl m_courseurl;
	String types, isexist;
	CourseInfo courseInfos;
	private String contentType;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 每次启动Service时，都会执行此Mehtod
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dao = new Dao(this);
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		username = intent.getStringExtra("username");
		downloaders.clear();
		// 下载地址
		final String url = intent.getStringExtra("url");
		// shouquanshu defaults to -1 when the Intent lacks it.
		final int shouquanshu = intent.getIntExtra("shouquanshu", -1);
		final int usetimes = intent.getIntExtra("usetimes", 0);
		final int downstatus = intent.getIntExtra("downstatus", 0);
		courseid = intent.getStringExtra("courseid");
		final String title = intent.getStringExtra("title");
		final String snapid = intent.getStringExtra("snapid");
		final String type = intent.getStringExtra("type");
		final String contentType = intent.getStringExtra("contentType");
		final String isexist = intent.getStringExtra("isexist");
		try {
			// ...................................下载线程
			ThreadPoolUtil.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					// Nothing is downloaded unless SD_PATH plus the course id resolves inside the
					// download folder.
					if (!isInsideDownloadFolder(courseid)) {
						return;
					}
					Downloader downloader = new Downloader(
							url,
							VerificationDownloaderActivity.SD_PATH,
							VerificationDownloaderActivity.SD_PATH
									+ courseid, 1,
							AgainDownloadService.this, mHandler, title,
							courseid, snapid, type, username, shouquanshu,
							usetimes, downstatus, playtime, isexist, contentType);
					downloaders.put(courseid, downloader);
					// download() runs only if this Downloader is not already downloading; a true
					// result marks the row's download status as 1.
					if (!downloader.isdownloading()) {
						// 获取状态
						loadInfo = downloader.getDownloaderInfors();
						boolean started = downloaders.get(courseid).download();
						System.out.println("-------------->" + started);
						if (started) {
							dao.updatedownloadstatus(1, courseid);
						}
						sendUpdateData(false, false, false, false, dao.searchCompelete(
								courseid, username), courseid, max);
						DialogHelper.dismissWaitToast();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}

		// START_REDELIVER_INTENT makes the system start the service again with the same Intent if
		// its process is killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes used here: 1 progress or completion (arg1 done, arg2 total), 2 to 4 add error
			// flags, 100 starts the next row, 662 and 663 show toasts; 105 from getdownloadurl has
			// no case and falls to default.
			switch (msg.what) {
			case 1:
				try {
					String courseid = (String) msg.obj;
					System.out.println("_______________" + courseid);
					max = msg.arg2;
					// arg1 not above arg2 counts as still downloading; e.g. arg1 101 with arg2 100
					// takes the completion branch.
					if (msg.arg1 <= msg.arg2) {
						sendUpdateData(true, false, false, false, msg.arg1, courseid, max);
					} else {
						// Column 8 of the first row from searchhaddownload is the course id of the
						// finished item used below.
						cursor = dao.searchhaddownload();
						cursor.moveToFirst();
						if (cursor.getCount() != 0) {
							// ..................................下载完成加密..............
							// read the row now: the cursor is closed and replaced before this runs
							final String finished = cursor.getString(8);
							ThreadPoolUtil.getInstance().execute(new Runnable() {
								@Override
								public void run() {
									try {
										ASEncrypt.FileEncrypt(
												VerificationDownloaderActivity.SD_PATH
														+ finished,
												'a');
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							dao.updatefinish(1, cursor.getString(8));
							Toast.makeText(AgainDownloadService.this,
									"下载完成！", Toast.LENGTH_SHORT).show();
							sendBroadcast(new Intent("DownlodeOK"));
							sendUpdateData(false, false, false, false, msg.arg1,
									courseid, max);
						}
						downloaders.remove(cursor.getString(8));
						cursor.close();
						// The cursor stays open on the next waiting row because the pool task and
						// message 100 read columns 8 to 17 from it later; it is closed here only
						// when there is no row.
						cursor = dao.searchinfo(0, username);
						cursor.moveToFirst();
						if (cursor.getCount() != 0) {
							ThreadPoolUtil.getInstance().execute(new Runnable() {
								@Override
								public void run() {
									// Reset first so that a failed lookup leaves null and the
									// chain stops for this row.
									downloadUrl = null;
									getdownloadurl(cursor.getString(8),
											cursor.getString(9),
											cursor.getString(10));
									if (downloadUrl == null) {
										return;// 105：地址获取失败，该项继续等待
									}
									Message msg = new Message();
									msg.what = 100;
									mHandler.sendMessage(msg);
								}
							});
						} else {
							cursor.close();
						}
					}
				} catch (Exception e) {
					cursor.close();
				}
				break;
			case 2:
				sendUpdateData(true, true, false, false, msg.arg1, (String) msg.obj,
						max);
				break;
			case 3:
				sendUpdateData(true, true, true, false, msg.arg1, (String) msg.obj, max);
				break;
			case 4:
				sendUpdateData(true, true, true, true, msg.arg1, (String) msg.obj, max);
				break;
			case 100:
				try {
					// ..................................自动下载
					ThreadPoolUtil.getInstance().execute(new Runnable() {
						@Override
						public void run() {
							int threadcount = 1;// 线程数
							// All values come from the shared cursor, which still points at the
							// row chosen in message 1.
							int shouquans = cursor.getInt(12);
							Downloader downloader = downloaders
									.get(cursor.getString(8));
							final String courseid = cursor.getString(8);
							if (!isInsideDownloadFolder(courseid)) {
								return;
							}
							// An existing Downloader for this course is reused; only a new one
							// refreshes loadInfo, so a reused one reports the earlier loadInfo.
							if (downloader == null) {
								downloader = new Downloader(
										downloadUrl,
										VerificationDownloaderActivity.SD_PATH,
										VerificationDownloaderActivity.SD_PATH
												+ cursor.getString(8),
										threadcount,
										AgainDownloadService.this,
										mHandler,
										cursor.getString(7),
										cursor.getString(8),
										cursor.getString(9),
										cursor.getString(10),
										username,
										shouquans,
										usetimes,
										downstatus,
										playtime,
										cursor.getString(16),
										cursor.getString(17));
								downloaders.put(
										cursor.getString(8),
										downloader);
								// A newly made Downloader that is already downloading is left
								// alone and nothing is broadcast.
								if (downloader.isdownloading()) {
									return;
								}
								// 获取状态
								loadInfo = downloader
										.getDownloaderInfors();
							}
							boolean started = downloaders.get(
									cursor.getString(8))
									.download();
							if (started) {
								dao.updatedownloadstatus(1, courseid);
							}
							sendUpdateData(false, false, false, false,
									loadInfo.getComplete(), courseid, max);
						}
					});
				} catch (Exception e) {
					cursor.close();
				}
				break;
			case 662:
				Toast.makeText(AgainDownloadService.this, "开始下载",
						Toast.LENGTH_SHORT).show();
				break;
			case 663:
				Toast.makeText(AgainDownloadService.this, "继续下载",
						Toast.LENGTH_SHORT).show();
			// 663 falls through into default, which only breaks.
			default:
				break;
			}
		}
	};

	// ............................................下载线程状态进度 end
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops further broadcasts only; downloads already running are not stopped by this class.
		threadDisable = true;
	}

	/**
	 * 广播数据
	 * 
	 * @param flag
	 *            是否需要发送数据
	 * @param downloadError
	 *            是否有下载失败的情况
	 * @param serverError
	 *            是否有服务器获取下载地址失败的情况
	 * @param progress
	 *            正在下载课程的进度，如果没有可为0
	 * @param courseid
	 *            正在下载课程的课程id
	 */
	public void sendUpdateData(boolean flag, boolean downloadError,
			boolean downloadTimeOutError, boolean serverError, int progress,
			String courseid, int max) {
		// Once threadDisable is true, every call returns without sending anything.
		if (!threadDisable) {// 判断服务是否需要停止
			Intent intent = new Intent(ACTION_UPDATE_DATA);
			MyData data = new MyData();
			data.flag = flag;
			data.downloadTimeOutError = downloadTimeOutError;
			data.serverError = serverError;
			data.downloadError = downloadError;
			data.max = max;
			data.progress = progress;
			data.courseid = courseid;
			intent.putExtra(DATA, data);
			sendBroadcast(intent);
		}
	}

	/**
	 * Guards paths built from SD_PATH plus a name: both paths are made canonical, and the target
	 * must start with the folder path plus a separator. With SD_PATH "/sdcard/dl/", the name
	 * "../x" resolves to "/sdcard/x" and gives false; a null name or an IOException also gives
	 * false.
	 */
	private static boolean isInsideDownloadFolder(String name) {
		if (name == null) {
			return false;
		}
		try {
			File folder = new File(VerificationDownloaderActivity.SD_PATH
					+ "x").getCanonicalFile().getParentFile();
			File target = new File(VerificationDownloaderActivity.SD_PATH
					+ name).getCanonicalFile();
			return folder != null
					&& target.getPath().startsWith(
							folder.getPath().endsWith(File.separator) ? folder
									.getPath() : folder.getPath()
									+ File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// ......................................自动下载内容获取
	public void getdownloadurl(String id, String courseId,
			String type) {
		// First of two requests: the JSON reply must hold "path", which goes into the second URL
		// along with id.
		String urlPath = "http://mobile.courseportal.example/course.do?action=getVideoUrlForOfflineDownload&id=" + id
				+ "&courseId=" + courseId + "&type=" + type;
		PageReader pageReader = new PageReader();
		try {
			String json = ApiClient.getcourseurl(
					getApplicationContext(), urlPath);
			if (json != null && !"".equals(json)) {
				m_courseurl = new CourseUrl();
				m_courseurl.setPath(new JSONObject(json).getString("path"));
				String url = "http://www.courseportal.example/course.do?action=videoUrlForMobile&id="
						+ m_courseurl.getPath() + "&courseId=" + id
						+ "&src=android";
				// downloadUrl is set only on this path; every failure posts 105 instead and leaves
				// it as it was.
				downloadUrl = pageReader.connect(url);
			} else {
				Message msg = new Message();
				msg.what = 105;// 课程下载地址获取失败
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 105;// 课程下载地址获取失败
			mHandler.sendMessage(msg);
		}
	}
}
