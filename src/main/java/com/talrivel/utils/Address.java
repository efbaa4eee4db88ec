/*
 * Server endpoints, each built by appending a path to HOST, so changing HOST moves every endpoint
 * together.
 */
package com.talrivel.utils;

/** 应用自己服务器的接口地址 */
public class Address {
	public static final String HOST = "http://app.talrivel.example";
	/** 课程详情（按课程包取章节） */
	public static final String COURSE_DETAILS = HOST + "/webapp/course/details";
	/** 验证章节能否播放（下载） */
	public static final String VERIFICATION_PLAY = HOST + "/webapp/kpoint/verification";
}
