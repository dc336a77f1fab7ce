/*
 * Drives an antivirus scan panel: it binds the panel's views, swaps between a home layout and a
 * slide-down scan panel, and starts or stops full or quick scans through AVScanTask. Progress
 * arrives as local "qav_scan_message" broadcasts, which the inner receiver turns into refreshes of
 * both the summary pane and the detail pane. Both panes read the static AVScanStatus state and its
 * running flag. attach must run before onResume, onPause or any click, because those use the views
 * it looks up. onResume registers the receiver and onPause unregisters it, so the two must be
 * paired.
 */
package com.welvobex.secmobi.safe;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.secure.comm.app.SPAppReceiver;
import com.secure.comm.utils.SPIntentUtil;

public class AVScanViewHolder implements View.OnClickListener {
	private View mRootView;
	private AVScanReceiver mReceiver;

	private ImageView mImageBG;
	private ImageView mImageProgress;
	private TextView mTextTitle;
	private TextView mTextFilename;
	private LinearLayout av_more;// 扫描子布局
	private LinearLayout homeLayout;
	private Button mBtnScan;
	private AvscanAnim anim = null;// 动画
	private ImageView slidup;// 滑出主界面的标签
	private LinearLayout mainTabView = null;// 主界面下标
	private FrameLayout mainContainer = null;// 主页面容器布局
	private ImageView scan_all = null;// 全盘扫描
	private ImageView scan_quick = null;// 快速扫描
	private ImageView av_upgrade = null;// 更新病毒库
	private ImageView rotateView = null;// 扫描动态图标
	private ImageView scan_anim = null;// 扫描效果图
	private ImageView scan_logo_img = null;// 扫描效果图标
	private TextView last_scan_time = null;// 病毒文件提示信息
	private TextView av_version = null;// 病毒文件提示信息
	private TextView scanning_info = null;// 正在扫描提示
	private TextView scan_result = null;// 扫描结果
	private TextView scan_all_status = null;// 扫描状态显示
	private TextView scan_quick_status = null;// 快速扫描状态显示
	private TextView av_upgrade_status = null;// 病毒库更新状态显示
	private LinearLayout linear_scan_all = null;
	private LinearLayout linear_scan_quick = null;
	private LinearLayout linear_update = null;
	private Context mContext = null;
	private FragmentActivity fActivity = null;
	private AVUpdateTask avUpdateTask = null;
	private BitmapDrawable bitmapDrawable = null;
	/**
	 * Static, so it outlives this holder; onResume reads it to mark again whichever scan row a
	 * running scan was started from.
	 */
	private static boolean quick_scan = false;
	//旋转动画
	private Animation operatingAnim = null;
	//速度插值器
	private LinearInterpolator lin = null;
	private static final String LOG = "AVScanViewHolder";
	
	AVScanViewHolder(){
		
	}
	
