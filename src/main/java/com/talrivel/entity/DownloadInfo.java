/*
 * A downloaded video known only by its video id, which DownloadedAdapter shows as the row text.
 */
package com.talrivel.entity;

/** 本地下载的视频 */
public class DownloadInfo {
	private String videoId;

	public DownloadInfo(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoId() {
		return videoId;
	}
}
