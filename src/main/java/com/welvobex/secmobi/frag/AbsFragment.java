/*
 * Base for the main page's tab fragments and the static code that switches between them.
 * onCreateView inflates the subclass layout into mRootView, then calls onInflateView so subclasses
 * can find views in it. switchFragmentPage picks a fragment by tab index and puts it into
 * main_page_container under one shared tag. For the store tab, fragmentDataInit starts loading the
 * store list, and its callbacks update the red dot on MainPageActivity and refresh the store page
 * if it is the one shown.
 */
package com.welvobex.secmobi.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.model.AppStoreThread;

public abstract class AbsFragment  extends Fragment  {
	/**
	 * One tag is shared by whichever tab is shown, so a lookup by it finds the current tab
	 * fragment.
	 */
	public static final String FRAG_TAG_MAIN = "com.welvobex.sslvpn.frag";
	private static final String LOG = "AbsFragment";
	
	protected View mRootView;
	protected LayoutInflater mInflater = null;

	
	public static void fragmentDataInit(FragmentActivity activity){
		final FragmentActivity fragmentActivity = activity;
		// Both callbacks cast the activity to MainPageActivity and refresh only a store page that
		// is currently displayed.
		AppStoreFragment.initStoreList(activity, new AppStoreThread.IAppStoreThread(){
			@Override
			public void TaskAppStatusSuccess(Boolean showRedPot){
				Log.i(LOG, "TaskAppStatusSuccess showRedPot is " + showRedPot);
				((MainPageActivity)(fragmentActivity)).RedPotVisible(showRedPot);
				showStoreList(fragmentActivity);
			}
			@Override
			public void TaskAppListSuccess(){
				showStoreList(fragmentActivity);
			}
		});
	}

	/** A store page opened before the list or its install status arrived shows them now. */
	private static void showStoreList(FragmentActivity activity) {
		// If another tab is shown, nothing is refreshed.
		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(FRAG_TAG_MAIN);
		if (shown instanceof AppStoreFragment) {
			((AppStoreFragment) shown).showStoreList();
		}
	}
	
	/**
	 * Index 0 gives the store page, 1 the home tab and 2 the more page; any other index leaves
	 * mFragment null.
	 */
	public static AbsFragment switchFragmentPage(FragmentActivity activity, int selectedFragPage, int preFragPage){
		Log.d(LOG, "switchFragmentPage,index:" + selectedFragPage);
		AbsFragment mFragment = null;
		switch (selectedFragPage) {
		case 0://应用中心
			// If the store list is not loaded yet, loading starts and the page shows the list when
			// it arrives.
			if(AppStoreFragment.storeList != null){
				mFragment = AppStoreFragment.newInstance();
			}else{
				AbsFragment.fragmentDataInit(activity);
				mFragment = AppStoreFragment.newInstance();
			}
			
			break;
		case 1:
			mFragment = new HomeTabFrag();
			break;		
		case 2://更多
			mFragment = new AboutPageFragment();
			break;		
		default:
			mFragment = null;
			break;
		}
		FragmentManager manager = activity.getSupportFragmentManager(); 
		FragmentTransaction transaction = manager.beginTransaction(); 
		// The first switch adds a fragment and later ones replace it, so the container holds one
		// tab at a time.
		if (manager.findFragmentByTag(FRAG_TAG_MAIN) == null) { 
			transaction.add(R.id.main_page_container,mFragment,FRAG_TAG_MAIN);
		} else { 
			transaction.replace(R.id.main_page_container,mFragment,FRAG_TAG_MAIN);
		}
		// An exception from commit, such as one thrown after the activity saved its state, is
		// caught, and the fragment is returned even if it was not shown.
		try{
			transaction.commit();
		}catch(Exception e){
		}
		return mFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		// attachToRoot is false because the fragment manager attaches the view to the container.
		mRootView = inflater.inflate(layoutResID(), container, false);
		onInflateView(inflater, container, savedInstanceState);
		mRootView.requestFocus();
		return mRootView;
	}
	
	protected abstract int layoutResID();
	protected abstract void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

}
