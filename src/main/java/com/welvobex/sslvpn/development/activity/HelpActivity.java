/*
 * Shows a static help layout and closes when the back control is tapped; it sets no result for the
 * caller, so the caller sees RESULT_CANCELED.
 */
package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.utils.Language;

/**
 * Help page of the login screen: how to sign in.
 */
public class HelpActivity extends Activity {

	@Override
	protected void attachBaseContext(Context newBase) {
		// The context from Language.setLocale is wrapped in before the activity attaches, so the
		// layout and strings set up in onCreate are resolved through it.
		super.attachBaseContext(Language.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		findViewById(R.id.help_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