	/**
	 * Builds the update task against the activity and calls getLibVersion on it;
	 * updateDetailDisplay later shows AVUpdateTask.libVersion.
	 */
	public AVScanViewHolder(Context ctx,FragmentActivity fActivity){
		this.mContext=ctx;
		this.fActivity=fActivity;
		avUpdateTask = new AVUpdateTask(fActivity);
		avUpdateTask.getLibVersion();

	}
	
	
	/**
	 * Summary views come from the avscan_pane child, detail views from the passed view itself, and
	 * the tab bar and page container from the activity.
	 */
	public void attach(View view) {
		mRootView = view.findViewById(R.id.avscan_pane);

		// Stores the application context so the static status does not hold the view's context,
		// then loads the last scan result so the first refresh has data.
		AVScanStatus.mContext = view.getContext().getApplicationContext();
		AVScanStatus.loadLastScanResult();

		SPAppReceiver.addListener(AVScanStatus.listener);

		mImageBG = (ImageView) mRootView.findViewById(R.id.avscan_img_background);
		mImageProgress = (ImageView) mRootView.findViewById(R.id.avscan_img_progress);
		mTextTitle = (TextView) mRootView.findViewById(R.id.avscan_txt_title);
		mTextFilename = (TextView) mRootView.findViewById(R.id.avscan_txt_filename);
		mBtnScan = (Button) mRootView.findViewById(R.id.avscan_btn_scan);
		mBtnScan.setOnClickListener(this);
		if(GlobalApp.isOemZsh()){
			mBtnScan.setVisibility(View.GONE);
		}
		// Created here but registered only in onResume.
		mReceiver = new AVScanReceiver();
		av_more = (LinearLayout) view.findViewById(R.id.av_more);
		// The scan panel starts hidden, leaving the home layout as the visible default.
		av_more.setVisibility(View.GONE);
		homeLayout = (LinearLayout) view.findViewById(R.id.viewpager_linear);
		anim = new AvscanAnim();
		mainTabView = (LinearLayout) fActivity.findViewById(R.id.liner);
		mainContainer = (FrameLayout) fActivity
				.findViewById(R.id.main_page_container);
		rotateView = (ImageView) view.findViewById(R.id.av_rotate_img);
		scan_anim = (ImageView) view.findViewById(R.id.scan_img_front);
		// The cast requires scan_img_front to hold a bitmap drawable; scanProgress crops this
		// original bitmap on every update.
		bitmapDrawable = (BitmapDrawable) scan_anim.getDrawable();
		scan_logo_img = (ImageView) view.findViewById(R.id.av_logo);

		scan_all = (ImageView) view.findViewById(R.id.scan_all_img);
		scan_quick = (ImageView) view.findViewById(R.id.scan_quick_img);
		av_upgrade = (ImageView) view.findViewById(R.id.av_upgrade_img);
		slidup = (ImageView) view.findViewById(R.id.av_slid_up_img);
		slidup.setOnClickListener(this);
		last_scan_time = (TextView) view.findViewById(R.id.last_scan_time);
		av_version = (TextView) view.findViewById(R.id.av_db_version);
		scanning_info = (TextView) view.findViewById(R.id.scan_info);
		scan_all_status = (TextView) view.findViewById(R.id.scan_all_status);
		scan_quick_status = (TextView) view
				.findViewById(R.id.scan_quick_status);
		av_upgrade_status = (TextView) view
				.findViewById(R.id.av_upgrade_status);
		scan_result = (TextView) view.findViewById(R.id.scan_result);
		linear_scan_all = (LinearLayout) view
				.findViewById(R.id.scan_all_linear);
		linear_scan_all.setOnClickListener(this);
		linear_scan_quick = (LinearLayout) view
				.findViewById(R.id.scan_quick_linear);
		linear_scan_quick.setOnClickListener(this);
		linear_update = (LinearLayout) view
				.findViewById(R.id.av_upgrade_linear);
		linear_update.setOnClickListener(this);
		//动画
		operatingAnim = AnimationUtils.loadAnimation(mContext,
				R.anim.rotate_anim);
		lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		// Swipe detection for the scan panel; returning true claims every touch event that reaches
		// it.
		av_more.setOnTouchListener(new View.OnTouchListener() {
			float down_y = 0;
			float move_y = 0;
			float up_y = 0;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					down_y = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					move_y = event.getY();
					break;
				// Slides up only when the release point equals the last move point and lies above
				// the press point, e.g. down 400, move 250, up 250; a tap with no move has move_y
				// 0, so it does not match.
				case MotionEvent.ACTION_UP:
					up_y = event.getY();
					// 判断是否向上滑动
					if (up_y == move_y && up_y < down_y) {
						anim.slideUp(av_more, mContext);
					}
					// Cleared so the next gesture does not compare against this one's positions.
					down_y = 0;
					move_y = 0;
					up_y = 0;
					break;
				}
				return true;
			}

		});
		// On this OEM the title is later replaced with the main user name in updateDisplay.
		if(GlobalApp.isOemZjga()){
			mBtnScan.setVisibility(View.GONE);
			scan_logo_img.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_account));
			mTextTitle.setTextSize(20);
			mTextFilename.setVisibility(View.GONE);

		}

	}

	/**
	 * Dispatches by view id; the two scan rows set quick_scan before doScan so that doScan and
	 * imgStatusUpdate both see the chosen mode.
	 */
	public void onClick(View view) {
		if (view.getId() == mBtnScan.getId()) {
			anim.slideDown(av_more, mContext);

		} else if (view.getId() == slidup.getId()) {
			anim.slideUp(av_more, mContext);
		} else if (view.getId() == linear_scan_all.getId()) {
			quick_scan = false;
			doScan();
		} else if (view.getId() == linear_scan_quick.getId()) {
			quick_scan = true;
			doScan();
		} else if (view.getId() == linear_update.getId()) {
			// avUpdateTask is null only when the no-argument constructor was used; this fallback
			// builds one without an activity.
			if(avUpdateTask==null){
				avUpdateTask = new AVUpdateTask();
			}
			avUpdateTask.update(av_version, false);
		}

	}
	
	/**
	 * Stop receiving the scan message while the panel is in background.
	 */
	public void onPause() {
		Log.d(LOG, "onPause");
		// Uses mRootView's context, so attach must have run first.
		SPIntentUtil.unregistLocalReceiver(mRootView.getContext(), mReceiver);
	}

	/**
	 * Receive and display the scan message while the panel is visible.
	 */
	public void onResume() {
		Log.d(LOG, "onResume");
		SPIntentUtil.registLocalReceiver(mRootView.getContext(), "qav_scan_message", mReceiver);
		// A null filename leaves the filename texts unchanged while status, progress and colours
		// are repainted.
		updateDisplay(null);
		updateDetailDisplay(null);
		// When idle, every row is reset and the spinner stopped; when running, the row chosen by
		// the static quick_scan is marked busy again.
		if(!AVScanStatus.running.get()){
			imgStatusUpdate(false, true);
			rotateView.clearAnimation();
		}else{
			imgStatusUpdate(true, quick_scan);
		}
	}
	
	/**
	 * Toggles on the shared running flag: idle starts a scan in the remembered mode, running stops
	 * it and resets the rows.
	 */
	private void doScan(){
		
		//扫描操作
		if (!AVScanStatus.running.get()) {
			imgStatusUpdate(true, quick_scan);
			// operatingAnim is loaded in attach, so no scan starts before attach has run.
			if (operatingAnim != null) {
				rotateView.startAnimation(operatingAnim);		
				AVScanTask.startScan(mRootView.getContext().getApplicationContext(), quick_scan);
			}	
		}else{

			imgStatusUpdate(false, quick_scan);
			rotateView.clearAnimation();
			AVScanTask.stopScan();
		}
	}

	private void updateDisplay(String filename) {
		if (AVScanStatus.running.get()) {
			mTextTitle.setText(mContext.getResources()
					.getString(R.string.av_scan));

			if (filename != null) {
				mTextFilename.setText(filename);
			}

			// Maps percent to a level from 0 to 9900, e.g. 37 gives 3700; because of the modulo,
			// 100 gives 0.
			mImageProgress.setImageLevel(100 * (AVScanStatus.instance().percent % 100));

		} else {

			if (TextUtils.isEmpty(AVScanStatus.instance().scantime)) {
				mTextTitle.setText("");
				mTextFilename.setText("");

			} else {
				mTextTitle.setText(mContext.getResources().getString(
						R.string.av_scan_time)
						+ " " + AVScanStatus.instance().scantime);

				// Colours the verdict green when issafe is true and red otherwise, using a font
				// tag that Html.fromHtml turns into styled text.
				String resultHtml = AVScanStatus.instance().issafe ? "<font color='#00FF00'>"
						+ mContext.getResources().getString(R.string.av_ok)
						+ "</font>"
						: "<font color='#FF0000'>"
								+ mContext.getResources().getString(
										R.string.av_fail) + "</font>";
				mTextFilename
						.setText(Html.fromHtml(mContext.getResources()
								.getString(R.string.av_scan_ret)
								+ " "
								+ resultHtml));
			}

			mImageProgress.setImageLevel(0);
		}

		// Runs in both branches so the background always follows the stored verdict.
		setSafe(AVScanStatus.instance().issafe);
		//for zjga
		if(GlobalApp.isOemZjga()){
			if(PublicData.userData!=null){
				mTextTitle.setText(PublicData.userData.getMainUser());
			}else{
				mTextTitle.setText("");
			}
		}
		//for Css
		if(GlobalApp.isOemCssg()){
			mBtnScan.setVisibility(View.GONE);
			mTextTitle.setText(mContext.getResources()
					.getString(R.string.current_user)
					+ " "
					+ (PublicData.userData != null ? PublicData.userData.getMainUser() : ""));
			mTextFilename.setText(mContext.getResources().getString(R.string.login_time)+" "+MainPageActivity.login_time);
		}
		
	}

	/**
	 * Background level 0 means safe and level 1 means unsafe; the pressed state of av_more mirrors
	 * the unsafe case.
	 */
	public void setSafe(boolean isSafe) {
		mImageBG.setImageLevel(isSafe ? 0 : 1);

		if (isSafe) {
			av_more.setPressed(false);
		} else {
			av_more.setPressed(true);
		}
	}

	/**
	 * Each message refreshes both panes; a missing progress extra defaults to 0, and only a value
	 * of 100 or more triggers killViruses.
	 */
	public class AVScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("qav_scan_message".equals(intent.getAction())) {
				int percent = intent.getIntExtra("qav_key_progress", 0);
				String filename = intent.getStringExtra("qav_key_filename");
				updateDisplay(filename);
				updateDetailDisplay(filename);
				if (percent >= 100) {
					AVScanStatus.killViruses(context);
				}
			}
		}

	}

	/**
	 * slideUp and slideDown swap which of the home layout and the scan panel is shown, and adjust
	 * the tab bar and container margin to match.
	 */
	class AvscanAnim {

		public void slideUp(final View view, final Context context) {

			// Returns early when the home layout is already visible, so repeated swipes or clicks
			// do not replay the animation.
			if (homeLayout.getVisibility() == View.VISIBLE) {
				return;
			}
			mBtnScan.setClickable(true);
			homeLayout.setVisibility(View.VISIBLE);
			Animation set = AnimationUtils.loadAnimation(context,
					R.anim.slid_up);

			view.startAnimation(set);
			set.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					mainTabView.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT);
					// Converts 65 dp to pixels so the container leaves room for the tab bar, e.g.
					// density 2.0 gives 65*2+0.5 = 130.5, truncated to 130; the 0.5 rounds to the
					// nearest pixel.
					float scale = mContext.getResources()
							.getDisplayMetrics().density;
					layoutParams.setMargins(0, 0, 0,
							(int) (65 * scale + 0.5f));
					mainContainer.setLayoutParams(layoutParams);
					 // The panel is hidden only after the animation ends, so it stays visible
					 // while it slides.
					 av_more.setVisibility(View.GONE);
				}
			});
		}

		/**
		 * Hides the tab bar and home layout and shows the scan panel; the scan button stays
		 * unclickable until slideUp.
		 */
		public void slideDown(final View view, final Context context) {
			mBtnScan.setClickable(false);
			av_more.setVisibility(View.INVISIBLE);
			Animation set = AnimationUtils.loadAnimation(context,
					R.anim.slid_down);
			view.startAnimation(set);
			set.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// A zero bottom margin at the start of the slide lets the container fill the
					// space the hidden tab bar used.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT);
					layoutParams.setMargins(0, 0, 0, 0);
					mainContainer.setLayoutParams(layoutParams);
					mainTabView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					av_more.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the home layout's space in the layout, and slideUp's
					// visibility check then sees it as not shown.
					homeLayout.setVisibility(View.INVISIBLE);

				}
			});

		}

	}

	private String getResourceString(int id) {
		return fActivity.getResources().getString(id);
	}

	/**
	 * true marks a scan as running: the chosen row's label becomes "stop", and the other row and
	 * the update row are greyed, tinted and made unclickable. false restores all three rows.
	 */
	private void imgStatusUpdate(boolean isUpdateStatus, boolean scanType) {
		// 配置扫描状态
		if (isUpdateStatus) {
			scan_result.setText(getResourceString(R.string.av_scanning));
			if (scanType) {
				scan_quick_status
						.setText(getResourceString(R.string.av_stop_scan));
				scan_all.setImageLevel(1);
				scan_all_status
						.setTextColor(Color.rgb(0x20, 0x8e, 0xd5));
				linear_scan_all.setClickable(false);
			} else {
				scan_all_status
						.setText(getResourceString(R.string.av_stop_scan));
				scan_quick.setImageLevel(1);
				scan_quick_status.setTextColor(Color.rgb(0x20, 0x8e, 0xd5));
				linear_scan_quick.setClickable(false);
			}
			linear_update.setClickable(false);
			av_upgrade.setImageLevel(1);
			av_upgrade_status.setTextColor(Color.rgb(0x20, 0x8e, 0xd5));
		} else {
			scan_all.setImageLevel(0);
			scan_quick.setImageLevel(0);
			av_upgrade.setImageLevel(0);
			scan_all_status.setText(getResourceString(R.string.av_scan_all));
			scan_quick_status.setText(getResourceString(R.string.av_scan_quick));
			scan_quick_status.setTextColor(Color.WHITE);
			scan_all_status.setTextColor(Color.WHITE);
			av_upgrade_status.setTextColor(Color.WHITE);
			linear_scan_all.setClickable(true);
			linear_scan_quick.setClickable(true);
			linear_update.setClickable(true);
		}
	}

	/**
	 * Shows the bottom part of the original bitmap in proportion to percent, using integer
	 * division, e.g. height 200 and percent 30 give a slice from y 140 of height 60.
	 */
	private void scanProgress(int percent) {
		int height = bitmapDrawable.getBitmap().getHeight();
		Log.d(LOG,"scanProgress percent is "+percent);
		// Clamps percent up to 1, so some of the image is shown as soon as a scan starts.
		int shownPercent = percent >= 1 ? percent : 1;
		Bitmap slice = Bitmap.createBitmap(
				bitmapDrawable.getBitmap(),
				0,
				(height * (100 - shownPercent) / 100),
				bitmapDrawable.getBitmap().getWidth(),
				height * shownPercent / 100);
		scan_anim.setImageBitmap(slice);
	}

	/**
	 * While running, it shows progress and the current file; when idle, it shows the library
	 * version, the last scan time and the verdict, then resets the image, spinner and rows.
	 */
	private void updateDetailDisplay(String filename) {
		if (AVScanStatus.running.get()) {
			scanProgress(AVScanStatus.instance().percent );
			if (filename != null) {
				scanning_info.setText(filename);
			}
		} else {

			av_version.setText(getResourceString(R.string.av_version)
					+ AVUpdateTask.libVersion);
			if (TextUtils.isEmpty(AVScanStatus.instance().scantime)) {
				last_scan_time.setText("");

			} else {
				last_scan_time.setText(getResourceString(R.string.av_last_scan_time)
						+ AVScanStatus.instance().scantime);
				String resultHtml = AVScanStatus.instance().issafe ? "<font color='#00FF00'>"
						+ mContext.getResources().getString(R.string.av_ok)
						+ "</font>"
						: "<font color='#FF0000'>"
								+ mContext.getResources().getString(
										R.string.av_fail) + "</font>";
				scan_result.setText(Html.fromHtml(getResourceString(R.string.av_scan_result)
						+ resultHtml));
			}
			// The full image is shown whenever no scan is running.
			scanProgress(100);
			rotateView.clearAnimation();
			// Passing true here is harmless because the false branch ignores the scan type.
			imgStatusUpdate(false, true);
		}

		setSafe(AVScanStatus.instance().issafe);
	}
}
