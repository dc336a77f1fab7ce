/*
 * Builds the home screen: an antivirus scan header driven by AVScanViewHolder, and a two-page
 * pager with the service list on page 0 and local apps on page 1. One indicator view is visible
 * for the current page. Build variants change the header: isOemZsh swaps the scan pane for a
 * titled menu, and isOemZjga hides the page indicator. The scan holder is paused and resumed
 * together with the fragment.
 */
package com.welvobex.secmobi.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.safe.AVScanViewHolder;

public class HomeTabFrag  extends AbsFragment{
	
	private ViewPager mPager;
	private AVScanViewHolder mAVScanVH;
	private PagerAdapter mPagerAdapter;
	private View[] mViewIndicators;
	
	private LinearLayout linear_indicator = null;
	private RelativeLayout linear_menu_avscan = null;
	private LinearLayout linear_menu = null;
	private TextView menu_title = null;
	private View title_padding = null;
	
	
	@Override
	protected int layoutResID() {
		return R.layout.frag_home;
	}

	@Override
	protected void onInflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The scan holder is attached to the inflated root before the other views are looked up.
		mAVScanVH = new AVScanViewHolder(getActivity().getApplicationContext(),getActivity());
		mAVScanVH.attach(mRootView);
		

		mPager = (ViewPager) mRootView.findViewById(R.id.home_viewpager);
		
		linear_indicator = (LinearLayout) mRootView.findViewById(R.id.linear_indicator);
		linear_menu_avscan = (RelativeLayout) mRootView.findViewById(R.id.avscan_pane);
		linear_menu = (LinearLayout) mRootView.findViewById(R.id.title_menu);
		menu_title = (TextView)mRootView.findViewById(R.id.title_text);
		title_padding = mRootView.findViewById(R.id.title_padding_view);
		
		if (GlobalApp.isOemZsh()) {
			linear_menu_avscan.setVisibility(View.GONE);
			linear_menu.setVisibility(View.VISIBLE);
			menu_title.setText(getResources().getString(R.string.title_service_list));
			title_padding.setVisibility(View.GONE);
		}
		
		
		mViewIndicators = new View[]{
			mRootView.findViewById(R.id.home_page_indicator0),
			mRootView.findViewById(R.id.home_page_indicator1)
		};	
		
		// onPageChanged(0) is called explicitly below, so the indicators are right even if no
		// selection event fires for the first page.
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onPageChanged(position);
			}
		});
		if (GlobalApp.isOemZjga()) {
			linear_indicator.setVisibility(View.GONE);
			mPagerAdapter = new HomePagerAdapter(getChildFragmentManager()); 
			mPager.setAdapter(mPagerAdapter);
		}else {
			mPagerAdapter = new HomePagerAdapter(getChildFragmentManager()); 
			mPager.setAdapter(mPagerAdapter);
		}
		
		// A limit of 2 keeps both pages alive, so switching pages does not rebuild either
		// fragment.
		mPager.setOffscreenPageLimit(2);
		mPager.setCurrentItem(0);
		onPageChanged(0);
	}
	
	
	
	@Override
	public void onPause() {
		
		mAVScanVH.onPause();
		
		
		super.onPause();
	}

	@Override
	public void onResume() {
		mAVScanVH.onResume();
		
		super.onResume();
	}

	/**
	 * FragmentStatePagerAdapter asks for a fresh fragment per position; any position other than 1
	 * gets the service list.
	 */
	private class HomePagerAdapter extends FragmentStatePagerAdapter{

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (1 == position){
				return new LocalAppFragment();
			}else {
				return new ServiceListFragment();
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
		
	}
	
	/**
	 * Expects exactly two indicators, matching getCount(); any other position hides both.
	 */
	private void onPageChanged(int position){
		mViewIndicators[0].setVisibility(0 == position?View.VISIBLE:View.GONE);
		mViewIndicators[1].setVisibility(1 == position?View.VISIBLE:View.GONE);
	}
	
}
