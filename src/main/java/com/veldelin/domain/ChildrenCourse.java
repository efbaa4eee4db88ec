/*
 * Holds a child course of a bundle: id, title, description, photo url and type. It has setters
 * only and no getters.
 */
package com.veldelin.domain;

/** 捆绑课程中的子课程 */
public class ChildrenCourse {
	private String id;
	private String courseTitle;
	private String description;
	private String photoUrl;
	private String courseType;

	public void setId(String id) {
		this.id = id;
	}

	public void setCourseTitle(String courseTitle) {
		this.courseTitle = courseTitle;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public void setCourseType(String courseType) {
		this.courseType = courseType;
	}
}
