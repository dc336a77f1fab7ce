/*
 * Walks res/xml/errcode.xml with a pull parser and returns the msg of the first error tag whose
 * code matches. No match, or a parse error, yields the unknown-error string with the code in hex.
 */
package com.welvobex.sslvpn.development.tool;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.esg360.vpnclient.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * Looks up the message of a gateway result code in res/xml/errcode.xml
 * (&lt;error code="0x..." msg="..."/&gt;).
 */
public class XmlOperate {

	public static CharSequence getXmlData(Context context, int code) {
		XmlResourceParser parser = context.getResources().getXml(R.xml.errcode);
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && "error".equals(parser.getName())
						&& Long.decode(parser.getAttributeValue(null, "code")).intValue() == code) {
					return parser.getAttributeValue(null, "msg");
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
		return context.getString(R.string.err_unknown, "0x" + Integer.toHexString(code));
	}
}
