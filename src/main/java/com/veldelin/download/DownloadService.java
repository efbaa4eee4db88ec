/*
 * Runs course video downloads as a background service. onStartCommand turns the intent's course
 * list and address list into Downloader objects held in the static downloaders map, then starts
 * the first eligible one when the Dao shows nothing downloading for the user. Downloaders report
 * back through mHandler. When a progress message passes its maximum, the handler passes the
 * finished file to ASEncrypt.FileEncrypt and marks it done, then chains to the next waiting row by
 * fetching its address with getdownloadurl and posting 100. Progress and errors reach receivers as
 * MyData broadcasts from sendUpdateData.
 */
package com.veldelin.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.veldelin.activity.VerificationDownloaderActivity;
import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.CourseUrl;
import com.veldelin.util.ASEncrypt;
import com.veldelin.util.PageReader;
import com.veldelin.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DownloadService extends Service {
	public static final String ID = "id";//获取文件的id值
	public static final String PROGRESS = "progress";//得到进度
	public static final String ACTION_UPDATE_DATA = "com.mydroid.service.MyService.ACTION_UPDATE_DATA";
	public static final String DATA = "data";//intent 传递数据
	/**
	 * Keyed by course id and static, so entries outlive a single start and are shared by the pool
	 * threads and the handler.
	 */
	public static Map<String, Downloader> downloaders = Collections.synchronizedMap(new HashMap<String, Downloader>());//下载对象
	boolean threadDisable;//是否结束线程的标志
	ArrayList<HashMap<String, String>> lists;
	ArrayList<String> listURLs;
	String snapid;
	String type;
	LoadInfo loadInfo;
	String playtime;
	Dao dao;
	/**
	 * Case 1 fills this and the case 100 task reads the same row later, so replacing it in between
	 * changes which row that task sees.
	 */
	Cursor cursor;
	SharedPreferences sp;
	private String username;
	private DBHelper dbHelper;
	private SQLiteDatabase database;
	String url;
	int usetimes=0;
	int downstatus=0;
	/**
	 * The total from arg2 of the last case 1 message; later broadcasts reuse it, including the one
	 * sent when a download starts.
	 */
	int max;
	ArrayList<String> isexists=new ArrayList<String>();
	String downloadUrl;
	String nexturl;
	String shouquan;
	HashMap<Integer, Boolean> state;
	int shouquanshu;
	String isexist;
	CourseInfo courseInfos;
	CourseUrl m_courseurl;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dao = new Dao(this);
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		username = intent.getStringExtra("username");
		try{
			lists = new ArrayList<HashMap<String, String>>();
			// Both extras are optional: lists stays empty, and snapid and type keep their values
			// from an earlier start.
			if(intent.getSerializableExtra("list")!=null){
				lists = (ArrayList<HashMap<String, String>>) intent
						.getSerializableExtra("list");//下载文件的对象集合
			}
			if(intent.getStringExtra("snapid")!=null){
				snapid=intent.getStringExtra("snapid");//id
			}
			if(intent.getStringExtra("type")!=null){
				type=intent.getStringExtra("type");
			}
			// Read without a null check; there must be one entry per list item, since index i
			// picks both the address and the isexists code.
			listURLs = intent.getStringArrayListExtra("url");//下载文件的地址集合
			isexists.clear();// codes of this start only, by the index of its lists
			// The checks run in order, so an address containing "done_fail" gives "2", and one
			// containing both "not_exist" and "error" gives "1".
			for (int i = 0; i < listURLs.size(); i++) {
				if(listURLs.get(i).contains("not_exist")){
					isexists.add("1");
				}else if(listURLs.get(i).contains("done_fail")){
					isexists.add("2");
				}else if(listURLs.get(i).contains("doing")||listURLs.get(i).contains("error")){
					isexists.add("3");
				}else{
					isexists.add("0");
				}
			}
		}catch(Exception e){
			// The failure is only printed; the task below still runs on whatever was filled.
			e.printStackTrace();
		}
	
		/** 开启线程下载文件 */
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				int threadcount=1;
				for (int i = 0; i < lists.size(); i++) {
					 // An entry already in the map is reused as it is, so a second start for that
					 // course changes nothing for it.
					 Downloader downloader = downloaders.get(lists.get(i).get("id"));
					 System.out.println(lists.get(i).get("id")+"__________________"+downloaders.get(lists.get(i).get("id")));
					 if (downloader == null) {
			                // The shouquan argument is the item's count only for non-free items:
			                // isfree "false" with shouquan "5" gives 5, while shouquan "null" or
			                // any other isfree gives -1. The status argument is 0 for code "0" and
			                // 2 otherwise.
			                downloader = new Downloader(listURLs.get(i), VerificationDownloaderActivity.SD_PATH,VerificationDownloaderActivity.SD_PATH+lists.get(i).get("id"), threadcount, DownloadService.this, mHandler,lists.get(i).get("title"),lists.get(i).get("id"),snapid,type,username,Integer.parseInt((lists.get(i).get("isfree").equals("false"))?((lists.get(i).get("shouquan").equals("null"))?"-1":lists.get(i).get("shouquan")):"-1"),usetimes,isexists.get(i).equals("0")?0:2,playtime,isexists.get(i),lists.get(i).get("contentType"));
			                downloaders.put(lists.get(i).get("id"), downloader);
			                 // A downloader already running ends the whole task here, so later
			                 // items and the start step below are skipped.
			                 if (downloader.isdownloading())
			                     return;
			                 loadInfo = downloader.getDownloaderInfors();
					 }
				}
			
			//没有正在下载的任务时，开始下载
				if(dao.searchdownloading(username).getCount()==0){
					//循环删除 done_fail、doing、todo 状态的项
					Iterator<HashMap<String, String>> it = lists.iterator();
					// Removal goes by the isexist map value, not the isexists codes, so afterwards
					// index 0 may not match listURLs or isexists; only the id-keyed map is used
					// from here.
					while (it.hasNext()) {
						HashMap<String, String> item = it.next();
						if ("done_fail".equals(item.get("isexist"))
								|| "doing".equals(item.get("isexist"))
								|| "todo".equals(item.get("isexist"))) {
							it.remove();
						}
					}
					if(lists.size()!=0){
						// Only the first remaining item is started; the rest wait for the case 1
						// chain to pick rows from the Dao.
						boolean started=downloaders.get(lists.get(0).get("id")).download();
						if(started){
							String courseid=lists.get(0).get("id");
							dao.updatedownloadstatus(1,courseid);
							// Sends the amount dao.searchCompelete returns for this course, so a
							// resumed download shows where it stands.
							sendUpdateData(false, false,false,false,dao.searchCompelete(courseid,username),courseid,max);
						}
					}
				}
			}
		});

		// If the process is killed, the system restarts the service and delivers this same intent
		// again.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Once set, sendUpdateData sends nothing more.
		threadDisable = true;//结束线程
		// The map is static, so this drops the downloaders for every course; a later start builds
		// new ones.
		downloaders.clear();//清除downloaders集合里的
	}

	/**
	 * Runs on the thread that created the service, so toasts and the Dao writes in case 1 happen
	 * there, while network and file work goes to the pool.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 662:
				Toast.makeText(DownloadService.this, "开始下载", Toast.LENGTH_SHORT).show();
				break;
			case 663:
				Toast.makeText(DownloadService.this, "继续下载", Toast.LENGTH_SHORT).show();
				break;
			case 100:
				try{
				ThreadPoolUtil.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						int threadcount=1;
						// The cursor is the row that case 1 fetched with searchinfo and moved to
						// its first row. Column 8 is the course id. downloadUrl was filled by
						// getdownloadurl before this message was posted.
						int shouquans=cursor.getInt(12);
						Downloader downloader = downloaders.get(cursor.getString(8));
						String courseid=cursor.getString(8);
						if (downloader == null) {
	 		                // The status comes from downstatus, which this class only sets to 0.
	 		                // Columns 16 and 17 fill the isexist code and content type positions
	 		                // used in onStartCommand.
	 		                downloader = new Downloader(downloadUrl, VerificationDownloaderActivity.SD_PATH,VerificationDownloaderActivity.SD_PATH+cursor.getString(8),threadcount, DownloadService.this, mHandler,cursor.getString(7),cursor.getString(8),cursor.getString(9),cursor.getString(10),username,shouquans,usetimes,downstatus,playtime,cursor.getString(16),cursor.getString(17));
	 		                downloaders.put(cursor.getString(8), downloader);
	 		                if (downloader.isdownloading())
	 		                    return;
	 		                loadInfo = downloader.getDownloaderInfors();
						}
						// Starts the entry in the map, not the local, so an existing downloader
						// for the course is the one used.
						boolean started=downloaders.get(cursor.getString(8)).download();
						if(started){
							dao.updatedownloadstatus(1, courseid);
						}
		 			       // 把下载进度变化发送到广播接收器
						sendUpdateData(false, false,false,false,loadInfo.getComplete(),courseid,max);
					}
					});
				}catch(Exception e){
					// The cursor is closed only when scheduling fails; on the normal path it stays
					// open for the task.
					cursor.close();
				}
				break;
			case 1:
				try {
					final String courseid = (String) msg.obj;
					 // arg1 is progress and arg2 the maximum, and progress above the maximum
					 // counts as finished: 101 over 100 takes the finish path, while 100 over 100
					 // only broadcasts progress.
					 max=msg.arg2;
					 if(msg.arg1 > msg.arg2){
	 					// The course id of this row, not msg.obj, decides which file is encrypted
	 					// and marked.
	 					cursor=dao.searchhaddownload();
	 					if(cursor.getCount()!=0){
							if(cursor.moveToFirst()){
								// read the row now: the cursor is closed and replaced before this runs
								final String finished = cursor.getString(8), finishedType = cursor.getString(17);
								ThreadPoolUtil.getInstance().execute(new Runnable() {
			                        
			                        @Override
			                       public void run() {
			                        	try{
			                        		finishedType.trim();
			                        	    ASEncrypt.FileEncrypt(VerificationDownloaderActivity.SD_PATH+finished,'a');
			                        	}catch(Exception e){
			                        		e.printStackTrace();
			                        	}
			                      }
						        });
								// The row is marked done before the next waiting row is searched.
								dao.updatefinish(1, cursor.getString(8));
								// Completion is sent with flag false, while a plain progress
								// update sends true.
								sendUpdateData(false, false,false,false,msg.arg1,courseid,max);
								 Toast.makeText(DownloadService.this, "下载完成！", Toast.LENGTH_SHORT).show();
								 sendBroadcast(new Intent("DownlodeOK"));
							}
	 					}
	 					 // Removing the finished entry lets a later start create a new Downloader
	 					 // for that course.
	 					 downloaders.remove(cursor.getString(8));
	 					 cursor.close();
	 					 // Looks for the user's rows stored with status 0; a started download is
	 					 // set to 1, so the first row found becomes the next download.
	 					 cursor=dao.searchinfo(0, username);
	 					 if(cursor.getCount()!=0 && cursor.moveToFirst()){
	 						 ThreadPoolUtil.getInstance().execute(new Runnable() {
	 		                        
				                        @Override
				                       public void run() {
				                        	 // Cleared first so that an address left from the
				                        	 // previous course is never taken for this one.
				                        	 downloadUrl = null;
				                        	 // Both network requests run on this pool thread; case
				                        	 // 100 then reads the same cursor row.
				                        	 getdownloadurl(cursor.getString(8),cursor.getString(9),cursor.getString(10));
				                        	 if (downloadUrl == null) {
				                        		 return;// 105: no address, the row keeps waiting
				                        	 }
				                        	 Message msg = new Message();
				            		      msg.what = 100;
				            		      mHandler.sendMessage(msg);
				                       } 
			                }); 
	 					 }else{
	 						cursor.close();
	 					 }
	 				}else{
	 					// Not finished yet, so this is a plain progress update with flag true.
	 					sendUpdateData(true, false,false,false,msg.arg1,courseid,max);
	 				}
				}catch (Exception e) {
					cursor.close();
				}
				break;
			case 2:
				// Codes 2 to 4 each add one error flag: 2 sets downloadError, 3 adds
				// downloadTimeOutError, and 4 adds serverError. All of them keep flag true.
				sendUpdateData(true, true,false,false,msg.arg1,(String) msg.obj,max);
				break;
			case 3:
				sendUpdateData(true, true,true,false,msg.arg1,(String) msg.obj,max);
				break;
			case 4:
				sendUpdateData(true, true, true, true, msg.arg1, (String) msg.obj, max);
				break;
					 }
		}
	};

	/**
	 * Every MyData field is set, so a receiver can read the whole state from the DATA extra of one
	 * ACTION_UPDATE_DATA broadcast.
	 */
	public void sendUpdateData(boolean flag,boolean downloadError,boolean downloadTimeOutError,boolean serverError, int progress,String courseid,int max) {
		if (!threadDisable) {
			Intent intent = new Intent(ACTION_UPDATE_DATA);
			MyData data = new MyData();
			data.flag = flag;
			data.downloadTimeOutError=downloadTimeOutError;
			data.serverError= serverError;
			data.downloadError = downloadError;
			data.progress = progress;
			data.max=max;
			data.courseid=courseid;
			intent.putExtra(DATA, data);
			sendBroadcast(intent);
		}
	}
	  public void getdownloadurl(String id, String courseId, String type) {
		     
		      // Two requests: the first returns a path, and the second turns that path into the
		      // video address kept in downloadUrl. An empty reply or any exception posts 105 instead.
		      String url = "http://mobile.coursesite.example/course.do?action=getVideoUrlForOfflineDownload&id=" + id + "&courseId=" + courseId + "&type=" + type;
		      PageReader reader = new PageReader();
		      
		      try {
		       String jsonStr = ApiClient.getcourseurl(getApplicationContext(), url);
				
				// The handler has no case for 105, so that message changes nothing, and
				// downloadUrl stays null for the caller's check.
				if (jsonStr != null && !"".equals(jsonStr)) {
					JSONObject jo = new JSONObject(jsonStr);
					m_courseurl = new CourseUrl();
					// getString throws when "path" is missing, which lands in the catch and posts
					// 105.
					m_courseurl.setPath(jo.getString("path"));
					String url1 = "http://www.coursesite.example/course.do?action=videoUrlForMobile&id="
							+ m_courseurl.getPath()
							+ "&courseId="
							+ id
							 + "&src=android";
					 // A null return leaves downloadUrl null, so the case 1 task stops without
					 // posting 100.
					 downloadUrl =reader.connect(url1);
				}else{
					  Message msg = new Message();
					  msg.what=105;
					  mHandler.sendMessage(msg);
				}
		      } catch (Exception e) {
		    	  Message msg = new Message();
				  msg.what=105;
				  mHandler.sendMessage(msg);
		      }
		  }
}
