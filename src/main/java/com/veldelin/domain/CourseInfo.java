/*
 * Holds a course's detail: identity, title, owner, two photo fields, creation time, type, length
 * and counters, access and price flags, snapshot id, three topic titles, description and tags,
 * plus the child-course and content lists. Most fields have setters only. Getters exist for id,
 * photo url, canRead, price, free, snapshot id, threewin type and the two lists. Counters and
 * length are strings, while createTime is a long and price a double.
 */
package com.veldelin.domain;

import java.util.List;

/** 课程详情（getCourseDetail 的 overviewInfo、descriptionInfo 与目录） */
public class CourseInfo {
	private String id;
	private String courseTitle;
	private String owner;
	private String photoUrl;
	private String coursePhoto;
	private long createTime;
	private String courseType;
	private String totalLength;
	private String studyTimes;
	private String commentCnt;
	/**
	 * The boolean flags stay false until set, so an unset course reads as not readable, not
	 * external and not free.
	 */
	private boolean canRead;
	/**
	 * Defaults to 0.0; free is kept apart from price, so a price of 0 does not by itself set free.
	 */
	private double price;
	private boolean externalLink;
	private boolean free;
	private String snapshotId;
	private String threewinType;
	private String FTopicTitle;
	private String TTopicTitle;
	private String STopicTitle;
	private String description;
	private String tags;
	/**
	 * Both lists are stored and returned by reference and are null until set, so changes made
	 * through a getter's result change this object.
	 */
	private List<ChildrenCourse> childrenCourseLists;
	private List<CourseContent> courseContentLists;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCourseTitle(String courseTitle) {
		this.courseTitle = courseTitle;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public void setCoursePhoto(String coursePhoto) {
		this.coursePhoto = coursePhoto;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setCourseType(String courseType) {
		this.courseType = courseType;
	}

	public void setTotalLength(String totalLength) {
		this.totalLength = totalLength;
	}

	public void setStudyTimes(String studyTimes) {
		this.studyTimes = studyTimes;
	}

	public void setCommentCnt(String commentCnt) {
		this.commentCnt = commentCnt;
	}

	/**
	 * Named with get rather than is, unlike isFree, so bean-style tools see the property as
	 * canRead either way.
	 */
	public boolean getCanRead() {
		return canRead;
	}

	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setExternalLink(boolean externalLink) {
		this.externalLink = externalLink;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getThreewinType() {
		return threewinType;
	}

	public void setThreewinType(String threewinType) {
		this.threewinType = threewinType;
	}

	public void setFTopicTitle(String FTopicTitle) {
		this.FTopicTitle = FTopicTitle;
	}

	public void setTTopicTitle(String TTopicTitle) {
		this.TTopicTitle = TTopicTitle;
	}

	public void setSTopicTitle(String STopicTitle) {
		this.STopicTitle = STopicTitle;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public List<ChildrenCourse> getChildrenCourseLists() {
		return childrenCourseLists;
	}

	public void setChildrenCourseLists(List<ChildrenCourse> childrenCourseLists) {
		this.childrenCourseLists = childrenCourseLists;
	}

	public List<CourseContent> getCourseContentLists() {
		return courseContentLists;
	}

	public void setCourseContentLists(List<CourseContent> courseContentLists) {
		this.courseContentLists = courseContentLists;
	}
}
