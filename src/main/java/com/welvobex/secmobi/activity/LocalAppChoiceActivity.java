/*
 * Shows a grid of local apps through LocalAppGridView. When the save icon is tapped, it rewrites
 * the "local_app" preferences so they hold one true entry per checked package name, then closes.
 */
package com.welvobex.secmobi.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.model.LocalAppGridView;

import java.util.Map;

public class LocalAppChoiceActivity extends Activity {
	private static final String LOG = "LocalAppChoiceActivity";
	GridView gView;
	
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	private LocalAppGridView appGridView; 
	private Map<String, Boolean> appChecked = null;
	private TextView title;
	private ImageView imgSave = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_local_app_choice);
		
		imgSave = (ImageView) findViewById(R.id.img_title_right);
		imgSave.setVisibility(View.VISIBLE);
		imgSave.setImageResource(R.drawable.icon_save);
		imgSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				add_app_display();
				
			}
		});
		
		title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.title_local_app);
		
		gView = (GridView) findViewById(R.id.local_app_gView);
		
		// The same preferences object is handed to LocalAppGridView and rewritten by
		// add_app_display.
		sp = getSharedPreferences("local_app", MODE_PRIVATE);
		editor = sp.edit();
		
		appGridView = new LocalAppGridView(null, gView, getApplicationContext(), sp, false);
		
	}
	
	/**
	 * Example: with three apps of which two are checked, the preferences end up with exactly two
	 * keys, both true; unchecked apps leave no key at all.
	 */
	private void add_app_display(){
		// The clear is committed on its own first, so if nothing is checked the preferences end up
		// empty even though the second commit is skipped.
		editor.clear();
		editor.commit();
		
		String packageName = null;
		boolean selectedState = false;
		int count = 0;
		appChecked = appGridView.getAppListMap();
		
		for (Map.Entry<String, Boolean> entry : appChecked.entrySet()) {
			packageName = entry.getKey();
			selectedState = entry.getValue();
			if(selectedState){
				editor.putBoolean(packageName, selectedState);
				count++;
			}
		}
		if(count != 0){
			editor.commit();
		}
		
		Log.e(LOG, "saved "+count+" apps check status.");
		finish();
	}
	
}
