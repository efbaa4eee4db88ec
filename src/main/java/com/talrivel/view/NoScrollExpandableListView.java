/*
 * Lets an expandable list inside a scroll container measure itself at its full content height.
 */
package com.talrivel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/** 放在 ScrollView 中的 ExpandableListView：按全部内容的高度测量 */
public class NoScrollExpandableListView extends ExpandableListView {
	public NoScrollExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold in its 30 size bits.
		// With AT_MOST the list measures every row and reports their total height, so the outer
		// container does the scrolling.
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
	}
}
