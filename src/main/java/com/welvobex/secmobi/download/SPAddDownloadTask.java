package com.welvobex.secmobi.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URLDecoder;

/**
 * Puts a url in the download queue (execute(1) also starts the download service, execute(0) only
 * queues it). A url that is already queued or running is not added twice; a paused or failed one is
 * queued again; a finished one is downloaded again as a new row.
 */
public class SPAddDownloadTask extends AsyncTask<Integer, Void, DownItem> {

	public interface OnAddListener {
		void onAdded(DownItem item);
	}

	private Context mContext;
	private String mUrl;
	private OnAddListener mListener;

	public SPAddDownloadTask(Context context, String url, OnAddListener listener) {
		mContext = context;
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected DownItem doInBackground(Integer... params) {
		DownloadDB db = new DownloadDB(mContext);
		DownItem item = db.queryDownByUrl(mUrl, 1);
		if (item == null || item.downstat == 11) {
			item = new DownItem();
			item.url = mUrl;
			item.url_media = mUrl;
			item.name = nameOfUrl(mUrl);
			item.path_local = ""; // 开始下载时才创建文件
			item.downtime = System.currentTimeMillis();
			item.playtime = (int) (item.downtime / 1000);
			db.insert(item);
			SPDownloadManager.sendBroadcast(mContext, SPDownloadManager.ACTION_ADD, item.id, item);
		} else if (item.downstat != 0 && item.downstat != 1) {
			SPDownloadManager.updateProgressOrState(mContext, item.name, item.id, -1, 0, "");
			item.downstat = 0;
		}
		if (params.length > 0 && params[0] == 1) {
			SPDownloadManager.startDownloadService(mContext);
		}
		return item;
	}

	@Override
	protected void onPostExecute(DownItem item) {
		if (mListener != null) {
			mListener.onAdded(item);
		}
	}

	// 从url取文件名
	private static String nameOfUrl(String url) {
		String name = url == null ? "" : url;
		if (name.indexOf('?') != -1) {
			name = name.substring(0, name.indexOf('?'));
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		try {
			name = URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
		}
		return TextUtils.isEmpty(name) ? url : name;
	}
}
