/*
 * Lists the finished downloads for a fixed user, read through a ControlPauseContinue controller,
 * and lets the user delete one with a row button or a long-press menu, or open one in an activity
 * named by a class string. initView finds the child views and then calls initData, which queries
 * the finished list, switches between the list and the empty layout, and installs a new adapter. A
 * receiver registered in onResume for the "DownlodeOK" action runs initData again when it fires.
 * download_list is the state that the adapter, the item click and the context menu all index by
 * position.
 */
package com.talrivel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldelin.activity.ControlPauseContinue;
import com.veldelin.download.DownloadFinished;
import com.talrivel.adapter.DownloadedAdapter;
import com.talrivel.application.BaseFragment;
import com.talrivel.database.DataSet;
import com.talrivel.entity.DownloadInfo;
import com.talrivel.jingshi.DownloadsActivity;
import com.talrivel.jingshi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedFragment extends BaseFragment {

	private View inflate;
	
	@Override
	public View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept in a field because initView finds its children from it; passing false
		// returns the inflated layout rather than the container.
		inflate = inflater.inflate(R.layout.fragment_downloaded, container,false);
		return inflate;
	}
	
	
	private List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
	private ListView  downloaded_listview;
	private DownloadedAdapter adapter;
	/** 编辑状态 */
	private boolean isEdit;
	private List<Boolean> booleans;
	private LinearLayout collection_del_null;
	private TextView collection_delete,collection_empty;
	private LinearLayout null_layout;
	private ShowList showList;
	@Override
	public void onResume() {
		super.onResume();
		// The null check registers the receiver once per fragment, though onResume runs on every
		// return, so the single unregister in onDestroy matches it.
		if(showList==null){
			showList= new ShowList();
			IntentFilter filter = new IntentFilter("DownlodeOK");
			getActivity().registerReceiver(showList, filter);
		}
	}
	
	
	@Override
	public void initView() {
		booleans = new ArrayList<Boolean>();
		downloaded_listview = (ListView) inflate.findViewById(R.id.downloaded_listview);
		collection_del_null = (LinearLayout) inflate.findViewById(R.id.collection_del_null);
		collection_delete = (TextView) inflate.findViewById(R.id.collection_delete);
		collection_empty = (TextView) inflate.findViewById(R.id.collection_empty);
		null_layout = (LinearLayout) inflate.findViewById(R.id.null_layout);
		// initData uses the views found above, so it must run after these lookups.
		initData();
		
	}
	
	@Override
	public void addOnClick() {
		collection_delete.setOnClickListener(this);
		collection_empty.setOnClickListener(this);
		downloaded_listview.setOnItemClickListener(this);
		downloaded_listview.setOnCreateContextMenuListener(onCreateContextMenuListener);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The guard matters because unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		if (showList != null) {
			getActivity().unregisterReceiver(showList);
		}
	}
	
	private String username="demo_user";
	private String password= "YOUR_PASSWORD";
	private String m_orgId="YOUR_ORG_ID";
	private String m_orgKey= "YOUR_ORG_KEY";
	private ControlPauseContinue control;
	private List<DownloadFinished>download_list;
	private DownloadFinishAdapter downfinish;
	/**
	 * Each call builds a new controller, queries again and sets a new adapter, so the list is
	 * redrawn from the query result. An empty result hides the list and the delete bar and shows
	 * null_layout.
	 */
	private void initData() {
		//得到路径
		control = new ControlPauseContinue(getActivity(), username,password,"/mnt/sdcard/jsxl/video/"
				,m_orgId,m_orgKey);
		// isEmpty is called on the result directly, so the query must return a list, not null.
		download_list = control.queryDownloadFinishList(username);
		DownloadsActivity.setLoadSize(!download_list.isEmpty());
		if(download_list.isEmpty()){
			downloaded_listview.setVisibility(View.GONE);
			null_layout.setVisibility(View.VISIBLE);
			collection_del_null.setVisibility(View.GONE);
		}else{
			downloaded_listview.setVisibility(View.VISIBLE);
			null_layout.setVisibility(View.GONE);
		}
		downfinish = new DownloadFinishAdapter();
		downloaded_listview.setAdapter(downfinish);
	}
	
	/**
	 * The adapter reads the fragment's download_list field instead of holding its own list, so
	 * reassigning that field and calling notifyDataSetChanged refreshes it.
	 */
	private class DownloadFinishAdapter extends BaseAdapter{
		private DownloadFinished download;
		@Override
		public int getCount() {
			return download_list==null?0:download_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// This field is overwritten by every getView call, so the click handler below looks
			// the row up again by position.
			download = download_list.get(position);
			// A new row is inflated on each call and convertView is not reused.
			View view = View.inflate(getActivity(), R.layout.zhengzai_item, null);
			LinearLayout bt_del =(LinearLayout)  view.findViewById(R.id.courses_del);
			
			TextView title =(TextView)  view.findViewById(R.id.title);
			title.setText(download.getTitle());
			bt_del.setVisibility(View.VISIBLE);
			bt_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list is queried again after the delete, so the rows match storage.
					// Deleting the only row leaves an empty list, which hides the list and shows
					// null_layout.
					control.delFinishOne(download_list.get(position).getCourseid(), username);
					download_list = control.queryDownloadFinishList(username);
					downfinish.notifyDataSetChanged();
					if(download_list.isEmpty()){
						downloaded_listview.setVisibility(View.GONE);
						null_layout.setVisibility(View.VISIBLE);
						collection_del_null.setVisibility(View.GONE);
					}else{
						downloaded_listview.setVisibility(View.VISIBLE);
						null_layout.setVisibility(View.GONE);
					}
				}
			});
			return view;
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.collection_delete:
			// booleans is index-aligned with infos. Each flagged entry is removed from DataSet
			// along with its file, named from the video id: id 42 maps to "42.pcm" under
			// jingshiDownload on external storage.
			for (int i = 0; i < booleans.size(); i++) {
				if (booleans.get(i)) {
					DownloadInfo info = infos.get(i);
					DataSet.removeDownloadInfo(info.getVideoId()+"");
					File file = new File(Environment.getExternalStorageDirectory() + "/jingshiDownload", info.getVideoId()+ ".pcm");
					if (file.exists()) {
						file.delete();
					}
				}
			}
			// Both lists are cleared before the reload so that the flags do not outlive their
			// entries.
			infos.clear();
			booleans.clear();
			initData();
			break;

		case R.id.collection_empty:
			// Unlike the delete case, this removes every entry in infos regardless of its flag.
			for (int i = 0; i < infos.size(); i++) {
				DownloadInfo info = infos.get(i);
				DataSet.removeDownloadInfo(info.getVideoId()+"");
				File file = new File(Environment.getExternalStorageDirectory() + "/jingshiDownload", info.getVideoId()+ ".pcm");
				if (file.exists()) {
					file.delete();
				}
			}
			infos.clear();
			booleans.clear();
			initData();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes download_list in the same order the adapter shows it.
		DownloadFinished  down = download_list.get(position);
		String courseid   = down.getCourseid();
		String snapid = down.getSnapid();
		
		Intent intent = new Intent();
		// The target is started by class name. The course id goes in as course_item_id and the
		// snap id as course_id. The video path is the controller's base directory plus the course
		// id, so "c7" gives "/mnt/sdcard/jsxl/video/c7".
		intent.setClassName(getActivity(), "com.veldelin.activity.VerificationActivity");
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.putExtra("course_item_id",courseid);
		intent.putExtra("course_id",snapid );
		intent.putExtra("snapshot_id", "");
		intent.putExtra("orgid", m_orgId);
		intent.putExtra("orgKey", m_orgKey);
		intent.putExtra("video_path_courseid", "/mnt/sdcard/jsxl/video/"+courseid);
		startActivityForResult(intent, 0);
		
		
	}

	//长按删除
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only items in the group created in onCreateContextMenu are handled here. Any other item
		// returns false, so it is left to other handlers.
		if (item.getGroupId() == 20000001) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = menuInfo.position;
			// menuInfo.position indexes download_list, the same order as the adapter.
			control.delFinishOne(download_list.get(position).getCourseid(), username);
			infos.clear();
			initData();
			return getUserVisibleHint();
		}
		return false;
	}
	
	View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("操作");
			menu.add(20000001, 0, 0, "删除");
		}
	};
	
	/**
	 * Leaving edit mode clears every selection flag and hides the delete bar. Entering edit mode
	 * shows the bar only when infos has entries.
	 */
	public void setShow(boolean isShow) {
		this.isEdit = isShow;
		if (adapter != null) {
			adapter.setShow(isShow);
			adapter.notifyDataSetChanged();
		}
		if (!isShow) {
			for (int i = 0; i < booleans.size(); i++) {
				booleans.set(i, false);
			}
			collection_del_null.setVisibility(View.GONE);
		} else {
			if (infos != null && infos.size() > 0) {
				collection_del_null.setVisibility(View.VISIBLE);
			}
		}
	}
	class ShowList extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter already limits it to
			// "DownlodeOK".
			if (intent.getAction().equals("DownlodeOK")) {
				initData();
			}
		}
	}

}
