/*
 * Acts as a headless gate that decides whether and how one course item may be opened, then hands
 * off to a player, a PDF viewer or back to the caller with a result code. Control runs as a chain
 * of Handler messages: 333 after the organization query, 77 to load course details (reached
 * directly or after a successful login), 98 to check the item, 104 once a course path is known, 13
 * once the media URL is fetched, 12 once a PDF is downloaded, and 99 on a details failure. Each
 * network step runs on a ThreadPoolUtil thread and writes activity fields that the next message
 * reads on the main thread. Every path ends in finish(), usually after setResult with a code that
 * the caller interprets.
 */
package com.veldelin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.veldelin.app.ApiClient;
import com.veldelin.domain.CourseContent;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.CourseUrl;
import com.veldelin.entity.LoginResult;
import com.veldelin.util.DownFile;
import com.veldelin.util.JsonUtil;
import com.veldelin.util.MD5Util;
import com.veldelin.util.PageReader;
import com.veldelin.util.StringUtils;
import com.veldelin.util.ThreadPoolUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Has no layout of its own; all input comes from Intent extras and all output is a result code or
 * a started activity.
 */
public class VerificationActivity extends Activity {

    /**
     * Read from the "flag" extra and only passed on unchanged to PlayerActivity.
     */
    private boolean flag;
    private String username;
    private String password;
    private String m_course_id;
    private String path;
    private String m_snapshotId;
    private String m_orgId;
    private String m_orgKey;
    private boolean outChainMode;
    /**
     * Course id sent to the statistic request: the snapshot id when the course has one, otherwise
     * the course's own id.
     */
    private String snapId;
    private String convertStatus;// 需要转码
    private String course_item_id;
    /**
     * Kept as a string; the literal "0" blocks playback with result 3011.
     */
    private String timesLeft;// 试用次数
    private String contentType;
    /**
     * Filled by getcourseurl on a worker thread before message 104 reads its path on the main
     * thread.
     */
    CourseUrl m_courseurl;
    private Context appContext;
    private String video_path_courseid;
    /**
     * True only when the caller passed a non-empty video_path_courseid, in which case that path is
     * played instead of the fetched URL.
     */
    private Boolean localVideo;
    private LoginResult parserLoginResult;
    public CourseInfo courseInfo;
    /**
     * Set by messages 104 and 13 and shared with the fetch thread: id is the course item id and
     * url the media request. videoUrl stays null if that fetch fails.
     */
    String id;
    String url;
    String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the whole chain immediately, so the Intent extras must already carry everything
        // the flow needs.
        init();

    }

    private void daoQI() {
        Date nowDate = new Date(System.currentTimeMillis());
        long nowTime = nowDate.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String end = "2016-4-20";
        try {
            long timeEnd = sdf.parse(end).getTime();
            if (timeEnd < nowTime) {
                Intent intent = new Intent();
                setResult(3001, intent);
                finish();
            } else {
                init();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initUI must run first because initData's background query reads m_orgId, which initUI sets.
     */
    private void init() {
        initUI();
        initData();
    }

    /**
     * Whenever this activity comes back to the foreground, for example after the player or PDF
     * viewer is closed, it finishes instead of showing anything.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();

    }

    /**
     * Decides between the two modes: with outChainMode true the login step is skipped. The result
     * is written to the field before message 333 is sent, so the handler sees it.
     */
    private void initData() {
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                outChainMode = ApiClient.queryOrgProperty(appContext, m_orgId);
                Log.d("outChainMode", outChainMode + "");
                mHandler.sendEmptyMessage(333);
            }
        });

    }

    /**
     * Handles every step on the main thread so that UI calls, setResult and the starting of
     * activities happen there, while network work is sent back to the pool.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 333:
                    System.out.println("urlpath---" + outChainMode);
                    // Outside chain mode the credentials must be checked first; login() sends 77
                    // itself on success.
                    if (outChainMode) {
                        mHandler.sendEmptyMessage(77);
                    } else {
                        login();
                    }
                    break;
                case 77:
                    getCourseInfo();
                    break;

                case 98:
                    playerVideo();
                    break;
                case 99:
                    // A failure to load course details returns 3005 when a network is present and
                    // 3003 when none is.
                    if (CheckNet()) {
                        Intent intent = new Intent();
                        setResult(3005, intent);
                        finish();
                    } else {
                        Intent intent = new Intent();
                        setResult(3003, intent);
                        finish();
                    }
                    break;

                case 104:
                    // 获得课程url成功
                    id = (String) msg.obj;

                    // The item id from msg.obj and the path from the statistic reply build the
                    // request whose response body is taken as the media URL.
                    url = "http://www.veldelin.com/course.do?action=videoUrlForMobile&id="
                            + m_courseurl.getPath() + "&courseId=" + id + "&src=android";
                    System.out.println(url);
                    // Cleared first so that an exception in connect leaves null, which message 13
                    // turns into result 3003.
                    videoUrl = null;
                    ThreadPoolUtil.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            PageReader reader = new PageReader();
                            try {
                                videoUrl = reader.connect(url);
                                System.out.println(videoUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Message m = new Message();
                            m.what = 13;
                            mHandler.sendMessage(m);
                        }
                    });
                    break;
                case 13:
                    if (videoUrl == null) {
                        Intent intent = new Intent();
                        setResult(3003, intent);
                        finish();
                    } else if (videoUrl.contains("error")) {
                        Toast.makeText(VerificationActivity.this,
                                "服务器异常，错误码" + videoUrl.replace("error", ""), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        setResult(3001, intent);
                        finish();
                    } else {
                        // The checks are ordered: asa or flv wins over swf, and swf over pdf, so a
                        // URL matching several of them is played.
                        boolean isFlv = Pattern.compile(".flv").matcher(videoUrl).find();
                        boolean isAsa = Pattern.compile(".asa").matcher(videoUrl).find();
                        boolean isSwf = Pattern.compile(".swf").matcher(videoUrl).find();
                        boolean isPdf = Pattern.compile(".pdf").matcher(videoUrl).find();
                        if (isAsa | isFlv) {
                            // Even a locally stored video is only played after the server has
                            // returned a valid URL; then the local path replaces it in the
                            // playlist.
                            if (localVideo) {
                                System.out.println("本地路径 ======********>>>");
                                Intent intent = new Intent(VerificationActivity.this, PlayerActivity.class);
                                ArrayList<String> playlist = new ArrayList<String>();
                                playlist.add(path);
                                intent.putExtra("selected", 0);
                                intent.putExtra("playlist", playlist);
                                intent.putExtra("courseId", m_course_id);
                                intent.putExtra("flag", flag);
                                // Local and remote playback use different request codes, 100 and
                                // 0x1001; there is no result handling here, and onRestart closes
                                // this activity once the player returns.
                                startActivityForResult(intent, 100);
                            } else {
                                System.out.println("网络路径 ======********>>>");
                                Intent intent = new Intent(VerificationActivity.this, PlayerActivity.class);
                                ArrayList<String> playlist = new ArrayList<String>();
                                playlist.add(videoUrl);
                                intent.putExtra("courseId", m_course_id);
                                intent.putExtra("selected", 0);
                                intent.putExtra("playlist", playlist);
                                intent.putExtra("flag", flag);
                                startActivityForResult(intent, 0x1001);
                            }
                        } else if (isSwf) {
                            //swf 下载 ---不支持
                            Toast.makeText(VerificationActivity.this,
                                    "暂不支持swf文件播放", Toast.LENGTH_LONG).show();
                            finish();
                        } else if (isPdf) {
                            //pdf 下载到本地进行阅读
                            final String pdfFile = Environment.getExternalStorageDirectory() + "/Hust/temp/temp.pdf";
                            final String pdfDir = Environment.getExternalStorageDirectory() + "/Hust/temp";
                            DownFile.CreateSdCardPath(pdfDir);
                            ThreadPoolUtil.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    DownFile.iniDownload(videoUrl, pdfFile);
                                    Message m = new Message();
                                    m.what = 12;
                                    mHandler.sendMessage(m);

                                }
                            });
                        } else {
                            // Any other media type is answered with 3005, the same code used when
                            // the item is missing from the course.
                            Intent intent = new Intent();
                            setResult(3005, intent);
                            finish();
                        }
                    }
                    break;
                case 12:
                    try {
                        String pdfFile = Environment.getExternalStorageDirectory() + "/Hust/temp/temp.pdf";
                        Uri uri = Uri.fromFile(new File(pdfFile));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, "application/pdf");
                        // If no app can view application/pdf, startActivity throws and the catch
                        // asks the user to install a reader; either way the activity finishes.
                        VerificationActivity.this.startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        Toast.makeText(VerificationActivity.this,
                                "请安装PDF阅读器！", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * 获得课程信息
     */
    private void getCourseInfo() {
        // Message 98 is always sent after the details call returns, even after a failure; a
        // failure has already queued 99 earlier, so 99 is handled first and finishes the activity.
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                getCourseInfo(m_course_id, m_snapshotId);
                Message msg = new Message();
                msg.what = 98;
                mHandler.sendMessage(msg);
            }
        });

    }

    /**
     * 获取课程详情列表
     */
    public void getCourseInfo(String courseId, String snapshotId) {
        String url = "http://mobile.veldelin.com/course.do?action=getCourseDetail&courseId=" + courseId
                + "&snapshotId=" + snapshotId;
        System.out.println("urlpath---" + url);
        try {
            // courseInfo is a public field that playerVideo reads later; a null result makes the
            // photo URL log line throw, so that case also ends up in the catch, which sends 99.
            courseInfo = ApiClient.getCourseInfo(getApplicationContext(), url);
            System.out.println("urlpath---" + courseInfo.getPhotoUrl());
            if (courseInfo == null) {
                Message msg = new Message();
                msg.what = 99;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = 99;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * 登录
     */
    private void login() {
        // TextUtils.isEmpty already covers null and "", so either missing credential shows a toast
        // and returns without finishing, leaving the activity open with no further steps.
        if ("".equals(username) || TextUtils.isEmpty(username)) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if ("".equals(password) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        getUserInfo();

    }

    /**
     * Runs on a pool thread and ends the activity from there on every path except success, which
     * continues with message 77.
     */
    private void getUserInfo() {
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only the MD5 digest of the password is sent, as j_password next to j_username in
                // the request body.
                String md5password = MD5Util.getMD5(password);
                String urlpath = "https://passport.veldelin.com/login.do?ajax=true" + "&src=android";
                Map<String, Object> params = new HashMap<String, Object>();// 账号密码放在请求体中
                params.put("j_username", username);
                params.put("j_password", md5password);
                try {
                    if (CheckNet()) {
                        String login = ApiClient.login(getApplicationContext(), urlpath, params);
                        parserLoginResult = JsonUtil.parserLoginResult(login);
                        // A null parse result, like a missing network, returns 3003; a parsed
                        // result that is not a success returns 3010, and any exception returns
                        // 3001.
                        if (parserLoginResult != null) {
                            System.out.println("登录成功");
                            if (parserLoginResult.isSuccess()) {
                                System.out
                                        .println("登录成功message----------------->"
                                                + parserLoginResult
                                                .getMessage());
                                Message msg = new Message();
                                msg.what = 77;
                                mHandler.sendMessage(msg);
                            } else {
                                System.out
                                        .println("登录失败message----------------->"
                                                + parserLoginResult
                                                .getMessage());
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
                    System.out.println("出现异常------------->");
                    Intent intent = new Intent();
                    setResult(3001, intent);
                    finish();
                }
            }

        });
    }

    /**
     * Only the toast goes to the UI thread; finish() is called at once from the calling thread, so
     * the toast can still appear after the activity has closed.
     */
    private void sonThreedToast(final String content) {
        runOnUiThread(new Runnable() {// 在主线程提示，不占住线程池的线程
            @Override
            public void run() {
                Toast.makeText(VerificationActivity.this, content, Toast.LENGTH_SHORT).show();
            }
        });
        finish();
    }

    /**
     * Only copies Intent extras into fields; missing extras stay null and are not checked here.
     */
    private void initUI() {
        appContext = getApplication();
        Intent mIntent = getIntent();
        flag = mIntent.getBooleanExtra("flag", false);// 开关
        username = mIntent.getStringExtra("username");// 用户名
        password = mIntent.getStringExtra("password");// 密码
        m_course_id = mIntent.getStringExtra("course_id");
        m_snapshotId = mIntent.getStringExtra("snapshot_id");
        m_orgId = mIntent.getStringExtra("orgid");
        m_orgKey = mIntent.getStringExtra("orgKey");
        course_item_id = mIntent.getStringExtra("course_item_id");
        video_path_courseid = mIntent.getStringExtra("video_path_courseid");
        System.out.println(StringUtils.isEmpty(video_path_courseid));
        // For example, an empty or absent video_path_courseid gives localVideo false, while
        // "/sdcard/a.flv" gives true and becomes path.
        if (StringUtils.isEmpty(video_path_courseid)) {
            localVideo = false;
        } else {
            localVideo = true;
            path = video_path_courseid;
        }

    }

    /**
     * 播放视频
     */
    private void playerVideo() {
        // The checks run in a fixed order: network (3003), course loaded (3005), purchase,
        // split-screen type, item present (3005), conversion done (3006), not swf, and playback
        // count left (3011).
        if (CheckNet()) {
            if (courseInfo != null) {
                // The purchase check applies only outside chain mode.
                if (!outChainMode) {
                    item_click();
                }
                // Scans every content entry; if several share course_item_id the last one wins,
                // and if none match, convertStatus stays null.
                for (CourseContent courseContent : courseInfo.getCourseContentLists()) {
                    if (courseContent.getId().equals(course_item_id)) {
                        contentType = courseContent.getContentType();
                        convertStatus = courseContent.getConvertStatus();
                        timesLeft = courseContent.getTimesLeft();

                    }
                }
                System.out.println(convertStatus);
                // Any real threewinType value, meaning neither empty, null nor the literal "null",
                // is rejected with a toast.
                if (!"".equals(courseInfo.getThreewinType())
                        && (courseInfo.getThreewinType() != null)
                        && !(courseInfo.getThreewinType().equals("null"))) {//双视频和三分屏不支持
                    Toast.makeText(VerificationActivity.this, "暂不支持双视频或三分屏!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    if (convertStatus == null) {// 课程中没有该内容
                        Intent intent = new Intent();
                        setResult(3005, intent);
                        finish();
                    } else if (!convertStatus.equals("done")) {
                        Intent intent = new Intent();
                        setResult(3006, intent);
                        finish();
                    } else if (contentType.equals("swf")) {
                        Toast.makeText(VerificationActivity.this,
                                "暂不支持swf文件的播放!", Toast.LENGTH_LONG).show();
                        finish();
                    } else if (timesLeft.equals("0")) {
                        Intent intent = new Intent();
                        setResult(3011, intent);
                        finish();
                    } else {
                        ThreadPoolUtil.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The statistic request needs the snapshot id with type "sc" when
                                // one exists, and otherwise the course id with an empty type.
                                if ((courseInfo.getSnapshotId() != null)
                                        && !"".equals(courseInfo.getSnapshotId())) {// 有snapShotId就把id为courseItemId，courseId为snapId发给服务器
                                    snapId = courseInfo.getSnapshotId();
                                    getcourseurl(course_item_id, snapId, "sc");
                                } else {
                                    snapId = courseInfo.getId();
                                    getcourseurl(course_item_id, snapId, "");
                                }

                            }
                        });

                    }
                }
            } else {
                Intent intent = new Intent();
                setResult(3005, intent);
                finish();
            }
        } else {
            Intent intent = new Intent();
            setResult(3003, intent);
            finish();
        }

    }

    /**
     * A positive price together with getCanRead() false returns 3012 after a toast; a free or
     * readable course passes without any effect.
     */
    private void item_click() {
        if ((courseInfo.getPrice() > 0.00) && !(courseInfo.getCanRead())
                && !outChainMode) {
            Toast.makeText(VerificationActivity.this, "需要购买课程", 0).show();
            Intent intent = new Intent();
            setResult(3012, intent);
            finish();
        }
    }

    /**
     * 检测网络
     */
    private boolean CheckNet() {
        ConnectivityManager manager = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        // Only checks that an active network is reported available, not that the server can be
        // reached.
        return networkinfo != null && networkinfo.isAvailable();

    }

    /**
     * 获取视频url
     */
    public void getcourseurl(String id, String courseId, String type) {
        // Runs on a pool thread; its outcome is either message 104 carrying the item id or the end
        // of the activity with 3012.
        String statisticUrl = "http://www.veldelin.com/course.do?action=statistic&src=android&id=" + id + "&courseId=" + courseId + "&type=" + type;
        // In chain mode the request is also signed: the organization key and a signature computed
        // from the course id and the item id are appended.
        if (outChainMode) {
            String sign = MD5Util.getSignMessage(null, courseId, course_item_id);
            statisticUrl = new StringBuffer(statisticUrl).append("&key=" + m_orgKey + "&sign=" + sign).toString();
        }
        System.out.println("statisticUrl----" + statisticUrl);
        try {
            String json = ApiClient.getcourseurl(getApplicationContext(), statisticUrl);
            System.out.println(json);
            // An empty reply is treated like any other refusal and gives 3012.
            if (json == null || "".equals(json)) {
                Intent intent = new Intent();
                setResult(3012, intent);
                finish();
            } else {
                m_courseurl = new CourseUrl();
                // getString and getBoolean throw when a key is missing, so a reply without
                // message, success or path falls through to the catch and returns 3012.
                JSONObject jsonMessage = new JSONObject(json);
                String message = jsonMessage.getString("message");
                Boolean success = jsonMessage.getBoolean("success");
                // Either field is enough: {"message":"ok","success":true,"path":"p1"} passes
                // through success, stores path "p1", and sends 104 with the item id.
                if (message.equals("success") || success == true) {
                    m_courseurl.setMessage(message);
                    m_courseurl.setSuccess(success);
                    m_courseurl.setPath(jsonMessage.getString("path"));
                    Message msg = new Message();
                    msg.what = 104;
                    msg.obj = id;
                    mHandler.sendMessage(msg);
                } else if (message.equals("已过课程有效期！")) {
                    Intent intent = new Intent();
                    setResult(3012, intent);
                    sonThreedToast("已过课程有效期！");
                    finish();
                } else {
                    Intent intent = new Intent();
                    setResult(3012, intent);
                    sonThreedToast(message);
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            setResult(3012, intent);
            finish();
        }

    }

}
