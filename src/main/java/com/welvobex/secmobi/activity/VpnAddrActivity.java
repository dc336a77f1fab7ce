/*
 * Runs the VPN client's entry screen: a splash, then a form for the gateway host and port with a
 * history list, and the connect sequence that leads to the login screen. onCreate sets
 * process-wide OEM and logging state, then loadSplash or loadMainUI inflates the address layout;
 * onStart waits for mMainUILoaded before startMainUI fills the history from LoginInfoDB, which may
 * post AUTO_CONNECT_VPN. A connect runs connectVPNGateway, a network check, a reachability thread,
 * an update check, domain resolution and a portal request. Each worker thread reports through the
 * one handler, so every step after a thread runs on the UI thread. On a usable portal it opens
 * LoginActivity and records the address and any aliases in the history database, with ipVpn,
 * portVpn, userData and GlobalApp.alias_ip carrying the chosen gateway between steps.
 */
package com.welvobex.secmobi.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.google.zxing.client.android.CaptureActivity;
import com.welvobex.secmobi.model.MqttService;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.secmobi.view.ImageOrTextView;
import com.welvobex.sslvpn.ConnectiveActivity;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.activity.HistoryActivity;
import com.welvobex.sslvpn.development.activity.SlidingLayout;
import com.welvobex.sslvpn.development.activity.VersionActivity;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.Setting;
import com.welvobex.sslvpn.development.safe.AVScanTaskLite;
import com.welvobex.sslvpn.development.services.DBHelper;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.services.SettingDB;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.thread.DomainNameToIPThread;
import com.welvobex.sslvpn.development.thread.DownLoadApkThread;
import com.welvobex.sslvpn.development.thread.GetNetworkThread;
import com.welvobex.sslvpn.development.thread.PortalThread;
import com.welvobex.sslvpn.development.thread.UpdateSoftThread;
import com.welvobex.sslvpn.development.tool.AlertAndToast;
import com.welvobex.sslvpn.development.tool.MessageFlag;
import com.welvobex.sslvpn.development.tool.NetWorkInfo;
import com.welvobex.sslvpn.development.tool.Notice;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.TimeFormat;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.welvobex.sslvpn.development.utils.Util;
import com.secure.PLog;
import com.secure.comm.app.SPApplication;
import com.secure.comm.net.SPHttpDownloadPopup;
import com.secure.comm.utils.SPDeviceUtil;
import com.secure.comm.utils.SPFileUtil;
import com.secure.comm.utils.SPIntentUtil;
import com.secure.comm.utils.SPStringUtil;
import com.secure.comm.view.SPPopupClosedListener;
import com.secure.comm.view.SPPopupMsgBox;
import com.secure.comm.view.SPPopupWaiting;
import com.secure.sportal.jni.SPLibBridge;
import com.secure.sportal.sdk.app.SPLoginActivity;
import com.secure.sportal.sdk.vpn.SPNCServiceManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Serves as its own click listener, but onClick only acts for helpButton and qrcode_image; the
 * permission callback handles the camera request made by init_qr_scan.
 */
