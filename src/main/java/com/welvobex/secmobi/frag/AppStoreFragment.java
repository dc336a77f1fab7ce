/*
 * Shows the app store as swipeable rows, each with an icon, download count, size and version, and
 * one action button whose label comes from install state and the local download record. The list
 * lives in static fields shared by every instance. If no list is loaded yet, onCreate starts a
 * load through initStoreList, and the callback redraws through showStoreList. Otherwise onCreate
 * registers a receiver for "appstore.updateui" broadcasts. On resume and on each broadcast,
 * getAppStatusCache applies the install, uninstall and update package names queued in PublicData,
 * recomputes needUpdate and the red-dot flag, then refreshes the adapter.
 */
package com.welvobex.secmobi.frag;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.AppDetailActivity;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.download.DownItem;
import com.welvobex.secmobi.download.DownloadDB;
import com.welvobex.secmobi.download.SPDownloadManager;
import com.welvobex.secmobi.download.UserDownListActivity;
import com.welvobex.secmobi.model.AppLauncher;
import com.welvobex.secmobi.model.AppStoreThread;
import com.welvobex.secmobi.model.AppstoreItem;
import com.welvobex.secmobi.model.AppstoreList;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.utils.Util;
import com.secure.comm.utils.SPNetUtil;
import com.secure.comm.utils.SPSystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppStoreFragment extends AbsFragment{
	private MLog mLog = new MLog("AppStoreFragment");

	private RequestQueue mQueue = null;
	private View view = null;
	private ListView appList = null;
	private LinearLayout empty_linear = null;
	private TextView menuTitle = null;
	private Context mContext = null;
	public AppStoreBaseAdapter baseAdapter = null;

	/**
	 * Recomputed by updateRedPotStatus on every pass; true when any item is uninstalled or needs
	 * an update.
	 */
	private boolean showRedPot = false;

	//for download function
	private DownloadDB downloadDB = null;
	private statusChangedReceiver scReceiver = null;
	/**
	 * Only this class writes it, and only initStoreList sets it; while it is true, initStoreList
	 * returns at once without starting another load.
	 */
	private static boolean isloading = false;
	/**
	 * Static, so the loaded list outlives this fragment and is shared with initStoreList; row
	 * positions index into appStoreList, taken from storeList.getAppstore().
	 */
	public static AppstoreList storeList = null;
	public static List<AppstoreItem> appStoreList = null;

	public static AppStoreFragment newInstance() {
		return new AppStoreFragment();
	}

	@Override
	protected int layoutResID() {
		mLog.i(" layoutResID");
		return R.layout.app_stroe;
	}

	@Override
	protected void onInflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLog.i(" onInflateView");
	}

	@Override
	public void onAttach(Activity activity) {
		mLog.i(" onAttach");
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mLog.d(" onCreate");
		super.onCreate(savedInstanceState);
		try {
			// If creating the queue throws, mQueue stays null; getImage catches the failed add,
			// and onDestroy skips stop.
			mQueue = Volley.newRequestQueue(mContext.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		baseAdapter = new AppStoreBaseAdapter();
		downloadDB = new DownloadDB(mContext);

		// No list yet: an empty placeholder lets the adapter and updateEmptyView run, and the
		// receiver is not registered in this branch.
		if(storeList == null) {
			mLog.e("AppstoreList getArguments error");
			appStoreList = new ArrayList<AppstoreItem>();
			initStoreList(getActivity(), new AppStoreThread.IAppStoreThread() {

				@Override
				public void TaskAppStatusSuccess(Boolean showRedPot) {
					mLog.i("TaskAppStatusSuccess showRedPot is " + showRedPot);
					// mContext is the main page, also after this fragment left it
					((MainPageActivity) mContext).RedPotVisible(showRedPot);
					// Replaces the empty placeholder with the loaded items before redrawing.
					appStoreList = storeList.getAppstore();
					showStoreList();
				}

				@Override
				public void TaskAppListSuccess() {
				}

			});
		} else {
			appStoreList = storeList.getAppstore();
			if (appStoreList == null) {
				mLog.d("appStoreList is null");
				appStoreList = new ArrayList<AppstoreItem>();
			}

			// Each "appstore.updateui" broadcast re-applies cached install changes and refreshes
			// the rows; onDestroy unregisters it.
			scReceiver = new statusChangedReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("appstore.updateui");
			mContext.registerReceiver(scReceiver, filter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLog.d(" onCreateView");
		// super.onCreateView inflates layoutResID(); the list and empty views must be found before
		// updateEmptyView or showStoreList use them.
		view = super.onCreateView(inflater, container, savedInstanceState);
		menuTitle = (TextView)view.findViewById(R.id.title_text);
		menuTitle.setText(R.string.title_app_store);
		//update ui
		empty_linear = (LinearLayout)view.findViewById(R.id.appstore_empty_view);
		appList = (ListView)view.findViewById(R.id.app_store_view);
		appList.setAdapter(baseAdapter);
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
									long id) {
				Intent intent = new Intent(getActivity(), AppDetailActivity.class);
				// Only the row position is passed; the item itself is not put in the intent.
				intent.putExtra("index", pos);
				startActivity(intent);
			}
		});

		// Called again by showStoreList when the list arrives later.
		updateEmptyView();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mLog.i("onResume");
		// Applies install changes that arrived while the page was paused, before the rows are
		// redrawn.
		getAppStatusCache();
		baseAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLog.i("onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLog.i("onDestory");
		// the receiver is only registered when the store list was already loaded
		if (scReceiver != null) {
			mContext.unregisterReceiver(scReceiver);
		}
		if (mQueue != null) {
			mQueue.stop();
		}
	}

	/**
	 * Picks the button label and selected style. Installed and current shows Open. Installed but
	 * outdated, or not installed, shows Install when the download record has status 11,
	 * Downloading for any other record, and Update or Download when there is no record. Example:
	 * not installed with a record of downstat 11 gives Install.
	 */
	void updateBtnStatus(final LinearLayout linear,AppstoreItem item) {
		ImageView btnImg = (ImageView) linear.findViewById(R.id.appstore_btn_img);
		TextView btnText = (TextView) linear.findViewById(R.id.appstore_btn_text);

		boolean isInstalled = item.isInstalled;
		boolean needUpdate = item.needUpdate;

		// A record found for the APK URL marks the file as present and copies its path and status;
		// with no record, the status resets to 0.
		DownItem downItem = downloadDB.queryDownByUrl(item.appfile, 1);
		if (downItem != null) {
			item.apk_exist = true;	//exsit apk in local
			item.path_local = downItem.path_local;
			item.appStatus = downItem.downstat;
		} else {
			item.apk_exist = false;
			item.appStatus = 0;
		}

		int status = item.appStatus;
		if(isInstalled) {
			if(!needUpdate) {
				linear.setSelected(true);
				btnImg.setSelected(true);
				btnText.setText(R.string.appstore_open);

				// Once the current version is installed, the leftover download is deleted through
				// the download manager.
				if (item.apk_exist) {
					deleteInstallAPK(item);
				}
			} else {
				linear.setSelected(false);
				btnImg.setSelected(false);
				if (item.apk_exist) {
					if(status == 11) {
						btnText.setText(R.string.appstore_install);
					} else {
						btnText.setText(R.string.appstore_downloading);
					}
				} else {
					btnText.setText(R.string.appstore_update);
				}
			}
		} else {
			linear.setSelected(false);
			btnImg.setSelected(false);
			if (item.apk_exist) {
				if(status == 11) {
					btnText.setText(R.string.appstore_install);
				}else {
					btnText.setText(R.string.appstore_downloading);
				}
			} else {
				btnText.setText(R.string.appstore_download);
			}
		}
	}

	private void installApp(AppstoreItem item) {
		mLog.d("install app: " + item.path_local);
		try {
			File f = new File(item.path_local);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(
						getActivity().getApplicationContext(),
						"com.esg360.vpnclient.fileProvider", f);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(f);
			}
			intent.setDataAndType(uri, Util.getMimeType(uri.toString()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unInstallApp(AppstoreItem item) {
		// Opens the system uninstall screen for the item's package; the item's state is not
		// changed here.
		Uri packageUri = Uri.parse("package:" + item.pkgname);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageUri);
		mContext.startActivity(uninstallIntent);
	}

	class statusChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLog.d("statusChangedReceiver onReceived: update ui.");
			getAppStatusCache();
			baseAdapter.notifyDataSetChanged();
		}
	}

	// starts the download directly, without asking about the mobile network
	private void notWifiConfigDialog(final AppstoreItem item, final TextView textbtn) {
		item.appStatus = 1;
		textbtn.setText(R.string.appstore_downloading);
		SPDownloadManager.add(mContext, item.appfile, true, null);
	}

	private void deleteInstallAPK(AppstoreItem item) {
		mLog.d("deleteInstallAPK, url is: " + item.appfile);
		SPDownloadManager.deleteByURL(mContext, item.appfile, true);
	}

	private static class ViewHolder {
		ImageView imgPic = null;
		TextView name = null;
		TextView description = null;
		TextView version = null;
		LinearLayout btn_layout = null;
	}

	/**
	 * Requests the icon at its native size (max width and height 0) and stores the bitmap on the
	 * item, not on a view. A recycled row therefore shows the right icon after the refresh. On the
	 * first failure getBitmapRetry goes to 1 and the icon is requested again. The fourth failure
	 * finds 3 and only redraws, and from then on fillValues keeps the default icon.
	 */
	void getImage(final AppstoreItem app, final String url) {
		ImageRequest imageRequest = new ImageRequest(
				url,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						app.imgPic = response;
						baseAdapter.notifyDataSetChanged();
					}
				}, 0, 0, Bitmap.Config.ARGB_8888,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						if (app.getBitmapRetry < 3) {
							mLog.e("getImage error: " + url + ", retry " + ++app.getBitmapRetry);
							getImage(app, url);
						} else {
							baseAdapter.notifyDataSetChanged();
						}
					}
				});
		try {
			mQueue.add(imageRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * generateView builds a row and its holder once per recycled view, and fillValues rebinds it.
	 * Positions index appStoreList directly, so the list must be non-null whenever the ListView
	 * asks for rows.
	 */
	public class AppStoreBaseAdapter extends BaseSwipeAdapter
	{
		@Override
		public int getCount() {
			return appStoreList.size();
		}

		@Override
		public Object getItem(int i) {
			return appStoreList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getSwipeLayoutResourceId(int i) {
			return R.id.appstore_swipe_item;
		}

		@Override
		public View generateView(int i, ViewGroup viewGroup) {
			// Inflated without attaching to the parent; the ViewHolder kept in the tag saves view
			// lookups in fillValues.
			SwipeLayout item_view = (SwipeLayout) LayoutInflater.from(mContext).inflate(
					R.layout.app_item, viewGroup, false);
			item_view.setShowMode(SwipeLayout.ShowMode.PullOut);

			ViewHolder vh = new ViewHolder();
			vh.imgPic = (ImageView)item_view.findViewById(R.id.app_store_icon);
			vh.name = (TextView)item_view.findViewById(R.id.app_store_name);
			vh.description =  (TextView)item_view.findViewById(R.id.app_store_description);
			vh.version = (TextView)item_view.findViewById(R.id.app_store_version);
			vh.btn_layout = (LinearLayout) item_view.findViewById(R.id.appstore_btn_layout);
			item_view.setTag(vh);

			return item_view;
		}

		@Override
		public void fillValues(int i, View view) {
			if(view == null) {
				mLog.e("convertView is null");
				return;
			}

			final ViewHolder vh= (ViewHolder) view.getTag();
			AppstoreItem item = appStoreList.get(i);

			if (item.imgPic != null) {
				vh.imgPic.setImageBitmap(item.imgPic);
			} else {
				// Under the retry limit, so another request is made; each redraw of this row can
				// trigger one until the bitmap arrives or the limit is reached.
				if(item.getBitmapRetry < 3) {
					vh.imgPic.setImageResource(R.drawable.icon_appstore_default); // not the icon of the row's former item
					mLog.d("appname " + item.title + ", get icon url => " + item.iconfile);
					getImage(item, item.iconfile);
				} else {
					vh.imgPic.setImageResource(R.drawable.icon_appstore_default);
				}
			}

			vh.name.setText(item.title);
			String desc = getString(R.string.appstore_downloadAll) + item.downloads;
			vh.description.setText(desc);

			// Bytes to megabytes rounded to two decimals: 1,234,567 / 1,048,576 = 1.1774, times
			// 100 is 117.74, rounded to 118, divided by 100 gives 1.18.
			float flesize = ((float)item.filesize/(float)(1024*1024));
			float f = (float) (Math.round(flesize*100))/100;
			vh.version.setText("大小/版本: "+String.valueOf(f)+"M"+"/"+item.version);

			final LinearLayout btnLinear = vh.btn_layout;
			updateBtnStatus(btnLinear, item);
			// The tag carries the item, so the click handler acts on the row's current binding,
			// not on a recycled one.
			btnLinear.setTag(item);
			btnLinear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LinearLayout linear = (LinearLayout)view;
					TextView text = (TextView) linear.findViewById(R.id.appstore_btn_text);
					final AppstoreItem app = (AppstoreItem) view.getTag();

					// The action is chosen by comparing the button's shown text with string
					// resources, so the labels set in updateBtnStatus and here decide what a tap
					// does.
					if(text.getText().equals(getActivity().getString(R.string.appstore_download))) {
						if (SPNetUtil.isWifiAvailable(mContext)) {
							// Status and label change immediately, then the APK URL is queued with
							// the download manager.
							app.appStatus = 1;
							text.setText(R.string.appstore_downloading);
							SPDownloadManager.add(mContext, app.appfile, true, null);
						} else {
							mLog.d("current network is not wifi");
							notWifiConfigDialog(app, text);
						}
					}else if (text.getText().equals(getActivity().getString(R.string.appstore_downloading))) {
						// A tap while downloading opens the download list instead of starting
						// another download.
						Intent intent = new Intent();
						intent.setClass(mContext, UserDownListActivity.class);
						startActivity(intent);
					} else if(text.getText().equals(getActivity().getString(R.string.appstore_install))) {
						installApp(app);
					} else if(text.getText().equals(getActivity().getString(R.string.appstore_open))) {
						AppLauncher.openApp(mContext, app.pkgname);
					} else if(text.getText().equals(getActivity().getString(R.string.appstore_update))) {
						//download new apk
						if (SPNetUtil.isWifiAvailable(mContext)) {
							app.appStatus = 1;
							text.setText(R.string.appstore_downloading);
							SPDownloadManager.add(mContext, app.appfile, true, null);
						} else {
							mLog.d("current network is not wifi");
							notWifiConfigDialog(app, text);
						}
					}
				}
			});

			final SwipeLayout swipeItem = (SwipeLayout) view.findViewById(R.id.appstore_swipe_item);
			LinearLayout del_pane = (LinearLayout) view.findViewById(R.id.appstore_slider);
			// Only installed apps can be swiped to reveal the uninstall pane; the pane's tag holds
			// the current item.
			if(item.isInstalled) {
				swipeItem.setSwipeEnabled(true);
				del_pane.setTag(item);
				del_pane.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppstoreItem item = (AppstoreItem)v.getTag();
						mLog.d("slider click : " + item.pkgname);
						unInstallApp(item);
						swipeItem.close();
					}
				});
			} else {
				swipeItem.setSwipeEnabled(false);
			}
		}
	}

	/** Redraws the page for a store list or install status that arrived after it was created. */
	void showStoreList() {
		// The callback can fire before onCreateView, while the views are still null; onCreateView
		// then runs updateEmptyView itself.
		if (appList != null) {
			updateEmptyView();
			baseAdapter.notifyDataSetChanged();
		}
	}

	private void updateEmptyView() {
		if (appStoreList.size() <= 0) {
			appList.setVisibility(View.GONE);
			empty_linear.setVisibility(View.VISIBLE);
		} else {
			appList.setVisibility(View.VISIBLE);
			empty_linear.setVisibility(View.GONE);
		}
	}

	/**
	 * Linear, case-insensitive search by package name; the first match wins, and null means not in
	 * the list.
	 */
	private AppstoreItem getItemByPkgName(String pkgname) {
		for(int i = 0; i < appStoreList.size(); i++) {
			AppstoreItem item = appStoreList.get(i);
			if(item.pkgname.equalsIgnoreCase(pkgname)) {
				return item;
			}
		}
		return null;
	}

	private void delAppItemInstallTag(String pkgname) {
			AppstoreItem item = getItemByPkgName(pkgname);
			if (item != null) {
				mLog.d(item.pkgname + ":delAppItemInstallTag success!");
				item.isInstalled = false;
			} else {
				mLog.e("delAppItemInstallTag error!");
			}
	}

	private void addAppItemInstallTag(String pkgname) {
		AppstoreItem item = getItemByPkgName(pkgname);
		if (item != null) {
			mLog.d(item.pkgname + ":addAppItemInstallTag success!");
			item.isInstalled = true;
		} else {
			mLog.e("addAppItemInstallTag error!");
		}
	}

	/**
	 * Drains three package-name queues held in PublicData. Uninstalls clear isInstalled, installs
	 * set it, and updates refresh sourceDir and the package mtime from the installed APK. If any
	 * name was processed, the red-dot state is recomputed. All three queues are then cleared, so
	 * each name is applied only to the list present at that moment.
	 */
	private void getAppStatusCache() {
		boolean allIn = false;

		for (int i = 0; i < PublicData.unInstallCacheList.size(); i++) {
			String pkg = PublicData.unInstallCacheList.get(i);
			mLog.d(pkg + " unInstalled, update UI");
			delAppItemInstallTag(pkg);
			allIn = true;
		}

		for (int i = 0; i < PublicData.installCacheList.size(); i++) {
			String pkg = PublicData.installCacheList.get(i);
			mLog.d(pkg + " installed, update UI");
			addAppItemInstallTag(pkg);
			allIn = true;
		}

		for (int i=0; i<PublicData.updateCacheList.size(); i++) {
			String pkg = PublicData.updateCacheList.get(i);
			mLog.d(pkg + " upgrade, update UI");
			for (int j=0; j<appStoreList.size(); j++) {
				AppstoreItem item = appStoreList.get(j);
				if (item.pkgname.equalsIgnoreCase(pkg)) {
					mLog.d(pkg + ": old mtime: " + item.app_pkg_mtime + ", old sourceDir " + item.sourceDir);
					try {
						// If the lookup throws, sourceDir keeps its old value and the mtime is
						// read from that old path.
						PackageInfo pi = mContext.getPackageManager().getPackageInfo(pkg, 0);
						if (pi == null) {
							mLog.e(pi + ": get packageInfo is null");
							break;
						}
						item.sourceDir = pi.applicationInfo.sourceDir;
					} catch (Exception e) {
					}
					item.app_pkg_mtime = SPSystemUtil
							.getAppPackTimeOfApkFile(item.sourceDir);
					// Divided by 1000 into the unit that updateRedPotStatus compares with
					// item.mtime.
					item.app_pkg_mtime = item.app_pkg_mtime/1000;
					mLog.d(pkg + ": new mtime: " + item.app_pkg_mtime + ", new sourceDir " + item.sourceDir);
					allIn = true;
					break;
				}
			}
		}

		if (allIn) {
			updateRedPotStatus();
		}

		PublicData.installCacheList.clear();
		PublicData.unInstallCacheList.clear();
		PublicData.updateCacheList.clear();
	}

	/**
	 * An empty list returns before the dot is touched. Uninstalled items get mtime 0, which forces
	 * needUpdate false. An installed item needs an update when its local mtime is non-zero and
	 * differs from the listed one. Example: listed 1700 and local 1600 gives true; local 0 gives
	 * false.
	 */
	private void updateRedPotStatus() {
		if (appStoreList.isEmpty()) {
			mLog.e("appStoreList is empty");
			return;
		}

		showRedPot = false;
		for (int i=0; i<appStoreList.size(); i++) {
			AppstoreItem item = appStoreList.get(i);
			if (!item.isInstalled) {
				item.app_pkg_mtime = 0;
				showRedPot = true;
			}
			item.needUpdate = item.mtime != item.app_pkg_mtime && item.app_pkg_mtime != 0;
			if (item.needUpdate) {
				showRedPot = true;
			}
		}
		((MainPageActivity) getActivity()).RedPotVisible(showRedPot);
	}

	/**
	 * Creates the shared storeList if needed and runs AppStoreThread with the callback. The
	 * loading guard is armed only when isOemXyzf() is true; otherwise every call starts a new
	 * load.
	 */
	public static void initStoreList(final FragmentActivity context, AppStoreThread.IAppStoreThread callback){
		if (isloading) {
			Log.d("AppStoreFragment", "appstore thread is loading");
			return;
		} else {
			Log.d("AppStoreFragment", "initStoreList");
		}

		if (storeList == null) {
			storeList = new AppstoreList();
		}

		if(GlobalApp.isOemXyzf()) {
			isloading = true;
		}
		new AppStoreThread(callback, context).doWork();
	}
}
