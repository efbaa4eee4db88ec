/*
 * Holds the user summary for the study center: username, photo url and three counts, all stored as
 * strings. Only username and the optional-course count have getters; the other values can only be
 * set.
 */
package com.veldelin.domain;

/** 学习中心的用户信息 */
public class StudyCenterInfo {
	private String username;
	private String myFavoriteTotalCount;
	private String optionalCourseTotalCount;
	private String customCourseTotalCount;
	private String photoUrl;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setMyFavoriteTotalCount(String myFavoriteTotalCount) {
		this.myFavoriteTotalCount = myFavoriteTotalCount;
	}

	public String getOptionalCourseTotalCount() {
		return optionalCourseTotalCount;
	}

	public void setOptionalCourseTotalCount(String optionalCourseTotalCount) {
		this.optionalCourseTotalCount = optionalCourseTotalCount;
	}

	public void setCustomCourseTotalCount(String customCourseTotalCount) {
		this.customCourseTotalCount = customCourseTotalCount;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
}
