/*
 * reload() reads every row from DownloadDB sorted by add time and swaps it into the adapter. A
 * local-broadcast receiver for SPDownloadManager.BROADCAST calls reload, so state changes made by
 * the download side show up here. Row buttons only call SPDownloadManager and wait for that
 * broadcast to refresh the row; Delete reloads at once. Each getView rebinds text, progress and
 * both click listeners from the current list.
 */
package com.welvobex.secmobi.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.development.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download list: every row of the download table, newest first, with its progress and state.
 * The row button starts a queued download, pauses a running one, resumes a paused, cancelled or
 * failed one, or opens a finished file; Delete removes the row and its file. The list reloads on
 * each download broadcast.
 */
public class UserDownListActivity extends Activity {

	/**
	 * Replaced as a whole on each reload rather than changed in place. The adapter always reads
	 * the current field.
	 */
	private List<DownItem> items = new ArrayList<DownItem>();
	private BaseAdapter adapter;

	/**
	 * Any broadcast with this action reloads the whole table. LocalBroadcastManager delivers on
	 * the main thread, so the list can be touched here.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Language.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_down_list);
		findViewById(R.id.downlist_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Uses the database row id as the list item id.
				return items.get(position).id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused as they are. This works because bindRow sets every view
				// and listener again, so nothing stale from an earlier row remains.
				if (convertView == null) {
					convertView = View.inflate(UserDownListActivity.this, R.layout.item_user_down, null);
				}
				bindRow(convertView, items.get(position));
				return convertView;
			}
		};
		ListView list = (ListView) findViewById(R.id.downlist_list);
		list.setEmptyView(findViewById(R.id.downlist_empty));
		list.setAdapter(adapter);
		// Registered here and removed in onDestroy, so updates keep arriving while the screen is
		// stopped but still alive.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(SPDownloadManager.BROADCAST));
		reload();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void reload() {
		// "1=1" gives queryAll a valid WHERE clause, so the ORDER BY can follow it; newest rows
		// come first.
		items = new DownloadDB(this).queryAll("1=1 ORDER BY `downtime` DESC");
		adapter.notifyDataSetChanged();
	}

	private void bindRow(View row, final DownItem item) {
		((TextView) row.findViewById(R.id.down_item_name)).setText(item.name);
		((ProgressBar) row.findViewById(R.id.down_item_progress)).setProgress(item.downstat == 11 ? 100 : Math.max(0, item.progress));
		TextView state = (TextView) row.findViewById(R.id.down_item_state);
		Button action = (Button) row.findViewById(R.id.down_item_action);
		switch (item.downstat) {
		case 0:
			state.setText(R.string.scr_down_queued);
			action.setText(R.string.scr_down_start);
			break;
		case 1:
			state.setText(R.string.scr_down_running);
			action.setText(R.string.scr_down_pause);
			break;
		case 11:
			state.setText(R.string.scr_down_done);
			action.setText(R.string.scr_down_open);
			break;
		default:
			// State 2 shows paused and 3 cancelled; 4 and any other unknown value show failed. All
			// of them offer resume.
			state.setText(item.downstat == 2 ? R.string.scr_down_paused : item.downstat == 3 ? R.string.scr_down_cancelled : R.string.scr_down_failed);
			action.setText(R.string.scr_down_resume);
			break;
		}
		// The listener captures the row's item as of the last reload, so the action follows that
		// state even if the download has moved on since.
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.downstat == 0) {
					SPDownloadManager.startDownloadService(UserDownListActivity.this);
				} else if (item.downstat == 1) {
					SPDownloadManager.pauseDownload(UserDownListActivity.this, item.id);
				} else if (item.downstat == 11) {
					open(item);
				} else {
					SPDownloadManager.resumeDownload(UserDownListActivity.this, item.id);
				}
			}
		});
		row.findViewById(R.id.down_item_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SPDownloadManager.delete(UserDownListActivity.this, item.id, true);
				// Reloads at once so the row disappears without waiting for a broadcast.
				reload();
			}
		});
	}

	private void open(DownItem item) {
		try {
			File file = new File(item.path_local);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(getApplicationContext(), "com.esg360.vpnclient.fileProvider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(file);
			}
			// The MIME type is taken from the URI string, so the viewer is chosen by the file's
			// name.
			intent.setDataAndType(uri, Util.getMimeType(uri.toString()));
			startActivity(intent);
		} catch (Exception e) {
			// Any failure, such as an empty path, a path outside the provider's roots or no app
			// able to open the type, shows a toast instead.
			Toast.makeText(this, R.string.scr_down_open_fail, Toast.LENGTH_SHORT).show();
		}
	}
}
