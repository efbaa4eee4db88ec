/*
 * Drives an expandable list in which each chapter in courseKpoints is a group and its childKpoints
 * are the children. Each child row gets the selected icon and blue text when the downloads list
 * holds it, and the normal icon and color otherwise. Both lists are held by reference, so the
 * caller changes downloads and then calls notifyDataSetChanged to repaint the marks.
 */
package com.talrivel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.entity.EntityCourse;
import com.talrivel.jingshi.R;

import java.util.List;

/**
 * 下载列表：组为章，子项为节；已选中的节显示选中图标和蓝色文字
 */
public class DownloadListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<EntityCourse> courseKpoints;
	/**
	 * The sections the user has picked; getChildView checks membership here for every child row it
	 * draws.
	 */
	private List<EntityCourse> downloads;

	public DownloadListAdapter(Context context, List<EntityCourse> courseKpoints, List<EntityCourse> downloads) {
		this.context = context;
		this.courseKpoints = courseKpoints;
		this.downloads = downloads;
	}

	@Override
	public int getGroupCount() {
		return courseKpoints.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A chapter whose section list is null counts as zero children and shows as an empty
		// group.
		List<EntityCourse> children = courseKpoints.get(groupPosition).getChildKpoints();
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return courseKpoints.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Unlike getChildrenCount, this does not check for a null list; the list view only asks
		// for positions below the count reported there.
		return courseKpoints.get(groupPosition).getChildKpoints().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids start again at 0 in every group, and hasStableIds is false, so an id only
		// tells siblings apart.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = View.inflate(context, android.R.layout.simple_expandable_list_item_1, null);
		((TextView) view.findViewById(android.R.id.text1)).setText(courseKpoints.get(groupPosition).getName());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		EntityCourse child = (EntityCourse) getChild(groupPosition, childPosition);
		View view = View.inflate(context, R.layout.download_child_item, null);
		ImageView image = (ImageView) view.findViewById(R.id.chile_image);
		TextView text = (TextView) view.findViewById(R.id.download_child_text);
		text.setText(child.getName());
		// contains relies on EntityCourse.equals, which is not overridden, so a section is marked
		// only when that same object is in downloads. An equal copy, such as one deserialized
		// again, is not marked.
		if (downloads.contains(child)) {
			image.setBackgroundResource(R.drawable.section_selected);
			text.setTextColor(context.getResources().getColor(R.color.Blue));
		} else {
			image.setBackgroundResource(R.drawable.section);
			text.setTextColor(context.getResources().getColor(R.color.text_color_normal));
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
