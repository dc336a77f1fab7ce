/*
 * Reads and writes the fields of a binary message buffer: four-byte integers, and strings or JSON
 * texts stored as a big-endian length followed by their bytes, padded up to the next multiple of
 * four. The writers take a start offset and return the offset just past the padding, so calls can
 * chain one field after another. getStringData hands the next offset back inside HelpData, but
 * getJsonData returns only the object and leaves advancing to the caller. readReply pulls one
 * framed reply off a stream using the same integer format, and all methods are static with no
 * shared state.
 */
package com.welvobex.sslvpn.development.tool;

import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

//辅助类
public class HelpClass {
	    //整型转换为byte数组
    public static void intToBytes(int value, byte[] bytes, int offset)
    {
        //高字节序法
        //在tcp发送的时候有顺序问题 接收的时候也会有顺序问题
        bytes[offset + 3] = (byte) (value & 0xFF);//低八位
        // Most significant byte goes to the lowest index: 0x01020304 becomes 01 02 03 04 from
        // offset on, so bytes[offset..offset+3] must exist.
        bytes[offset + 2] = (byte) ((value >> 8) & 0xFF);
        bytes[offset + 1] = (byte) ((value >> 16) & 0xFF);
        bytes[offset + 0] = (byte) ((value >> 24) & 0xFF);//高八位
    }
 
    //byte数组转换为整型
    public static int bytesToInt(byte[] bytes, int offset)
    {
        // Inverse of intToBytes: 01 02 03 04 reads back as 0x01020304; the 0xFF masks stop bytes
        // above 0x7F from sign-extending.
        int value = 0;
        //高字节序法
        value = bytes[offset + 3] & 0xFF;
        value |= (bytes[offset + 2] & 0xFF) << 8;
        value |= (bytes[offset + 1] & 0xFF) << 16;
        value |= (bytes[offset + 0] & 0xFF) << 24;
        return value;
    }
 
    // One gateway reply into buf: its 8-byte header (tag, length), then as many bytes as the length
    // says. A closed or short reply throws EOFException.
    public static void readReply(InputStream in, byte[] buf) throws IOException
    {
        // DataInputStream adds no buffer of its own, so the stream stops exactly at the end of
        // this reply and the next read begins at the following one.
        DataInputStream data = new DataInputStream(in);
        data.readFully(buf, 0, 8);
        // buf must hold 8 plus the length taken from bytes 4..7, or readFully throws
        // IndexOutOfBoundsException.
        data.readFully(buf, 8, bytesToInt(buf, 4));
    }
 
    //低字节序法	
    public static int bytesToIntEx(byte[] bytes, int offset)
    {
        // Least significant byte first: 04 03 02 01 gives 0x01020304.
        int value = 0;
        //低字节序法
        value = bytes[offset + 0] & 0xFF;
        value |= (bytes[offset + 1]&0xFF) << 8;
        value |= (bytes[offset + 2]&0xFF) << 16;
        value |= (bytes[offset + 3]&0xFF) << 24;
        return value;
    }
    
    public static HelpData getStringData(byte[] bytes, int offset){
    	byte[] tmp;
    	try{
    		int len = bytesToInt(bytes, offset);
    		offset += 4;
    		tmp = new byte[len];
    		System.arraycopy(bytes, offset, tmp, 0, len);
    		HelpData helpData = new HelpData();
    		// Decodes with the platform default charset, unlike the UTF-8 that getJsonData,
    		// setStringData and setJsonData use.
    		helpData.setInfo(new String(tmp));
    		// Skips to the next multiple of four: len 5 read at offset 0 ends at 0 + 4 + 8 = 12.
    		if(len % 4 == 0){
    			offset += len;
    		}else{
    			offset += (len / 4 + 1) * 4;
    		}
    		helpData.setOffset(offset);
    		return helpData;
    	}catch(Exception e){
    	}
    	// Any failure, such as a length that runs past the buffer end, gives a new HelpData with
    	// neither info nor offset set.
    	return new HelpData();
    }
    //get json data
    public static JSONObject getJsonData(byte[] bytes, int offset){
    	JSONObject result = null;
    	byte[] tmp;
    	try{
    		// Same layout as getStringData, but the padded next offset is not returned, so callers
    		// must advance by 4 plus len rounded up to four.
    		int len = bytesToInt(bytes, offset);
    		Log.d("jsondebug", "json long : " + len);
    		offset += 4;
    		tmp = new byte[len];
    		System.arraycopy(bytes, offset, tmp, 0, len);
    		String text = new String(tmp, "UTF-8");
    		// Empty text, a JSON value that is not an object (the cast throws) or a parse error
    		// all end with null.
    		if(!TextUtils.isEmpty(text))
    			result = (JSONObject)new JSONTokener(text).nextValue();
    	}catch(Exception e){
    		Log.e("jsondebug", "getJsonData error:"+e.toString());
    		e.printStackTrace();
    	}
    	return result;
    }
 
 static void saveStringToSDcard(String s){
	 try{
		 // Each call replaces the whole file with s; a failure is only printed.
		 FileWriter fWriter = new FileWriter("/storage/emulated/0/jsondata.txt");
		 fWriter.flush();
		 fWriter.write(s);
		 fWriter.close();
	 }catch(Exception e){
		 e.printStackTrace();
	 }
 }
    
    public static int setStringData(byte[] bytes, int offset, String s){
    	byte[] tmp = new byte[2048];
    	try {
    		tmp = s.getBytes("UTF-8");
		} catch (Exception e) {
	    	Log.d("setStringData", "setStringData ERROR："+e.toString());
	    	e.printStackTrace();
	    }
    	int len = tmp.length;
    	HelpClass.intToBytes(len, bytes, offset);
		offset += 4;
		// An empty string writes just a zero length and returns offset + 4.
		if(len == 0)
			return offset;
		System.arraycopy(tmp, 0, bytes, offset, len);
		// Padding bytes are skipped, not written, so they keep whatever the buffer already held;
		// "abcde" written at 0 returns 12.
		if(len % 4 == 0){
			offset += len;
		}else{
			offset += (len / 4 + 1) * 4;
		}
		return offset;
    }
    
    //修改json
    public static int setJsonData(byte[] bytes, int offset, JSONObject json){
    	byte[] tmp = null;
    	try {
    		// toString() gives compact JSON that getJsonData reads back; {} is 2 bytes, so the
    		// call returns offset + 8.
    		tmp = json.toString().getBytes("UTF-8");
		} catch (Exception e) {
	    	Log.d("jsondebug", "update json ERROR："+e.toString());
	    }
    	int len = tmp.length;
    	HelpClass.intToBytes(len, bytes, offset);
		offset += 4;
		System.arraycopy(tmp, 0, bytes, offset, len);
		if(len % 4 == 0){
			offset += len;
		}else{
			offset += (len / 4 + 1) * 4;
		}
		return offset;
    }
    
    //将整型转换为ip格式
    public static String intToIp(int i) 
	{
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}
    
    public static String byte2hex(byte[] b){
    	String tmp = "";
    	for(int i = 0; i < b.length; i++){
    		// Each byte becomes two lowercase hex digits after a space: {0x0A, (byte)0xFF} gives "
    		// 0a ff" with a leading space, and an empty array gives an empty string.
    		String hex = Integer.toHexString(b[i] & 0xFF);
    		if(hex.length() == 1)
    			hex = "0" + hex;
    		tmp += " " + hex;
    	}
    	return tmp;
    }
    
    //构造函数私有化
	private HelpClass(){}
}
