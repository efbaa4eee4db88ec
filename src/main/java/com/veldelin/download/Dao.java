/*
 * Wraps reads and writes of the download table. It inserts DownloadInfo rows, reads them back as
 * lists or raw cursors, updates one column on every row of a course id, and deletes rows by url.
 * Each call gets the database through getWritableDatabase, which returns the helper's cached
 * instance, and closeDb closes it. Methods that return lists close their cursors; methods that
 * return a Cursor leave closing to the caller.
 */
package com.veldelin.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载表的读写
 */
public class Dao {
	private DBHelper dbHelper;

	public Dao(Context context) {
		dbHelper = new DBHelper(context);
	}

	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	/**
	 * 没有该课程项的下载记录时返回 true（第一次下载）
	 */
	public boolean isHasInfors(String courseid, String username) {
		// count(*) always returns one row, so column 0 can be read after moveToFirst even when
		// nothing matches.
		Cursor cursor = db().rawQuery("select count(*) from " + DBHelper.TABLE + " where courseid=? and username=?",
				new String[] { courseid, username });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		// For example, a count of 0 returns true and a count of 2 returns false.
		return count == 0;
	}

	/**
	 * One insert per item with no transaction, so a failure partway leaves the earlier rows
	 * stored.
	 */
	public void saveInfos(List<DownloadInfo> infos) {
		for (DownloadInfo info : infos) {
			ContentValues values = new ContentValues();
			values.put("thread_id", info.getThreadId());
			values.put("start_pos", info.getStartPos());
			values.put("end_pos", info.getEndPos());
			values.put("compelete_size", info.getCompeleteSize());
			values.put("url", info.getUrl());
			values.put("finish", info.getFinish());
			values.put("title", info.getTitle());
			values.put("courseid", info.getCourseid());
			values.put("snapid", info.getSnapid());
			values.put("type", info.getType());
			values.put("username", info.getUsername());
			values.put("shouquan", info.getShouquan());
			values.put("usetimes", info.getUsetimes());
			values.put("downstatus", info.getDownstatus());
			values.put("playtime", info.getPlaytime());
			values.put("isexist", info.getIsexist());
			values.put("contentType", info.getContentType());
			db().insert(DBHelper.TABLE, null, values);
		}
	}

	public List<DownloadInfo> getInfos(String courseid) {
		// This course's rows for every user, ordered by _id.
		return toInfos(db().query(DBHelper.TABLE, null, "courseid=?", new String[] { courseid }, null, null, "_id"));
	}

	/**
	 * 用户已完成（finish=1）或未完成（finish=0）的下载
	 */
	public List<DownloadInfo> getUserInfos(int finish, String username) {
		// finish is bound as text ("0" or "1"); SQLite's integer affinity on the column converts
		// it before comparing.
		return toInfos(db().query(DBHelper.TABLE, null, "finish=? and username=?",
				new String[] { finish + "", username }, null, null, "_id"));
	}

	private List<DownloadInfo> toInfos(Cursor c) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		while (c.moveToNext()) {
			// Indexes 1 to 17 skip _id and follow DBHelper's column order, which must match the
			// order of the DownloadInfo constructor parameters. Moving or adding a column shifts
			// every later value.
			list.add(new DownloadInfo(c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getString(5), c.getInt(6),
					c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getInt(12),
					c.getInt(13), c.getInt(14), c.getString(15), c.getString(16), c.getString(17)));
		}
		// Closed here, so callers receive a plain list.
		c.close();
		return list;
	}

	/**
	 * Updates every row with this course id, across all users and thread rows. The value is sent
	 * as text, and integer columns convert it through affinity.
	 */
	private void update(String column, Object value, String courseid) {
		ContentValues values = new ContentValues();
		values.put(column, value.toString());
		db().update(DBHelper.TABLE, values, "courseid=?", new String[] { courseid });
	}

	public void updataInfos(int compeleteSize, String courseid) {
		update("compelete_size", compeleteSize, courseid);
	}

	public void updataURl(String url, String courseid) {
		update("url", url, courseid);
	}

	public void updatefinish(int finish, String courseid) {
		update("finish", finish, courseid);
	}

	/** 1 下载中，0 等待 */
	public void updatedownloadstatus(int downstatus, String courseid) {
		update("downstatus", downstatus, courseid);
	}

	/**
	 * Removes every row with this url, whatever its user or course id.
	 */
	public void delete(String url) {
		db().delete(DBHelper.TABLE, "url=?", new String[] { url });
	}

	public void closeDb() {
		dbHelper.close();
	}

	/** 用户正在下载且未完成的项 */
	public Cursor searchdownloading(String username) {
		return db().rawQuery("select * from " + DBHelper.TABLE + " where downstatus=1 and finish=0 and username=?",
				new String[] { username });
	}

	/** 已下载完全（已完成大小超过结束位置）但还未标记完成的项 */
	public Cursor searchhaddownload() {
		// Compares per row and covers all users. With end_pos 999, a compelete_size of 1000
		// matches, while 999 does not.
		return db().rawQuery("select * from " + DBHelper.TABLE + " where compelete_size>end_pos and finish=0", null);
	}

	/** 用户某状态下未完成的项 */
	public Cursor searchinfo(int downstatus, String username) {
		// downstatus is bound as text and converted by the column's integer affinity; rows come
		// back in _id order.
		return db().rawQuery("select * from " + DBHelper.TABLE + " where downstatus=? and finish=0 and username=? order by _id",
				new String[] { downstatus + "", username });
	}

	public int searchCompelete(String courseid, String username) {
		Cursor cursor = db().rawQuery("select compelete_size from " + DBHelper.TABLE + " where courseid=? and username=?",
				new String[] { courseid, username });
		// Returns the first matching row's size, or 0 when there is none. The query has no order
		// by, so when several rows match, which one comes first is up to SQLite.
		int size = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return size;
	}
}
