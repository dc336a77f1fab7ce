/*
 * Stores key/value settings as rows of a "setting" table reached through DBHelper. Each public
 * method opens its own database handle, does one operation and closes it with closeDB, so no
 * connection is held between calls. The init methods seed default rows through insert. Every read
 * goes through querySettings, which selects _id under the alias settingId, and
 * getSettingFromCursor, which depends on that alias to fill the id.
 */
package com.welvobex.sslvpn.development.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.welvobex.sslvpn.development.model.Setting;
import com.welvobex.sslvpn.development.tool.Constants;

import java.util.ArrayList;

public class SettingDB extends DBHelper {
    public SettingDB(Context context)
    {
        super(context);

    }

    /**
     * Seeds the version row with its default value through insert. The call is unconditional, so
     * calling it again adds another row with the same code unless the table schema rejects it.
     */
    public void initVersion() {
        Setting setting = new Setting();
        setting.setParamcode(Constants.SETTING_VERSION_CODE);
        setting.setParamvalue(Constants.SETTING_VERSION_DEFAULT);
        this.insert(setting);
        Log.i("a", "d");
    }

    //帮助消息
    public void initHelp() {
        Setting setting = new Setting();
        setting.setParamcode(Constants.SETTING_HELP_CODE);
        setting.setParamvalue(Constants.SETTING_HELP_DEFAULT_VALUE);
        this.insert(setting);
        Log.i("help", "init help info");
    }

    //是否设置过背景图片
    public void initBgPic() {
        // Seeds the background-picture flag with its default value. Like the other init methods it
        // inserts without first checking for an existing row with this code.
        Setting setting = new Setting();
        setting.setParamcode(Constants.SETTING_BG_CODE);
        setting.setParamvalue(Constants.SETTING_BG_DEFAULT_VALUE);
        this.insert(setting);
        Log.i("help", "init help info");
    }

    public void insert(Setting setting) {
        // Opens a writable handle for this one insert and closes it at the end; no handle is
        // reused across calls.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction(); // 手动设置开始事务
        ContentValues values = new ContentValues();

        // The column really is spelled "prarmcode". The spelling must match querySettings,
        // getSettingFromCursor and the find methods, or reads and writes will miss each other.
        values.put("prarmcode", setting.getParamcode());
        values.put("paramvalue", setting.getParamvalue());
        // insertOrThrow raises SQLException on failure instead of returning -1. Nothing in this
        // method catches it, so the exception reaches the caller.
        db.insertOrThrow("setting", null, values);

        db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        db.endTransaction(); // 处理完成

        closeDB(db);
    }

    public boolean update(Setting setting) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction(); // 手动设置开始事务
        ContentValues values = new ContentValues();
        values.put("prarmcode", setting.getParamcode());
        values.put("paramvalue", setting.getParamvalue());
        // Matches by _id only. An id with no row gives count 0 and a false result, but the
        // transaction is still marked successful and committed.
        long count = db.update("setting", values, "_id" + " = "
                + setting.getId(), null);
        boolean flag = (count == 1);
        db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        db.endTransaction(); // 处理完成

        closeDB(db);
        return flag;
    }

    public void delete(long rowId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by _id as a single statement with no explicit transaction. A missing id simply
        // deletes nothing.
        db.delete("setting", "_id" + " = " + rowId, null);
        closeDB(db);
    }

    public Setting findById(long rowId) {
        SQLiteDatabase db = this.getReadableDatabase();// 只读 ，提高效率
        // The id is a long, so concatenating it into the WHERE clause needs no quoting.
        String selection = "setting._id = " + rowId;
        Setting tmpSetting = null;
        Cursor cur = querySettings(db, selection, null);
        // Only the first row is read; the method returns null when no row has this id.
        if (cur != null && cur.moveToFirst()) {
            tmpSetting = getSettingFromCursor(cur);
        }

        closeCursor(cur);
        closeDB(db);

        return tmpSetting;
    }

    protected Setting getSettingFromCursor(Cursor cur) {
        Setting tmpSetting = new Setting();

        // Reads the id through the "settingId" alias built in querySettings. A cursor without that
        // alias would make getColumnIndex return -1.
        tmpSetting.setId(cur.getInt(cur.getColumnIndex("settingId")));
        tmpSetting.setParamcode(cur.getString(cur.getColumnIndex("prarmcode")));
        tmpSetting.setParamvalue(cur.getString(cur.getColumnIndex("paramvalue")));
        return tmpSetting;
    }

    /**
     * Builds SELECT setting._id settingId, prarmcode, paramvalue FROM setting with optional WHERE
     * and ORDER BY clauses. A null where or sortOder leaves that clause out. The where text is
     * used as raw SQL, so callers must escape any values they put in it.
     */
    protected Cursor querySettings(SQLiteDatabase db, String where, String sortOder) {
        ArrayList<String> arrList = new ArrayList<String>(10);
        arrList.add("setting._id" + " settingId");

        arrList.add("prarmcode");

        arrList.add("paramvalue");

        String[] arrColumns = arrList.toArray(new String[arrList.size()]);
        String sql = SQLiteQueryBuilder.buildQueryString(false, "setting", arrColumns, where
                , null, null, sortOder, null);
        return db.rawQuery(sql, null);
    }

    public Setting findByParamcode(String code) {
        SQLiteDatabase db = this.getReadableDatabase();// 只读 ，提高效率
        String fieldName = "prarmcode";
        // sqlEscapeString wraps the value in single quotes and doubles inner quotes, e.g. it's
        // becomes 'it''s'. A null code becomes the text "null" through String.valueOf.
        String selection = fieldName + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(code));
        Cursor cur = this.querySettings(db, selection, fieldName);
        Setting tmpSetting = null;

        if (cur != null) {

            // Duplicate codes are only logged; the first row of the result is still returned.
            if (cur.getCount() > 1) {
                Log.e("info",
                        "More than one setting  with the same code found!");
            }
            if (cur.moveToFirst()) {
                tmpSetting = this.getSettingFromCursor(cur);
            }
        }

        closeCursor(cur);
        closeDB(db);

        return tmpSetting;
    }

    public ArrayList<Setting> findByParamcodeLike(String code) {

        SQLiteDatabase db = this.getReadableDatabase();// 只读 ，提高效率
        String fieldName = "prarmcode";
        // For code "ver" the pattern is '%ver%', which matches any code containing ver. A % or _
        // inside code still acts as a wildcard, because the escaping only handles quotes.
        String selection = fieldName + " LIKE " + DatabaseUtils.sqlEscapeString("%" + code + "%");
        Cursor cur = this.querySettings(db, selection, fieldName);
        ArrayList<Setting> arrlst = new ArrayList<Setting>(cur.getCount());

        if (cur != null && cur.moveToFirst()) {
            do {
                Setting tmpSetting = this.getSettingFromCursor(cur);

                arrlst.add(tmpSetting);
            } while (cur.moveToNext());
        }

        closeCursor(cur);
        closeDB(db);
        return arrlst;
    }

    public ArrayList<Setting> findAll() {
        SQLiteDatabase db = this.getReadableDatabase();// 只读 ，提高效率
        // A null where returns every row, ordered by prarmcode.
        Cursor cur = this.querySettings(db, null, "prarmcode");
        ArrayList<Setting> arrlst = new ArrayList<Setting>(cur.getCount());

        if (cur != null && cur.moveToFirst()) {
            do {
                Setting tmpSetting = this.getSettingFromCursor(cur);

                arrlst.add(tmpSetting);
            } while (cur.moveToNext());
        }
        closeCursor(cur);
        closeDB(db);

        return arrlst;
    }
}
