/*
 * Shows the user's unfinished downloads, read through ControlPauseContinue, each with a progress
 * bar and a state label. Tapping a row pauses or resumes it, and in edit mode a delete button
 * removes it; every such change reloads the list through initData. Progress broadcasts from both
 * download services reach UpdateReceiver, which caches them per course id in progress so that
 * getView draws the latest value. A broadcast with flag false reloads the list instead. initData
 * also tells DownloadsActivity whether anything is still unfinished.
 */
package com.talrivel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrivel.application.BaseFragment;
import com.talrivel.jingshi.DownloadsActivity;
import com.talrivel.jingshi.R;
import com.veldelin.activity.ControlPauseContinue;
import com.veldelin.download.AgainDownloadService;
import com.veldelin.download.DownloadInfo;
import com.veldelin.download.DownloadService;
import com.veldelin.download.MyData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载中：列出未完成的下载及进度，点击暂停或继续，编辑状态下可删除
 */
public class DownloadingFragment extends BaseFragment {

	/**
	 * Root view kept from getLayoutView; initView looks up children through it because getView()
	 * is still null at that stage.
	 */
	private View inflate;
	private ListView downloading_listview;
	private LinearLayout null_layout;
	/** 编辑状态 */
	private boolean isEdit;

	/**
	 * username also limits which rows initData lists and which rows delete removes.
	 */
	private String username = "demo_user";
	private String password = "YOUR_PASSWORD";
	private String m_orgId = "YOUR_ORG_ID";
	private String m_orgKey = "YOUR_ORG_KEY";
	private ControlPauseContinue control;
	/**
	 * Stays null until initView calls initData; getCount returns 0 in that case.
	 */
	private List<DownloadInfo> loading_list;
	/** 各课程项最近一次广播的进度 */
	private Map<String, MyData> progress = new HashMap<String, MyData>();
	/**
	 * Created together with the fragment so that initView can attach it before initData fills
	 * loading_list.
	 */
	private DownloadingAdapter adapter = new DownloadingAdapter();
	private UpdateReceiver receiver;

	@Override
	public View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflate = inflater.inflate(R.layout.fragment_downloaded, container, false);
		return inflate;
	}

	@Override
	public void initView() {
		downloading_listview = (ListView) inflate.findViewById(R.id.downloaded_listview);
		null_layout = (LinearLayout) inflate.findViewById(R.id.null_layout);
		// sdPath is the directory prefix to which delFinishOne appends a course id to find the
		// file it deletes.
		control = new ControlPauseContinue(getActivity(), username, password, "/mnt/sdcard/jsxl/video/", m_orgId,
				m_orgKey);
		downloading_listview.setAdapter(adapter);
		initData();
	}

	@Override
	public void addOnClick() {
		downloading_listview.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check stops repeated onResume calls from registering a second receiver. The
		// receiver stays registered until onDestroy, so broadcasts also arrive while the fragment
		// is paused.
		if (receiver == null) {
			receiver = new UpdateReceiver();
			IntentFilter filter = new IntentFilter(DownloadService.ACTION_UPDATE_DATA);
			// One receiver listens to both services, because ControlPauseContinue.biaozhi decides
			// which of them runs a download.
			filter.addAction(AgainDownloadService.ACTION_UPDATE_DATA);
			getActivity().registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	private void initData() {
		// This user's rows with finish=0, in _id order.
		loading_list = control.queryDownloadingList(username);
		// An empty list hides the list and shows the empty layout; otherwise the reverse.
		downloading_listview.setVisibility(loading_list.isEmpty() ? View.GONE : View.VISIBLE);
		null_layout.setVisibility(loading_list.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		// true when at least one download is unfinished.
		DownloadsActivity.setLoadingSize(!loading_list.isEmpty());
	}

	/** 点击：下载中的暂停，暂停的继续 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DownloadInfo info = loading_list.get(position);
		// Status 1 is downloading according to Dao, so that row is paused. Any other value, such
		// as 0 for waiting, is resumed through AgainDownloadService.
		if (info.getDownstatus() == 1) {
			control.pause(info.getCourseid());
		} else {
			control.goOn(info);
		}
		// Reloads so the label shows the downstatus that pause wrote. goOn writes nothing to the
		// table, so a resumed row changes only when the service updates it.
		initData();
	}

	public void setShow(boolean isShow) {
		// Edit mode shows each row's delete button; the refresh rebuilds the rows so the buttons
		// appear or hide.
		this.isEdit = isShow;
		adapter.notifyDataSetChanged();
	}

	private class DownloadingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return loading_list == null ? 0 : loading_list.size();
		}

		@Override
		public Object getItem(int position) {
			return loading_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DownloadInfo info = loading_list.get(position);
			View view = View.inflate(getActivity(), R.layout.zhengzai_item, null);
			((TextView) view.findViewById(R.id.title)).setText(info.getTitle());
			ProgressBar bar = (ProgressBar) view.findViewById(R.id.download_progress);
			TextView state = (TextView) view.findViewById(R.id.download_state);
			bar.setVisibility(View.VISIBLE);
			state.setVisibility(View.VISIBLE);
			// Positions are inclusive, so the maximum is endPos+1. For example, endPos 999 covers
			// 1000 units, and a completed size of 1000 fills the bar.
			bar.setMax(info.getEndPos() + 1);
			bar.setProgress(info.getCompeleteSize());
			// The label names the action a tap will take: the pause text while the status is 1,
			// the continue text otherwise.
			state.setText(info.getDownstatus() == 1 ? "暂停" : "继续");
			// Once a broadcast for this course id has arrived, its progress replaces the size read
			// from the table, and its error flag can turn the label into the error text.
			MyData data = progress.get(info.getCourseid());
			if (data != null) {
				bar.setProgress(data.progress);
				if (data.downloadError) {
					state.setText("下载出错");
				}
			}
			LinearLayout bt_del = (LinearLayout) view.findViewById(R.id.courses_del);
			bt_del.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			// The listener keeps this row's info. Deleting stops its downloader, removes its rows
			// and file, and reloads; any cached entry in progress for that course id stays.
			bt_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					control.delFinishOne(info.getCourseid(), username);
					initData();
				}
			});
			return view;
		}
	}

	/** 两个下载服务的进度广播 */
	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyData data = (MyData) intent.getSerializableExtra(DownloadService.DATA);
			// When flag is true the broadcast carries progress for one course and only the rows
			// are redrawn; otherwise the whole list is read from the table again.
			if (data.flag) {
				progress.put(data.courseid, data);
				adapter.notifyDataSetChanged();
			} else {
				initData();
			}
		}
	}
}
