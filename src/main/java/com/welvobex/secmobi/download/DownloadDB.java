/*
 * Stores DownItem rows in one SQLite table behind a helper created once per process. Each write
 * (insert, update, updateProgressOrState) is followed by updateDuration, which recomputes
 * `duration` in SQL from the row's stored times. Reads map cursor rows through read(), which
 * depends on the column order of the CREATE statement. queryAll and queryOne insert raw WHERE
 * text, so string literals in it must be passed through urlFieldEscape first.
 */
package com.welvobex.secmobi.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Download table. All instances share one open database, so the worker thread and the UI can use
 * it at the same time. `duration` is 0 while a row waits in the queue (state 0); once it leaves the
 * queue it holds the seconds from adding to the last state change (at least 1).
 */
public class DownloadDB {
	private static final String TABLE = "download";
	/**
	 * Created by the first constructor call and kept for the life of the process.
	 * getWritableDatabase opens the file lazily and hands back the same open database after that.
	 */
	private static SQLiteOpenHelper sHelper = null;

	public DownloadDB(Context context) {
		// Locking on the class stops two threads that construct at the same time from each
		// creating a helper.
		synchronized (DownloadDB.class) {
			if (sHelper == null) {
				// Schema version 1 with an empty onUpgrade, so raising the version alone does not
				// change the table.
				sHelper = new SQLiteOpenHelper(context.getApplicationContext(), "download.db", null, 1) {
					@Override
					public void onCreate(SQLiteDatabase db) {
						db.execSQL("CREATE TABLE " + TABLE + " (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT,"
								+ " `url` TEXT, `url_media` TEXT, `path_local` TEXT, `filesize` INTEGER, `progress` INTEGER,"
								+ " `downstat` INTEGER, `playtime` INTEGER, `auto_open` INTEGER, `downtime` INTEGER, `duration` INTEGER)");
					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					}
				};
			}
		}
	}

	private SQLiteDatabase db() {
		return sHelper.getWritableDatabase();
	}

	/** 进程被杀时仍在下载的任务改为暂停, 可在下载列表中继续 */
	public void recovery() {
		db().execSQL("UPDATE " + TABLE + " SET `downstat`=2 WHERE `downstat`=1");
	}

	public int insert(DownItem item) {
		// insert returns the new row id, or -1 if it fails. The id is cast to int and written back
		// into the caller's item.
		item.id = (int) db().insert(TABLE, null, values(item));
		updateDuration(item.id);
		return item.id;
	}

	public void update(DownItem item) {
		db().update(TABLE, values(item), "`id`=?", new String[] { String.valueOf(item.id) });
		updateDuration(item.id);
	}

	/** progress 或 downstat 为 -1 时不修改该字段 */
	public void updateProgressOrState(int id, int playtime, int progress, int downstat) {
		ContentValues cv = new ContentValues();
		cv.put("playtime", playtime);
		// A negative progress or state (the -1 "no change" value) is left out of the update, so
		// the stored value stays. The playtime is always written.
		if (progress >= 0) {
			cv.put("progress", progress);
		}
		if (downstat >= 0) {
			cv.put("downstat", downstat);
		}
		db().update(TABLE, cv, "`id`=?", new String[] { String.valueOf(id) });
		updateDuration(id);
	}

	public void deleteDownload(int id) {
		db().delete(TABLE, "`id`=?", new String[] { String.valueOf(id) });
	}

	/** newest != 0: 同一url有多条记录时取最新添加的一条 */
	public DownItem queryDownByUrl(String url, int newest) {
		if (url == null) {
			return null;
		}
		// The limit of "1" keeps only the first row. With newest != 0 the rows are sorted by add
		// time descending, so the most recently added row for the url wins.
		return first(db().query(TABLE, null, "`url`=?", new String[] { url }, null, null,
				newest != 0 ? "`downtime` DESC" : "`downtime`", "1"));
	}

	public DownItem queryDownById(int id) {
		return first(db().query(TABLE, null, "`id`=?", new String[] { String.valueOf(id) }, null, null, null));
	}

	public List<DownItem> queryAll(String where) {
		// The where text goes in as written, so it may also carry an ORDER BY. Null or empty
		// selects every row.
		Cursor c = db().rawQuery("SELECT * FROM " + TABLE + (TextUtils.isEmpty(where) ? "" : " WHERE " + where), null);
		List<DownItem> list = new ArrayList<DownItem>();
		try {
			while (c.moveToNext()) {
				list.add(read(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public DownItem queryOne(String where) {
		return first(db().rawQuery("SELECT * FROM " + TABLE + " WHERE " + where + " LIMIT 1", null));
	}

	/** 转义SQL字符串常量中的单引号 */
	public static String urlFieldEscape(String url) {
		// Doubles each single quote, for example a'b becomes a''b. Null becomes an empty string.
		return url == null ? "" : url.replace("'", "''");
	}

	private void updateDuration(int id) {
		// playtime is in seconds and downtime in milliseconds. For example, downtime 100500 and
		// playtime 130 give 130 - 100 = 30. If the state changes in the same second the row was
		// added, the result is 0 and MAX raises it to 1.
		db().execSQL("UPDATE " + TABLE + " SET `duration`=CASE WHEN `downstat`=0 THEN 0"
				+ " ELSE MAX(1, `playtime` - `downtime` / 1000) END WHERE `id`=?", new Object[] { id });
	}

	private static ContentValues values(DownItem item) {
		ContentValues cv = new ContentValues();
		cv.put("name", item.name);
		cv.put("url", item.url);
		cv.put("url_media", item.url_media);
		cv.put("path_local", item.path_local);
		cv.put("filesize", item.filesize);
		cv.put("playtime", item.playtime);
		cv.put("auto_open", item.auto_open);
		cv.put("downtime", item.downtime);
		// Negative progress or state is skipped, as in updateProgressOrState. An insert then
		// leaves those columns unset, and an update leaves them unchanged.
		if (item.progress >= 0) {
			cv.put("progress", item.progress);
		}
		if (item.downstat >= 0) {
			cv.put("downstat", item.downstat);
		}
		return cv;
	}

	private static DownItem first(Cursor c) {
		try {
			// Returns null when the query matched nothing. The cursor is closed either way.
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	// 列顺序与建表语句一致
	private static DownItem read(Cursor c) {
		DownItem item = new DownItem();
		item.id = c.getInt(0);
		item.name = c.getString(1);
		item.url = c.getString(2);
		item.url_media = c.getString(3);
		item.path_local = c.getString(4);
		item.filesize = c.getLong(5);
		item.progress = c.getInt(6);
		item.downstat = c.getInt(7);
		item.playtime = c.getInt(8);
		item.auto_open = c.getInt(9);
		item.downtime = c.getLong(10);
		item.duration = c.getInt(11);
		return item;
	}
}
