/*
 * Creates download.db at schema version 1 with a single table of download rows. Each row carries a
 * thread id, start, end and completed positions, url, finish flag, course metadata, owner username
 * and download status.
 */
package com.veldelin.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载表；服务按下标读取游标的列，所以列的顺序是 _id 之后依次为 DownloadInfo 构造参数的顺序
 */
public class DBHelper extends SQLiteOpenHelper {
	public static final String TABLE = "download_info";

	public DBHelper(Context context) {
		super(context, "download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" lets this run against a file that already holds the table without
		// failing. thread_id lands at cursor index 1 and contentType at 17, the indexes
		// Dao.toInfos reads.
		db.execSQL("create table if not exists " + TABLE + "(_id integer primary key autoincrement, thread_id integer, "
				+ "start_pos integer, end_pos integer, compelete_size integer, url text, finish integer, "
				+ "title text, courseid text, snapid text, type text, username text, shouquan integer, "
				+ "usetimes integer, downstatus integer, playtime text, isexist text, contentType text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
