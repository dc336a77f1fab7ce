package com.welvobex.sslvpn.development.services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: saved gateways and logins, settings, applied user certificates, saved
 * certificate passwords and remote-desktop accounts.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "sslvpn.db";
	private static final int DB_VERSION = 1;
	/** One connection shared by every instance. */
	private static SQLiteDatabase sDb;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE loginInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT 0,"
				+ " host TEXT, port INTEGER, is_save_gatway INTEGER, is_auto_connect INTEGER, certs_type INTEGER,"
				+ " username TEXT, userpwd TEXT, is_auto_login INTEGER, is_save_pwd INTEGER, cert_filename TEXT,"
				+ " is_cert_use_pwd INTEGER, servername TEXT, add_time TEXT, vpnaddr_mask INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE setting (_id INTEGER PRIMARY KEY AUTOINCREMENT, prarmcode TEXT, paramvalue TEXT)");
		db.execSQL("CREATE TABLE userCert (_id INTEGER PRIMARY KEY AUTOINCREMENT, certName TEXT, certTime TEXT,"
				+ " certDown TEXT, certLicense TEXT, ip TEXT, port TEXT)");
		db.execSQL("CREATE TABLE " + CertsDB.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT,"
				+ " password TEXT)");
		db.execSQL("CREATE TABLE " + RDPUserDB.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER,"
				+ " user_name TEXT, service_id INTEGER, rdp_user TEXT, rdp_password TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DBHelper.class) {
			if (sDb == null || !sDb.isOpen()) {
				sDb = super.getWritableDatabase();
			}
			return sDb;
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	/**
	 * Leaves the shared connection open: callers still read cursors taken from it after this call. The
	 * connection is closed by exitCloseDB.
	 */
	public void closeDB(SQLiteDatabase db) {
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/** Closes the database when the app exits. */
	public void exitCloseDB() {
		synchronized (DBHelper.class) {
			if (sDb != null) {
				sDb.close();
				sDb = null;
			}
		}
	}
}
