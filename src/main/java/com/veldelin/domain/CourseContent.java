/*
 * One entry in a course's content list: id, content type, title, times left and conversion status.
 * All are kept as strings exactly as set, so any numeric meaning must be parsed by whoever reads
 * them.
 */
package com.veldelin.domain;

/** 课程目录中的一项 */
public class CourseContent {
	private String id;
	private String contentType;
	private String contentTitle;
	private String timesLeft;
	private String convertStatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public void setContentTitle(String contentTitle) {
		this.contentTitle = contentTitle;
	}

	public String getTimesLeft() {
		return timesLeft;
	}

	public void setTimesLeft(String timesLeft) {
		this.timesLeft = timesLeft;
	}

	public String getConvertStatus() {
		return convertStatus;
	}

	public void setConvertStatus(String convertStatus) {
		this.convertStatus = convertStatus;
	}
}
