/*
 * Stores and reads saved VPN login profiles in a SQLite table named loginInfo, through one shared
 * instance of this DBHelper subclass. Each writer builds ContentValues or a WHERE string with the
 * values placed inline through sqlQuote. It then runs a begin/success/end transaction and closes
 * the database. Most readers do the same under a lock on the singleton, then walk the returned
 * cursor afterwards. Username and password pass through VpnTools.encode before writing and
 * VpnTools.decode after reading, so the table only ever holds the encoded forms. Rows are matched
 * by combinations of host, port, type, servername, certs_type, username, vpnaddr_mask and
 * add_time, never by _id.
 */
package com.welvobex.sslvpn.development.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.model.LoginInfo;

import java.util.ArrayList;

public class LoginInfoDB extends DBHelper {
	/**
	 * Tagged logger used for the debug and info traces of where-clauses and affected row counts.
	 */
	private MLog mLog = new MLog("LoginInfoDB");
	
	/**
	 * The single instance, which also serves as the monitor object for every synchronized block
	 * below. The constructor is private and getInstance is the only creator, so this field is
	 * already set whenever an instance method runs.
	 */
	private static LoginInfoDB mInstance;

	private LoginInfoDB(Context c){
		super(c);
	}
	
	/**
	 * The Context from the first call builds the instance; later calls return that same object and
	 * ignore their argument.
	 */
	public static synchronized LoginInfoDB getInstance(Context c){
		if (mInstance == null)
			mInstance = new LoginInfoDB(c);
		return mInstance;
	}
	
	// Quotes a value as an SQL string literal, doubling any single quotes
	private static String sqlQuote(String value)
	{
		// String.valueOf turns a null into the text null, so a null host matches the literal
		// string 'null'. Example: O'Brien becomes 'O''Brien'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Adds one profile row with all fields, including is_auto_connect and vpnaddr_mask, and
	 * reports whether the insert returned a row id.
	 */
	public boolean insert(LoginInfo loginInfo)
	{
		// Credentials are stored encoded; every finder decodes them again after reading a row.
		String userName = VpnTools.encode(loginInfo.getUsername());
		String password = VpnTools.encode(loginInfo.getUserpwd());
		ContentValues cv = new ContentValues();
		cv.put("type", loginInfo.getType());
		cv.put("host", loginInfo.getHost());
		cv.put("port", loginInfo.getPort());
		cv.put("is_save_gatway", loginInfo.get_save_gatway());
		cv.put("is_auto_connect", loginInfo.get_auto_connect());
		cv.put("certs_type", loginInfo.getCerts_type());
		cv.put("username", userName);
		cv.put("userpwd", password);
		cv.put("is_auto_login", loginInfo.get_auto_login());
		cv.put("is_save_pwd", loginInfo.get_save_pwd());
		cv.put("cert_filename", loginInfo.getCert_filename());
		cv.put("is_cert_use_pwd", loginInfo.getIs_cert_use_pwd());
		cv.put("servername", loginInfo.getServername());
		cv.put("add_time", loginInfo.getAdd_time());
		cv.put("vpnaddr_mask", loginInfo.getVpnaddrMask());
		this.mLog.d("LoginInfoDB-->insert: host:" + loginInfo.getHost() + " port:" + loginInfo.getPort()
				+ " servername:" + loginInfo.getServername() + " type:" + loginInfo.getType() + " name:" + userName
				+ " certType:" + loginInfo.getCert_filename());
		// Serialises this write with the other locked readers and writers on the shared helper.
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			boolean result = db.insertOrThrow("loginInfo", null, cv) != -1L;
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
			return result;
		}
	}
	
