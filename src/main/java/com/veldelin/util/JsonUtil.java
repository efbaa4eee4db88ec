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
		String sValue = obj.optString(tag);
		
		if(sValue== null) sValue = "";
		return sValue;
	}
	
	private static Boolean jsonGetBoolValue(JSONObject obj,String tag){
		boolean fValue = false;
		
		try {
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
		JSONObject mJsonObject1 = new JSONObject(json);
		JSONObject mJsonObject2 = mJsonObject1.getJSONObject("overviewInfo");
		courseInfo = new CourseInfo();
		courseInfo.setId(mJsonObject2.getString("id"));
		courseInfo.setCourseTitle(mJsonObject2.getString("courseTitle"));
		courseInfo.setOwner(mJsonObject2.getString("owner"));   
		courseInfo.setPhotoUrl(mJsonObject2.getString("photoUrl"));
		courseInfo.setCoursePhoto(mJsonObject2.getString("coursePhotoUrl"));
		courseInfo.setCreateTime(mJsonObject2.getLong("createTime"));
		courseInfo.setCourseType(mJsonObject2.getString("courseType"));
		courseInfo.setTotalLength(mJsonObject2.getString("totalLength"));
		courseInfo.setStudyTimes(mJsonObject2.getString("studyTimes"));
		courseInfo.setCommentCnt(mJsonObject2.getString("commentCnt"));
		courseInfo.setCanRead(mJsonObject2.getBoolean("canRead"));
		courseInfo.setPrice(mJsonObject2.getDouble("price"));
		courseInfo.setExternalLink(mJsonObject2.getBoolean("isExternalLink"));
		courseInfo.setFree(mJsonObject2.getBoolean("isFree"));//存入是否是免费的
		if (mJsonObject2.has("snapshotId")) { //如果有快照，有snapshotId 字段
			courseInfo.setSnapshotId(mJsonObject2.getString("snapshotId"));
		}
		if (mJsonObject2.has("threewinType")) { //如果有threewinType 字段
			courseInfo.setThreewinType(mJsonObject2.getString("threewinType"));
		}
		JSONObject mJsonObject3 = mJsonObject1.getJSONObject("descriptionInfo");
		courseInfo.setFTopicTitle(mJsonObject3.getString("FTopicTitle")); 
		courseInfo.setTTopicTitle(mJsonObject3.getString("TTopicTitle"));
		courseInfo.setSTopicTitle(mJsonObject3.getString("STopicTitle"));
		courseInfo.setDescription(mJsonObject3.getString("description"));
		courseInfo.setTags(mJsonObject3.getString("tags"));
		if(new JSONObject(json).has("childrenCourseList")){ //如果是捆绑课程
			JSONObject jsonObject4 = new JSONObject(json).getJSONObject("childrenCourseList");//课程目录
			
			if(!jsonObject4.isNull("list")){
			JSONArray jsonArray=jsonObject4.getJSONArray("list");
			List<ChildrenCourse> childrenCourseList = new ArrayList<ChildrenCourse>();
			for(int i=0;i<jsonArray.length();i++){
				JSONObject mJsonArray=(JSONObject) jsonArray.opt(i);			
				ChildrenCourse childrencourse = new ChildrenCourse();
				childrencourse.setId(mJsonArray.getString("id"));
				childrencourse.setCourseTitle(mJsonArray.getString("courseTitle"));
				childrencourse.setDescription(mJsonArray.getString("description"));
				childrencourse.setPhotoUrl(mJsonArray.getString("photoUrl"));
				childrencourse.setCourseType(mJsonArray.getString("courseType"));
				childrenCourseList.add(childrencourse);
			}
			courseInfo.setChildrenCourseLists(childrenCourseList);
			}
		}else {
			if(!new JSONObject(json).getString("courseContentList").equals("null")){
				JSONObject jsonObject4=new JSONObject(json).getJSONObject("courseContentList");//课程目录
				if(!jsonObject4.isNull("list")){
					JSONArray jsonArray=jsonObject4.getJSONArray("list");
					List<CourseContent> courseContentList=new ArrayList<CourseContent>();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject mJsonArray=(JSONObject) jsonArray.opt(i);			
						CourseContent coursecontent = new CourseContent();
						coursecontent.setContentType(mJsonArray.getString("contentType"));
						coursecontent.setId(mJsonArray.getString("id"));//解析成String 
						coursecontent.setContentTitle(mJsonArray.getString("contentTitle"));
						coursecontent.setTimesLeft(mJsonArray.getString("timesLeft"));//解析成String 
						if(mJsonArray.has("convertStatus")){
							coursecontent.setConvertStatus(mJsonArray.getString("convertStatus"));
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
