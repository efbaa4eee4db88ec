/*
 * Resolves the chosen course items into download URLs, hands them to DownloadService and closes.
 * Network work runs on the shared thread pool, and each step reports back through mHandler with an
 * integer code. The chain is: organisation query (333), then login unless outChainMode is on (77),
 * then the course detail fetch (98), then content filtering (200 or 201), then a URL lookup per
 * item, then the service start (15). Fields such as courseInfo, downloadUrls, listURLs and snapId
 * are written on pool threads and read on the main thread after the next message arrives, so
 * message order is what keeps them consistent.
 */
package com.veldelin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseContent;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.CourseUrl;
import com.veldelin.download.DownloadService;
import com.veldelin.entity.LoginResult;
import com.veldelin.util.JsonUtil;
import com.veldelin.util.MD5Util;
import com.veldelin.util.PageReader;
import com.veldelin.util.RecordInfo;
import com.veldelin.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VerificationDownloaderActivity extends Activity {
    ArrayList<String> listURLs = new ArrayList<String>();
    private String m_orgId;

    /**
     * Static, so the last organisation query's result is shared by every instance. It decides
     * whether login is skipped, whether the purchase check applies and whether download requests
     * are signed.
     */
    private static boolean outChainMode;

    private Context appContext;

    private String username;
    private String password;

    private String course_item_id;
    private List<String> downloadList;

    /**
     * Rebuilt in case 200 and passed to DownloadService as the "list" extra; being static it
     * outlives the activity.
     */
    public static ArrayList<HashMap<String, String>> list;
    /**
     * Holds only the most recent entry; case 200 creates a fresh map for each requested id before
     * filling and adding it.
     */
    public static HashMap<String, String> map;
    String m_course_id;
    String m_snapshotId;
    String m_orgKey;
    String type;
    public static String SD_PATH;
    /**
     * Written by getdownloadurl on a pool thread. The loop in case 200 resets it to null before
     * each call, so null afterwards means that item failed or was refused; index 1 is the URL that
     * gets queued.
     */
    String[] downloadUrls = null;
    private LoginResult parserLoginResult;

    /**
     * Null until the detail fetch succeeds; case 98 checks it before anything else reads it.
     */
    public CourseInfo courseInfo;

    private String snapId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * initUI must run first, because initData's query needs m_orgId from the intent.
     */
    private void init() {
        initUI();
        initData();
    }

    private void initUI() {
        appContext = getApplication();
        Intent mIntent = getIntent();
        username = mIntent.getStringExtra("username");
        password = mIntent.getStringExtra("password");
        m_course_id = mIntent.getStringExtra("course_id");
        m_snapshotId = mIntent.getStringExtra("snapshot_id");
        course_item_id = mIntent.getStringExtra("course_item_id");
        m_orgKey = mIntent.getStringExtra("orgKey");
        downloadList = mIntent.getStringArrayListExtra("downloadlist");
        m_orgId = mIntent.getStringExtra("orgid");
        SD_PATH = mIntent.getStringExtra("sd_path");
    }

    /**
     * 查询机构是否为外链校验模式，结果决定后续是否需要登录
     */
    private void initData() {
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Stored before 333 is posted, so the handler always sees the fresh value.
                outChainMode = ApiClient.queryOrgProperty(appContext, m_orgId);

                mHandler.sendEmptyMessage(333);
            }
        });
    }

    private void login() {
        // Missing credentials only show a toast and leave the activity open with no result set.
        if ("".equals(username) || TextUtils.isEmpty(username)) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(password) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        getUserInfo();

    }

    private void getUserInfo() {
        Log.d("outChainMode", "login");
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The server receives an MD5 of the password as j_password, not the plain text.
                String md5password = MD5Util.getMD5(password);
                String loginURL = "https://passport.coursehub.example/login.do?ajax=true&src=android";
                Map<String, Object> params = new HashMap<String, Object>();// 账号密码放在请求体中
                params.put("j_username", username);
                params.put("j_password", md5password);
                try {
                    // Each failure sets a result code and finishes: 3010 when the server rejects
                    // the login, 3003 when there is no network or the reply cannot be parsed, 3001
                    // on any exception. Only success continues, by posting 77.
                    if (CheckNet()) {
                        String loginResponse = ApiClient.login(getApplicationContext(), loginURL, params);
                        parserLoginResult = JsonUtil.parserLoginResult(loginResponse);
                        if (parserLoginResult != null) {
                            System.out.println("登录成功");
                            if (parserLoginResult.isSuccess()) {
                                System.out.println("登录成功message----------------->" + parserLoginResult.getMessage());
                                Message msg = new Message();
                                msg.what = 77;
                                mHandler.sendMessage(msg);
                            } else {
                                System.out.println("登录失败message----------------->" + parserLoginResult.getMessage());
                                Intent intent = new Intent();
                                setResult(3010, intent);
                                finish();
                            }
                        } else {
                            System.out.println("网络连接异常");
                            Intent intent = new Intent();
                            setResult(3003, intent);
                            finish();
                        }
                    } else {
                        System.out.println("无网络");
                        Intent intent = new Intent();
                        setResult(3003, intent);
                        finish();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("出现异常------------->");
                    Intent intent = new Intent();
                    setResult(3001, intent);
                    finish();
                }
            }
        });
    }

    private void getCourseInfo() {
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The overload stores courseInfo and posts 99 on failure, but 98 is posted
                // afterwards either way, so case 98 must cope with a null courseInfo.
                getCourseInfo(m_course_id, m_snapshotId);
                Message msg = new Message();
                msg.what = 98;
                mHandler.sendMessage(msg);
            }
        });
    }

    public void getCourseInfo(String course_id, String snapshot_id) {
        String course_detail_url = "http://mobile.coursehub.example/course.do?action=getCourseDetail&courseId="
                + course_id + "&snapshotId=" + snapshot_id;
        System.out.println(">>>>>>>>>>>>>>>>>>>>" + course_detail_url);
        try {
            courseInfo = ApiClient.getCourseInfo(getApplicationContext(), course_detail_url);
            if (courseInfo == null) {
                System.out.println("getcoursefail");
                Message msg = new Message();
                // Code 99 has no case in mHandler and ends in default.
                msg.what = 99;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            System.out.println("getcoursefaile");
            Message msg = new Message();
            msg.what = 99;
            mHandler.sendMessage(msg);

        }

    }

    /**
     * Created while the activity is constructed, so it binds to that thread's looper and every
     * case runs on the UI thread, where toasts and startService are allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 15:
                    if (listURLs.isEmpty()) {
                        break;// 没有可下载的内容
                    }
                    // Only the first URL is checked for server markers, in the order no_auth,
                    // not_login, not_exist. For example, a first URL containing "not_login" shows
                    // no toast and starts nothing, but the list is still cleared below.
                    boolean noAuth = Pattern.compile("no_auth").matcher(listURLs.get(0)).find();
                    boolean notLogin = Pattern.compile("not_login").matcher(listURLs.get(0)).find();
                    boolean notExist = Pattern.compile("not_exist").matcher(listURLs.get(0)).find();
                    if (noAuth) {
                        Toast.makeText(VerificationDownloaderActivity.this,
                                "没有权限下载该课程，请重新登录或联系客服", Toast.LENGTH_LONG).show();

                    } else if (!notLogin) {

                        if (notExist) {
                            Toast.makeText(VerificationDownloaderActivity.this,
                                    "该课程已从服务器上删除,请返回刷新页面", Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                ControlPauseContinue.biaozhi = 0;
                                // ControlPauseContinue.biaozhi is reset to 0 just before the
                                // service is started with the snapshot id, type, item maps and
                                // URLs; the activity then finishes.
                                Intent intent = new Intent(
                                        VerificationDownloaderActivity.this,
                                        DownloadService.class);
                                intent.putExtra("snapid", snapId);
                                intent.putExtra("type", type);
                                intent.putExtra("list", list);
                                intent.putStringArrayListExtra("url", listURLs);
                                intent.putExtra("username", username);

                                RecordInfo.saveurl(listURLs.toString());

                                startService(intent);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Clearing leaves the list empty for a later run; the early break above is
                    // taken only when it is already empty.
                    listURLs.clear();

                    break;
                case 77:
                    getCourseInfo();
                    break;
                case 98:
                    if (courseInfo == null) {
                        break;
                    }
                    System.out.println("getcoursesuccess" + courseInfo.getPrice());
                    // Example: price 30, canRead false and outChainMode off shows the purchase
                    // toast. With outChainMode on, the same course goes on to
                    // showdownloadpopupwindow. A course with price 0 and canRead false also goes
                    // there, but that method then does nothing, because neither canRead nor
                    // outChainMode holds.
                    if (courseInfo.getPrice() > 0 && !courseInfo.getCanRead() && !outChainMode) {
                        Toast.makeText(VerificationDownloaderActivity.this.getApplicationContext(), "需要购买课程",
                                Toast.LENGTH_SHORT).show();

                    } else {
                        showdownloadpopupwindow();
                    }
                    break;
                case 110:
                    Toast.makeText(VerificationDownloaderActivity.this, (String) msg.obj, Toast.LENGTH_LONG)
                            .show();
                    break;
                case 200:
                    if (!CheckNet()) {
                        Toast.makeText(VerificationDownloaderActivity.this, "网络异常，请检查网络设置",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    list = new ArrayList<HashMap<String, String>>();
                    // Matches requested ids against the contents left after filtering. An id that
                    // was removed, or never existed, yields no entry, and an id repeated in
                    // downloadList yields one entry per repeat. Example: downloadList [a, c]
                    // against contents [a, b] gives a single map, for a.
                    for (int j = 0; j < downloadList.size(); j++) {
                        map = new HashMap<String, String>();
                        for (CourseContent content : courseInfo.getCourseContentLists()) {
                            String id = content.getId();
                            if (id.equals(downloadList.get(j))) {
                                map.put("id", id);
                                map.put("title", content.getContentTitle());
                                map.put("shouquan", content.getTimesLeft());
                                map.put("isexist", content.getConvertStatus());
                                // Stored as the string "true" or "false", since the maps hold only
                                // strings.
                                map.put("isfree", courseInfo.isFree() + "");
                                map.put("contentType", content.getContentType());
                                list.add(map);
                            }
                        }
                    }
                    // Both getters also assign the fields. snapId is sent to the service and used
                    // as courseId in every lookup.
                    snapId = getsnapId();
                    type = gettype();
                    // 逐个获取下载地址，完成后交给下载服务
                    ThreadPoolUtil.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Items are looked up one at a time. The first null result ends the
                            // loop without posting 15, so nothing is downloaded if any item fails,
                            // and URLs already added stay in listURLs.
                            for (int i = 0; i < list.size(); i++) {
                                downloadUrls = null;
                                getdownloadurl(list.get(i).get("id"), snapId, type);
                                if (downloadUrls == null) {
                                    return;// 该项被拒绝，已提示，不开始下载
                                }
                                listURLs.add(downloadUrls[1]);

                            }

                            Message msg = new Message();
                            msg.what = 15;
                            msg.obj = listURLs;
                            mHandler.sendMessage(msg);
                        }
                    });

                    break;
                case 201:
                    Toast.makeText(VerificationDownloaderActivity.this, "暂不支持双视频或三分屏!", Toast.LENGTH_LONG).show();
                    break;

                case 333:
                    Log.d("outChainMode", "333---" + outChainMode);
                    if (outChainMode) {
                        mHandler.sendEmptyMessage(77);
                    } else {

                        login();
                    }
                    break;

                default:
                    break;
            }

        }
    };

    private boolean CheckNet() {
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = conn.getActiveNetworkInfo();
        // True only when an active network exists and reports itself available.
        if (networkinfo == null || !networkinfo.isAvailable()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Prefers a non-empty snapshot id and falls back to the course id. gettype applies the same
     * test, so type "sc" is always paired with a snapshot id.
     */
    public String getsnapId() {
        if (courseInfo.getSnapshotId() != null && !"".equals(courseInfo.getSnapshotId())) {
            snapId = courseInfo.getSnapshotId();
        } else {
            snapId = courseInfo.getId();
        }
        return snapId;
    }

    public String gettype() {
        if (courseInfo.getSnapshotId() != null && !"".equals(courseInfo.getSnapshotId())) {
            type = "sc";
        } else {
            type = "";
        }
        return type;
    }

    /**
     * Makes two requests. The statistic call returns a path, and that path is then sent as id in
     * the video URL request, with the content id sent as courseId. PageReader parses the resulting
     * array. downloadUrls is set only on success; every other outcome posts 110 with a message and
     * leaves it null.
     */
    public void getdownloadurl(final String id, final String courseId, final String type) {
        String statisticUrl = "http://www.coursehub.example/course.do?action=statistic&src=android&id="
                + id
                + "&courseId=" + courseId + "&type=" + type;
        if (outChainMode) {
            // In outChainMode the request also carries the organisation key and a signature built
            // from courseId and id.
            String val = MD5Util.getSignMessage(null, courseId, id);
            StringBuffer url = new StringBuffer(statisticUrl);
            url.append("&key=" + m_orgKey + "&sign=" + val);
            statisticUrl = url.toString();
        }
        System.out.println("statisticUrl----" + statisticUrl);
        try {
            String resultStatistic = ApiClient.getcourseurl(getApplicationContext(), statisticUrl);
            if (resultStatistic == null || "".equals(resultStatistic)) {
                Message msg = Message.obtain();
                msg.obj = "获取下载地址失败";
                msg.what = 110;
                mHandler.sendMessage(msg);
                return;
            }
            JSONObject jsonMessage = new JSONObject(resultStatistic);
            String msg_1 = jsonMessage.getString("message");
            // A reply missing "message" or "success" throws here and falls into the catch, which
            // shows the generic failure text.
            Boolean success = jsonMessage.getBoolean("success");

            // Either the message text "success" or a true success flag is enough to go on.
            if (msg_1.equals("success") || success) {

                CourseUrl m_courseurl = new CourseUrl();
                m_courseurl.setPath(jsonMessage.getString("path"));

                String url = "http://www.coursehub.example/course.do?action=videoUrlForMobile&id="
                        + m_courseurl.getPath() + "&courseId=" + id + "&src=android";
                PageReader reader = new PageReader();

                downloadUrls = reader.getdownloadurls(url);

            } else {
                Message msg = Message.obtain();
                msg.what = 110;
                if (msg_1.equals("已过课程有效期！")) {
                    msg.obj = "已过课程有效期！";
                } else {
                    msg.obj = msg_1;
                }
                mHandler.sendMessage(msg);
            }

        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.what = 110;
            msg.obj = "获取下载地址失败";
            mHandler.sendMessage(msg);
        }

    }

    /*
     * 过滤掉不可下载的内容（swf 或授权次数为 0），然后开始下载
     */
    public void showdownloadpopupwindow() {

        // Any non-empty threewinType other than the literal string "null" stops here with code
        // 201.
        if (!"".equals(courseInfo.getThreewinType())
                && courseInfo.getThreewinType() != null
                && !courseInfo.getThreewinType().equals("null")) {
            Message message = new Message();
            message.what = 201;
            mHandler.sendMessage(message);
        } else {
            // When neither canRead nor outChainMode holds, nothing is posted and the user sees
            // nothing.
            if (courseInfo.getCanRead() || outChainMode) {

                // Removes entries from courseInfo's own list, so case 200 only ever matches
                // downloadable contents. Example: an swf item, an item with timesLeft "0" and an
                // item with timesLeft "3" leave only the last.
                Iterator<CourseContent> iterator = courseInfo.getCourseContentLists().iterator();
                while (iterator.hasNext()) {
                    CourseContent content = iterator.next();
                    if ("swf".equals(content.getContentType()) || "0".equals(content.getTimesLeft())) {
                        iterator.remove();
                    }
                }

                Message message = new Message();
                message.what = 200;
                mHandler.sendMessage(message);


            }
        }

    }

}
