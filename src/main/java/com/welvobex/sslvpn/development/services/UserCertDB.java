/*
 * Keeps downloaded user-certificate records in a "userCert" table, reached by gateway ip and port
 * for reads and by license for updates and deletes. Each method opens its own database handle and
 * closes it before returning. insert catches and logs any failure. The query, delete and update
 * methods let SQLite exceptions propagate to the caller.
 */
package com.welvobex.sslvpn.development.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welvobex.sslvpn.development.model.DBUserCert;

import java.util.ArrayList;
import java.util.List;

public class UserCertDB extends DBHelper {
	/**
	 * Table and column names shared by every method below.
	 */
	private static final String CERT_TABLE_NAME = "userCert";
	private static final String CERT_ID = "_id";
	private static final String CERT_NAME = "certName";
	private static final String CERT_TIME = "certTime";
	private static final String CERT_DOWN = "certDown";
	private static final String CERT_LICENSE = "certLicense";
	private static final String CERT_IP = "ip";
	private static final String CERT_PORT = "port";

	public UserCertDB(Context context) {
		super(context);
	}
	// insert
	public void insert(DBUserCert usercert) {

	    // Declared before the try so the finally block can close it even when opening or inserting
	    // fails.
	    SQLiteDatabase db = null; //数据库表单

		try{
			db = this.getWritableDatabase();
			db.beginTransaction(); // 手动设置开始事务
			ContentValues values = new ContentValues();
			values.put(CERT_NAME, usercert.getCertName());
			values.put(CERT_TIME, usercert.getCertTime());
			values.put(CERT_LICENSE, usercert.getCertLicense());
			values.put(CERT_DOWN, usercert.getCertDown());
			values.put(CERT_IP, usercert.getCertIp());
			values.put(CERT_PORT, usercert.getCertPort());
			// If insertOrThrow fails, control jumps to the catch block. The error is only logged,
			// so callers cannot tell whether the row was written.
			db.insertOrThrow(CERT_TABLE_NAME, null, values);
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
			db.endTransaction(); // 处理完成
		}catch (Exception e){
			Log.e("UserCertDBLog", "UserCertDB error:" + e.toString());
			e.printStackTrace();
		}
		finally {
			if(db != null)
				db.close();
		}

	}

	// 根据IP和PORT查询数据
	public List<DBUserCert> query(String ip,String port) {
        SQLiteDatabase db = this.getReadableDatabase();
		// Values are bound through ? placeholders, and rows come back newest first by _id.
		// String.valueOf turns a null ip or port into the text "null".
		Cursor cursor = db.query(CERT_TABLE_NAME, null, CERT_IP + "=? AND " + CERT_PORT + "=?", new String[]{String.valueOf(ip), String.valueOf(port)}, null, null, CERT_ID + " DESC");
		// Returns null rather than an empty list when nothing matches, so callers must check for
		// null.
		if(cursor.getCount()<=0){
			cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
			return null;
		}
		List<DBUserCert> certs = new ArrayList<DBUserCert>();

		// Walks every matching row, copying each column into a new DBUserCert in _id DESC order.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			DBUserCert cert = new DBUserCert();
            cert.setId(cursor.getInt(cursor.getColumnIndex(CERT_ID)));
			cert.setCertName(cursor.getString(cursor.getColumnIndex(CERT_NAME)));
			cert.setCertTime(cursor.getString(cursor.getColumnIndex(CERT_TIME)));
			cert.setCertDown(cursor.getString(cursor.getColumnIndex(CERT_DOWN)));
			cert.setCertLicense(cursor.getString(cursor.getColumnIndex(CERT_LICENSE)));
			cert.setCertIp(cursor.getString(cursor.getColumnIndex(CERT_IP)));
			cert.setCertPort(cursor.getString(cursor.getColumnIndex(CERT_PORT)));
			certs.add(cert);
			cursor.moveToNext();
		}
		cursor.close();
        if (db != null && db.isOpen()) {
            db.close();
        }
		return certs;
	}

	public int deleteRecord(String license) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = CERT_LICENSE + " = ?";
		String[] whereArgs = {license};
		// Deletes every row with this license and returns how many were removed, 0 when none
		// match.
		int deleted = db.delete(CERT_TABLE_NAME, whereClause, whereArgs);
		Log.d("UserCertDBLog", "delete certTable license:"+license+" res="+deleted);
		if(db!=null){
			db.close();
		}
		return deleted;
	}

	/**
	 * Sets certDown to certStatus on every row with this license; the count of affected rows is
	 * not returned.
	 */
	public void updateRecord(String license, String certStatus) {

		Log.d("UserCertDBLog", "userCertDB: update Record,license=" + license+" status"+certStatus);
		SQLiteDatabase db = this.getWritableDatabase();
		String where = CERT_LICENSE + " = ?";
		String[] args = {license};
		ContentValues values = new ContentValues();
		values.put(CERT_DOWN, certStatus);
		db.update(CERT_TABLE_NAME, values, where, args);
		if(db!=null){
			db.close();
		}
	}
}
