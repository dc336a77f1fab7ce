/*
 * Lets the user pick one of three resolution values and saves the choice as soon as a radio button
 * changes, with no separate save step. VALUES and IDS are parallel arrays: index i pairs a stored
 * string with its radio button. The pairing is used both to check the stored button on open and to
 * map a newly checked button back to its string.
 */
package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.utils.Language;

/**
 * Local remote-desktop settings: the session resolution, stored in prefs
 * com.welvobex.sslvpn_preferences under bookmark.resolution (fitscreen, fitscreen_land or
 * fitscreen_port), which the service list reads when it starts a session.
 */
public class RDPLocalSetting extends Activity {

	/**
	 * Both arrays must keep the same length and order, so adding a resolution means adding one
	 * entry to each at the same index.
	 */
	private static final String[] VALUES = { "fitscreen", "fitscreen_land", "fitscreen_port" };
	private static final int[] IDS = { R.id.rdp_res_fitscreen, R.id.rdp_res_land, R.id.rdp_res_port };

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Language.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rdp_local_setting);
		findViewById(R.id.rdp_setting_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final SharedPreferences sp = getSharedPreferences("com.welvobex.sslvpn_preferences", Context.MODE_PRIVATE);
		// With nothing stored, "fitscreen" is assumed. A stored string not in VALUES leaves every
		// button unchecked.
		String resolution = sp.getString("bookmark.resolution", "fitscreen");
		RadioGroup group = (RadioGroup) findViewById(R.id.rdp_resolution_group);
		for (int i = 0; i < VALUES.length; i++) {
			if (VALUES[i].equals(resolution)) {
				group.check(IDS[i]);
			}
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checkedId of -1, as sent when the group is cleared, matches no entry and saves
				// nothing. commit writes the preference synchronously.
				for (int i = 0; i < IDS.length; i++) {
					if (IDS[i] == checkedId) {
						sp.edit().putString("bookmark.resolution", VALUES[i]).commit();
					}
				}
			}
		});
	}
}
