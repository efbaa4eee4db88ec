/*
 * Shows downloaded and in-progress videos as two tabs, each a fragment held in the same container
 * and switched by show/hide rather than replace. The intent extra "boolean" opens the page on the
 * in-progress tab; otherwise it opens on the downloaded tab. An edit/done label toggles the
 * visible fragment's edit mode through setShow. The two static flags, set from outside through
 * their setters, decide whether the label may switch to "done", that is, whether that tab has
 * anything to edit.
 */
package com.talrivel.jingshi;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.application.BaseActivity;
import com.talrivel.fragment.DownloadedFragment;
import com.talrivel.fragment.DownloadingFragment;

public class DownloadsActivity extends BaseActivity {
	/**返回*/
	private LinearLayout back_layout;
	/**标题*/
	private TextView title_text;
	/**编辑*/
	private LinearLayout email_regist;
	/**编辑*/
	private TextView email_text;
	/**已下载*/
	private TextView download_success;
	/**下载中*/
	private TextView download_ing;

	private DownloadingFragment downloading;
	private DownloadedFragment downloaded;
	/**
	 * isDownloading and isDownload track which tab is visible and are always set opposite to each
	 * other.
	 */
	private boolean isShow,isDownloading,isDownload;
	/**下载中*/
	private static boolean loadingSize;
	/**已下载*/
	private static boolean loadSize;
	/**
	 * Static, so it can be called without a reference to the activity, and the value carries over
	 * to later instances.
	 */
	public static void setLoadingSize(boolean loadingSize) {
		DownloadsActivity.loadingSize = loadingSize;
	}
	public static void setLoadSize(boolean loadSize) {
		DownloadsActivity.loadSize = loadSize;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_download);
		getIntentMessage();
		super.onCreate(savedInstanceState);
	}
	public void getIntentMessage() {
		isShow = getIntent().getBooleanExtra("boolean", false);
	}

	@Override
	public void initView() {
		back_layout = (LinearLayout) findViewById(R.id.back_layout);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(R.string.download_name);
		
		email_regist = (LinearLayout) findViewById(R.id.email_regist);
		email_text = (TextView) findViewById(R.id.email_text);
		email_text.setText(getResources().getString(R.string.edit));
		download_success=(TextView) findViewById(R.id.download_success);
		download_ing=(TextView) findViewById(R.id.download_ing);
		
		// A recreated page (e.g. after rotation) gets its fragments back from the saved state and uses them.
		downloading=(DownloadingFragment) getSupportFragmentManager().findFragmentByTag("downloading");
		downloaded=(DownloadedFragment) getSupportFragmentManager().findFragmentByTag("downloaded");
		// Only the downloading fragment is checked; both are created and added together, so each
		// is expected to be found when the other is.
		if (downloading == null) {
			downloading=new DownloadingFragment();
			downloaded=new DownloadedFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.download_fragmentLayout,downloading,"downloading").commit();
			getSupportFragmentManager().beginTransaction().add(R.id.download_fragmentLayout,downloaded,"downloaded").commit();
		}
		// The downloaded tab is the default; the isShow branch below overrides it.
		getSupportFragmentManager().beginTransaction().show(downloaded).hide(downloading).commit();
		isDownloading=false;
		isDownload=true;
		
		if (isShow) {
			setDownLoadLayout();
			// Tab styling assumes setDownLoadLayout ran first, resetting both tabs before one is
			// highlighted.
			download_ing.setBackgroundResource(R.drawable.details_right);
			download_ing.setTextColor(getResources().getColor(R.color.White));
			getSupportFragmentManager().beginTransaction().show(downloading).hide(downloaded).commit();
			isDownloading=true;
			isDownload=false;
		}
	}

	@Override
	public void addOnClick() {
		back_layout.setOnClickListener(this);
		download_ing.setOnClickListener(this);
		download_success.setOnClickListener(this);
		email_text.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			 break;
		case R.id.download_success://已下载
			setDownLoadLayout();
			download_success.setBackgroundResource(R.drawable.details_left);
			download_success.setTextColor(getResources().getColor(R.color.White));
			getSupportFragmentManager().beginTransaction().show(downloaded).hide(downloading).commit();
			
			isDownload=true;
			isDownloading=false;
			// Leaving the in-progress tab turns its edit mode off, so returning to it starts in
			// view mode; the label is reset to match.
			downloading.setShow(isDownloading);
			email_text.setText(getResources().getString(R.string.edit));
			break;
		case R.id.download_ing://下载中
			setDownLoadLayout();
			download_ing.setBackgroundResource(R.drawable.details_right);
			download_ing.setTextColor(getResources().getColor(R.color.White));
			getSupportFragmentManager().beginTransaction().show(downloading).hide(downloaded).commit();
			
			isDownload=false;
			downloaded.setShow(isDownload);
			isDownloading=true;
			email_text.setText(getResources().getString(R.string.edit));
			break;
		case R.id.email_text:
			String text=email_text.getText().toString();
			// The label text itself is the edit-mode state: "edit" means view mode, anything else
			// means editing.
			if (getResources().getString(R.string.edit).equals(text)) {
				//查看，可编辑
				if (isDownloading) {
					// Edit mode is switched on even when the tab is empty, but the label changes
					// only if loadingSize is true, so the next tap enters this branch again.
					downloading.setShow(isDownloading);
					if (loadingSize) {//下载中-编辑
						email_text.setText(getResources().getString(R.string.edit_success));
					}
				}else {
					if (loadSize) {//完成-编辑
						email_text.setText(getResources().getString(R.string.edit_success));
					}
					downloaded.setShow(isDownload);
				}
			}else {
				//完成 ，不可编辑
				if (isDownloading) {
					// isDownloading is true here, so this passes false; the label below always
					// goes back to "edit".
					downloading.setShow(!isDownloading);
				}else {//已下载编辑完成
					downloaded.setShow(!isDownload);
				}
				email_text.setText(getResources().getString(R.string.edit));
			}
			break;
		}
	}

	/**
	 * Draws both tabs unselected (blue text on an empty background); each caller then highlights
	 * only the chosen tab.
	 */
	public void setDownLoadLayout(){
		download_success.setBackgroundResource(R.drawable.details_left_null);
		download_success.setTextColor(getResources().getColor(R.color.Blue));
	
		download_ing.setBackgroundResource(R.drawable.details_right_null);
		download_ing.setTextColor(getResources().getColor(R.color.Blue));
	}
}
