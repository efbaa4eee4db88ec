/*
 * Collects the server addresses and relative paths the client calls, and builds query strings on
 * them. Several base addresses append the environment constant as a shared suffix.
 */
package com.veldelin.util;

import java.io.Serializable;
import java.util.Map;

public class URLs implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String environment = "";	
	
	public static final String indexCourse = "http://mobile.coursesite.example/organization.do?action=showCourseListForOrganizationCourse&orgId=1276";//首页首推课程列表
	/**
	 * This path has no host and must be joined to a base address before use.
	 */
	public static final String RECOMMENDCOURSE = "recommendCourse.do?action=list";// 首页推荐课程
	public static final String searchOrganization = "http://s.coursesite.example/mobile.do?action=searchOrganization";// 搜索接口  

	public static final String LoginURL = "https://passport.coursesite.example/"+environment;
	public static final String MObileURL = "http://mobile.coursesite.example/"+environment;
	public static final String mobileIndexList = "http://www.coursesite.example/mobileIndexBanner.do?action=mobileIndexList&organizationId=1276";//大标题首页
	public static final String FIND_COURSE_ATG = "http://mobile.coursesite.example/organization.do?action=getOrganizationAllCategoryInfo&start=1&limit=1000&orgId=1276";// 分类列表 
	

	public static final String organizationId = "1276";
	public static final String BASE_URL03 = "http://www.coursesite.example/"+environment;
	public static final String BASE_URL = "http://mobile.coursesite.example/"+environment;
	
	public static final String BASE_URL01 = "http://s..coursesite.example";
	public static final String LOGIN =  "http://www.coursesite.example/login.do";

	public static final String REF =  "http://www.coursesite.example/login.do";
	
	public static final String BASEURL = "http://s.coursesite.example";

	public static final String REGISTER = "http://www.coursesite.example/"+environment;
	public static final String REGISTERREF = "";
	
	public static final String UpDate = "http://stat.coursesite.example/client/android/hustUpdate.xml";
	public static final String FEEDBACK = "http://www.coursesite.example/seekFeedback.do?action=postFeedback&pageUrl=android&content=";

    /**
     * Appends each map entry as &name=value, adding a ? first when the base has none, then removes
     * every "?&". For example, base "a.do" with {x=1} becomes "a.do?&x=1" and then "a.do?x=1",
     * while a base already holding "?action=list" gives "?action=list&x=1". Names and values are
     * not URL-encoded, a null value prints as "null", and pairs follow the map's key order.
     */
    public static String _MakeURL(String p_url, Map<String,Object> params)
    {
        StringBuilder url = new StringBuilder(p_url);
        if(url.indexOf("?")<0)
            url.append('?');

        for(String name : params.keySet()){
            url.append('&');
            url.append(name);
            url.append('=');
            url.append(String.valueOf(params.get(name)));
        }

        return url.toString().replace("?&", "?");
    }

}