	/**
	 * Overwrites the stored fields of the profile identified by type, host, port, servername and
	 * certs_type. It leaves is_auto_connect and vpnaddr_mask untouched.
	 */
	public boolean update(LoginInfo loginInfo)
	{
		String userName = VpnTools.encode(loginInfo.getUsername());
		String password = VpnTools.encode(loginInfo.getUserpwd());
		
		ContentValues values = new ContentValues();
		values.put("type", loginInfo.getType());
		values.put("host", loginInfo.getHost());
		values.put("port", loginInfo.getPort());
		values.put("is_save_gatway", loginInfo.get_save_gatway());
		values.put("certs_type", loginInfo.getCerts_type());
		values.put("username", userName);
		values.put("userpwd", password);
		values.put("is_auto_login", loginInfo.get_auto_login());
		values.put("is_save_pwd", loginInfo.get_save_pwd());
		values.put("cert_filename", loginInfo.getCert_filename());
		values.put("is_cert_use_pwd", loginInfo.getIs_cert_use_pwd());
		values.put("servername", loginInfo.getServername());
		values.put("add_time", loginInfo.getAdd_time());
		
		int affects = 0;
		
		// Numeric fields are concatenated raw and strings are quoted. Example: type 1, host a.b,
		// port 443, servername srv, certs_type 0 gives type=1 and host='a.b' and port=443 and
		// servername='srv' and certs_type=0.
		String whereClause = "type=" + loginInfo.getType() + " and host=" + sqlQuote(loginInfo.getHost()) + " and port"
				+ "=" + loginInfo.getPort() + " and servername=" + sqlQuote(loginInfo.getServername()) + " and " 
				+ "certs_type=" + loginInfo.getCerts_type();
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			affects = db.update("loginInfo", values, whereClause, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
		}
		
		this.mLog.i("LoginInfoDB-->update:whereClause is " + whereClause + ", result is " + affects);
		
		// True only when exactly one row changed. With two duplicate rows, both are rewritten but
		// the result is false, and with no match it is also false.
		return affects == 1;
	}
	
	/**
	 * Updates only the four connection flags (gateway save, auto connect, password save, add_time)
	 * on rows matched by type, host, port and vpnaddr_mask.
	 */
	public boolean updateConn(LoginInfo loginInfo)
	{
		ContentValues values = new ContentValues();
		values.put("is_save_gatway", loginInfo.get_save_gatway());
		values.put("is_auto_connect", loginInfo.get_auto_connect());	
		values.put("is_save_pwd", loginInfo.get_save_pwd());
		values.put("add_time", loginInfo.getAdd_time());
		String whereClause = "type=" + loginInfo.getType() + " and host=" + sqlQuote(loginInfo.getHost()) + " and port"
				+ "=" + loginInfo.getPort() + " and vpnaddr_mask=" + loginInfo.getVpnaddrMask();
		int affects = 0;
		
		this.mLog.i("LoginInfoDB-->update:whereClause is " + whereClause);
		
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			affects = db.update("loginInfo", values, whereClause, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
		}
		this.mLog.i("updateConn affected is " + affects);
		// As in update, any row count other than one returns false even though the rows were
		// written.
		return affects == 1;
	}
	
	/**
	 * Removes every profile whose host differs from strHost and returns the number of rows
	 * deleted. Rows with a NULL host compare as unknown in SQL and are kept.
	 */
	public int deleteAll(String strHost, int iSessionId)
	{
		String strWhere = "host!=" + sqlQuote(strHost);
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			int result = db.delete("loginInfo", strWhere, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
			this.mLog.d("delete All Except one whereClause:" + strWhere + ", delete rows " + result);
			return result;
		}
	}
	
	public int delete(String strHost) 
	{
		// Deletes every row for the host regardless of port, type or user, and returns the count.
		String strWhere = "host=" + sqlQuote(strHost);
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			int result = db.delete("loginInfo", strWhere, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
			return result;
		}
	}
	
	public int delete(String strHost, int iPort, String strAddTime) 
	{
		// add_time is compared as a quoted string, so strAddTime must match the stored text
		// exactly.
		String strWhere = "host=" + sqlQuote(strHost) + " and port=" + iPort+" and add_time="+sqlQuote(strAddTime);
		this.mLog.d("delete history login whereClause:"+strWhere);
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			int result = db.delete("loginInfo", strWhere, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
			return result;
		}
	}
	
