/*
 * Holds the data part of a server reply: an ok flag, a course package list, a chapter list with
 * nested sections, one course, and a file type with a video url. Fields that are never set keep
 * Java defaults: false for isok and null for the rest.
 */
package com.talrivel.entity;

import java.io.Serializable;
import java.util.List;

/** 接口返回的内容 */
public class EntityPublic implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean isok;
	/**
	 * Packages in the flat shape CourseParentContentsAdapter shows as a grid.
	 */
	private List<EntityCourse> coursePackageList;
	/**
	 * Chapters whose childKpoints hold sections, the two-level shape DownloadListAdapter expects.
	 */
	private List<EntityCourse> courseKpoints;
	private EntityCourse course;
	private String fileType;
	private String videoUrl;

	public boolean isIsok() {
		return isok;
	}

	public void setIsok(boolean isok) {
		this.isok = isok;
	}

	public List<EntityCourse> getCoursePackageList() {
		return coursePackageList;
	}

	public void setCoursePackageList(List<EntityCourse> coursePackageList) {
		this.coursePackageList = coursePackageList;
	}

	public List<EntityCourse> getCourseKpoints() {
		return courseKpoints;
	}

	public void setCourseKpoints(List<EntityCourse> courseKpoints) {
		this.courseKpoints = courseKpoints;
	}

	public EntityCourse getCourse() {
		return course;
	}

	public void setCourse(EntityCourse course) {
		this.course = course;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
}
