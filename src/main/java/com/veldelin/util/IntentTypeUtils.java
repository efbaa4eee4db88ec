/*
 * Holds string key constants for login, organization, course detail, item, course and snapshot
 * values; nothing here reads or writes them.
 */
package com.veldelin.util;

public class IntentTypeUtils {
	public static final String ASC_INTENT_LOGIN_ID = "login_id";
	public static final String ASC_ORGKEY = "orgKey";
	public static final String ASC_COURSE_DETAIL_RESULT = "course_detail_result";
	public static final String ASC_ITEMID = "itemid";
	public static final String ASC_ORGID = "orgid";
	public static final String ASC_COURSE_ID = "course_id";
	public static final String ASC_SNAPSHOT_ID = "snapshot_id";
}
