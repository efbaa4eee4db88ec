/*
 * Keeps downloaded videos in one static map keyed by video id, shared by the whole process;
 * removing an absent id changes nothing.
 */
package com.talrivel.database;

import com.talrivel.entity.DownloadInfo;

import java.util.HashMap;
import java.util.Map;

/** 本地下载视频的集合 */
public class DataSet {
	private static Map<String, DownloadInfo> downloadInfos = new HashMap<String, DownloadInfo>();

	public static void removeDownloadInfo(String videoId) {
		downloadInfos.remove(videoId);
	}
}
