/*
 * Builds the "more" settings tab of MainPageActivity, which its casts require as the host
 * activity. AbsFragment.onCreateView inflates the layout and runs onInflateView to set up the
 * certificate text, diagnosis and log-upload rows. Only when PublicData.userData is set does
 * onCreateView then run InitUI, which wires the remaining rows and an auto-login toggle. That
 * toggle keeps autoLoginSelected and the LoginInfoDB record in recvLoginInfo in step. onAttach
 * rewrites a stored resolution preference, and onResume relabels the gesture row from the stored
 * gesture password.
 */
package com.welvobex.secmobi.frag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.ChangePassActivity;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.NetworkToolsActivity;
import com.welvobex.secmobi.activity.TwoDimensionCodeActivity;
import com.welvobex.secmobi.download.UserDownListActivity;
import com.welvobex.sslvpn.development.activity.RDPLocalSetting;
import com.welvobex.sslvpn.development.activity.VersionActivity;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.secure.comm.utils.SPDeviceUtil;
import com.secure.comm.utils.SPLogUtil;
import com.secure.sportal.sdk.gesture.SPGestureControl;

public class AboutPageFragment extends AbsFragment {

	static final String TAG = "AboutPageFragment";

	private Context mContext;
	private View view;
	private TextView menuTitle;
	private UserData userData = null;
	private LoginInfo recvLoginInfo = null;
	private boolean autoLoginSelected = false;
	private static LoginInfoDB loginInfoDB;
	private String password;
	
	private TextView info_tv = null;
	public String cert_info = null;
	