@SuppressLint("HandlerLeak")
public class VpnAddrActivity extends BaseActivity implements OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	private MLog mLog = new MLog("VpnAddrActivity");
	private CheckBox saveCBox;
	private CheckBox autoCBox;
	private EditText portalIP;
	private EditText portalPort;
	private Button connectButton;
	private ListView historyVpnaddrList;
	private Button return_button;
	/**
	 * Request code for the QR scanner; onActivityResult matches it to parse the scanned gateway.
	 */
	private final static int SCANNIN_GREQUEST_CODE = 137567;
	private static final int REQUEST_PERMISSION_CAMERA_CODE = 337788;
	private UserData userData = null;
	/**
	 * Waiting popup shown while a connect is in progress; every error path and setLoginPage
	 * dismiss it, and its cancel button stops pending lookups.
	 */
	private AlertDialog waitting = null;
	/**
	 * Kept in fields so the waiting popup's cancel can interrupt the portal and name-resolution
	 * threads.
	 */
	private PortalThread pt = null;
	private GetNetworkThread an = null;
	private DomainNameToIPThread dt = null;
	/**
	 * Static history store of gateway rows; assigned in loadMainUI and used by every history read
	 * and write below.
	 */
	private static LoginInfoDB loginInfoDB;
	private static SettingDB setDB;
	private static Setting helpSetting;
	/**
	 * Last row read by initDatas; onDestroy closes loginInfoDB only when this is non-null.
	 */
	private LoginInfo loginInfo = null;
	private Bitmap btpBg = null;
	private SlidingLayout slidingLayout;
	/**
	 * Set when the user cancels the waiting popup and cleared at the start of judgeAllowNetwork;
	 * setLoginPage drops a portal result that arrives while it is set.
	 */
	private Boolean isUserCancelLink = false;
	private boolean isFinishDownLoad = false;
	/**
	 * Set once the user agrees to download an update; decides whether cancelling the progress
	 * dialog goes through isCancelMustUpdate.
	 */
	private boolean isMustUpdateSoft = false;
	private ProgressDialog progressDialog;
	private DownLoadApkThread downApkThread = null;
	private ArrayList<String> vpnaddrDatas = new ArrayList<String>();
	private String[] strings;
	/**
	 * Gateway of the current attempt, set in connectVPNGateway and getAllowNetworkThread: ipVpn is
	 * the real host after alias lookup, portVpn the trimmed port text.
	 */
	private String ipVpn;
	private String portVpn;
	private LinearLayout footView = null;
	private LinearLayout headView = null;
	/**
	 * Record whether the header and footer are attached, so the next rebuild removes them first
	 * and the list never shows them twice.
	 */
	private boolean footMask = false;
	private boolean headMask = false;
	/**
	 * Allows initDatas to post at most one auto-connect; initDatas clears it at the end of every
	 * run.
	 */
	private boolean autoConntetMask = true;
	private ImageView qr_addr = null;
	private LinearLayout linear_save_config = null;
	private LinearLayout linear_portal_address = null;
	private LinearLayout linear_portal_port = null;
	private TextView connective_tv = null;
	private ImageView img_menu = null;
	private ImageView dropDownImage = null;
	private TextView version_tv = null;
	private ImageOrTextView navigate_addrs = null;
	private ImageOrTextView navigate_port = null;
	private Handler handler = null;
	/**
	 * Becomes true only at the end of loadMainUI; onStart polls it because the layout may still be
	 * loading when the activity starts.
	 */
	private AtomicBoolean mMainUILoaded = new AtomicBoolean(false);
	private boolean mShowSplash = true;
	/**
	 * Set when a QR scan fills the fields, so the next startMainUI keeps the checkboxes instead of
	 * restoring them from the database.
	 */
	private boolean is_qr_addr = false;
	
	/**
	 * Rows behind the history list, each map holding "ip", "port" with a leading ":", "savePwd"
	 * and "autoConnet"; getRealInputAddress also searches it for aliases.
	 */
	private ArrayList<HashMap<String, Object>> lstImageItem = null;
	/**
	 * Static, so the zjga auto-connect in initDatas happens at most once per process, not once per
	 * activity.
	 */
	private static boolean do_auto_login = true;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the chosen locale before anything reads resources, so all
		// strings resolve in that language.
		super.attachBaseContext(Language.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLog.i("onCreate!");

		// A second instance that is not first in its task closes at once; onDestroy repeats this
		// check so such an instance does not end the process.
		if (!this.isTaskRoot()) {
			mLog.i("!isTaskRoot enter!");
			finish();
			return;
		}
		SPApplication.setLocale(Language.locale_display);
		SPLoginActivity.initSecurePortal(getApplicationContext());

		GlobalApp.isRunning = true;
		// mqtt_enable is true only when the resource text is exactly "true".
		GlobalApp.mqtt_enable = getResources().getString(R.string.mqtt_enable).equals("true");
		// Log folder is the app's directory under the SD card path, keyed by package name.
		GlobalApp.log_path = SPFileUtil.getSdCardPath() + "/Android/data/" + Util.getPackageName(getApplicationContext()) + "/logs/";

		pkg_info = VpnTools.getPkgInfo(getApplicationContext());
		// The jtyh OEM is chosen by package name; any other package takes its name from the
		// oem_name resource.
		if (pkg_info != null && pkg_info.packageName.equals("com.welvobex.sslvpn.jtyh")) {
			SPApplication.setOEMName("jtyh");
			mLog.d("oem name is jtyh shiluode.");
		} else {
			GlobalApp.OEM_NAME = getResources().getString(R.string.oem_name);

			if ("esg".equals("sinopec")) {
				GlobalApp.OEM_NAME = "zsh_otp";
			}

			SPApplication.setOEMName(SPStringUtil.opt(GlobalApp.OEM_NAME));
		}

		// isOemGM overrides whatever OEM name was set above.
		if (GlobalApp.isOemGM()) {
			SPApplication.setOEMName("main_cntls");
		}

		// Startup details are logged one second later on a separate Handler, after pkg_info has
		// been read.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pkg_info != null) {
					mLog.d("secmobi oem_name is [" + GlobalApp.OEM_NAME + "], versionCode is " + pkg_info.versionCode + ", mqtt_enable is " + GlobalApp.mqtt_enable);
				}

				mLog.I("[startup] system info { product=" + SPDeviceUtil.getDeviceName(getApplicationContext()) + " , os=android, os_version=" + Build.VERSION.RELEASE + ", app_version=" + pkg_info.versionCode + " }");
				mLog.I("[startup] log path is " + GlobalApp.log_path);
			}
		}, 1000);

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_entrance);

		PLog.v(SPDeviceUtil.getDeviceInfo(this).toString());

		// MQTT is stopped at startup; loadMainUI starts it again once the form is built.
		MqttService.stopMqttAlarm(getApplicationContext());
		MqttService.stop(getApplicationContext(), false);

		// Reset so onStart's polling waits for this instance's layout.
		mMainUILoaded.set(false);
		if (getIntent() != null) {
			// Without the extra the splash is shown.
			mShowSplash = getIntent().getBooleanExtra("show_splash", true);
		}

		SPNCServiceManagement.stopNC(VpnAddrActivity.this);

		// The handler must exist before the post below and before any worker thread, since all of
		// them report through this field.
		buildHandler();

		// Posting defers the layout choice until onCreate returns, so onStart can run first; this
		// is why onStart polls mMainUILoaded.
		handler.post(new Runnable() {
			public void run() {
				if (mShowSplash) {
					loadSplash();
				} else {
					loadMainUI();
				}
			}
		});

		requestPermission();

		VpnTools.stopJobScheduler(getApplicationContext());
	}

	/**
	 * Inflates the splash into its stub, grows the logo from nothing to full size around its
	 * centre over 800 ms, then builds the main form after 2000 ms.
	 */
	private void loadSplash() {
		final ViewStub stub = (ViewStub) findViewById(R.id.entrance_splash);
		stub.setLayoutResource(R.layout.secmobi_splashscreen);
		stub.inflate();

		View logo = findViewById(R.id.splash_img_logo);
		if (logo != null) {
			ScaleAnimation anim_logo = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim_logo.setDuration(800);
			anim_logo.setFillAfter(true);

			logo.startAnimation(anim_logo);
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMainUI();
			}
		}, 2000);
	}

	/**
	 * The inflated splash replaces its stub and is found by splashscreen; when no splash was
	 * inflated the stub itself is still in the tree, so that is removed instead.
	 */
	private void removeSplash() {
		final View splash_view = findViewById(R.id.splashscreen);
		if (splash_view == null) {
			final View entrance_splash_view = findViewById(R.id.entrance_splash);
			if (entrance_splash_view != null) {
				entrance_splash_view.setVisibility(View.GONE);
				((ViewGroup)entrance_splash_view.getParent()).removeView(entrance_splash_view);
			}
		} else {
			splash_view.setVisibility(View.GONE);
			((ViewGroup) splash_view.getParent()).removeView(splash_view);
		}
	}

	/**
	 * Returns true, after opening the main page and finishing, when the application object still
	 * holds both user data and login info; loadMainUI stops on true and builds the address form on
	 * false.
	 */
	private boolean tryGotoMain() {
		GlobalApp globalApp = (GlobalApp) this.getApplication();

		if (globalApp.getUserData() == null || globalApp.getLoginInfo() == null) {
			return false;
		}

		Bundle bundle = new Bundle();

		// Values go into both PublicData statics and the bundle handed to
		// MainPageActivity.enterMain.
		PublicData.userData = globalApp.getUserData();
		PublicData.trustLoginInfo = globalApp.getLoginInfo();

		bundle.putSerializable("userData", globalApp.getUserData());
		bundle.putSerializable("trustLoginInfo", globalApp.getLoginInfo());

		MainPageActivity.enterMain(this, bundle);

		finish();

		return true;
	}

	@SuppressLint("InflateParams")
	private void loadMainUI() {
		// Pan mode keeps the layout size fixed and shifts the window so the focused field stays
		// above the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final ViewStub stub = (ViewStub) findViewById(R.id.entrance_address);
		stub.setLayoutResource(R.layout.activity_vpnaddr);
		stub.inflate();

		SPDeviceUtil.getDeviceInfo(this);

		// Checked after inflation but before any wiring; on success the activity has already
		// finished, so nothing below runs.
		if (tryGotoMain()) {
			return;
		}

		linear_save_config = (LinearLayout)findViewById(R.id.linear_issave);
		linear_portal_address = (LinearLayout) findViewById(R.id.linear_portal_address);
		linear_portal_port = (LinearLayout) findViewById(R.id.linear_portal_port);
		qr_addr = (ImageView) findViewById(R.id.qrcode_image);
		qr_addr.setOnClickListener(this);
		LinearLayout login_title = (LinearLayout)findViewById(R.id.login_title);
		login_title.setBackgroundResource(android.R.color.transparent);
		TextView welcome_tv = (TextView) findViewById(R.id.welcome);
		welcome_tv.setText("");

		View main = findViewById(R.id.activity_vpnaddr_layout);

		slidingLayout = (SlidingLayout) findViewById(R.id.vpnaddr_slidingLayout);
		main.setClickable(true);
		slidingLayout.setScrollEvent(main);
		connective_tv = (TextView) findViewById(R.id.connective_tv);
		connective_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(VpnAddrActivity.this, ConnectiveActivity.class);
				VpnAddrActivity.this.startActivity(intent);

			}
		});

		userData = new UserData();
		portalIP = (EditText) findViewById(R.id.portal_ip);
		portalPort = (EditText) findViewById(R.id.portal_port);
		// Each focus listener ignores hasFocus and repaints both rows, marking its own row as
		// selected.
		portalIP.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				linear_portal_address.setBackgroundResource(R.drawable.login_selector_selected);
				linear_portal_port.setBackgroundResource(R.drawable.login_selector);
			}
		});

		portalPort.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				linear_portal_address.setBackgroundResource(R.drawable.login_selector);
				linear_portal_port.setBackgroundResource(R.drawable.login_selector_selected);
			}
		});

		dropDownImage = (ImageView) findViewById(R.id.btn_select);
		// Request code 5 is matched in onActivityResult, which copies the chosen address and flags
		// into the form.
		dropDownImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(VpnAddrActivity.this, HistoryActivity.class);
				intent.putExtra("type", "server");
				startActivityForResult(intent, 5);

			}
		});

		version_tv = (TextView) findViewById(R.id.version_num);
		version_tv.setText(getResources().getString(R.string.version) + " 000758");
		connectButton = (Button) findViewById(R.id.portal_connect_button);
		saveCBox = (CheckBox) findViewById(R.id.save_gatway);
		autoCBox = (CheckBox) findViewById(R.id.auto_connect_vpn);

		// Persists the state in addr_info; unchecking also clears and locks auto-connect, so
		// auto-connect can never be on while the gateway is not saved.
		saveCBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				SharedPreferences sp = getSharedPreferences("addr_info", Context.MODE_PRIVATE);
				Editor editor = sp.edit();

				editor.putBoolean("saveBox", checkBox.isChecked());
				if (checkBox.isChecked()) {
					autoCBox.setClickable(true);
				} else {
					editor.putBoolean("autoBox", false);
					autoCBox.setChecked(false);
					autoCBox.setClickable(false);
				}

				editor.commit();
			}
		});

		// Only the checkbox state is saved here; initDatas later copies these preferences onto the
		// first history row.
		autoCBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				SharedPreferences sp = getSharedPreferences("addr_info", Context.MODE_PRIVATE);
				Editor editor = sp.edit();

				editor.putBoolean("autoBox", checkBox.isChecked());
				editor.commit();
			}
		});

		navigate_addrs = (ImageOrTextView) findViewById(R.id.navigate_addrs);
		navigate_port = (ImageOrTextView) findViewById(R.id.navigate_port);

		setDB = new SettingDB(this);
		helpSetting = setDB.findByParamcode("2001");
		if (helpSetting == null || helpSetting.equals("")) {

		} else {
			if (helpSetting.getParamvalue().equals("0")) {

			} else {

			}
		}

		// Hidden at load; if shown, it asks for confirmation through showDialog before closing.
		return_button = (Button) findViewById(R.id.return_button);
		return_button.setVisibility(View.GONE);
		return_button.setText(getResources().getString(R.string.portal_logout_button));

		return_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(VpnAddrActivity.this, getResources().getString(R.string.logout_comfirm),
						getResources().getString(R.string.point_title), getResources().getString(R.string.cancel),
						getResources().getString(R.string.rdp_yes));
			}
		});

		img_menu = (ImageView) findViewById(R.id.img_menu);
		img_menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// islogin false tells the tools screen it was opened before login.
				Intent intent = new Intent(VpnAddrActivity.this, NetworkToolsActivity.class);
				intent.putExtra("islogin", false);
				startActivity(intent);
			}
		});

		if (GlobalApp.isOemJtyh() || GlobalApp.isOemCssg() || GlobalApp.isOemZsh()) {
			img_menu.setVisibility(View.GONE);
		}

		// zsh OEM shows text labels, wider in English (76), and empties the field hints.
		if (GlobalApp.isOemZsh()) {
			version_tv.setVisibility(View.GONE);
			navigate_addrs.setTextMode(true);
			navigate_port.setTextMode(true);
			if (Language.isEnglish()) {
				navigate_addrs.setTextWidth(VpnAddrActivity.this, 76);
				navigate_port.setTextWidth(VpnAddrActivity.this, 76);
			}
			portalIP.setHint("");
			portalPort.setHint("");
		}


		// The connect listener and the waiting popup are set up before loginInfoDB and the fields
		// are filled, but a connect can only start after this method returns.
		clickConnectButton();
		createDialog();
		loginInfoDB = LoginInfoDB.getInstance(this);

		// preset gateway addresses ("host[:port]") from resources are added to the history once
		String[] vpn_address_list = this.getResources().getStringArray(R.array.vpn_address_list);
		if (vpn_address_list != null && vpn_address_list.length >= 1) {
			for (String vpnaddress: vpn_address_list ) {
				// Split limit 2 keeps anything after the first colon together: "vpn.host:8443"
				// gives host "vpn.host" and "8443", while "vpn.host" alone keeps the default 443.
				String[] parts = vpnaddress.split(Pattern.quote(":"), 2);
				if (parts == null || parts.length <= 0) {
					continue;
				}
				String address = parts[0].trim();
				if (TextUtils.isEmpty(address)) {
					continue;
				}
				int port = 443;
				if (parts.length > 1) {
					port = SPStringUtil.parseInt(parts[1]);
				}
				// A preset is added only when no history row with mask 1 exists for that host and
				// port; a parsed port below 1 is looked up as 443.
				if (loginInfoDB.findByHostAndPort(address, port < 1 ? 443 : port, 1) == null) {
					LoginInfo loginInfo = new LoginInfo();
					loginInfo.setHost(address);
					loginInfo.setPort(port);
					// New presets get the current time, history mask 1, gateway and password
					// saving on, and auto-connect off.
					String datetime = TimeFormat.GetDateTime();
					loginInfo.setAdd_time(datetime);
					loginInfo.setVpnaddrMask(1);
					loginInfo.set_save_gatway(1);
					loginInfo.set_save_pwd(1);
					loginInfo.set_auto_connect(0);

					loginInfoDB.insert(loginInfo);
					mLog.d("add address " + loginInfo.getHost() + ":" + loginInfo.getPort() + " datetime is " + datetime);
				}
			}
		}

		initProgressDialog();
		// Header and footer are inflated once and reused, so initHistoryVpnaddList can detach the
		// same instances on each rebuild.
		footView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		headView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_header, null);

		removeSplash();

		// Lets onStart's polling proceed to startMainUI.
		mMainUILoaded.set(true);

		MqttService.start(getApplicationContext(), null);

		if (Util.isOldAppInstalled(getApplicationContext())) {
			SPPopupMsgBox.popup(this, getResources().getText(R.string.point_title), getResources().getText(R.string.app_conflict));
		}

		// Runs last because it may call connectVPNGateway, which needs the fields, the waiting
		// popup and the history DB set above.
		processDingTalkCall();
	}

	@Override
	protected void onStart() {
		super.onStart();
		PLog.v(getClass().getName() + ".onStart()");

		if (data_loaded) {
			mLog.i("onStart do nothing");
			return;
		}

		if (mMainUILoaded.get()) {
			startMainUI();
		} else {
			// Retries every 200 ms until loadMainUI has finished; with the 2000 ms splash that is
			// about ten tries.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mMainUILoaded.get()) {
						startMainUI();
					} else {
						handler.postDelayed(this, 200);
					}
				}
			}, 200);
		}

		// Set right away, before the delayed run, so a second onStart during polling does not
		// start another loop.
		data_loaded = true;

	}

	/**
	 * Stamps the row that findCurrentItem returns with time format 3 and history mask 1, and
	 * writes it back with updateConn.
	 */
	private void updateAddressDatetime() {
		LoginInfo li = loginInfoDB.findCurrentItem();
		if(li != null){
			String datetime = TimeFormat.GetDateTime(3);
			li.setAdd_time(datetime);
			li.setVpnaddrMask(1);
			boolean result = loginInfoDB.updateConn(li);
			mLog.d("current address is " + li.getHost() + ":" + li.getPort() + ", update datetime: " + datetime + ", result is " + result);
		}
	}

	private boolean data_loaded = false;
	private PackageInfo pkg_info = null;
	/**
	 * Rebuilds the history list, posts the offline notification, and after a connect restores the
	 * checkboxes from that gateway's history row.
	 */
	private void startMainUI() {
		initHistoryVpnaddList();


		Notice.notice(this,
				getResources().getString(R.string.app_name),
				getResources().getString(R.string.notification_offline), getClass());

		// ipVpn and portVpn are set only after a connect attempt, so on first load this branch is
		// skipped.
		if (ipVpn != null && portVpn != null && !is_qr_addr) {
			LoginInfo loginInfo = loginInfoDB.findByHostAndPort(GlobalApp.getZshAddress(ipVpn), Integer.valueOf(portVpn), 1);
			if (loginInfo != null) {
				if (1 == loginInfo.get_save_pwd()) {
					saveCBox.setChecked(true);
				} else {
					saveCBox.setChecked(false);
				}
				if (1 == loginInfo.get_auto_connect()) {
					autoCBox.setChecked(true);
				} else {
					autoCBox.setChecked(false);
				}
			}
		}
		// The QR flag skips the restore once and is then cleared.
		is_qr_addr = false;

		if (GlobalApp.isOemJtyh()) {
			linear_save_config.setVisibility(View.INVISIBLE);
		}

		// When diagnosis is shown, its link replaces the version text.
		if (GlobalApp.isShowDiagnosis()) {
			connective_tv.setVisibility(View.VISIBLE);
			version_tv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLog.i("onStop!");
		if (btpBg != null) {
			if (!btpBg.isRecycled()) {
				Log.i("sslvpnlog", "Recycle VpnAddrActivity background pic!");
				btpBg.recycle();
				btpBg = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		mLog.i("Destroy!");
		super.onDestroy();

		if (!this.isTaskRoot()) {
			mLog.i("!isTaskRoot onDestroy return!");
			return;
		}

		if (GlobalApp.isOemDingDing()) {
			return;
		}

		mLog.I("[terminate] app will terminate");
		GlobalApp.isRunning = false;

		MqttService.stop(getApplicationContext(), true);

		if (null != loginInfo) {
			loginInfoDB.close();
		}
		Notice.cancel();
		new DBHelper(this).exitCloseDB();
		System.gc();
		System.exit(0);
	}

	/**
	 * Rebuilds the history list from initDatas; header and footer are attached only when there are
	 * rows, so clicked positions are shifted by one.
	 */
	private void initHistoryVpnaddList() {

		historyVpnaddrList = (ListView) findViewById(R.id.list_history_vpnaddr);

		lstImageItem = initDatas();

		SimpleAdapter listImageAdapter = new SimpleAdapter(this,
				lstImageItem,
				R.layout.listview_history_vpnaddr_item,
				new String[] { "ip", "port" },
				new int[] { R.id.history_vpnaddr_ip, R.id.history_vpnaddr_port });

		// The adapter is detached first because on older Android releases header and footer views
		// may only be added before setAdapter.
		historyVpnaddrList.setAdapter(null);
		if (headMask) {
			boolean result = historyVpnaddrList.removeHeaderView(headView);
			mLog.d("remove HeaderView for historyVpnaddrList! res=" + result);
		}
		if (footMask) {
			boolean result = historyVpnaddrList.removeFooterView(footView);
			mLog.d("remove FooterView for historyVpnaddrList! res=" + result);
		}

		if (lstImageItem != null && lstImageItem.size() > 0) {
			headMask = true;
			historyVpnaddrList.addHeaderView(headView);
			mLog.d("add HeaderView for historyVpnaddrList");

			footMask = true;
			historyVpnaddrList.addFooterView(footView);
			mLog.d("add FooterView for historyVpnaddrList");
		}

		historyVpnaddrList.setAdapter(listImageAdapter);

		historyVpnaddrList.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				mLog.d("<<<<<<<<<< click position=" + position);
				// position 0 is the header view, the last one the footer view
				if (position < 1 || position > lstImageItem.size()) return;
				// Position 1 is the first row, at index 0 in lstImageItem.
				HashMap<String, Object> map = (HashMap<String, Object>) lstImageItem.get(position-1);
				String iptemp = (String) map.get("ip");
				String portStr = (String) map.get("port");

				mLog.d("click history addr is " + iptemp + portStr);

				// Ports are stored as ":443", so substring(1) gives "443".
				String portsub = portStr.substring(1);

				setDisplayAddress(iptemp);
				portalPort.setText(portsub);

				if ((Integer) map.get("autoConnet") == 1) {
					autoCBox.setChecked(true);
				} else {
					autoCBox.setChecked(false);
				}

				if ((Integer) map.get("savePwd") == 1) {
					saveCBox.setChecked(true);
				} else {
					saveCBox.setChecked(false);
				}
				// Slides back to the form after a history entry is picked.
				slidingLayout.scrollToRightLayout();
			}
		});
	}

	private boolean db_working = false;
	/**
	 * Fills lstImageItem from every history host with mask 1, then uses the first host's row to
	 * set the fields and checkboxes and may trigger an auto-connect.
	 */
	private ArrayList<HashMap<String, Object>> initDatas() {
		if (lstImageItem == null) {
			lstImageItem = new ArrayList<HashMap<String, Object>>();
		} else {
			// While the alias-saving thread runs, db_working is true and the old rows are kept;
			// new rows are appended to them.
			if (!db_working) {
				lstImageItem.clear();
			}
		}

		vpnaddrDatas.clear();
		// Each host returned here is looked up again by findByHost for its row; a host with no row
		// adds nothing.
		vpnaddrDatas = loginInfoDB.findHost(1);

		if (vpnaddrDatas != null && !vpnaddrDatas.isEmpty()) {
			int len = vpnaddrDatas.size();
			strings = new String[len];
			for (int i = 0; i < len; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				strings[i] = vpnaddrDatas.get(i);

				loginInfo = loginInfoDB.findByHost(strings[i]);
				if(loginInfo != null){
					map.put("ip", loginInfo.getHost());
					map.put("port", ":" + loginInfo.getPort());
					map.put("savePwd", loginInfo.get_save_pwd());
					map.put("autoConnet", loginInfo.get_auto_connect());
	
					lstImageItem.add(map);
				}
			}

			// Only the first host returned drives the form.
			loginInfo = loginInfoDB.findByHost(strings[0]);

			if (loginInfo == null) {
				mLog.d("history loginInfo is null");
			} else {
				mLog.d("history loginInfo is not null");

				SharedPreferences sp = getSharedPreferences("addr_info", Context.MODE_PRIVATE);

				// Except for jtyh, the checkbox preferences (default: save on, auto off) overwrite
				// this row and are written back, so the preferences take precedence over the
				// database.
				if (!GlobalApp.isOemJtyh()) {
					loginInfo.set_save_pwd(sp.getBoolean("saveBox", true) ? 1 : 0);
					loginInfo.set_auto_connect(sp.getBoolean("autoBox", false) ? 1 : 0);

					loginInfoDB.update(loginInfo);
				}

				if (loginInfo.get_save_pwd() == 0) {
					autoCBox.setChecked(false);
					autoCBox.setClickable(false);
				}

				mLog.d("set portalIP = " + loginInfo.getHost());
				mLog.d("set portalPort = " + loginInfo.getPort());

				// Fields are filled from history only when one is empty; a lone space, which a bad
				// QR scan leaves, clears both instead.
				if (portalIP.getText().toString().equals("") || portalPort.getText().toString().equals("")) {
					setDisplayAddress(loginInfo.getHost());
					portalPort.setText(loginInfo.getPort() + "");
				} else {
					if (portalIP.getText().toString().equals(" ") || portalPort.getText().toString().equals(" ")) {
						portalIP.setText("");
						portalPort.setText("");
					}
				}

				if (1 == loginInfo.get_save_pwd()) {
					saveCBox.setChecked(true);
				} else {
					saveCBox.setChecked(false);
				}

				if (GlobalApp.isOemTianji()) {
					portalIP.setEnabled(false);
					portalIP.setText("10.0.0.1");
					portalPort.setText("443");
					autoCBox.setChecked(true);
					loginInfo.set_auto_connect(1);
				}

				if (1 == loginInfo.get_auto_connect()) {
					mLog.d("history loginInfo set auto connect vpn!");
					autoCBox.setChecked(true);

					// The message is handled after this setup finishes and calls connectVPNGateway
					// with the fields just set.
					if(autoConntetMask){
						mLog.d("auto connect vpn!");
						autoConntetMask = false;

						Message msg = new Message();
						msg.what = MessageFlag.AUTO_CONNECT_VPN;
						handler.sendMessage(msg);
					}
				} else {
					autoCBox.setChecked(false);

					// zjga auto-connects once per process even with auto-connect off, provided
					// both fields hold text.
					if (GlobalApp.isOemZjga() && do_auto_login && !portalIP.getText().toString().equals("") && !portalPort.getText().toString().equals("")) {
						mLog.d("auto connect vpn by oem zjga!");
						do_auto_login = false;
						autoConntetMask = false;
						Message msg = new Message();
						msg.what = MessageFlag.AUTO_CONNECT_VPN;
						handler.sendMessage(msg);
					}
				}
			}
		} else {
			// Empty history leaves only the default port.
			portalPort.setText("443");
			if (GlobalApp.isOemTianji()) {
				portalIP.setEnabled(false);
				portalIP.setText("10.0.0.1");
				portalPort.setText("443");
				mLog.d("auto connect vpn tianji!");
				autoCBox.setChecked(true);
				if(autoConntetMask){
					autoConntetMask = false;
					Message msg = new Message();
					msg.what = MessageFlag.AUTO_CONNECT_VPN;
					handler.sendMessage(msg);
				}
			}
		}

		// After the first run, only the zjga branch, guarded by do_auto_login, can still post an
		// auto-connect.
		autoConntetMask = false;

		return lstImageItem;
	}

	/**
	 * Opens VersionActivity with an empty bundle.
	 */
	private void gotoHelp() {
		Log.d("gotohelptag", "goto help activity!");
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		intent.setClass(this, VersionActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void buildHandler() {
		// Created in onCreate on the main thread, so messages posted by worker threads are handled
		// on the UI thread; the cases follow the connect sequence step by step.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// replace app prompt
					case MessageFlag.RELPACE_APP:
						if (waitting != null && waitting.isShowing()) {
							waitting.dismiss();
						}
						replaceApp();
						break;

					// domain resolved
					case MessageFlag.DOMAINNAMEIP_SUCCESS:
						// A non-null obj means resolution succeeded; userData gets the name in
						// ipVpn, not the resolved value.
						if (msg.obj != null) {
							userData.setIp(ipVpn);
							getPortalList();
						} else {
							showDomainError();
						}
						break;

					// domain resolve failed
					case MessageFlag.DOMAINNAMEIP_FAIL:
						showDomainError();
						break;

					// portal received
					case MessageFlag.PORTAL_SUCCESS:
						GetPortal g = (GetPortal) msg.obj;

						if (null != g) {
							mLog.d("portal fixed ip is " + g.is_fixed_ip);

							// The native layer receives the gateway and the portal's fixed-IP flag
							// before the login page opens.
							SPLibBridge.setVpnAddress(userData.getIp(), userData.getPort(), "", g.is_fixed_ip);

							setLoginPage(g);

							// GlobalApp.alias_ip holds the typed text, or "host@alias" when
							// getRealInputAddress matched an alias.
							saveVpnInfo(GlobalApp.alias_ip, portVpn);

							// Aliases are stored off the UI thread; db_working stays true until
							// message 9999 arrives, which keeps initDatas from clearing the list
							// meanwhile.
							final GetPortal portal = g;
							new Thread(new Runnable() {
								@Override
								public void run() {
									db_working = true;
									saveVpnAliasName(portal);
									handler.sendEmptyMessage(9999);
								}
							}).start();
						} else {
							SPPopupMsgBox.popup(VpnAddrActivity.this, getResources().getText(R.string.point_title), "获取登录消息失败,请联系管理员");
						}
						break;

					// portal request failed
					case MessageFlag.PORTAL_FAIL:
						// A null portal makes setLoginPage show the cannot-connect message.
						setLoginPage(null);
						break;

					case MessageFlag.GETALLOWNET_SUCCESS:
						g = (GetPortal) msg.obj;

						if (g == null) {
							showCannotConnect();
						} else {
							// The terminal line type from the network query is handed on to
							// judgeAllowNetwork.
							judgeAllowNetwork(g.getTerminal_line_type());
						}
						break;

					case MessageFlag.GETALLOWNET_FAIL:
						showCannotConnect();
						break;

					// gateway reachability test result
					case MessageFlag.PINGTEST:
						// arg1 is the result of NetWorkInfo.testIPaddr; -1 stops the attempt, and
						// any other value goes on to the update check.
						if (msg.arg1 == -1) {
							showCannotConnect();
						} else {
							judgeNeedReplaceThread();
						}
						break;

					// update check finished
					case MessageFlag.UPDATE_SOFT_YES:
						// Map holds "isUpdate" and, when an update exists, a Base64 "upgradeMsg".
						Map<String, Object> map_soft = (Map<String, Object>)msg.obj;
						UpdateSoft(map_soft);
						break;

					case 1:
						// What value 1 shows a network timeout.
						showInfo(getResources().getString(R.string.netWork_time_out));
						break;

					// start connecting to the gateway
					case MessageFlag.AUTO_CONNECT_VPN:
						connectVPNGateway();
						break;

					case MessageFlag.UPDATE_SOFT_EXCEPTION:
						// Marking the download finished lets the progress dialog's cancel handling
						// see it ended.
						isFinishDownLoad = true;
						progressDialog.dismiss();
						SPPopupMsgBox.popup(VpnAddrActivity.this, getResources().getText(R.string.point_title),
								"升级失败:" + "数据读取错误,请检查SD卡是否插入以及存储权限是否打开!");
						break;

					case MessageFlag.UPDATE_SOFT_HTTP_ERR:
						isFinishDownLoad = true;
						progressDialog.dismiss();
						SPPopupMsgBox.popup(VpnAddrActivity.this, getResources().getText(R.string.point_title),
								"升级失败" + " :服务器版本异常,请联系管理员!");
						break;

					case MessageFlag.UPDATE_SOFT_NO_SDKARD:
						AlertAndToast.showToast(VpnAddrActivity.this,
								getResources().getString(R.string.no_sdcard));
						break;

					// download progress
					case MessageFlag.UPDATE_SOFT_ING:
						// Progress is read from the static UpdateManager.progress, not from the
						// message.
						progressDialog.setProgress(UpdateManager.progress);
						break;

					// download finished
					case MessageFlag.UPDATE_SOFT_FINISH:
						isFinishDownLoad = true;
						progressDialog.dismiss();
						// Installation starts and this screen closes.
						UpdateManager.installApk(VpnAddrActivity.this);

						finish();
						break;

					// alias database work done
					case 9999:
						db_working = false;
						break;

					default:
						break;
				}

				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Runs on a new thread; with ismustCheck fixed at false it always goes on to checkUpdateApp,
	 * and the RELPACE_APP branch would send its result through the handler.
	 */
	void judgeNeedReplaceThread() {
		new Thread() {
			public void run() {
				boolean ismustCheck = false;

				if (ismustCheck) {
					mLog.i("Need Replace App!");

					Message msg = new Message();
					msg.what = MessageFlag.RELPACE_APP;

					handler.sendMessage(msg);
				} else {
					mLog.i("Needn't Replace App!");

					checkUpdateApp();
				}
			}
		}.start();
	}

	/**
	 * Asks whether to replace the app; the negative-dismiss callback starts the replacement
	 * download and marks it a must-update, so cancelling progress goes through isCancelMustUpdate.
	 */
	void replaceApp() {
		mLog.i("is replace app?");

		SPPopupMsgBox.msgbox(this, "提醒", getResources().getString(R.string.is_replace_app), new SPPopupClosedListener() {

			@Override
			public void onDismissNegative(DialogInterface dlg) {
				mLog.i("yes,replace app!");

				isMustUpdateSoft = true;
				UpdateManager.showReplaceAppDialog(downApkThread, progressDialog,
						VpnAddrActivity.this, handler, ipVpn, portVpn);
			}

		}, "取消", "下载", null);
	}

	/**
	 * Starts the update query with ipVpn and the current port text; UpdateSoftThread receives the
	 * handler so it can report back.
	 */
	private void checkUpdateApp() {
		mLog.i("check App update!");
		UpdateManager.isInterceptDownload = false;

		String ipVpn = this.ipVpn;
		String portVpn = portalPort.getText().toString().trim();

		UpdateSoftThread updateSoftThread;
		updateSoftThread = new UpdateSoftThread(this, handler, ipVpn, portVpn);
		updateSoftThread.start();
	}

	/**
	 * Builds the update progress dialog, which only its cancel button can close; cancel pauses the
	 * download, then a must-update defers to UpdateManager while an optional one intercepts the
	 * download and drops the waiting popup.
	 */
	private void initProgressDialog() {
		UpdateManager.isInterceptDownload = false;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(getString(R.string.updating));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateManager.isPauseDownload = true;

						if (isMustUpdateSoft) {
							mLog.i("this is must update version!");
							UpdateManager.isCancelMustUpdate(VpnAddrActivity.this, progressDialog,
									dialog, isFinishDownLoad);
						} else {
							Log.d("sslvpnlog", "this is optional update version!");
							UpdateManager.isInterceptDownload = true;
							if (waitting != null) {
								if (waitting.isShowing()) {
									waitting.dismiss();
								}
							}
						}
					}
				});
	}

	/**
	 * isUpdate 0 means no update and goes on to name resolution, 1 a forced update and 2 an
	 * optional one; gxgf always treats it as 0, and any other value only logs.
	 */
	private void UpdateSoft(Map<String, Object> map_soft) {
		int isUpdateSoft = (Integer) map_soft.get("isUpdate");

		mLog.i("into isUpdateSoft");

		mLog.I("[portal] Check App update value is " + isUpdateSoft);
		switch (isUpdateSoft) {
		case 0:
			mLog.I("[portal] App do not need update");
			break;
		case 1:
			mLog.I("[portal] App force update");
			break;
		case 2:
			mLog.I("[portal] App update by user choice");
			break;
		}

		if (GlobalApp.isOemGxgf()) {
			isUpdateSoft = 0;
		}

		if (isUpdateSoft == 0) {
			DomainNameToIP();
		} else if (isUpdateSoft == 1 || isUpdateSoft == 2) {
			if (waitting != null) {
				if (waitting.isShowing()) {
					waitting.dismiss();
				}
			}

			String upgradeMsg;
			upgradeMsg = (String) map_soft.get("upgradeMsg");
			// The message is Base64 without line wrapping and is decoded with the platform's
			// default charset.
			String upgradeMsg_decode = new String(Base64.decode(upgradeMsg, Base64.NO_WRAP));

			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle(getString(R.string.upgrade_dialog_title));
			ad.setCancelable(false);
			ad.setCanceledOnTouchOutside(false);
			ad.setMessage(upgradeMsg_decode);
			ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.upgrade_dialog_btn_download),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							mLog.i("yes, update app.");
							isMustUpdateSoft = true;

							// Without storage permission it explains why and stops, so no download
							// starts.
							if (!VpnTools.hasPermission(getApplicationContext(), 
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								SPPopupMsgBox.popup(VpnAddrActivity.this, 
										getResources().getText(R.string.point_title), "检测到系统未授权储存权限,请到系统设置中进行授权后再重新连接升级!");
								return;
							}

							if (!GlobalApp.isOemGM()) {
								UpdateManager.showDownloadDialog(downApkThread, progressDialog,
										VpnAddrActivity.this, handler, ipVpn, portVpn);
							} else {
								// GM builds the download URL from the gateway host and port and
								// saves the file under secdownloads on the SD card.
								String url = "https://" + ipVpn + ":" + portVpn + "/download/mobile/software/SecWorldClient.apk";
								mLog.d("oem gm downloadApp from => " + url);

								SPHttpDownloadPopup.download(VpnAddrActivity.this, url, SPFileUtil.getSdCardPath() + "/secdownloads/secmobi.apk", true, null);
							}
						}
					});
			if (isUpdateSoft == 1) {
				mLog.i("must Update App,need update App?");
				// For a forced update "later" only logs, so the connect goes no further.
				ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.upgrade_dialog_btn_later),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mLog.e("No,need not update app.");
							}
						});
			} else if (isUpdateSoft == 2) {
				mLog.i("optional Update App");
				ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.upgrade_dialog_btn_later),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mLog.i("Chose upgrade later.");
								// For an optional update "later" continues the connect with name
								// resolution.
								DomainNameToIP();
							}
						});
			}

			ad.show();
		} else {
			mLog.e("isUpdate is invalid value: " + isUpdateSoft);
		}
	}

	/**
	 * Saves the port and host to user_info preferences, records the domain, then starts a thread
	 * that resolves ipVpn and reports one of the two DOMAINNAMEIP codes.
	 */
	private void DomainNameToIP() {
		Log.d("sslvpnlog", "update APP ,BG adn PIC is already checked,so goto The normal process!");
		SharedPreferences sharedPreferences = 
				getSharedPreferences("user_info", Context.MODE_PRIVATE);
		sharedPreferences.edit()
		.putInt("port",
				Integer.valueOf(portalPort.getText().toString().trim()))
				.commit();
		sharedPreferences.edit().putString("ip", ipVpn).commit();
		userData.setDomain(ipVpn);
		dt = new DomainNameToIPThread(handler, MessageFlag.DOMAINNAMEIP_SUCCESS, MessageFlag.DOMAINNAMEIP_FAIL, ipVpn);
		dt.start();
	}

	/**
	 * An exception from the network check counts as no network; otherwise it continues with line
	 * type 0.
	 */
	private void requestPortalMsg() {
		boolean isConnete = false;
		try {
			isConnete = NetWorkInfo.isNetworkAvailable(this);
		} catch (Exception e) {
			mLog.e("netWorkOperation Error: " + e.toString());
		}

		if (isConnete) {

			judgeAllowNetwork(0);
		} else {
			showNetWorkNotUsefull();
		}



	}

	private void showNetWorkNotPass(String messagg) {
		if (waitting != null && waitting.isShowing()) {
			waitting.dismiss();
		}
		showInfo(messagg);
	}

	/**
	 * zsh replaces the generic error with a message that includes the typed address and port.
	 */
	private void showCannotConnect() {
		if (waitting != null && waitting.isShowing()) {
			waitting.dismiss();
		}

		CharSequence messagg = getResources().getText(R.string.connect_err);

		if (GlobalApp.isOemZsh()) {
			messagg = (Language.isEnglish() ? "Network error, please try again or contact with administrator.\nvpn address:" : "网络故障，请重新连接或联系管理员\n网关地址:") + portalIP.getText().toString() + ":" + portalPort.getText().toString();
		}

		showInfo(messagg);
	}

	/**
	 * Builds the waiting popup; its cancel interrupts the resolution and portal threads if still
	 * pending and sets isUserCancelLink so a portal result that still arrives is dropped.
	 */
	public void createDialog() {

		waitting = SPPopupWaiting.create(
				this,
				getResources().getText(R.string.waitting_title),
				new SPPopupClosedListener() {
					@Override
					public void onDismissNegative(DialogInterface dlg) {
						mLog.i("cancel link vpn login!");
						try {
							if (dt != null) {
								if (!dt.isInterrupted()) {
									dt.interrupt();
									dt = null;
									mLog.i("cancel DomainNameToIPThread !");
								}
							}

							if (pt != null) {
								if (!pt.isInterrupted()) {
									pt.interrupt();
									pt = null;
									mLog.i("cancel PortalThread!");
								}
							}


						} catch (Exception e) {
							mLog.e("ERROR:" + e.toString());
							e.printStackTrace();
						}
						isUserCancelLink = true;
					}

				},
				null,
				getResources().getText(R.string.waitting_cancel_button),
				null
		)
		.dialog();
	}

	public void clickConnectButton() {

		connectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				connectVPNGateway();
			}
		});

	}

	/**
	 * Checks the fields and, for example, accepts "8443", but rejects "123456" (over five
	 * characters), "65535" and above, and "abc" (caught NumberFormatException); it then resolves
	 * aliases and records the gateway in GlobalApp.login_data.
	 */
	void connectVPNGateway() {
		String portlaIP = portalIP.getText().toString().trim();
		String portlaPort = portalPort.getText().toString().trim();

		if (TextUtils.isEmpty(portlaIP) || TextUtils.isEmpty(portlaPort)) {
			showInfo(getResources().getString(R.string.addrs_null));
			return;
		}

		int port = -1;
		try {
			if (portlaPort.length() > 5) {
				showInfo(getString(R.string.portal_ip_msg));
				return;
			}

			port = Integer.valueOf(portlaPort);

			if (port >= 65535) {
				showInfo(getString(R.string.portal_ip_msg));
				return;
			}
		} catch (Exception e) {
			mLog.e("Error:" + e.toString());
			e.printStackTrace();
			showInfo(getString(R.string.portal_ip_msg)); // not a number
			return;
		}

		// userData keeps the numeric port used later by the portal thread.
		userData.setPort(port);

		// For an alias such as "Office", getRealInputAddress returns the real host stored with it.
		ipVpn = getRealInputAddress();
		portVpn = portalPort.getText().toString().trim();

		GlobalApp.login_data.server_addrs = ipVpn;
		GlobalApp.login_data.server_port = Integer.valueOf(portVpn);

		mLog.I("[portal] Start to connect " + ipVpn + ":" + portVpn);
		requestPortalMsg();
	}

	/**
	 * Clears any earlier cancel, shows the waiting popup and tests the gateway on a worker thread;
	 * the result comes back as PINGTEST.
	 */
	private void judgeAllowNetwork(int terminal_line_type) {
		isUserCancelLink = false;
		if (waitting != null && !waitting.isShowing()) {
			waitting.show();
		}

		// ipVpn is null until a connect sets it, and an empty host field means there is nothing to
		// test.
		if (ipVpn != null && portalIP.getText().toString().length() > 0) {
			new Thread() {
				public void run() {
					// The port is re-read from the field on the worker thread.
					int port = Integer.valueOf(portalPort.getText().toString().trim());
					int result = NetWorkInfo.testIPaddr(ipVpn, port);


					Message msg = new Message();

					msg.what = MessageFlag.PINGTEST;
					msg.arg1 = result;
					handler.sendMessage(msg);

				}
			}.start();

		} else {
			if (waitting != null && waitting.isShowing()) {
				waitting.dismiss();
			}
			showInfo(getResources().getText(R.string.portal_ip_msg));
		}

	}

	/**
	 * Writes one history row: only the current gateway, where host equals alias_ip and port equals
	 * portVpn, can update its existing row, and every other host, such as each alias, is inserted
	 * as a new row.
	 */
	void saveVpnInfo(String host, String port) {

		host = GlobalApp.getZshAddress(host);

		boolean isUpdate = false;
		LoginInfo loginInfo = null;
		int is_current_address = 0;
		if (host.equals(GlobalApp.alias_ip) && port.equals(portVpn)) {
			loginInfo = loginInfoDB.findByHostAndPort(host, Integer.valueOf(port), 1);

			if (null != loginInfo) {
				isUpdate = true;
			}

			mLog.d("save current login address " + host + " port " + port + ", isUpdate " + isUpdate);
			is_current_address = 1;
		}

		if (!isUpdate) {
			loginInfo = new LoginInfo();
			loginInfo.setPort(Integer.valueOf(port));
			loginInfo.setHost(host);

			String add_time;
			if (is_current_address == 0) {
				// The current gateway gets time format 2, other rows the default format.
				add_time = TimeFormat.GetDateTime();
			} else {
				add_time = TimeFormat.GetDateTime(2);
			}

			loginInfo.setAdd_time(add_time);
			loginInfo.setVpnaddrMask(1);
			if (saveCBox.isChecked()) {
				loginInfo.set_save_gatway(1);
				loginInfo.set_save_pwd(1);
				if (autoCBox.isChecked()) {
					loginInfo.set_auto_connect(1);
				} else {
					loginInfo.set_auto_connect(0);
				}
			} else {
				// Alias rows (host with "@") keep the gateway and password flags on even when
				// saving is off, so aliases from the gateway stay in history.
				if (host.indexOf("@") == -1) {
					loginInfo.set_save_gatway(0);
					loginInfo.set_save_pwd(0);
				} else {
					loginInfo.set_save_gatway(1);
					loginInfo.set_save_pwd(1);
				}

				loginInfo.set_auto_connect(0);
			}

			boolean rst = loginInfoDB.insert(loginInfo);
			mLog.d("saveVpnInfo " + host + ":" + port + ", result is " + rst);
		} else {
			loginInfo.setVpnaddrMask(1);
			if (saveCBox.isChecked()) {
				loginInfo.set_save_gatway(1);
				loginInfo.set_save_pwd(1);
				if (autoCBox.isChecked()) {
					loginInfo.set_auto_connect(1);
				} else {
					loginInfo.set_auto_connect(0);
				}
			} else {
				// With saving off the current row loses its password and auto-connect flags; an
				// alias row keeps only its gateway flag.
				if (host.indexOf("@") == -1) {
					loginInfo.set_save_gatway(0);
				} else {
					loginInfo.set_save_gatway(1);
				}
				loginInfo.set_save_pwd(0);

				loginInfo.set_auto_connect(0);
			}


			String add_time = TimeFormat.GetDateTime(2);

			loginInfo.setAdd_time(add_time);

			mLog.d("update " + host + ":" + port + " in history DB!"
					+ " save gateway is " + loginInfo.get_save_gatway()
					+ ", save passwd is " + loginInfo.get_save_pwd()
					+ ", save time is " + add_time);

			boolean result = loginInfoDB.updateConn(loginInfo);
			mLog.i("insert result is " + result);
		}

	}

	public void showNetWorkNotUsefull() {
		if (waitting != null && waitting.isShowing()) {
			waitting.dismiss();
		}
		showInfo(getResources().getText(R.string.netWorkAlert_message));
	}

	/**
	 * Asks the gateway for its portal using the host and port stored in userData; the answer
	 * arrives as PORTAL_SUCCESS or PORTAL_FAIL.
	 */
	public void getPortalList() {
		pt = new PortalThread(handler, MessageFlag.PORTAL_SUCCESS, MessageFlag.PORTAL_FAIL, userData.getIp(), userData.getPort());
		pt.start();
	}

	/**
	 * Same address setup as connectVPNGateway, but it queries the allowed network first, whose
	 * answer is handled in the GETALLOWNET cases.
	 */
	public void getAllowNetworkThread() {
		ipVpn = getRealInputAddress();
		portVpn = portalPort.getText().toString().trim();

		GlobalApp.login_data.server_addrs = ipVpn;
		GlobalApp.login_data.server_port = Integer.valueOf(portVpn);

		an = new GetNetworkThread(handler,
				MessageFlag.GETALLOWNET_SUCCESS,
				MessageFlag.GETALLOWNET_FAIL, ipVpn,
				Integer.valueOf(portVpn));
		an.start();

		if (waitting != null && !waitting.isShowing()) {
			waitting.show();
		}
	}

	/**
	 * Result 0 with at least one auth server opens login, an empty server list gives a popup, any
	 * other result shows the message XmlOperate maps it to, and null shows cannot-connect; the
	 * waiting popup is dismissed at the end in every case.
	 */
	public void setLoginPage(GetPortal g) {
		if (g != null) {
			if (g.getResult() == 0) {
				if (g.getAuthsvr_count() > 0) {
					if(isUserCancelLink){
						Log.i("sslvpnlog","user cancel link VPN!");
						isUserCancelLink = false;
						return;
					}


					// Logs one line per auth server with its id, QR flag, name and
					// sub-authentication fields.
					String version = "gateway_version=" + g.gateway_version + "\n";
					List<AuthServer> authsvr_list = g.getAuthsvr_list();
					int index;
					if (null != authsvr_list) {
						for (index = 0; index < authsvr_list.size(); index ++) {
							AuthServer authServer = authsvr_list.get(index);
							version += "authsvr[" + index + "]";
							version += " {";
							version += "AuthID=" + authServer.getId();
							version += ",QrFlag=" + authServer.qrcode_flag;
							version += ",AuthName=" + authServer.getName();
							version += ",IamFlag=" + authServer.getOpt_flag();
							version += ",SubAuthType=" + authServer.getSubType();
							version += ",SubAuthName=" + authServer.getSubName();
							version += ",SubAuthID=" + authServer.getSubId();
							version += "}\n";
						}
						mLog.I("[portal] Get portal success, " + version);
					}

					mLog.I("[portal] Get portal success, Passwd Policy" + g.passwd_policy_str);

					// The portal and userData go both to PublicData statics and into the bundle
					// for LoginActivity.
					PublicData.portal = g;
					PublicData.userData = userData;

					Bundle bundle = new Bundle();
					bundle.putSerializable("portal", g);
					bundle.putSerializable("userData", userData);

					// With antivirus set to 1, login opens only from the scan callback, after the
					// device info records "1" or "0" for a virus found.
					if (g.antivirus == 1) {
						AVScanTaskLite scantask = new AVScanTaskLite(new AVScanTaskLite.AntivirusListener() {
							@Override
							public void onScanResult(int exit_code, boolean virus_found) {
								SPDeviceUtil.getDeviceInfo(VpnAddrActivity.this).put("antivirus", virus_found ? "1" : "0");

								gotoLogin(bundle);
							}

						});

						scantask.scan(this, true);
					} else {
						gotoLogin(bundle);
					}
				} else {
					mLog.I("[portal] Connect to " + portalIP.getText().toString() + ":" + portalPort.getText().toString() + " success, but No authsvr list provided");
					SPPopupMsgBox.popup(this, getResources().getString(R.string.point_title), getResources().getString(R.string.server_list_null));
				}
			} else {
				// Maps the portal result code to a message.
				CharSequence msgbox = XmlOperate.getXmlData(this, g.getResult());

				if (GlobalApp.isOemZsh()) {
					msgbox = (Language.isEnglish() ? "Network error, please try again or contact with administrator.\nvpn address:" : "网络故障，请重新连接或联系管理员\n网关地址:") + portalIP.getText().toString() + ":" + portalPort.getText().toString();
				}

				showInfo(msgbox);
			}
		} else {
			showCannotConnect();

			mLog.E("[portal] Connect to " + portalIP.getText().toString() + ":" + portalPort.getText().toString() + " faield:The network may be unavailable and check you network settings");
		}

		if (waitting != null && waitting.isShowing()) {
			waitting.dismiss();
		}

	}

	/**
	 * Clears the stored main password and data_loaded, so returning here rebuilds the list with
	 * the newly saved gateway; the typed field text, which may be an alias, goes to login.
	 */
	private void gotoLogin(Bundle bundle) {
		((GlobalApp)getApplicationContext()).main_user_pass = "";
		data_loaded = false;

		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("host", portalIP.getText().toString());
		intent.putExtra("port", portalPort.getText().toString());
		// For isOemDingDing the launch URI is passed on, and this screen closes only when such a
		// URI exists.
		if (GlobalApp.isOemDingDing()) {
			if (dingding_uri != null) {
				intent.setData(dingding_uri);
			}
		}
		intent.putExtras(bundle);
		startActivity(intent);
		Log.i("sslvpnlog", "goto LoginActivity!");

		mLog.I("[portal] Get portal done, the next step is to login request");

		if (GlobalApp.isOemDingDing() && dingding_uri != null) {
			finish();
		}
	}

	public void showDomainError() {
		if (waitting != null && waitting.isShowing()) {
			waitting.dismiss();
		}
		showInfo(getResources().getText(R.string.portal_domain_msg));
	}

	/**
	 * Every message goes through here, which also dismisses the waiting popup; no alert is shown
	 * once the activity is finishing, since its window may already be gone.
	 */
	public void showInfo(CharSequence mesg) {
		if (waitting != null && waitting.isShowing()) {
			waitting.dismiss();
		}

		if (!isFinishing()) {
			AlertAndToast.showAlertClose(this,
					getResources().getText(R.string.point_title),
					mesg,
					getResources().getText(R.string.button_close));
		}
	}

	/**
	 * Confirmation popup whose negative-dismiss callback cancels all of the app's notifications
	 * and finishes the activity; for the task root onDestroy then ends the process.
	 */
	public void showDialog(final Context context, String content,
						   String title, String no, String yes) {
		SPPopupMsgBox.msgbox(context, title, content,
				new SPPopupClosedListener() {
					@Override
					public void onDismissNegative(DialogInterface dlg) {
						NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
						nm.cancelAll();
						finish();
					}

				}, no, yes, null);
	}

	@Override
	public void onBackPressed() {
		showDialog(this, getResources().getString(R.string.logout_comfirm),
				getResources().getString(R.string.point_title), getResources().getString(R.string.cancel),
				getResources().getString(R.string.rdp_yes));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.helpButton:
				gotoHelp();
				break;
			case R.id.qrcode_image:
				init_qr_scan();
				break;
			default:
				break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 5:
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();

					String ip = bundle.getString("ip");
					String port = bundle.getString("port");
					int autoconnet = bundle.getInt("auto_connet");
					int saveGateway = bundle.getInt("save_gateway");
					setDisplayAddress(ip);
					portalPort.setText(port);
					// Focus moves to the address row so neither field keeps its highlight.
					linear_portal_address.setFocusable(true);
					linear_portal_address.setFocusableInTouchMode(true);
					linear_portal_address.requestFocus();

					if (autoconnet == 1) {
						autoCBox.setChecked(true);
					} else {
						autoCBox.setChecked(false);
					}

					if (saveGateway == 1) {
						saveCBox.setChecked(true);
					} else {
						saveCBox.setChecked(false);
					}
				}
				break;

			case SCANNIN_GREQUEST_CODE:
				if (resultCode == RESULT_OK) {
					String result = data.getStringExtra("SCAN_RESULT");
					Log.i("sslvpnlog","Result => " + result);
					Log.i("sslvpnlog","Result_format => " + data.getStringExtra("SCAN_RESULT_FORMAT"));
					Log.i("sslvpnlog","Uri => " + data.toUri(data.getFlags()));
					// the QR content carries a base64 "ip=...,port=..." payload after "v="
					int v_index = result.lastIndexOf("v=");
					// Everything after the last "v=" is taken as the Base64 payload.
					if(v_index > 0){
						String base64_code = result.substring(v_index + 2);
						String code = "";
						try {
							code = new String(Base64.decode(base64_code, Base64.DEFAULT));
						} catch (IllegalArgumentException e) { // not Base64: no address in it
						}
						String[] values = code.split(",");
						if (values.length < 2 || values[0].length() < 3 || values[1].length() < 5) {
							Toast.makeText(VpnAddrActivity.this, "二维码内容不含地址信息", Toast.LENGTH_SHORT).show();
							break;
						}
						Log.i("sslvpnlog", "host:"+values[0].substring(3) + ",port:" + values[1].substring(5));
						if(values[1].substring(5).length() >0 && values[0].substring(3).length() >0){
							// connectVPNGateway trims the trailing space; if both parts are empty
							// the fields hold a single space, which trims to empty and gives the
							// missing-address message.
							portalPort.setText(values[1].substring(5) + " ");
							portalIP.setText( values[0].substring(3) + " ");
							is_qr_addr = true;
						} else {
							portalPort.setText(" ");
							portalIP.setText( " ");
						}
						connectVPNGateway();
					} else {
						Toast.makeText(VpnAddrActivity.this, "二维码内容不含地址信息", Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	/**
	 * Opens the scanner by explicit class with an 800 by 600 scan area; the result returns under
	 * SCANNIN_GREQUEST_CODE.
	 */
	public void startScan(String CHARACTER_SET) {
		Intent intent = new Intent();
		intent.setAction("com.google.zxing.client.android.SCAN");
		intent.putExtra("CHARACTER_SET", CHARACTER_SET);

		intent.putExtra("SCAN_WIDTH", 800);
		intent.putExtra("SCAN_HEIGHT", 600);

		intent.setClass(VpnAddrActivity.this, CaptureActivity.class);
		startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
	}

	/**
	 * On Android 6.0 and later the camera needs a runtime grant, and the scan then starts from
	 * onRequestPermissionsResult.
	 */
	private void init_qr_scan() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.d("VpnAddrActivity", "build version sdk is > 23, need request permission camera.");
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_CODE);
			} else {
				mLog.d("carmera permission is configured");
				startScan(null);
			}
		} else {
			startScan(null);
		}
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		mLog.d("requestcode is " + requestCode);
		switch (requestCode) {
			case REQUEST_PERMISSION_CAMERA_CODE:
				// grantResults is empty when the request was cancelled, which counts as refused.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mLog.d("select ok");
					startScan(null);
				} else {
					mLog.d("select prevent");
					showInfo(getResources().getString(R.string.camera_permission_prevent));
				}
				break;
			default:
				mLog.d("other requestCode...");
		}
	}

	// an aliased address is stored as "address@alias"; only the alias is shown
	private void setDisplayAddress(String address) {
		mLog.d("setDisplayAddress addr is " + address);
		if (address.indexOf("@") != -1) {
			mLog.d("reslove addr is " + address);
			String[] vals = address.split("@");
			for (int i = 0; i < vals.length; i ++) {
				if (i == 0) {

				} else if (i == 1) {
					portalIP.setText(vals[i]);
					break;
				}
			}
		} else {
			portalIP.setText(address);
		}
	}

	private String getRealInputAddress() {
		String address = portalIP.getText().toString().trim();
		String port = portalPort.getText().toString().trim();
		// alias_ip defaults to the typed text, and saveVpnInfo compares against it to find the
		// current gateway.
		GlobalApp.alias_ip = address;

		if (address.indexOf(".") == -1) {
			for (int i = 0; i < lstImageItem.size(); i ++) {
				HashMap<String, Object> map = lstImageItem.get(i);
				String addrs_tmp = (String) map.get("ip");
				String port_tmp = (String) map.get("port");

				if (addrs_tmp.indexOf("@") != -1 && addrs_tmp.indexOf(address) != -1 && port_tmp.equals(":" + port)) {
					String[] vals = addrs_tmp.split("@");

					if (vals.length < 2) {
						mLog.e("alias_ip " + addrs_tmp + " reslove error, split length " + vals.length);
					} else {
						if (vals[1].equals(address)) {
							GlobalApp.alias_ip = addrs_tmp;
							address = vals[0];
							mLog.d("vpn alias_ip is " + GlobalApp.alias_ip + ", real_ip is " + address);
						} else {
							mLog.e("alias_ip " + addrs_tmp + " error, not match " + address);
						}
					}
				}
			}
		}

		mLog.d("get RealInputAddress is " + address);
		return address;
	}

	private void saveVpnAliasName(GetPortal g) {
		ArrayList<HashMap<String, String>> alias_list = g.addrs_alias_list;

		if (alias_list != null && alias_list.size() > 0) {
			int index;
			HashMap<String, String> alias_map;
			mLog.d("saveVpnAliasName alias size is " + alias_list.size());

			mLog.d("delete all history database");
			loginInfoDB.deleteAll(GlobalApp.alias_ip, Integer.valueOf(portVpn));

			String addrs = "";
			String port = "";
			for (index = 0; index < alias_list.size(); index ++) {
				alias_map = alias_list.get(index);
				String[] vals = alias_map.get("addrs").split(":");

				for (int i = 0; i < vals.length; i ++) {
					if (i == 0) {
						addrs = vals[i];
					} else if (i == 1) {
						port = vals[i];
						break;
					}
				}

				String alias = alias_map.get("alias");
				// Entries without an alias, host or port are skipped.
				if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(addrs) || TextUtils.isEmpty(port)) {
					mLog.d("alias name is null");
				} else {
					saveVpnInfo(addrs + "@" + alias, port);
				}
			}
		} else {
			mLog.d("no alias need to save");
		}
	}

	private void requestPermission() {
		// Request code 12345 reaches onRequestPermissionsResult, whose default branch only logs
		// it.
		SPIntentUtil.requestPermission(this,
			new String[] {
					Manifest.permission.VIBRATE, Manifest.permission.BLUETOOTH, 
					Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, 
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.KILL_BACKGROUND_PROCESSES,
			},
			12345
		);
	}

	/**
	 * Launch URI kept by processDingTalkCall and forwarded by gotoLogin.
	 */
	private Uri dingding_uri = null;
	public boolean processDingTalkCall() {
		if (!GlobalApp.isOemDingDing()) {
			return false;
		}

		// Without a URI scheme there is no launch link to read.
		if (getIntent() == null || TextUtils.isEmpty(getIntent().getScheme())) {
			return true;
		}

		dingding_uri = getIntent().getData();
		mLog.i("call by DingDing App, call uri is " + dingding_uri.toString());
		String dingding_gateway = dingding_uri.getQueryParameter("gateway");
		int ndx = dingding_gateway == null ? -1 : dingding_gateway.indexOf(":");
		if (ndx < 0) { // no "host:port" gateway in the link: the user types the address
			return true;
		}
		String gateway_ip = dingding_gateway.substring(0, ndx);
		String gateway_port = dingding_gateway.substring(ndx + 1, dingding_gateway.length());

		portalIP.setText(gateway_ip);
		portalPort.setText(gateway_port);
		connectVPNGateway();

		return true;
	}

}
