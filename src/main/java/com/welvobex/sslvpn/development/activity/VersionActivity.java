/*
 * Shows the installed package's version name and version code in one formatted string and closes
 * when back is tapped.
 */
package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.utils.Language;

/**
 * About page: the application name and the installed version name and code.
 */
public class VersionActivity extends Activity {

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Language.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		findViewById(R.id.version_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView version = (TextView) findViewById(R.id.version_text);
		try {
			// Flag value 0 asks only for basic package info, which already includes versionName
			// and versionCode.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version.setText(getString(R.string.scr_version_fmt, info.versionName, info.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package manager cannot find this package, the text is left empty instead of
			// showing part of the format string.
			version.setText("");
		}
	}
}
