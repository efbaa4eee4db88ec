/*
 * Shows each course package name as a one-line text row and tints the row at parentPosition blue,
 * the rest in the normal text color. setParentPosition only stores the index, so the caller must
 * refresh the list for the new highlight to appear.
 */
package com.talrivel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrivel.entity.EntityCourse;
import com.talrivel.jingshi.R;

import java.util.List;

/**
 * 课程包网格，选中的包显示为蓝色
 */
public class CourseParentContentsAdapter extends BaseAdapter {
	private Context context;
	private List<EntityCourse> packageList;
	/**
	 * Starts at 0, so the first package is highlighted until setParentPosition is called.
	 */
	private int parentPosition;

	public CourseParentContentsAdapter(Context context, List<EntityCourse> packageList) {
		this.context = context;
		this.packageList = packageList;
	}

	public void setParentPosition(int parentPosition) {
		this.parentPosition = parentPosition;
	}

	@Override
	public int getCount() {
		return packageList.size();
	}

	@Override
	public Object getItem(int position) {
		return packageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call instead of reusing convertView.
		TextView view = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
		view.setText(packageList.get(position).getName());
		view.setTextColor(context.getResources().getColor(
				position == parentPosition ? R.color.Blue : R.color.text_color_normal));
		return view;
	}
}
