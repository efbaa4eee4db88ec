/*
 * Downloads one remote file into a local file using HTTP Range requests, and keeps per-segment
 * progress in a Dao so a download can be resumed later. getDownloaderInfors must run before
 * download. When the Dao's isHasInfors check is true, it reads the content length, presizes the
 * local file and stores one segment covering the whole file; otherwise it reloads the stored
 * segments. download then starts one MyThread per segment, and each thread writes at its own
 * offset, saves its completed count through the Dao and posts progress to the Handler. pause and
 * reset change the shared state field, which running threads read after each chunk.
 */
package com.veldelin.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class Downloader {
	/**
	 * Read by every MyThread after each written chunk; only download, pause and reset assign it.
	 */
	private int state = INIT;
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	private Handler mHandler;
	Context context;
	private Dao dao;
	/**
	 * Null until getDownloaderInfors has run, and download refuses to start while it is null.
	 */
	private List<DownloadInfo> infos;
	private String urlstr; // 地址
	private String localfile; // 文件名字(有路径)
	private int threadcount; // 下载器的线程数
	private String local; // 下载的路径（local）
	/**
	 * Holds -1 after init fails, and HttpURLConnection.getContentLength also returns -1 when the
	 * length is unknown, so both cases take the failure path in getDownloaderInfors.
	 */
	private int fileSize; // 文件的大小
	private String title;
	private String courseid;
	private String snapid;
	private String type;
	private String username;
	private int shouquan;
	private int usetimes;
	private int downstatus;
	private String playtime;
	private String isexist;
	private String contentType;

	/**
	 * Only stores its arguments and builds the Dao from the context; no network or file work
	 * happens until getDownloaderInfors.
	 */
	public Downloader(String urlstr, String local, String localfile,
			int threadcount, Context context, Handler mHandler, String title,
			String courseid, String snapid, String type, String username,
			int shouquan, int usetimes, int downstatus, String playtime,
			String isexist,String contentType) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.mHandler = mHandler;
		this.title = title;
		this.courseid = courseid;
		this.snapid = snapid;
		this.type = type;
		this.local = local;
		this.username = username;
		this.shouquan = shouquan;
		this.usetimes = usetimes;
		this.downstatus = downstatus;
		this.playtime = playtime;
		this.isexist = isexist;
		this.contentType = contentType;
		dao = new Dao(context);
	}

	/**
	 * 判断是否正在下载
	 * 
	 * @return
	 */
	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	/**
	 * 得到下载具体信息
	 */
	public LoadInfo getDownloaderInfors() {
		System.out.println(username);
		// The true branch starts from byte 0 with a fresh segment; the false branch trusts the
		// segments already stored for this courseid.
		if (isFirst(courseid, username)) {
			init();
			if (fileSize < 0) {
				// No length, or the file could not be made: nothing is saved, and the failure is reported.
				Message msg = Message.obtain();
				msg.obj = courseid;
				msg.what = 4;
				mHandler.sendMessage(msg);
				return new LoadInfo(0, 0, urlstr);
			}
			infos = new ArrayList<DownloadInfo>();
			// 所有线程的都是完成0
			DownloadInfo info = new DownloadInfo(0, 0, fileSize - 1, 0, urlstr,
					0, title, courseid, snapid, type, username, shouquan,
					usetimes, downstatus, playtime, isexist,contentType);
			// Only one segment is stored, covering bytes 0 through fileSize - 1, so download
			// starts a single MyThread for a new file.
			infos.add(info);
			dao.saveInfos(infos);
			// 662 is sent on the fresh-start path and 663 on the resume path, so the handler can
			// tell the two apart.
			mHandler.sendEmptyMessage(662);
			return new LoadInfo(fileSize, 0, urlstr);
		} else {
			// 得到下载信息
			dao.updataURl(urlstr, courseid);
			infos = dao.getInfos(courseid);
			int range = 0;
			int compeleSize = 0;
			for (DownloadInfo info : infos) {
				compeleSize += info.getCompeleteSize();
				// Segment lengths are inclusive: a segment from 0 to 999 adds 1000, which matches
				// the fileSize the fresh-start path would report.
				range += info.getEndPos() - info.getStartPos() + 1;
			}
			mHandler.sendEmptyMessage(663);
			return new LoadInfo(range, compeleSize, urlstr);
		}
	}

	/**
	 * Reads the length from the response headers, creates the directory and file if needed, then
	 * sets the file to that length so writers can seek to any offset. Any exception sets fileSize
	 * to -1, which the caller checks.
	 */
	private void init() {
		try {
			URL url = new URL(urlstr);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			fileSize = connection.getContentLength();// 读取头部信息里面获取长度
			File f = new File(local);
			if (!f.exists()) {
				// The directory is created first so that createNewFile has a parent to create the
				// file in.
				f.mkdirs();
			}
			File file = new File(localfile);
			if (!file.exists()) {
				file.createNewFile();
			}
			// 本地访问
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			raf.setLength(fileSize);// 把文件长度设为接收大小
			raf.close();
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			fileSize = -1;
		}
	}

	/**
	 * Returns the Dao's isHasInfors result unchanged; getDownloaderInfors treats true as a fresh
	 * start.
	 */
	private boolean isFirst(String courseid, String username) {
		return dao.isHasInfors(courseid, username);
	}

	// 开始下载
	public boolean download() {
		// Locking on the class object makes this check-and-set atomic across every Downloader
		// instance. It returns false when getDownloaderInfors has not filled infos yet, or when a
		// download is already running.
		synchronized (Downloader.class) {
			if (infos != null && state != DOWNLOADING) {
				state = DOWNLOADING;
				for (DownloadInfo info : infos) {
					new MyThread(info.getStartPos(), info.getEndPos(),
							info.getCompeleteSize(), info.getUrl(),
							info.getCourseid()).start();
				}
				return true;
			}
			return false;
		}
	}

	public void delete(String urlstr) {
		dao.delete(urlstr);
	}

	public void pause() {
		System.out.println("啦啦啦" + " pause");
		// Running threads see this only after the current chunk has been written, slept on, saved
		// and reported, so that chunk is counted before they stop.
		state = PAUSE;
	}

	public void reset() {
		// Lets a later download call start threads again; it does not stop threads that are
		// already running.
		state = INIT;// 重新下载
	}

	/**
	 * Downloads one segment. compeleteSize counts the bytes already done from startPos, so the
	 * next byte to fetch and write is always startPos + compeleteSize.
	 */
	public class MyThread extends Thread {
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;
		private String courseid;
		private int retryTimes;

		public MyThread(int startPos, int endPos, int compeleteSize,
				String urlstr, String courseid) {
			super();
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
			this.courseid = courseid;
			// Reset to 5 after every successful read, so the limit counts failures in a row
			// without progress, not failures in total.
			retryTimes = 5;
		}

		@Override
		public void run() {
			//run() 直接执行、start run() 另开了一个线程执行
			runThread();
		}

		/**
		 * Retries call runThread again on the same thread, and field values carry over between
		 * attempts. After the inner call returns, the outer frame continues and its finally block
		 * runs again.
		 */
		public void runThread() {
			HttpClient httpClient = null;
			RandomAccessFile threadfile = null;
			GetMethod method = null;
			InputStream is = null;
			try {
				method = new GetMethod(
						urlstr);
				httpClient = new HttpClient();
				method.getParams().setSoTimeout(15*1000);
				method.setRequestHeader("User-Agent", "ableskyapp");
			    // For example, startPos 0, compeleteSize 500 and endPos 999 ask for bytes=500-999.
			    method.setRequestHeader("Range", "bytes=" + (startPos + compeleteSize)+ "-" + endPos);
				int status = httpClient.executeMethod(method);
				// Only the asked range may be written here; a whole body is right only for a download from byte 0.
				if (status != HttpStatus.SC_PARTIAL_CONTENT && !(status == HttpStatus.SC_OK && startPos + compeleteSize == 0)) {
					throw new HttpException("HTTP " + status);
				}
				is = method.getResponseBodyAsStream();
				threadfile = new RandomAccessFile(localfile, "rwd");
				// Seeks to the same offset the Range header starts from, so resumed bytes land in
				// place.
				threadfile.seek(startPos + compeleteSize);
				// Holds about 1 MB, but a single read may return fewer bytes; only len bytes are
				// written each time.
				byte[] buffer = new byte[1000 * 1024];
				boolean finished = false;
				int len = -1;
				int length = 0;
				while ((len = is.read(buffer)) != -1) {  // len == -1 时，说明走到网络文件末尾，但不排除网络一次读到的内容就不到1M
					retryTimes = 5;
					threadfile.write(buffer, 0, len);
					compeleteSize += len;
					// When startPos is 0 this is the index of the last byte minus the bytes
					// already written. For example, endPos 999 and compeleteSize 1000 give -1.
					length = endPos -compeleteSize;
					// 整段读完时视为下载完成
					if(length < 0){
						finished = true;
					}
					// Each chunk is followed by a 400 ms pause before progress is saved and
					// reported.
					sleep(400);
					// Progress is saved before the pause check, so a paused download resumes after
					// this chunk.
					dao.updataInfos(compeleteSize, courseid);
					// 进度条进行的展示
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = courseid;
					msg.arg1 = compeleteSize;
					msg.arg2 = endPos;
					mHandler.sendMessage(msg);
					if (state == PAUSE) {
						return;
					}
				}
				//网络文件末尾读完后，消息处理根据情况走如果有必要则重新启动下载以保证结果完整性
				if(!finished && retryTimes >0){
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL("http://www.baidu.com").openConnection();
						conn.setReadTimeout(15 * 1000);
						conn.setConnectTimeout(15 * 1000);
						int code = conn.getResponseCode();
						if(code == HttpStatus.SC_OK){
							if(retryTimes >0){
								retryTimes--;
								try {
									if (is != null) {
										is.close();
									}
									if (threadfile != null) {
										threadfile.close();
									}
									if (method != null) {
										method.releaseConnection();
									}
									dao.closeDb();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// This retries on the same thread object. compeleteSize keeps its
								// value, so the new Range request continues where this one
								// stopped. This attempt's buffer is let go first.
								buffer = null;
								runThread();
							}else{
								if((float)compeleteSize/endPos > 0.99){
									length = endPos - compeleteSize;
									byte[] data = new byte[length+1];
									threadfile.write(data, 0, length+1);	
									compeleteSize += length+1;
									
									dao.updataInfos(compeleteSize, courseid);
									Message msg1 = Message.obtain();
									msg1.what = 1;
									msg1.obj = courseid;
									msg1.arg1 = compeleteSize;
									msg1.arg2 = endPos;
									mHandler.sendMessage(msg1);
								}else{
									Message msg2 = Message.obtain();
									msg2.obj = courseid;
									msg2.what = 4;
									mHandler.sendMessage(msg2);
								}
								Message msg1 = Message.obtain();
								msg1.obj = courseid;
								msg1.what = 4;
								mHandler.sendMessage(msg1);
							}
						}else{
							Message msg = Message.obtain();
							msg.obj = courseid;
							msg.what = 3;
							mHandler.sendMessage(msg);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						Message msg = Message.obtain();
						msg.obj = courseid;
						msg.what = 3;
						mHandler.sendMessage(msg);
					} finally{
						if(method != null){
							try {
								method.releaseConnection();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					try {
						if (is != null) {
							is.close();
						}
						if (threadfile != null) {
							threadfile.close();
						}
						if (method != null) {
							method.releaseConnection();
						}
						dao.closeDb();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (SocketTimeoutException e) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL("http://www.baidu.com").openConnection();
					conn.setReadTimeout(15 * 1000);
					conn.setConnectTimeout(15 * 1000);
					int code = conn.getResponseCode();
					if(code == HttpStatus.SC_OK){
						if(retryTimes >0){
							retryTimes--;
							try {
								if (is != null) {
									is.close();
								}
								if (threadfile != null) {
									threadfile.close();
								}
								if (method != null) {
									method.releaseConnection();
								}
								dao.closeDb();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							runThread();
						}else{
							Message msg1 = Message.obtain();
							msg1.obj = courseid;
							msg1.what = 4;
							mHandler.sendMessage(msg1);
						}
					}else{
						Message msg = Message.obtain();
						msg.obj = courseid;
						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					Message msg = Message.obtain();
					msg.obj = courseid;
					msg.what = 3;
					mHandler.sendMessage(msg);
				} finally{
					if(method != null){
						try {
							method.releaseConnection();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			} catch (HttpException e) {
				// Unlike the other failures, this one retries without a connectivity probe. When
				// retries are exhausted, 4 is sent.
				if (retryTimes > 0) {
					retryTimes--;
					try {
						if (is != null) {
							is.close();
						}
						if (threadfile != null) {
							threadfile.close();
						}
						if (method != null) {
							method.releaseConnection();
						}
						dao.closeDb();
					} catch (Exception e1) {
						e1.printStackTrace();
						Message msg = Message.obtain();
						msg.obj = courseid;
						msg.what = 4;
						mHandler.sendMessage(msg);
					}
					runThread();
				} else {
					Message msg = Message.obtain();
					msg.obj = courseid;
					msg.what = 4;
					mHandler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A full disk is detected from the exception text, and 2 is sent without any
				// retry.
				if(e.getMessage() != null && e.getMessage().contains("No space left on device")){
					Message msg = Message.obtain();
					msg.obj = courseid;
					msg.what = 2;
					mHandler.sendMessage(msg);
				}else{
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL("http://www.baidu.com").openConnection();
						conn.setReadTimeout(15 * 1000);
						conn.setConnectTimeout(15 * 1000);
						int code = conn.getResponseCode();
						if(code == HttpStatus.SC_OK){
							if(retryTimes >0){
								retryTimes--;
								try {
									if (is != null) {
										is.close();
									}
									if (threadfile != null) {
										threadfile.close();
									}
									if (method != null) {
										method.releaseConnection();
									}
									dao.closeDb();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								runThread();
							}else{
								// With no retries left and over 99% done, the rest is padded with
								// zero bytes. For example, endPos 999 and compeleteSize 995 give
								// 995/999 ≈ 0.996, so length is 4, five zero bytes are written and
								// compeleteSize becomes 1000.
								if((float)compeleteSize/endPos > 0.99){
									int length = endPos - compeleteSize;
									byte[] data = new byte[length+1];
									threadfile.write(data, 0, length+1);	
									compeleteSize += length+1;
									
									dao.updataInfos(compeleteSize, courseid);
									Message msg1 = Message.obtain();
									msg1.what = 1;
									msg1.obj = courseid;
									msg1.arg1 = compeleteSize;
									msg1.arg2 = endPos;
									mHandler.sendMessage(msg1);
								}else{
									Message msg2 = Message.obtain();
									msg2.obj = courseid;
									msg2.what = 4;
									mHandler.sendMessage(msg2);
								}
							}
							
						}else{
							Message msg = Message.obtain();
							msg.obj = courseid;
							msg.what = 3;
							mHandler.sendMessage(msg);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						Message msg = Message.obtain();
						msg.obj = courseid;
						msg.what = 3;
						mHandler.sendMessage(msg);
					} finally{
						if(method != null){
							try {
								method.releaseConnection();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				 try {
					if(is != null){
						is.close();
					}
					if (threadfile != null) {
						threadfile.close();
					}
					if (method != null) {
						method.releaseConnection();
					}
					dao.closeDb();
				 } catch (Exception e) {
					e.printStackTrace();
				 }
			}
		}
	}

	/**
	 * Passes the status straight to the Dao for this courseid and does not change the downloader's
	 * state.
	 */
	public void updatafinish(int status, String courseid) {
		dao.updatefinish(status, courseid);
	}

}
