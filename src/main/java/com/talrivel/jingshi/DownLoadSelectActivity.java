/*
 * Lets the user pick course videos for offline download and hands the picks to a separate
 * downloader screen. The course data arrives as a serialized PublicEntity extra: its package list
 * fills a grid and its knowledge points fill an expandable list. Tapping a package asks the server
 * for that package's points and rebuilds the list. Tapping a child point asks the server whether
 * it may be downloaded, and toggles it in the shared downloads list only if allowed. The download
 * button reads each selected item's stored video URL, pulls an item id from it and starts the
 * downloader with those ids.
 */
package com.talrivel.jingshi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.talrivel.adapter.CourseParentContentsAdapter;
import com.talrivel.adapter.DownloadListAdapter;
import com.talrivel.application.BaseActivity;
import com.talrivel.entity.EntityCourse;
import com.talrivel.entity.EntityPublic;
import com.talrivel.entity.PublicEntity;
import com.talrivel.utils.Address;
import com.talrivel.utils.ConstantUtils;
import com.talrivel.utils.HttpUtils;
import com.talrivel.view.NoScrollExpandableListView;
import com.talrivel.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class DownLoadSelectActivity extends BaseActivity {

	private LinearLayout back_layout;
	private TextView title;
	
	private NoScrollGridView gridView;
	private NoScrollExpandableListView mListView;
	private Button mButton;
	
	private List<EntityCourse> packageList;
	private CourseParentContentsAdapter parentAdapter;
	
	//下载列表
	private List<List<Boolean>> childSelect;//是否点击了subject
	private List<Boolean> parentSelect;
	/**
	 * Selected child points, shared by reference with every DownloadListAdapter built here, so
	 * selections survive a package switch and the adapter can mark them.
	 */
	private List<EntityCourse> downloads;
	private int downloadNumber=0;
	/**
	 * Holds the group name once per selected child, so a group with two picked children appears
	 * twice.
	 */
	private List<String> kPointNames=new ArrayList<String>();
	
	private List<EntityCourse> courseKpoints;
	
	private ProgressDialog progressDialog;
	private AsyncHttpClient httpClient;
	private String videourl;
	private boolean isok;
	private int userId,courseId;
	private String course_id,courseName;//课程名字
	private EntityPublic entityPublic;
	private PublicEntity publicEntity;
	private List<EntityCourse> coursePackageList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and the intent data are set before the base class's onCreate runs.
		setContentView(R.layout.activity_download_course);
		getIntentMessage();
		super.onCreate(savedInstanceState);
	}
	
	private void getIntentMessage() {
		publicEntity=(PublicEntity) getIntent().getSerializableExtra("publicEntity");
		isok=publicEntity.getEntity().isIsok();
		// 0 is the default when no user is stored; the verification failure path treats 0 as not
		// logged in.
		userId = getSharedPreferences("userId", 0).getInt("userId", 0);
	}
	@Override
	public void initView() {
		downloads=new ArrayList<EntityCourse>();
		progressDialog = new ProgressDialog(this);
		httpClient = new AsyncHttpClient();
		parentSelect=new ArrayList<Boolean>();
		childSelect=new ArrayList<List<Boolean>>();
		
		back_layout=(LinearLayout) findViewById(R.id.back_layout);
		title=(TextView) findViewById(R.id.title_text);
		title.setText("下载列表");
		gridView=(NoScrollGridView) findViewById(R.id.gridView);
		mListView=(NoScrollExpandableListView) findViewById(R.id.download_expandablelist);
		mButton=(Button) findViewById(R.id.download_button);

		packageList =  publicEntity.getEntity().getCoursePackageList();
		// With no packages the grid gets no adapter, and courseName stays null.
		if (null!=packageList&&packageList.size()>0) {
			courseName=packageList.get(0).getName();
			parentAdapter = new CourseParentContentsAdapter(this, packageList);
			gridView.setAdapter(parentAdapter);
		}
		
		courseKpoints=publicEntity.getEntity().getCourseKpoints();
		if (null!=courseKpoints&&courseKpoints.size()>0) {
			for ( int i = 0; i < courseKpoints.size(); i++) {
				parentSelect.add(false);
				List<EntityCourse> childKpoints = courseKpoints.get(i).getChildKpoints();
				if (null!=childKpoints&&childKpoints.size()>0) {
					for (int j = 0; j < childKpoints.size(); j++) {
						List<Boolean> childList = new ArrayList<Boolean>();
						childList.add(false);
						childSelect.add(childList);
					}
				}
			}
			DownloadListAdapter adapter = new DownloadListAdapter(this, courseKpoints, downloads);
			mListView.setAdapter(adapter);
			// Safe only because the list is known to be non-empty here; the list starts with the
			// first group open.
			mListView.expandGroup(0); // 初始为展开状态
		}
	}

	@Override
	public void addOnClick() {
		back_layout.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
		mListView.setOnChildClickListener(this);
		mListView.setOnGroupClickListener(this);
		mButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.download_button:
			saveData();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		switch (parent.getId()) {
		case R.id.gridView:
			parentAdapter.setParentPosition(position);
			parentAdapter.notifyDataSetChanged();
			// The package id goes out as currentCourseId, while courseId always comes from the
			// current entity's course.
			int parentId = packageList.get(position).getId();
			courseName=packageList.get(position).getName();
			courseId = publicEntity.getEntity().getCourse().getId();
			getCourseDetails(courseId, userId, parentId);
			break;

		default:
			break;
		}
	}

	private void getCourseDetails(int courseId, int userId, int id) {
		RequestParams params = new RequestParams();
		params.put("courseId", courseId);
		params.put("userId", userId);
		params.put("currentCourseId", id);
		Log.i("lala", Address.COURSE_DETAILS + "?" + params.toString());
		// The progress dialog is shown in onStart and dismissed first in both onSuccess and
		// onFailure, so it cannot be left open by either outcome.
		httpClient.post(Address.COURSE_DETAILS, params,new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						HttpUtils.showProgressDialog(progressDialog);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						HttpUtils.exitProgressDialog(progressDialog);
						if (!TextUtils.isEmpty(responseString)) {
							try {
								// Replaces the page's entity, so later package taps read the
								// course id from this response.
								publicEntity = JSON.parseObject( responseString, PublicEntity.class);
								if (publicEntity.isSuccess()) {
									courseKpoints=publicEntity.getEntity().getCourseKpoints();
									if (null!=courseKpoints&&courseKpoints.size()>0) {
										// The new adapter gets the same downloads list, so points
										// picked in other packages stay selected and are still
										// sent on save.
										DownloadListAdapter adapter = new DownloadListAdapter( DownLoadSelectActivity.this, courseKpoints, downloads);
										mListView.setAdapter(adapter);
									}
								}

							} catch (Exception e) {}

						}
					}

					@Override
					public void onFailure(int statusCode, 
							Header[] headers,
							String responseString, Throwable throwable) {
						HttpUtils.exitProgressDialog(progressDialog);
					}
				});
	}

	/**
	 * Does nothing when no child has been selected.
	 */
	private void saveData() {
		if (null!=downloads&&downloads.size()>0) {
			Intent intent=new Intent();
			ArrayList<String> downloadList=new ArrayList<String>();
			for (int i = 0; i < downloads.size(); i++) {
				videourl = downloads.get(i).getVideourl();
				// Each stored URL must have at least three '&'-separated parts, the second and
				// third each of the form key=value. For example "x&item=12&cid=7" gives
				// course_item_id "12" and course_id "7".
				String[] temp = videourl.split("&");
				videourl = temp[1];
				String nameid=temp[2];
				//从视频地址的参数中取出课程项id和课程id
				String course_item_id=videourl.split("=")[1];
				// Overwritten on each pass, so the course_id sent is the one from the last
				// selected item.
				course_id=nameid.split("=")[1];
				Log.i("lala",course_id+"...."+course_item_id);
				downloadList.add(course_item_id);
			}
			// Starts the downloader activity by class name, with request code 0; downloadlist
			// carries the item ids in selection order and sd_path gives the save folder.
			intent.setClassName(getApplication(), "com.veldelin.activity.VerificationDownloaderActivity");
			
			intent.putExtra("username","demo_user");
			intent.putExtra("password","YOUR_PASSWORD");
			intent.putExtra("course_id",course_id);
			intent.putExtra("orgid","YOUR_ORG_ID");
			intent.putExtra("orgKey","YOUR_ORG_KEY");
			intent.putExtra("downloadlist",downloadList);
			
			intent.putExtra("sd_path", "/mnt/sdcard/jsxl/video/");
			startActivityForResult(intent, 0);
			Toast.makeText(this, "离线视频加载中~", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// A group with children returns false so the list expands or collapses it; a group without
		// children shows its position in a message and returns true, which consumes the click so
		// nothing happens.
		if (courseKpoints.get(groupPosition).getChildKpoints().size() > 0) {
			
		}else {
			ConstantUtils.showMsg(this, groupPosition+"....");
			return true;
		}
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if(null!=courseKpoints&&courseKpoints.get(groupPosition).getChildKpoints().size() > 0){
			ImageView imageView=(ImageView) v.findViewById(R.id.chile_image);
			TextView text=(TextView) v.findViewById(R.id.download_child_text);
			EntityCourse entityCourse=courseKpoints.get(groupPosition).getChildKpoints().get(childPosition);
			// Deselecting needs no server call: the item is removed at once and its row is set
			// back to the normal icon and colour.
			if (downloads.contains(entityCourse)) {
				downloads.remove(entityCourse);
				// kPointNames holds the group name once per selected child, so one occurrence is
				// removed per deselected child.
				kPointNames.remove(courseKpoints.get(groupPosition).getName());
				imageView.setBackgroundResource(R.drawable.section);
				text.setTextColor(getResources().getColor(R.color.text_color_normal));
				
			}else {
				// Selecting waits for the server check; the row changes only in that request's
				// success handler.
				verificationPlayVideo(userId, entityCourse.getId(),entityCourse, groupPosition,imageView,text);
			}
			
		}
		// Returning false leaves the default child-click handling to the list.
		return false;
	}
	/***
	 * 验证是否可以播放视频
	 * @param userId
	 * 
	 * @param kpointId
	 * @param entityCourse 
	 * @param groupPosition 
	 * @param text 
	 * @param imageView 
	 */
	private void verificationPlayVideo(final int userId, int kpointId, final EntityCourse entityCourse, final int groupPosition, final ImageView imageView, final TextView text) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("kpointId", kpointId);
		Log.i("lala", Address.VERIFICATION_PLAY + "?" + params.toString());
		httpClient.post(Address.VERIFICATION_PLAY, params,
				new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						HttpUtils.showProgressDialog(progressDialog);
					}

					@Override
					public void onSuccess(int arg0,
							Header[] headers, String arg3) {
						HttpUtils.exitProgressDialog(progressDialog);
						if (!TextUtils.isEmpty(arg3)) {
							try {
								PublicEntity publicEntity2 = JSON.parseObject(arg3, PublicEntity.class);
								publicEntity2.getMessage();
								boolean flag = publicEntity2.isSuccess();
								if (flag) {
									entityPublic = publicEntity2.getEntity();
									String fileType = entityPublic.getFileType();
									// Also stored in the field, but saveData reads each selected
									// entity's own copy set below.
									videourl = entityPublic.getVideoUrl();
									Log.i("lala", videourl+"--videourl---");
									
									if (!TextUtils.isEmpty(fileType)	&& !"VIDEO".equals(fileType)) {
										ConstantUtils.showMsg(DownLoadSelectActivity.this, "该类型暂不支持下载");
									} else {
										if (TextUtils.isEmpty(videourl)) {
											ConstantUtils.showMsg(DownLoadSelectActivity.this, "无视频路径");
										} else {
											// Checked again because the request is asynchronous:
											// two taps before a reply send two checks, and the
											// second reply deselects the item the first one added.
											if (downloads.contains(entityCourse)) {
												downloads.remove(entityCourse);
												kPointNames.remove(courseKpoints.get(groupPosition).getName());
												imageView.setBackgroundResource(R.drawable.section);
												text.setTextColor(getResources().getColor(R.color.text_color_normal));
											}else {
												// The URL is kept on the entity itself, since
												// saveData later parses it to get the item and
												// course ids.
												entityCourse.setVideourl(videourl);
												downloads.add(entityCourse);
												kPointNames.add(courseKpoints.get(groupPosition).getName());
												imageView.setBackgroundResource(R.drawable.section_selected);
												text.setTextColor(getResources().getColor(R.color.Blue));
											}
										}
									}
									


								} else {
									if (isok) {
										ConstantUtils.showMsg(DownLoadSelectActivity.this, "该视频无法下载");
									} else {
										if (userId==0) {
											ConstantUtils.showMsg(DownLoadSelectActivity.this, "请登录购买后下载");
										}else {
											ConstantUtils.showMsg(DownLoadSelectActivity.this, "请购买后下载");
										}
									}
								}

							} catch (Exception e) {
							}
						}
					}

					@Override
					public void onFailure(int arg0,
							Header[] headers, String arg1,
							Throwable arg2) {
						HttpUtils.exitProgressDialog(progressDialog);
					}

				});
	}
	
}