	public int delete(String strHost, int iPort, int iMask) 
	{
		// Matches the same key that updateConn uses, minus the type.
		String strWhere = "host=" + sqlQuote(strHost) + " and port=" + iPort+" and vpnaddr_mask="+iMask+" ";
		this.mLog.d("delete history login whereClause:"+strWhere);
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			int result = db.delete("loginInfo", strWhere, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
			return result;
		}
	}
	
	public int delete(String strHost, int iPort, String strServerName, int iCertsType, int iLoginType) 
	{
		// Matches the same key that update uses, so it removes the row that update would rewrite.
		String strWhere = "host=" + sqlQuote(strHost) + " and port=" + iPort+" and servername="+sqlQuote(strServerName)+" and certs_type="+iCertsType+" and type="+iLoginType+" ";
		this.mLog.d("delete history login whereClause:"+strWhere);
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			int result = db.delete("loginInfo", strWhere, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
			return result;
		}
	}
	
	/**
	 * Returns the decoded profile from the last row of the full table, or null when the table is
	 * empty.
	 */
	public LoginInfo findCurrentItem()
	{
		LoginInfo loginInfo = null;
		Cursor c;
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getReadableDatabase();
			db.beginTransaction();
			// The three-argument queryLoginInfos always sorts descending, so moveToLast below
			// lands on the row with the smallest add_time under SQLite's comparison of the stored
			// values.
			c = queryLoginInfos(db, null, "add_time");
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
		}
		if (c!=null && c.moveToLast())
		{
			loginInfo = getLoginInfoFromCursor(c);
			if (null != loginInfo){
				loginInfo.setUsername(VpnTools.decode(loginInfo.getUsername()));
				loginInfo.setUserpwd(VpnTools.decode(loginInfo.getUserpwd()));
			}
		}
		closeCursor(c);
		return loginInfo;
	}
	
	/**
	 * Reads every profile without taking the lock, newest add_time first because the descending
	 * flag is true. Returns an empty list when the table is empty.
	 */
	public ArrayList<LoginInfo> findAll()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = queryLoginInfos(db, null, "add_time", true);
		ArrayList<LoginInfo> list = new ArrayList<LoginInfo>();
		if (c!=null && c.moveToFirst())
		{
			do {
				LoginInfo loginInfo = getLoginInfoFromCursor(c);
				if (null != loginInfo){
					loginInfo.setUsername(VpnTools.decode(loginInfo.getUsername()));
					loginInfo.setUserpwd(VpnTools.decode(loginInfo.getUserpwd()));
				}
				list.add(loginInfo);
			} while(c.moveToNext());
		}
		closeCursor(c);
		closeDB(db);
		return list;
	}
	
	/**
	 * Returns each distinct host that has is_save_gatway=1, without taking the lock. With no ORDER
	 * BY, walking backwards from the last row simply reverses SQLite's result order.
	 */
	public ArrayList<String> findHost()
	{
		String[] columns = {"distinct host"};
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query("loginInfo", columns, "is_save_gatway=1", null, null, null, null, null);
		ArrayList<String> list = new ArrayList<String>();
		if (c!=null && c.moveToLast())
		{
			do {				
				String host = c.getString(c.getColumnIndex("host"));
				list.add(host);
			} while(c.moveToPrevious());
		}
		closeCursor(c);
		closeDB(db);
		return list;
	}
	/**
	 * Returns the hosts stored under the given vpnaddr_mask and logs them as one startup line such
	 * as address=a,address=b.
	 */
	public ArrayList<String> findHost(int iSessionId)
	{
		String strLog = "";
		// DISTINCT applies to the host and add_time pair, so a host saved at several add_time
		// values appears once per pair.
		String[] columns = {"distinct host", "add_time"};
		String selection = "vpnaddr_mask=" + iSessionId;
		ArrayList<String> list = new ArrayList<String>();
		Cursor c;
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getReadableDatabase();
			db.beginTransaction();
			c = db.query("loginInfo", columns, selection, null, null, null, "add_time", null); 
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
		}
		// The query sorts by add_time ascending, so walking from the last row back to the first
		// yields the newest first.
		if (c!=null && c.moveToLast())
		{
			do {				
				String host = c.getString(c.getColumnIndex("host"));
				if (TextUtils.isEmpty(strLog)){
					strLog = String.format("address=%s", host);
				}else{
					strLog = String.format("%s,address=%s", strLog, host);
				}
				list.add(host);
			} while(c.moveToPrevious());
		}
		
		closeCursor(c);
		this.mLog.I("[startup] load configuration {" + strLog + "}");
		return list;
	}
	
	/**
	 * Finds one decoded profile by host. When GlobalApp.isOemJtyh() is true, the saved-gateway
	 * filter is skipped and three flags are forced on the result.
	 */
	public LoginInfo findByHost(String host)
	{
		SQLiteDatabase db;
		Cursor c;
		synchronized (LoginInfoDB.mInstance) {
			db = this.getReadableDatabase();
			db.beginTransaction();
			// For the isOemJtyh case, rows count even with is_save_gatway=0; otherwise only
			// gateway-saved rows match.
			if(GlobalApp.isOemJtyh())
			{
				c = queryLoginInfos(db, "host=" + sqlQuote(host), "add_time");
			}
			else
			{
				c = queryLoginInfos(db, "host=" + sqlQuote(host) + " and is_save_gatway=1", "add_time");
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
		}
		LoginInfo loginInfo = null;
		if (c!=null)
		{
			if (c.getCount() > 1)
				Log.w("info", "More than one login with the same host found!");
			if (c.moveToLast()) {
				loginInfo = getLoginInfoFromCursor(c);
				if (null != loginInfo){
					loginInfo.setUsername(VpnTools.decode(loginInfo.getUsername()));
					loginInfo.setUserpwd(VpnTools.decode(loginInfo.getUserpwd()));
				}
			}
			
			// Only logs the add_time of the row just before the chosen one. It has no effect on
			// the result.
			if (c.moveToPrevious())
			{
				String strAddTime = getLoginInfoFromCursor(c).getAdd_time();
				Log.w("info", "previous one addTime=" + strAddTime);
			}
			
		}
		closeCursor(c);
		// Forces gateway and password saving on and auto connect off for the isOemJtyh case,
		// whatever the row stored.
		if(loginInfo != null && GlobalApp.isOemJtyh()){
			loginInfo.set_save_gatway(1);
			loginInfo.set_save_pwd(1);
			loginInfo.set_auto_connect(0);
		}
		return loginInfo;
	}
	
	/**
	 * Finds one decoded profile by host, port and vpnaddr_mask, taking the last row of the
	 * descending add_time order when several match.
	 */
	public LoginInfo findByHostAndPort(String host, int port, int masksessionid)
	{
		String strSaveGatewayPort = "host=" + sqlQuote(host) + " and is_save_gatway=1 and port="+port+" and vpnaddr_mask="+masksessionid+" ";
		String strWherePort = "host=" + sqlQuote(host) + " and port="+port+" and vpnaddr_mask="+masksessionid+" ";
		// Selection uses strWherePort, which has no is_save_gatway condition, so rows match
		// whatever their gateway flag.
		String strWhere=strWherePort;
		Cursor c;
		synchronized (LoginInfoDB.mInstance) {
			SQLiteDatabase db = this.getReadableDatabase();
			db.beginTransaction();
			c = queryLoginInfos(db, strWhere, "add_time");
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
		}
		LoginInfo loginInfo = null;
		if (c!=null)
		{
			if (c.getCount() > 1){
				Log.w("info", "More than one login with the same host found!");
			}
			{
				if(c.moveToLast()){
					loginInfo = getLoginInfoFromCursor(c);
					if (null != loginInfo){
						loginInfo.setUsername(VpnTools.decode(loginInfo.getUsername()));
						loginInfo.setUserpwd(VpnTools.decode(loginInfo.getUserpwd()));
					}
				}
			}
		}
		
		closeCursor(c);
		// Same isOemJtyh flag overrides as findByHost, applied only when a row was found.
		if(loginInfo != null && GlobalApp.isOemJtyh()){
			loginInfo.set_save_gatway(1);
			loginInfo.set_save_pwd(1);
			loginInfo.set_auto_connect(0);
		}
		return loginInfo;
	}
	
	/**
	 * Looks up a decoded profile by host, port, servername, type and certs_type, adding a username
	 * match only when name is non-null. Returns null if nothing matches.
	 */
	public LoginInfo findByField(String host, int port, String servername, int type, String name, int certType)
	{
		
		this.mLog.d("FUNC findByField : "+"host:"+host+" port:"+port+" servername:"+servername + " type:" + type + " name:" + name + " certType:" + certType);
		SQLiteDatabase db;
		Cursor c;
		synchronized (LoginInfoDB.mInstance) {
			db = this.getReadableDatabase();
			db.beginTransaction();
			//如果host port servername type name certsType 字段值没有变化则表示一样 二者相加才是一条独立的记录
			if(name==null)
			{
				 // Without a name, any stored username matches, so several users on one server can
				 // all qualify.
				 c = queryLoginInfos(db, "host = " + sqlQuote(host) + " and port=" + port + " and servername=" + sqlQuote(servername) + "  and type=" + type + "  and certs_type=" + certType +" ", "host");
			}else if(name!=null){
				 // The username column holds encoded text, so a raw name only matches if it equals
				 // that stored form.
				 c = queryLoginInfos(db, "host = " + sqlQuote(host) + " and port=" + port + " and servername=" + sqlQuote(servername) + "  and type=" + type + "  and username=" + sqlQuote(name) + "  and certs_type=" + certType +" ", "host");
		 	}else{
				 c=null;
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
		}
		LoginInfo loginInfo = null;
		if (c!=null)
		{
			if (c.getCount() > 1)
				this.mLog.i("More than one login with the same field found!");
			// All matches share one host, so the host ordering does not rank them; the last row
			// the cursor returns is taken.
			if (c.moveToLast()) {
				
				this.mLog.i("found history login info!");
				loginInfo = getLoginInfoFromCursor(c);
				if (null != loginInfo){
					loginInfo.setUsername(VpnTools.decode(loginInfo.getUsername()));
					loginInfo.setUserpwd(VpnTools.decode(loginInfo.getUserpwd()));
				}
			}
		}else{
			this.mLog.e("NO found history login info!");
		}
		closeCursor(c);
		return loginInfo;
	}
	
	/**
	 * Same lookup as findByField but without servername, for profiles identified by host, port,
	 * type, username and certs_type.
	 */
	public LoginInfo findLocalByField( String host, int port, int type, String name, int certType)
	{
		
		this.mLog.d("FUNC findByField : "+"host:"+host+" port:"+port + " type:" + type + " name:" + name + " certType:" + certType);
		SQLiteDatabase db;
		Cursor c;
		synchronized (LoginInfoDB.mInstance) {
			db = this.getReadableDatabase();
			db.beginTransaction();
			//如果host port type name certsType 字段值没有变化则表示一样 二者相加才是一条独立的记录
			if(name==null)
			{
				 c = queryLoginInfos(db, "host = " + sqlQuote(host) + " and port=" + port + " and type=" + type + "  and certs_type=" + certType +" ", "host");
			}else if(name!=null){
				 // As in findByField, a non-null name is compared against the stored, encoded
				 // username column.
				 c = queryLoginInfos(db, "host = " + sqlQuote(host) + " and port=" + port + " and type=" + type + "  and username=" + sqlQuote(name) + "  and certs_type=" + certType +" ", "host");
		 	}else{
				 c=null;
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			closeDB(db);
		}
		LoginInfo loginInfo = null;
		if (c!=null)
		{
			if (c.getCount() > 1)
				Log.i("info", "More than one login with the same field found!");
			if (c.moveToLast()) {
				
				Log.i("info", "found history login info!");
				loginInfo = getLoginInfoFromCursor(c);
				if (null != loginInfo){
					loginInfo.setUsername(VpnTools.decode(loginInfo.getUsername()));
					loginInfo.setUserpwd(VpnTools.decode(loginInfo.getUserpwd()));
				}
			}
		}else{
			Log.e("info", "NO found history login info!");
		}
		closeCursor(c);
		return loginInfo;
	}
	
	/**
	 * Maps the current cursor row to a new LoginInfo. Its type and vpnaddr_mask stay at
	 * LoginInfo's defaults because queryLoginInfos does not select them. The cursor must include
	 * every column named here, or getColumnIndex yields -1 and the read fails.
	 */
	protected LoginInfo getLoginInfoFromCursor(Cursor c) {
		LoginInfo loginInfo = new LoginInfo();
		// The _id column is read through the loginId alias that queryLoginInfos assigns.
		loginInfo.setId(c.getInt(c.getColumnIndex("loginId")));//获取字段值索引
		loginInfo.setHost(c.getString(c.getColumnIndex("host")));
		loginInfo.setPort(c.getInt(c.getColumnIndex("port")));
		loginInfo.set_save_gatway(c.getInt(c.getColumnIndex("is_save_gatway")));
		loginInfo.set_auto_connect(c.getInt(c.getColumnIndex("is_auto_connect")));
		loginInfo.setCerts_type(c.getInt(c.getColumnIndex("certs_type")));
		loginInfo.setUsername(c.getString(c.getColumnIndex("username")));
		loginInfo.setUserpwd(c.getString(c.getColumnIndex("userpwd")));
		loginInfo.set_auto_login(c.getInt(c.getColumnIndex("is_auto_login")));
		loginInfo.set_save_pwd(c.getInt(c.getColumnIndex("is_save_pwd")));
		loginInfo.setCert_filename(c.getString(c.getColumnIndex("cert_filename")));
		loginInfo.setIs_cert_use_pwd(c.getInt(c.getColumnIndex("is_cert_use_pwd")));
		loginInfo.setServername(c.getString(c.getColumnIndex("servername")));
		loginInfo.setAdd_time(c.getString(c.getColumnIndex("add_time")));
		return loginInfo;
	}
	/**
	 * Builds a SELECT over the profile columns with an optional WHERE and ORDER BY, and runs it as
	 * raw SQL. The ordering is always descending.
	 */
	protected Cursor queryLoginInfos(SQLiteDatabase db, String selection, String orderBy)
	{
		ArrayList<String> cols = new ArrayList<String>(10);
		// The alias loginId is what getLoginInfoFromCursor looks up.
		cols.add("loginInfo._id loginId");
		cols.add("host");
		cols.add("port");
		cols.add("is_save_gatway");
		cols.add("is_auto_connect");
		cols.add("certs_type");
		cols.add("username");
		cols.add("userpwd");
		cols.add("is_auto_login");
		cols.add("is_save_pwd");
		cols.add("cert_filename");
		cols.add("is_cert_use_pwd");
		cols.add("servername");
		cols.add("add_time");
		String sql = SQLiteQueryBuilder.buildQueryString(false, "loginInfo", cols.toArray(new String[cols.size()]), selection, null,null, orderBy, null);//order by field[asc|desc] 如，order by "_id" desc
		// Appending desc relies on orderBy being set, so that the built string ends with the ORDER
		// BY column.
		return db.rawQuery(sql+" desc", null);
	}
	/**
	 * Same query as the three-argument version, but the caller chooses between ascending (SQLite's
	 * default) and descending order.
	 */
	protected Cursor queryLoginInfos(SQLiteDatabase db, String selection, String orderBy, boolean descending)
	{
		ArrayList<String> cols = new ArrayList<String>(10);
		cols.add("loginInfo._id loginId");
		cols.add("host");
		cols.add("port");
		cols.add("is_save_gatway");
		cols.add("is_auto_connect");
		cols.add("certs_type");
		cols.add("username");
		cols.add("userpwd");
		cols.add("is_auto_login");
		cols.add("is_save_pwd");
		cols.add("cert_filename");
		cols.add("is_cert_use_pwd");
		cols.add("servername");
		cols.add("add_time");
		String sql = SQLiteQueryBuilder.buildQueryString(false, "loginInfo", cols.toArray(new String[cols.size()]), selection, null,null, orderBy, null);
		return db.rawQuery(descending ? sql + " desc" : sql,null);
	}
	
}
