/*
 * Stores RecordModle objects in the local SQLite table xg_record and reads them back by user.
 * getInstance shares one DataHelper, whose constructor opens a writable database through
 * SqliteHelper, and the four record_ methods run directly on that handle. close releases the
 * handle and the helper and clears the shared instance, so the next getInstance call opens the
 * database again.
 */
package com.syrorix.xunfang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class DataHelper {
	private static String DB_NAME = "xunfang.db";
	private static int DB_VERSION = 7;

	private SQLiteDatabase db;
	private SqliteHelper dbHelper;
	private static DataHelper mInstance = null;

	public DataHelper(Context context) {
		dbHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Builds a new instance when none exists or when close has nulled its handles. For example,
	 * after close sets mInstance to null, the next call constructs and opens a fresh one.
	 */
	public static DataHelper getInstance(Context context) {
		if (mInstance == null || mInstance.dbHelper == null
				|| mInstance.db == null) {
			mInstance = new DataHelper(context);
		}
		return mInstance;
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		mInstance = null;
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 if the insert fails. _id is not
	 * put, so the database assigns it. All ten keys are put even when a getter returns null, so
	 * the values are never empty.
	 */
	public long record_insert(RecordModle mRM) { /** insert 操作表数据 */
		ContentValues cv = new ContentValues();
		cv.put(RecordModle.DB_Isok, mRM.getIsok());
		cv.put(RecordModle.DB_RecordTime, mRM.getXgtime());
		cv.put(RecordModle.DB_UserId, mRM.getUserId());
		cv.put(RecordModle.DB_xgPointID, mRM.getXgPointID());
		cv.put(RecordModle.DB_xgPointName, mRM.getxGPointName());

		cv.put(RecordModle.DB_Remark, mRM.getRemark());
		cv.put(RecordModle.DB_PIC, mRM.getPicBase64());
		cv.put(RecordModle.DB_Communityid, mRM.getCommunityid());
		cv.put(RecordModle.DB_StateName, mRM.getStateName());
		cv.put(RecordModle.DB_Position, mRM.getPosition());
		
		long row = db.insert("xg_record", "kongzhi", cv);
		return row;
	}

	public long record_update(RecordModle mRM) { /** update 操作表数据 */
		// A null model, or an id that CommonUtil.notNull rejects, returns -1 without touching the
		// database.
		if (mRM == null || !CommonUtil.notNull(mRM.getId())) {
			return -1;
		}

		long row = -1;
		ContentValues cv = new ContentValues();

		cv.put(RecordModle.DB_Isok, mRM.getIsok());
		cv.put(RecordModle.DB_RecordTime, mRM.getXgtime());
		cv.put(RecordModle.DB_UserId, mRM.getUserId());
		cv.put(RecordModle.DB_xgPointID, mRM.getXgPointID());
		cv.put(RecordModle.DB_xgPointName, mRM.getxGPointName());

		cv.put(RecordModle.DB_Remark, mRM.getRemark());
		cv.put(RecordModle.DB_PIC, mRM.getPicBase64());
		cv.put(RecordModle.DB_Communityid, mRM.getCommunityid());
		cv.put(RecordModle.DB_StateName, mRM.getStateName());
		cv.put(RecordModle.DB_Position, mRM.getPosition());

		// Returns how many rows matched _id, so 0 means no row has that id. All ten columns are
		// overwritten, so null fields clear the stored values.
		row = db.update("xg_record", cv, "_id=?", new String[] { mRM.getId() });
		return row;
	}

	/** select 操作表数据 */
	public List<RecordModle> record_select(String userId) {
		List<RecordModle> array = new ArrayList<RecordModle>();
		// The column order here fixes the indexes 0 to 10 read below. Rows come newest first
		// because _id is sorted in descending order.
		String sql = "select _id,isok,recordTime,userId,xgPointID,xgPointName,remark,picBase64,communityid,stateName,mPostion from xg_record where userId=? order by _id desc";
		Cursor cursor = db.rawQuery(sql, new String[] { userId });
		try {
			while (cursor.moveToNext()) {
				RecordModle rm = new RecordModle();
				// _id is read as a number and kept as a string, so it can be passed straight back
				// to record_update or record_delete.
				rm.setId(String.valueOf(cursor.getLong(0)));
				// An empty column reads back as null.
				rm.setIsok(cursor.getString(1));
				rm.setXgtime(cursor.getString(2));
				rm.setUserId(cursor.getString(3));
				rm.setXgPointID(cursor.getString(4));

				rm.setxGPointName(cursor.getString(5));
				rm.setRemark(cursor.getString(6));
				rm.setPicBase64(cursor.getString(7));
				rm.setCommunityid(cursor.getString(8));
				rm.setStateName(cursor.getString(9));
				rm.setPosition(cursor.getString(10));
				
				array.add(rm);
			}
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return array;
	}

	/** delete 操作表数据 */
	public int record_delete(String rid) {
		int row = 0;
		row = db.delete("xg_record", "_id=?", new String[] { rid });
		return row;
	}

}
