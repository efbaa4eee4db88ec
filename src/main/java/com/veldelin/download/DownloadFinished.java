/*
 * Immutable record of one downloaded course item: title, courseid and snapid are fixed by the
 * constructor and only read back through getters.
 */
package com.veldelin.download;

/** 已下载完成的课程项 */
public class DownloadFinished {
	private String title;
	private String courseid;
	private String snapid;

	public DownloadFinished(String title, String courseid, String snapid) {
		this.title = title;
		this.courseid = courseid;
		this.snapid = snapid;
	}

	public String getTitle() {
		return title;
	}

	public String getCourseid() {
		return courseid;
	}

	public String getSnapid() {
		return snapid;
	}
}
