/*
 * Shows a list of strings passed in the intent and returns the one the user taps.
 * ChangePassActivity starts it with where set to "chg_passwd" and a bundle holding its auth server
 * labels. Tapping a row returns that text under "selectedAuthServer" with result code 8, while the
 * return icon finishes with RESULT_OK and no selection.
 */
package com.welvobex.secmobi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.esg360.vpnclient.R;

import java.util.ArrayList;
import java.util.List;

public class ItemListActivity extends Activity {
	
	private static final String LOG = "ItemListActivity";
	/**
	 * The adapter reads this field on every call, so replacing it in getDatas takes effect when
	 * the list first draws.
	 */
	private List<String> itemList = null;
	private ItemListBaseAdapter adapter = null;
	private ListView listView = null;
	private ImageView imgReturn = null;
	private TextView titleText = null;
	private String where = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.listview_item_list);
		
		itemList = new ArrayList<String>();
		imgReturn = (ImageView) findViewById(R.id.img_return);
		
		imgReturn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// RESULT_OK carries no selection, so the caller keeps its current choice.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.certserver_title);
		
		listView = (ListView) findViewById(R.id.item_list);
		adapter = new ItemListBaseAdapter();
		listView.setAdapter(adapter);
		// Runs after the adapter is set but still inside onCreate, before the list is drawn.
		getDatas();
	}
	
	private void getDatas() {
		Intent intent = getIntent();
		where = intent.getStringExtra("where");
		Log.d(LOG, "get data from "+where);
		
		Bundle bundle = intent.getBundleExtra("bundle");
		// Without a bundle there is nothing to show, so the screen closes at once.
		if(bundle == null){
			Log.e(LOG, "get bundle is null");
			finish();
			return;
		}
		
		// Only the "chg_passwd" source fills the list; any other value leaves it empty.
		if(where.equalsIgnoreCase("chg_passwd")){
			itemList = (List<String>) bundle.get("authServer");
		}
	}

	private class ItemListBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.listview_item, null);
			
			TextView itemTextView = (TextView) layout.findViewById(R.id.item_one);
			itemTextView.setText(itemList.get(position));
			itemTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String selectedItem = ((TextView)v).getText().toString();
					Log.e(LOG, "select "+selectedItem);
					// For other sources no result is set, so the caller gets the default
					// RESULT_CANCELED.
					if(where.equalsIgnoreCase("chg_passwd")){
						Intent intent = new Intent();
						intent.putExtra("selectedAuthServer", selectedItem);
						setResult(8, intent);
					}
					finish();
					
				}
			});
			return layout;
		}
	}


}
