/*
 * Flattens an XML document into a map from element name to trimmed text, then copies the known
 * keys into a VersionInfo or returns the version name. Both public methods return null when
 * parsing throws, and absent keys leave strings null and numbers 0.
 */
package com.welvobex.sslvpn.development.utils;

import android.util.Xml;

import com.welvobex.sslvpn.development.model.VersionInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the gateway's version files under /download/mobile/software/. Each value is the text of
 * an element of the root, e.g.
 * &lt;update&gt;&lt;versionCode&gt;758&lt;/versionCode&gt;&lt;isUpdate&gt;1&lt;/isUpdate&gt;
 * &lt;apkName&gt;client.apk&lt;/apkName&gt;&lt;updateMessage&gt;(Base64)&lt;/updateMessage&gt;
 * &lt;packageName&gt;...&lt;/packageName&gt;&lt;versionName&gt;...&lt;/versionName&gt;&lt;/update&gt;
 */
public class XMLParserUtil {

	/** Reads the stream when it is not null, else the text. */
	public static VersionInfo getUpdateInfo(InputStream is, String xml) {
		Map<String, String> map = parse(is, xml);
		if (map == null) {
			return null;
		}
		VersionInfo info = new VersionInfo();
		// Missing or non-numeric values become 0, e.g. an absent isUpdate yields 0.
		info.setVersionCode(toInt(map.get("versionCode")));
		info.setIsUpdate(toInt(map.get("isUpdate")));
		info.setApkName(map.get("apkName"));
		info.setUpdateMessage(map.get("updateMessage"));
		info.package_name_gateway = map.get("packageName");
		return info;
	}

	public static String getUpdateName(InputStream is) {
		Map<String, String> map = parse(is, null);
		return map == null ? null : map.get("versionName");
	}

	/**
	 * Keeps the latest open tag: text inside it is stored under that name, and a closing tag
	 * clears it, so whitespace between elements is dropped. When an element name repeats, the map
	 * keeps its last text.
	 */
	private static Map<String, String> parse(InputStream is, String xml) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			if (is != null) {
				// A null stream selects the string; when both are null, StringReader throws and
				// parse returns null.
				parser.setInput(is, "UTF-8");
			} else {
				parser.setInput(new StringReader(xml));
			}
			Map<String, String> map = new HashMap<String, String>();
			String tag = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.TEXT && tag != null) {
					map.put(tag, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					tag = null;
				}
				event = parser.next();
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int toInt(String value) {
		try {
			// A null value throws inside the try and so also yields 0.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
