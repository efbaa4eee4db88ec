/*
 * Queries, pauses, resumes and deletes downloads by combining the Dao table with the running
 * downloader maps of the two services. The static biaozhi records which service took the latest
 * download, so stopRunning looks a course id up in that service's map. goOn sets biaozhi to 1
 * before starting AgainDownloadService.
 */
package com.veldelin.activity;

import android.content.Context;
import android.content.Intent;

import com.veldelin.download.AgainDownloadService;
import com.veldelin.download.Dao;
import com.veldelin.download.DownloadFinished;
import com.veldelin.download.DownloadInfo;
import com.veldelin.download.DownloadService;
import com.veldelin.download.Downloader;
import com.veldelin.util.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载的查询、暂停、继续与删除
 */
public class ControlPauseContinue {
	/** 当前由哪个服务负责下载：0 DownloadService，1 AgainDownloadService */
	public static int biaozhi = 0;
	private Context context;
	private String username;
	private String sdPath;
	private Dao dao;

	public ControlPauseContinue(Context context, String username, String password, String sdPath, String orgId,
			String orgKey) {
		this.context = context;
		this.username = username;
		this.sdPath = sdPath;
		dao = new Dao(context);
	}

	public List<DownloadFinished> queryDownloadFinishList(String username) {
		List<DownloadFinished> list = new ArrayList<DownloadFinished>();
		// Finished rows (finish=1) become DownloadFinished items that keep only title, course id
		// and snap id.
		for (DownloadInfo info : dao.getUserInfos(1, username)) {
			list.add(new DownloadFinished(info.getTitle(), info.getCourseid(), info.getSnapid()));
		}
		return list;
	}

	/** 未下载完成的项 */
	public List<DownloadInfo> queryDownloadingList(String username) {
		return dao.getUserInfos(0, username);
	}

	/** 停止 biaozhi 所指服务中该项正在运行的下载器 */
	private static void stopRunning(String courseid) {
		// Only the map chosen by biaozhi is checked, so a course whose downloader sits in the
		// other service's map gets no pause call.
		Downloader downloader = (biaozhi == 0 ? DownloadService.downloaders : AgainDownloadService.downloaders).get(courseid);
		if (downloader != null) {
			downloader.pause();
		}
	}

	/** 暂停：停止正在运行的下载器，该项回到等待状态 */
	public void pause(String courseid) {
		stopRunning(courseid);
		// The status is written whether or not a downloader was found, so the row reads as waiting
		// in either case.
		dao.updatedownloadstatus(0, courseid);
	}

	/** 继续：由 AgainDownloadService 从已保存的进度接着下载 */
	public void goOn(DownloadInfo info) {
		DialogHelper.showWaitToast(context);
		// Set before the service starts, so later pause and delete calls look in
		// AgainDownloadService.downloaders.
		biaozhi = 1;
		Intent intent = new Intent(context, AgainDownloadService.class);
		// Every stored field of the row is passed as a named extra, plus the username held by this
		// object.
		intent.putExtra("url", info.getUrl());
		intent.putExtra("courseid", info.getCourseid());
		intent.putExtra("title", info.getTitle());
		intent.putExtra("snapid", info.getSnapid());
		intent.putExtra("type", info.getType());
		intent.putExtra("shouquanshu", info.getShouquan());
		intent.putExtra("usetimes", info.getUsetimes());
		intent.putExtra("downstatus", info.getDownstatus());
		intent.putExtra("contentType", info.getContentType());
		intent.putExtra("isexist", info.getIsexist());
		intent.putExtra("username", username);
		context.startService(intent);
	}

	/** 删除一项：停止它的下载，删除记录和文件 */
	public void delFinishOne(String courseid, String username) {
		stopRunning(courseid);
		// A course id can have rows for several users, and only this user's rows are chosen.
		// Dao.delete removes every row with the matching url, whatever its user.
		for (DownloadInfo info : dao.getInfos(courseid)) {
			if (username.equals(info.getUsername())) {
				dao.delete(info.getUrl());
			}
		}
		// The file path is sdPath plus the course id; File.delete returns false, without throwing,
		// when the file is missing.
		new File(sdPath + courseid).delete();
	}
}
