/*
 * Shows the grid of locally installed apps and keeps a "local_app" preferences file whose keys are
 * package names. Before the grid is built, each package queued in PublicData.quickLanuchCacheList
 * is written to that file as true and the queue is cleared. LocalAppGridView is then built from
 * the tip view, the grid and the preferences, once in onCreateView and again in every onResume.
 */
package com.welvobex.secmobi.frag;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.model.LocalAppGridView;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.tool.PublicData;

public class LocalAppFragment extends AbsFragment {
	private MLog mLog = new MLog("LocalAppFragment");
	View view;// 视图
	Context context;
	GridView gView;//本地应用GridView
	/**
	 * Static, so every instance shares it; it is set in onCreate, which runs before onCreateView
	 * and onResume use it.
	 */
	private static SharedPreferences sp;//记录本地持久化键值对
	LinearLayout tip = null;// Tips提示无快捷键
	private SharedPreferences.Editor editor = null;//SharedPreferences编辑器          

	@Override
	protected int layoutResID() {
		return R.layout.selected_app_page;
	}
	
	@Override
	protected void onInflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.d("onCreate");
		sp = getActivity().getSharedPreferences("local_app", Context.MODE_PRIVATE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLog.d("onCreateView");
		view = super.onCreateView(inflater, container, savedInstanceState);// 获得本地应用gridview
		gView = (GridView) view.findViewById(R.id.selected_app_gView);
		tip = (LinearLayout) view.findViewById(R.id.tip_quick_lanuch);
		//有新安装的应用
		for (int i = 0; i < PublicData.quickLanuchCacheList.size(); i++) {
			// Each queued package comes from AppStoreService's install listener; the list must be
			// non-null here, which AppStoreService.onCreate ensures by creating it.
			String pkg = PublicData.quickLanuchCacheList.get(i);
			addApp2QuickLaunch(pkg);
		}
		PublicData.quickLanuchCacheList.clear();//清空缓存
		if (sp != null) {
			new LocalAppGridView(tip, gView, getActivity()
					.getApplicationContext(), sp, true);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mLog.d("onResume");
		new LocalAppGridView(tip, gView, getActivity(), sp, true);
	}
	

	/*
	 * add pkg to quickLanuch
	 * */
	private void addApp2QuickLaunch(String pkg) {
		// Only absent keys are written, so a package already in the file, whether stored as true
		// or false, keeps its value.
		if (!sp.contains(pkg)) {
			mLog.d("add " + pkg + " to QuickLaunch");
			editor = sp.edit();
			editor.putBoolean(pkg, true);
			editor.commit();
		}
	}
}
