/*
 * Stores one password per certificate file name, encoding it with VpnTools.encode on write and
 * decoding it with VpnTools.decode on read. The class works through DBHelper's single shared
 * connection, which closeCursor leaves open.
 */
package com.welvobex.sslvpn.development.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.sslvpn.development.model.CertInfo;

/**
 * Passwords of the client certificate files used to log in, one row per file.
 */
public class CertsDB extends DBHelper {
	static final String TABLE = "certs";

	public CertsDB(Context context) {
		super(context);
	}

	public CertInfo findByFilename(String filename) {
		SQLiteDatabase db = getReadableDatabase();
		// insert never removes earlier rows, so one filename can have several rows; sorting by _id
		// descending makes the newest one win. String.valueOf turns a null filename into the text
		// "null", and the query then matches on that text.
		Cursor c = db.query(TABLE, null, "filename=?", new String[] { String.valueOf(filename) }, null, null, "_id desc");
		CertInfo info = null;
		if (c.moveToFirst()) {
			info = new CertInfo();
			info.setId(c.getInt(c.getColumnIndex("_id")));
			info.setFilename(c.getString(c.getColumnIndex("filename")));
			info.setPassword(VpnTools.decode(c.getString(c.getColumnIndex("password"))));
		}
		// Only the cursor is closed; the shared connection stays open for other callers.
		closeCursor(c);
		return info;
	}

	public void insert(CertInfo info) {
		getWritableDatabase().insert(TABLE, null, values(info));
	}

	public void update(CertInfo info) {
		// Matches the row by info.getId(). values() carries no _id, so the id itself is never
		// changed.
		getWritableDatabase().update(TABLE, values(info), "_id=?", new String[] { String.valueOf(info.getId()) });
	}

	public void delete(int id) {
		getWritableDatabase().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	public void deleteByName(String filename) {
		// Removes every row with this filename, including duplicates left by repeated inserts.
		getWritableDatabase().delete(TABLE, "filename=?", new String[] { String.valueOf(filename) });
	}

	private ContentValues values(CertInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("filename", info.getFilename());
		cv.put("password", VpnTools.encode(info.getPassword()));
		return cv;
	}
}
