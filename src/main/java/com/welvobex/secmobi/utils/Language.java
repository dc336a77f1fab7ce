/*
 * Keeps the app's display locale in static state: initLocale loads the saved language code from a
 * private SharedPreferences file named after the package and falls back to the phone's locale,
 * setLocale applies that locale to a Context, isEnglish tests it, and switchLocale toggles and
 * saves it. initLocale must run first, since the other methods read locale_display and sp, which
 * start null. switchLocale changes only the static value and the stored preference, so a context
 * keeps its old locale until setLocale is applied to it again.
 */
package com.welvobex.secmobi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

/**
 * Holds the app-wide display locale. initLocale must run before setLocale, isEnglish or
 * switchLocale, because they read locale_display and sp, which start out null.
 */
public class Language {
	private static final String TAG = "Language";
	private static Locale locale_phone; // 手机设置的语言
	public static Locale locale_display; // 显示的语言
	
	private static SharedPreferences sp = null; // 存储用户设置的App显示语言
	private static final String LANGUAGE_KEY = "language_key"; // SharedPreferences 的key
	
    /**
     * On API 24 and above it sets the locale on the configuration and returns a new configuration
     * context, so callers must use the returned context; on older versions it updates the shared
     * Resources in place and returns the same context.
     */
    public static Context setLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Log.d(TAG, "setLocale to " + locale_display.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale_display);
            return context.createConfigurationContext(configuration);
        }
        
        // 系统提供的接口，还有诡异的全局调用
    	Resources resources = context.getResources();
        configuration.locale = locale_display;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * On API 24 and above the first entry of the locale list is the phone's preferred locale.
     */
    private static Locale getPhoneLocale(Context context) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }
    
    /**
     * 判断当前显示的语言是否不是简体中文
     */
    public static boolean isEnglish() {
    	// Compares only the language code, so zh_TW gives false while fr or en gives true.
    	if(!locale_display.getLanguage().equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getLanguage()))
    		return true;
    	else
    		return false;
    }
    

    /**
     * 初始化：获取系统当前语言
     */
    public static void initLocale(Context context) {
    	String pref_name = context.getPackageName() + ".language_db";
    	sp = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
    	String language = sp.getString(LANGUAGE_KEY, ""); // 字符串默认值为空
    	
    	locale_phone = getPhoneLocale(context);
    	// A saved value "en" gives locale text "en" and is kept; when nothing was saved the locale
    	// text is shorter than two characters and the check below puts the phone locale in its
    	// place.
    	locale_display = new Locale(language); // 若用户未设置过, display=phone
    	
    	// 若用户未设置过语言，则使用系统默认的设置
    	if(locale_display.toString().length() < 2)
    		locale_display = locale_phone;
    	
    	Log.d(TAG, "SharedPreferences name ["+pref_name+"]. phone Locale is " + locale_phone.toString() + ", user Locale is " + locale_display.toString());
    }
    
    /**
     * 根据系统语言，切换程序语言
     */
    public static void switchLocale(Context context) {
     
    	// Chinese display switches to English and any other display switches back to the phone
    	// locale, so display en with phone zh_CN yields zh_CN and "zh" is stored; only the
    	// language code is saved, so the country part is lost at the next initLocale.
    	Locale locale_new;
        //若当前使用语言为中文，则点击按钮切换为英语；否则切换为手机设置的语言
        if(locale_display.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
            locale_new = Locale.ENGLISH;
        } else {
        	locale_new = locale_phone;
        }
        //保存语言设置到配置文件
        sp.edit().putString(LANGUAGE_KEY, locale_new.getLanguage()).commit();
        
        Toast.makeText(context, "language set to " + locale_new.toString(), Toast.LENGTH_SHORT).show();
		Log.d(TAG, "switchLoacle from " + locale_display.toString() + " to " +locale_new.toString());
		locale_display = locale_new;
    }
}
