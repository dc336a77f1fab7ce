/*
 * Stores one remote-desktop account per key of user id, user name and service id. insert replaces
 * any row with the same key by deleting and then inserting inside one transaction, so query finds
 * at most one row per key. deleteAll empties the table, and every method shares DBHelper's single
 * connection.
 */
package com.welvobex.sslvpn.development.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvobex.sslvpn.development.model.DBRDPUser;

/**
 * Remote-desktop accounts the user typed, per gateway user and service. Wiped when the main page
 * closes.
 */
public class RDPUserDB extends DBHelper {
	static final String TABLE = "rdp_user";
	/**
	 * The three placeholders are filled by keyArgs in the same order: user id, user name, service
	 * id.
	 */
	private static final String KEY = "user_id=? and user_name=? and service_id=?";

	public RDPUserDB(Context context) {
		super(context);
	}

	public DBRDPUser query(int userId, String userName, int serviceId) {
		SQLiteDatabase db = getReadableDatabase();
		// No ordering is needed because insert keeps at most one row per key. If no row exists,
		// the method returns null.
		Cursor c = db.query(TABLE, null, KEY, keyArgs(userId, userName, serviceId), null, null, null);
		DBRDPUser user = null;
		if (c.moveToFirst()) {
			user = new DBRDPUser();
			user.setUser_id(c.getInt(c.getColumnIndex("user_id")));
			user.setUser_name(c.getString(c.getColumnIndex("user_name")));
			user.setServiceRDP_id(c.getInt(c.getColumnIndex("service_id")));
			user.setRdp_user(c.getString(c.getColumnIndex("rdp_user")));
			user.setRdp_password(c.getString(c.getColumnIndex("rdp_password")));
		}
		closeCursor(c);
		return user;
	}

	/** Replaces the account saved for the same user and service. */
	public void insert(DBRDPUser user) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("user_id", user.getUser_id());
		cv.put("user_name", user.getUser_name());
		cv.put("service_id", user.getServiceRDP_id());
		cv.put("rdp_user", user.getRdp_user());
		cv.put("rdp_password", user.getRdp_password());
		// The delete and the insert commit together. If anything throws before
		// setTransactionSuccessful, endTransaction rolls both back and the earlier row remains.
		db.beginTransaction();
		try {
			db.delete(TABLE, KEY, keyArgs(user.getUser_id(), user.getUser_name(), user.getServiceRDP_id()));
			db.insert(TABLE, null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteAll() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	private static String[] keyArgs(int userId, String userName, int serviceId) {
		// Example: userId 5, name "u1" and serviceId 12 give {"5", "u1", "12"}. A null name
		// becomes the text "null".
		return new String[] { String.valueOf(userId), String.valueOf(userName), String.valueOf(serviceId) };
	}
}
