/*
 * Opens the SQLite file that keeps download records, creating its one table on first open, with
 * one row per path and thread id holding a download length.
 */
package com.lemon.publish;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 *创建文件下载记录SQLite数据库
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "downloadjd.db";
	private static final String TABLE_NAME = "downloadjd";

	public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Uses the fixed file name, schema version 1 and the default cursor factory; the four-argument
	 * constructor lets a caller pick another file or version, but onCreate builds the same table
	 * either way.
	 */
	public DownloadDbHelper(Context context) {
		this(context, DB_NAME, null, 1);
	}

	/**
	 * Columns are _id, path, threadid and downloadlength; only the _id value is generated, so
	 * nothing stops duplicate path and thread pairs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//数据库建表
		db.execSQL("create table " + TABLE_NAME + "(_id integer primary key autoincrement,path text,threadid integer,downloadlength integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
