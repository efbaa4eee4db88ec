/*
 * Lists local downloaded videos, one text row per item showing its video id. setShow switches
 * every row between the plain layout and the platform multiple-choice layout; the caller refreshes
 * the list for the switch to show.
 */
package com.talrivel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrivel.entity.DownloadInfo;

import java.util.List;

/**
 * 本地下载视频列表；编辑状态下每行可勾选
 */
public class DownloadedAdapter extends BaseAdapter {
	private Context context;
	private List<DownloadInfo> infos;
	/**
	 * false until setShow(true) is called; getView reads it to pick the row layout.
	 */
	private boolean isShow;

	public DownloadedAdapter(Context context, List<DownloadInfo> infos) {
		this.context = context;
		this.infos = infos;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public DownloadInfo getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The checkbox state in the multiple-choice layout is set by the ListView from its own
		// choice mode, not by this adapter.
		TextView view = (TextView) View.inflate(context, isShow ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, null);
		view.setText(infos.get(position).getVideoId());
		return view;
	}
}
