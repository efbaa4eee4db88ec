/*
 * Gives fragments a fixed start-up order: onCreateView takes the root view from getLayoutView and
 * then calls initView and addOnClick before returning it. getView() is still null at that point,
 * so initView must find child views through the view that getLayoutView produced.
 */
package com.talrivel.application;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Fragment 基类：getLayoutView 给出布局后调用 initView 和 addOnClick
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getLayoutView(inflater, container, savedInstanceState);
		initView();
		addOnClick();
		return view;
	}

	public abstract View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	public abstract void initView();

	public abstract void addOnClick();

	/**
	 * Empty default; subclasses override only the handlers they register.
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