	private LinearLayout linear_config = null;
	private LinearLayout linear_debug= null;
	private LinearLayout linear_diagnosis =null;
	private TextView tv_log = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The returned view is mRootView, so onInflateView has already run by the time InitUI uses
		// it.
		view = super.onCreateView(inflater, container, savedInstanceState);
		userData = PublicData.userData;
		// Without user data, InitUI is skipped, so the auto-login, password, gesture, logout and
		// other rows get no listeners and keep their layout visibility.
		if (userData != null) {
			InitUI();
		}
		return view;
	}
	
	@Override
	protected int layoutResID() {
		return R.layout.info_page;
	}

	@Override
	protected void onInflateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		info_tv = (TextView) mRootView.findViewById(R.id.key_cert_info);
		// The certificate info comes from the host activity's field and is rendered as HTML; when
		// it is null the layout's own text stays.
		cert_info = ((MainPageActivity)getActivity()).cert_info;
		if(cert_info != null)
			info_tv.setText(Html.fromHtml(cert_info));
		linear_config = (LinearLayout) mRootView.findViewById(R.id.linear_config);
		if(GlobalApp.isOemZjga()){
			linear_config.setVisibility(View.GONE);
		}
		linear_debug = (LinearLayout) mRootView.findViewById(R.id.debug_linear);
		linear_debug.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),NetworkToolsActivity.class);
				startActivity(intent);
			}
		});
		// The debug row is always hidden; the diagnosis row below opens the same
		// NetworkToolsActivity.
		linear_debug.setVisibility(View.GONE);
		
		linear_diagnosis = (LinearLayout) mRootView.findViewById(R.id.linear_diagnosis);
		linear_diagnosis.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),NetworkToolsActivity.class);
				startActivity(intent);
			}
		});
		
		tv_log = (TextView)mRootView.findViewById(R.id.log_upload_tv);
		tv_log.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the login server, port, user name and session ticket at click time, so it
				// uploads with whatever session is current when tapped.
				SPLogUtil.uploadLogcat(getActivity(),GlobalApp.log_path,
						GlobalApp.login_data.server_addrs,
						GlobalApp.login_data.server_port, 
						GlobalApp.login_data.username,
						PublicData.userData.getLoginResponse().getStringTicket());
			}
		});
		
		// Hidden first so the row shows only when the upload-log switch is on.
		tv_log.setVisibility(View.GONE);
		if (GlobalApp.isShowUploadLog())
			tv_log.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the logout listener, which casts it to MainPageActivity.
		mContext = activity;
		
		SharedPreferences sp = activity.getSharedPreferences("com.welvobex.sslvpn_preferences",
                Context.MODE_PRIVATE);
		String resolution = sp.getString("bookmark.resolution",
                "fitscreen");
		// The default "fitscreen" is replaced by an orientation-specific value, for example
		// "fitscreen_port" on a phone with nothing stored; once rewritten, later attaches skip
		// this block because the value no longer equals "fitscreen".
		if(resolution.equals("fitscreen")){
			if(SPDeviceUtil.isTablet(activity)){
				sp.edit().putString("bookmark.resolution", "fitscreen_land").commit();
			}else{
				sp.edit().putString("bookmark.resolution", "fitscreen_port").commit();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sp = getActivity().getSharedPreferences("password",
				Context.MODE_PRIVATE);
		// A missing or empty password gives the "set gesture" label, any other value gives "reset
		// gesture"; running on every resume picks up changes made in the gesture screen.
		password = sp.getString("password", "");
		if (password.equals("")) {
			TextView gesture_reset = (TextView)view.findViewById(R.id.gesture);
			gesture_reset.setText("设置手势");
		} else {
			TextView gesture_reset = (TextView)view.findViewById(R.id.gesture);
			gesture_reset.setText("重置手势");
		}
	}

	/**
	 * Requires userData to be non-null; looks up the saved connection record for the current
	 * server and sets the initial toggle state from it before the other rows are wired.
	 */
	private void InitUI() {
		
		// 无本地用户认证，隐藏密码修改项
		if(userData.getLstLoginUserInfo() == null){
			view.findViewById(R.id.setting_linear_change_passwd).setVisibility(View.GONE);
		}
		
		menuTitle = (TextView) view.findViewById(R.id.title_text);
		menuTitle.setText(R.string.title_more);
		// Host is mapped through GlobalApp.getZshAddress before the lookup, so the record must be
		// stored under the mapped address and port; recvLoginInfo stays null when no record
		// matches.
		loginInfoDB = LoginInfoDB.getInstance(getActivity());

		String host = GlobalApp.getZshAddress(userData.getIp());
		int port = userData.getPort();
		recvLoginInfo = loginInfoDB.findByHostAndPort(host, port,
				1);
		view.findViewById(R.id.img_title_right).setVisibility(View.INVISIBLE);

		LinearLayout linear_auto = (LinearLayout) view
				.findViewById(R.id.setting_linear_autologin);
		final ImageView img_auto = (ImageView) view
				.findViewById(R.id.img_auto_login);
		// The image is stored as the row's tag so the click listener can fetch it from the clicked
		// view.
		linear_auto.setTag(img_auto);
		linear_auto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView img_auto = (ImageView) v.getTag();
				// The flag flips on every tap, but the image, preference and database are only
				// updated when a record was found.
				autoLoginSelected = !autoLoginSelected;

				// auto login
				if (recvLoginInfo != null) {
					if (autoLoginSelected) {
						img_auto.setImageResource(R.drawable.on);
					} else {
						img_auto.setImageResource(R.drawable.off);
					}
					SharedPreferences.Editor editor = getActivity()
							.getSharedPreferences(
									"addr_info",
									Context.MODE_PRIVATE).edit();

					// The choice is also saved as "autoBox" in the "addr_info" preferences,
					// independent of the database write below.
					editor.putBoolean("autoBox",
							autoLoginSelected);
					editor.commit();
					// Writes the database only when the stored value differs from the new choice,
					// e.g. stored 1 and toggled to false gives true != false, so auto_connect
					// becomes 0 and the record is updated.
					if ((recvLoginInfo.get_auto_connect() == 1) != autoLoginSelected) {
						if (autoLoginSelected) {
							recvLoginInfo.set_auto_connect(1);
							Log.d(TAG, "change auto login to YES");
						} else {
							recvLoginInfo.set_auto_connect(0);
							Log.d(TAG, "change auto login to NO");
						}
						recvLoginInfo.set_save_gatway(1);
						recvLoginInfo.setVpnaddrMask(1);
						boolean ret = loginInfoDB.updateConn(recvLoginInfo);
						Log.d(TAG, "insert loginInfoDB results is " + ret);
					}
				} else {
					Log.e(TAG, "recv LoginInfo is null");
				}
			}
		});

		// Seeds the flag from the record so the first tap inverts the stored state rather than a
		// default false.
		if (recvLoginInfo != null) {
			if (recvLoginInfo.get_auto_connect() == 1) {
				autoLoginSelected = true;
				img_auto.setImageResource(R.drawable.on);
			} else {
				autoLoginSelected = false;
				img_auto.setImageResource(R.drawable.off);
			}
		} else {
			Log.e(TAG, "recv LoginInfo is null");
		}

		// setting changePasswd
		LinearLayout linear_changePasswd = (LinearLayout) view
				.findViewById(R.id.setting_linear_change_passwd);
		linear_changePasswd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
	    		//传递UserData
	    		Intent intent = new Intent(getActivity(),ChangePassActivity.class);
				Bundle bundle = new Bundle();
				// The whole UserData is passed as a serialized extra under "userData" for the
				// password screen.
				bundle.putSerializable("userData", userData);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		LinearLayout linear_location = (LinearLayout) view.findViewById(R.id.setting_linear_rdp_location_setting);
		linear_location.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),UserDownListActivity.class);
				startActivity(intent);
			}
		});

		// RDP setting
		LinearLayout linear_rdp_setting = (LinearLayout) view
				.findViewById(R.id.rdp_setting);
		linear_rdp_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), RDPLocalSetting.class);
				startActivity(intent);
			}
		});
		
		//修改手势修改
		view.findViewById(R.id.gesture_edit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SPGestureControl.configGesture(getActivity());
			}
		});
		// The gesture row is shown only when gesture control is enabled.
		view.findViewById(R.id.gesture_edit).setVisibility(SPGestureControl.isEnabled() ? View.VISIBLE : View.GONE);
		//关于
		LinearLayout more_about = (LinearLayout)view.findViewById(R.id.more_about);
		more_about.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), VersionActivity.class);
				startActivity(intent);
			}
		});

		// 二维码
		LinearLayout dimension_code_linear = (LinearLayout)view.findViewById(R.id.dimension_code_linear);
		dimension_code_linear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TwoDimensionCodeActivity.class);
				startActivity(intent);
			}
		});
		if(GlobalApp.isOemZsh()){
			dimension_code_linear.setVisibility(View.GONE);
		}

		// exit
		LinearLayout exit_linear = (LinearLayout)view.findViewById(R.id.exit_linear);
		TextView logout_tv = (TextView)view.findViewById(R.id.logout_tv);
		// The label is the logout string followed by the main user name in quotes, e.g. Logout
		// "user".
		logout_tv.setText(getActivity().getResources().getString(R.string.user_logout) + " \"" + userData.getMainUser() + "\"");

		exit_linear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainPageActivity)mContext).onLogoutApp();
			}
		});
		
		//jtyh 自动登录选项隐藏
		if(GlobalApp.isOemJtyh()){
			linear_auto.setVisibility(View.GONE);
		}
		
		//显示性能诊断功能
		if(GlobalApp.isShowDiagnosis()){
			// The diagnosis row becomes visible only when the switch is on; otherwise it keeps its
			// layout visibility.
			linear_diagnosis.setVisibility(View.VISIBLE);
		}
		
		//css版，隐藏下载列表与二维码入口
		if(GlobalApp.isOemCssg()){
			// These OEM checks run last, so they hide the download list and QR entries even where
			// earlier steps left them visible.
			linear_location.setVisibility(View.GONE);
			dimension_code_linear.setVisibility(View.GONE);
		}
	}
}
