/*
 * Creates the xg_record table, which holds the punches the server has not yet taken. It has one
 * text column per RecordModle field plus an autoincrement id, which DataHelper and
 * CommonUtil.uploadRecord use to update or delete a kept punch.
 */
package com.syrorix.xunfang.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrorix.xunfang.modle.RecordModle;

/**
 * 本地未上传的巡更记录表 xg_record
 */
public class SqliteHelper extends SQLiteOpenHelper {

	public SqliteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists xg_record(" + RecordModle.DB_ID
				+ " integer primary key autoincrement,"
				+ RecordModle.DB_Isok + " text,"
				+ RecordModle.DB_RecordTime + " text,"
				+ RecordModle.DB_UserId + " text,"
				+ RecordModle.DB_xgPointID + " text,"
				+ RecordModle.DB_xgPointName + " text,"
				+ RecordModle.DB_Remark + " text,"
				+ RecordModle.DB_PIC + " text,"
				+ RecordModle.DB_Communityid + " text,"
				+ RecordModle.DB_StateName + " text,"
				+ RecordModle.DB_Position + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table with every punch still waiting in it, then builds it
		// again empty.
		db.execSQL("drop table if exists xg_record");
		onCreate(db);
	}
}
