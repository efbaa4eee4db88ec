/*
 * One node in a course tree (a package, chapter or section) with an id, a name, an optional video
 * url and nested children.
 */
package com.talrivel.entity;

import java.io.Serializable;
import java.util.List;

/** 课程、课程包或章节 */
public class EntityCourse implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	/**
	 * May be null; DownloadListAdapter counts a null list as no children. equals is not
	 * overridden, so lookups in lists match by identity.
	 */
	private List<EntityCourse> childKpoints;
	private String videourl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<EntityCourse> getChildKpoints() {
		return childKpoints;
	}

	public void setChildKpoints(List<EntityCourse> childKpoints) {
		this.childKpoints = childKpoints;
	}

	public String getVideourl() {
		return videourl;
	}

	public void setVideourl(String videourl) {
		this.videourl = videourl;
	}
}
