/*
 * Caches service icons as PNG blobs in a one-table SQLite database and tracks whether the
 * gateway's icon configuration text has changed. getInstance hands out one helper per process,
 * built on the application context. compareIconConfig fetches the remote text, through
 * getInputStreamByUrl and getIconConfigString or through SPHttpClient when GlobalApp.isOemGM() is
 * true, and compares it with the copy saved in the "icon_config" preferences. addBitmap and
 * queryImage store and read images by name.
 */
package com.welvobex.secmobi.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.secure.comm.net.SPHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ServiceImageDB extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static final String LOG = "ServiceImageDB";
	private static final String TABLE_NAME = "service_image";
	private static final String IMAGE_NAME = "image_name";
	private static final String IMAGE_RESOURCE = "image_resource";
	private static final String ICON_CONFIG_FILE = "icon_config";
	private static final String ICON_CONFIG_VALUE = "icon_config_value";
	private SharedPreferences sharedP;
	private SharedPreferences.Editor editor;

	private static ServiceImageDB mInstance = null;
	public static synchronized ServiceImageDB getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new ServiceImageDB(context.getApplicationContext(), null, null, 0);
		}
		return mInstance;
	}
	/**
	 * The database file is named by TABLE_NAME and versioned by VERSION; the name and version
	 * arguments have no effect.
	 */
	public ServiceImageDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, TABLE_NAME, factory, VERSION);	
		this.sharedP = context.getSharedPreferences(ICON_CONFIG_FILE, Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or unique constraint; addBitmap's lookup is what keeps names from
		// repeating.
		String sql = "create table " + TABLE_NAME + " (" + IMAGE_NAME + " TEXT, " + IMAGE_RESOURCE + " BLOB);";
		Log.d(LOG,"create table " + TABLE_NAME + ".db => " + sql);
		try {
			db.execSQL(sql);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@SuppressLint("DefaultLocale")
	public InputStream getInputStreamByUrl(String iconurl){
        InputStream inputstream = null;
        
        try{
        	Log.e(LOG, "icon url is " + iconurl);
            URL href = new URL(iconurl);
            HttpsRequestUtils.setDefaultSslFactory();

            HttpURLConnection urlconn = null;
            HttpsURLConnection urlconns = null;
            if(href.getProtocol().toLowerCase().equals("https")){
                urlconns = (HttpsURLConnection) href.openConnection();
                urlconns.setHostnameVerifier(HttpsRequestUtils.HOSTNAME_VERIFIER);
            }else{
                urlconn = (HttpURLConnection) href.openConnection();
            }
            urlconn = (HttpURLConnection) href.openConnection();
            inputstream = urlconn.getInputStream();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return inputstream;
    }
	
	/**
	 * Decodes as GBK and ends every line with "\n", so "a\r\nb" gives "a\nb\n" and an empty stream
	 * gives "". The stream is not closed here, and a read error returns the text read so far.
	 */
	public static String getIconConfigString(InputStream inputstream){
        InputStreamReader inputstreamreader = null;
        try{
            inputstreamreader = new InputStreamReader(inputstream,"gbk");
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
        }
        BufferedReader buffreader = new BufferedReader(inputstreamreader);
        String line = "";
        StringBuffer stringbuffer = new StringBuffer("");
        try{
            while((line = buffreader.readLine()) != null){
                stringbuffer.append(line);
                stringbuffer.append("\n");
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
        return stringbuffer.toString();
    }
	
	/**
	 * Returns -1 when the non-GM fetch fails, 1 when the remote text differs and has been saved,
	 * and 0 when it matches.
	 */
	public int compareIconConfig(String url){
	    InputStream is = null;
        String icon_config_remote = null;
        if(!GlobalApp.isOemGM()){
        	is = getInputStreamByUrl(url);
            if(is == null){
            	Log.e(LOG,"getInputStreamByUrl error\n");
                return -1;
            }
            icon_config_remote = getIconConfigString(is);
        } else {
        	Log.d(LOG,"oem gm get ServiceImageConfig url is "+ url);
        	icon_config_remote = SPHttpClient.getPage(url);
        }
        // With nothing saved yet the local value is "null", so the first call returns 1 unless the
        // remote text is that word.
        String icon_config_local = this.sharedP.getString(ICON_CONFIG_VALUE, "null");

        Log.d(LOG,"icon config_local is " + icon_config_local + "\n" + "icon config_remote is " + icon_config_remote);
        int ret;
        // Both sides are trimmed, so the trailing newline from getIconConfigString does not count
        // as a change.
        if(icon_config_local.trim().compareTo(icon_config_remote.trim()) != 0){
            // local and remote config differ, so the gateway config file has changed
            Log.d(LOG, "gateway icon config file is changed");
            this.editor = this.sharedP.edit();
            this.editor.remove(ICON_CONFIG_VALUE);
            this.editor.putString(ICON_CONFIG_VALUE, icon_config_remote);
            this.editor.commit();
            ret = 1;
        } else {
            Log.d(LOG, "gateway icon config file is not changed");
            ret = 0;
        }
        if(is != null){
            try{
                is.close();
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
        return ret;
    }
	
	/**
	 * Returns 0 when the name already exists; otherwise it returns the new row id, or -1 if the
	 * insert fails. Being synchronized keeps the lookup and the insert together against other
	 * addBitmap calls.
	 */
	public synchronized long addBitmap(String name, Bitmap bitmap) {
		if(queryImage(name) != null) {
			Log.e(LOG, name + " already added in database");
			return 0;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues content = new ContentValues();
		content.put(IMAGE_NAME, name);
		content.put(IMAGE_RESOURCE, convertBitmap2Byte(bitmap));
		
		return db.insert(TABLE_NAME, null, content);
	}

	/**
	 * Clears only the images; the saved icon configuration stays, so compareIconConfig keeps
	 * reporting no change.
	 */
	public void deleteAll() {
		String sql = "delete from " + TABLE_NAME + ";";
		Log.d(LOG,"clean table " + sql);
		getWritableDatabase().execSQL(sql);
	}
	
	/**
	 * Reads the first matching row and decodes it at half width and height, so a 200x100 image
	 * comes back as 100x50. Returns null when there is no row, when decoding fails or on any
	 * exception.
	 */
	public Bitmap queryImage(String name) {  
        SQLiteDatabase db = getReadableDatabase();
	    String sql = "select * from " + TABLE_NAME + " where image_name=?";
	    String[] params = { name };	
		
	    try {
		    Cursor cursor = db.rawQuery(sql, params);
		    if ((cursor != null) && (cursor.getCount() > 0)) {
		    	if(cursor.moveToFirst()) {
		    		byte[] data = cursor.getBlob(cursor.getColumnIndex(IMAGE_RESOURCE));
		    		cursor.close();
		            BitmapFactory.Options opt = new BitmapFactory.Options();
		            opt.inSampleSize = 2;
		            return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		    	}
		    }	    
		    if(cursor != null) {
		    	cursor.close();
		    }
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    }

	    return null;
    }

	public byte[] convertBitmap2Byte(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * VERSION stays 1, so this is not called.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
