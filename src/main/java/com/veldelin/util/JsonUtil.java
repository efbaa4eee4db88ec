/*
 * Turns server JSON text into domain objects: a login result, study center counts, and a course
 * with either its child courses or its content list. Each public parser builds a JSONObject from
 * the whole string, copies named fields into a new bean and returns it. The private helpers give
 * the login parser lenient defaults, while the other parsers use strict getters that throw
 * JSONException on any missing or mistyped field.
 */
package com.veldelin.util;

import com.veldelin.domain.ChildrenCourse;
import com.veldelin.domain.CourseContent;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.StudyCenterInfo;
import com.veldelin.entity.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * Missing fields fall back to defaults through the helpers, except sS: an absent or
	 * non-numeric value reaches Integer.parseInt, which throws NumberFormatException.
	 */
	public static LoginResult parserLoginResult(String json) throws JSONException{
		LoginResult loginResult = new LoginResult();
		
		JSONObject obj = new JSONObject(json);
		loginResult.setMessage(jsonGetStringValue(obj,"message"));
		loginResult.setsS(Integer.parseInt(jsonGetStringValue(obj,"sS")));
		loginResult.setiI(jsonGetBoolValue(obj,"iI"));
		loginResult.setiP(jsonGetBoolValue(obj,"iP"));
		loginResult.setSuccess(jsonGetBoolValue(obj,"success"));
		loginResult.setAlertMessage(jsonGetStringValue(obj,"alertMessage"));
		
		return loginResult;
	}
	
	private static String jsonGetStringValue(JSONObject obj,String tag){
		// optString yields an empty string for a missing key, and the null check means callers of
		// this helper never receive null.
		String sValue = obj.optString(tag);
		
		if(sValue== null) sValue = "";
		return sValue;
	}
	
	private static Boolean jsonGetBoolValue(JSONObject obj,String tag){
		boolean fValue = false;
		
		try {
			// A missing key or a value that cannot be read as a boolean throws, is logged, and
			// leaves the result false, so callers cannot tell absent from false.
			fValue = obj.getBoolean(tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return fValue;
	}
	/**
	 * 解析json数据
	 */
	public static StudyCenterInfo GetStudyInfo(String json)throws Exception {
		// Every field goes through getString, so one missing key aborts the whole parse; the
		// counts stay strings.
		StudyCenterInfo centerInfo = new StudyCenterInfo();
		JSONObject jsonObject = new JSONObject(json);
		centerInfo.setUsername(jsonObject.getString("username"));
		centerInfo.setMyFavoriteTotalCount(jsonObject.getString("myFavoriteTotalCount"));
		centerInfo.setOptionalCourseTotalCount(jsonObject.getString("optionalCourseTotalCount"));
		centerInfo.setCustomCourseTotalCount(jsonObject.getString("customCourseTotalCount"));
		centerInfo.setPhotoUrl(jsonObject.getString("photoUrl"));
		return centerInfo;
	}
	
	/**
	 * 当用手机wap方式查看课程时，解析该课程对象
	 */
	public static CourseInfo CourseInfoJson(String json)throws Exception {
		CourseInfo courseInfo = null;
		JSONObject root = new JSONObject(json);
		// overviewInfo and descriptionInfo are both required objects; createTime, price and the
		// flags are read as long, double and boolean.
		JSONObject overview = root.getJSONObject("overviewInfo");
		courseInfo = new CourseInfo();
		courseInfo.setId(overview.getString("id"));
		courseInfo.setCourseTitle(overview.getString("courseTitle"));
		courseInfo.setOwner(overview.getString("owner"));   
		courseInfo.setPhotoUrl(overview.getString("photoUrl"));
		courseInfo.setCoursePhoto(overview.getString("coursePhotoUrl"));
		courseInfo.setCreateTime(overview.getLong("createTime"));
		courseInfo.setCourseType(overview.getString("courseType"));
		courseInfo.setTotalLength(overview.getString("totalLength"));
		courseInfo.setStudyTimes(overview.getString("studyTimes"));
		courseInfo.setCommentCnt(overview.getString("commentCnt"));
		courseInfo.setCanRead(overview.getBoolean("canRead"));
		courseInfo.setPrice(overview.getDouble("price"));
		courseInfo.setExternalLink(overview.getBoolean("isExternalLink"));
		courseInfo.setFree(overview.getBoolean("isFree"));//存入是否是免费的
		if (overview.has("snapshotId")) { //如果有快照，有snapshotId 字段
			courseInfo.setSnapshotId(overview.getString("snapshotId"));
		}
		if (overview.has("threewinType")) { //如果有threewinType 字段
			courseInfo.setThreewinType(overview.getString("threewinType"));
		}
		JSONObject description = root.getJSONObject("descriptionInfo");
		courseInfo.setFTopicTitle(description.getString("FTopicTitle")); 
		courseInfo.setTTopicTitle(description.getString("TTopicTitle"));
		courseInfo.setSTopicTitle(description.getString("STopicTitle"));
		courseInfo.setDescription(description.getString("description"));
		courseInfo.setTags(description.getString("tags"));
		// A root holding childrenCourseList is treated as a bundle and only its children are
		// parsed; otherwise only the content list is parsed, never both.
		if(root.has("childrenCourseList")){ //如果是捆绑课程
			JSONObject catalog = root.getJSONObject("childrenCourseList");//课程目录
			
			// isNull is true for an absent list and for a JSON null one, so in either case the
			// child list is left unset rather than empty.
			if(!catalog.isNull("list")){
			JSONArray jsonArray=catalog.getJSONArray("list");
			List<ChildrenCourse> childrenCourseList = new ArrayList<ChildrenCourse>();
			for(int i=0;i<jsonArray.length();i++){
				// opt returns the element untyped; the cast throws ClassCastException if an entry
				// is not an object.
				JSONObject item=(JSONObject) jsonArray.opt(i);			
				ChildrenCourse childrencourse = new ChildrenCourse();
				childrencourse.setId(item.getString("id"));
				childrencourse.setCourseTitle(item.getString("courseTitle"));
				childrencourse.setDescription(item.getString("description"));
				childrencourse.setPhotoUrl(item.getString("photoUrl"));
				childrencourse.setCourseType(item.getString("courseType"));
				childrenCourseList.add(childrencourse);
			}
			courseInfo.setChildrenCourseLists(childrenCourseList);
			}
		}else {
			// getString throws if courseContentList is absent, while a JSON null value reads back
			// as the text "null" and skips the catalog.
			if(!root.getString("courseContentList").equals("null")){
				JSONObject catalog=root.getJSONObject("courseContentList");//课程目录
				if(!catalog.isNull("list")){
					JSONArray jsonArray=catalog.getJSONArray("list");
					List<CourseContent> courseContentList=new ArrayList<CourseContent>();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject item=(JSONObject) jsonArray.opt(i);			
						CourseContent coursecontent = new CourseContent();
						coursecontent.setContentType(item.getString("contentType"));
						coursecontent.setId(item.getString("id"));//解析成String 
						coursecontent.setContentTitle(item.getString("contentTitle"));
						coursecontent.setTimesLeft(item.getString("timesLeft"));//解析成String 
						// convertStatus is optional per entry and stays unset when absent.
						if(item.has("convertStatus")){
							coursecontent.setConvertStatus(item.getString("convertStatus"));
						}
						courseContentList.add(coursecontent);
					}
					courseInfo.setCourseContentLists(courseContentList);
				}
			}
		}
		
		return courseInfo;
	}
	
}
