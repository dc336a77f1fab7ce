/*
 * Main screen shown after login. It takes the user data and login info from the shared PublicData
 * holders or from the launching intent, then fetches the user's service list from the gateway on a
 * worker thread, and the result comes back through the Handler. When the list arrives, isHostBind
 * either asks for device binding, a second request that re-fetches the list on success, or sets up
 * the session library, the VPN tunnel, device-admin policy and gesture verification. It then
 * starts a heartbeat loop that rebuilds the tunnel or forces logout depending on each reply. Three
 * tab buttons switch fragment pages through AbsFragment, and logout, errors and onDestroy tear
 * down the tunnel, background services and cached runtime data.
 */
package com.welvobex.secmobi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.esg360.vpnclient.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.download.SPDownloadManager;
import com.welvobex.secmobi.download.SPDownloadWorker;
import com.welvobex.secmobi.frag.AbsFragment;
import com.welvobex.secmobi.model.AppStoreService;
import com.welvobex.secmobi.model.DeviceManagerControl;
import com.welvobex.secmobi.model.HttpsRequestUtils;
import com.welvobex.secmobi.model.ServiceImageDB;
import com.welvobex.secmobi.safe.AVScanStatus;
import com.welvobex.secmobi.safe.AVScanTask;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.LogoutReqRsp;
import com.welvobex.sslvpn.development.model.PutHostBind;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.model.UserDataRequest;
import com.welvobex.sslvpn.development.model.UserDataResponse;
import com.welvobex.sslvpn.development.services.RDPUserDB;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.thread.LogoutThread;
import com.welvobex.sslvpn.development.thread.PutHostBindThread;
import com.welvobex.sslvpn.development.thread.UserDataThread;
import com.welvobex.sslvpn.development.tool.NetWorkInfo;
import com.welvobex.sslvpn.development.tool.Notice;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.welvobex.sslvpn.development.utils.Util;
import com.secure.comm.utils.SPIPUtil;
import com.secure.comm.utils.SPLogUtil;
import com.secure.comm.view.SPPopupClosedListener;
import com.secure.comm.view.SPPopupMsgBox;
import com.secure.comm.view.SPPopupWaiting;
import com.secure.sportal.entry.SPLoadItem;
import com.secure.sportal.entry.SPServiceInfo;
import com.secure.sportal.entry.SPUserPolicy;
import com.secure.sportal.gateway.GatewayBroker;
import com.secure.sportal.gateway.msg.GatewayReq;
import com.secure.sportal.gateway.msg.GatewayRsp;
import com.secure.sportal.jni.SPLibBridge;
import com.secure.sportal.sdk.SPVPNClient;
import com.secure.sportal.sdk.gesture.SPGestureControl;
import com.secure.sportal.sdk.vpn.SPNCDataInfo;
import com.secure.sportal.sdk.vpn.SPNCService;
import com.secure.sportal.sdk.vpn.SPNCServiceManagement;
import com.secure.sportal.service.IPHostCacheDoer;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The activity is its own click listener so that all three tab views share one handler, which maps
 * the clicked view to a tab index.
 */
public class MainPageActivity extends FragmentActivity implements View.OnClickListener{
    private MLog mLog = new MLog("MainPageActivity");

    /**
     * Public static flag that is reset to true on every onCreate.
     */
    public static Boolean autoIntoSignRDP = true;
    /**
     * Request code for the system VPN permission screen; setSessionLogin and rebuildTunnel also
     * pass it straight to onActivityResult when permission is already held.
     */
    public final static int OPENVPN = 0X00000002;
    /**
     * Static so it can be read without an activity instance; setLoginTime fills it during
     * onCreate.
     */
    public static String login_time = "";

    /**
     * Delay in milliseconds between a heartbeat reply and the next heartbeat request, and before
     * the first request after login.
     */
    private final static int HEARTBEAT_MEG_TIMER = 5000;
    private final static int MSG_HEARTBEAT_START = 2345;
    private final static int MSG_HEARTBEAT_RESULT = 2346;
    /**
     * Request code for the device-admin activation screen started by initDeviceManager; its result
     * is handled in onActivityResult.
     */
    private final static int DEVICE_MANAGER_RESULT = 6789;

    /**
     * Bundle key for the certificate info string read from the launching intent's extras.
     */
    private static  final String KEY_CERT_INFO = "cert_info";


    /**
     * Copies the login bundle into the intent extras. NEW_TASK lets a non-activity context start
     * the screen, and CLEAR_TOP closes any activities above an existing instance.
     */
    public static void enterMain(Context context, Bundle login_data) {
        Intent itnt_main_page =  new Intent(context, MainPageActivity.class);
        itnt_main_page.putExtras(login_data);
        itnt_main_page.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(itnt_main_page);
    }

    /**
     * mTabBtns is filled by initServicePage, and its array position is the tab index.
     * mPrevPageIndex starts at -1 so the first onTabPageSwitched call never takes the "same page"
     * early return.
     */
    private View[] mTabBtns = null;
    private int mPrevPageIndex = -1;
    private LinearLayout linear_tab_home          = null;
    private TextView    tv_tab_appstore = null;

    /**
     * Wraps the base context with the chosen locale before any resource is resolved, so the layout
     * inflated in onCreate already uses that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Language.setLocale(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.d("onCreate");
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.activity_main_page);

        // Download recovery and the app store service start before the login data is checked, so
        // they also run when the screen then quits; onDestroy stops the app store service.
        SPDownloadManager.recovery(this);
        AppStoreService.start(this);

        dMControl = new DeviceManagerControl(getApplication());

        // The tunnel state receiver is registered here and unregistered in onDestroy.
        ncStatusReceiver = new NcStatusReceiver();
        SPVPNClient.registVPNTunnelStateReceiver(this, ncStatusReceiver);

        Bundle bundle = null;
        // finish() inside quitToFirstWindow does not end onCreate, so the rest of this method
        // still runs; the network-dependent steps below check userData for null.
        if (PublicData.userData != null) {
            userData = PublicData.userData;
        }
        else{
            mLog.e("PublicData.userData is null");//如果数据为空直接退出
            quitToFirstWindow();
        }
        //如果PublicData.trustLoginInfo不为空则直接获取
        if(PublicData.trustLoginInfo == null){
            mLog.d("init PublicData.trustLoginInfo");
            Intent intent = this.getIntent();
            try {
                bundle = intent.getExtras();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(bundle == null){
                quitToFirstWindow();
            } else {
                cert_info = bundle.getString(KEY_CERT_INFO);

                trustLoginInfo = (LoginInfo) bundle.getSerializable("trustLoginInfo");
            }

            if(trustLoginInfo != null) {
                PublicData.trustLoginInfo = trustLoginInfo; //初始化PublicData.trustLoginInfo为本地值trustLoginInfo
            } else {
                mLog.e("userData is null");//如果数据为空直接退出
                quitToFirstWindow();
            }
        } else {
            trustLoginInfo = PublicData.trustLoginInfo;
        }

        ((GlobalApp)getApplication()).setRuntimeData(userData, trustLoginInfo);

        // Forcing a refresh makes initUserData send a new request instead of replaying the cached
        // PublicData.userDataRsp.
        PublicData.isNeedRefresh = true;

        // This view becomes tab button 1 in initServicePage, so it must be looked up before that
        // call.
        table_appstore = (ImageView) findViewById(R.id.main_btn_tab_home);

        initServicePage();
        getServiceImageConfigFile();

        // A failure in the network check counts as no network.
        boolean isNetWorkingOK = false;
        try {
            isNetWorkingOK = NetWorkInfo.isNetworkAvailable(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(isNetWorkingOK && (userData != null)) {

            HttpsRequestUtils.getSsoInjectScript(
                    "https://"
                            + userData.getIp()
                            + ":"
                            + userData.getPort() + "/"
                            + "fw/down.php?type=sso-js");

            initUserData();
        }

        // The waiting dialog must exist before the posted runnable below tries to show it.
        createDialog();

        autoIntoSignRDP = true;

        if (isNetWorkingOK) {
            // Posting to the content view delays showing the dialog until the view is attached.
            // Any Throwable is swallowed, so a failed show cannot stop setup.
            getWindow().getDecorView().findViewById(android.R.id.content).post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (waitting != null) {
                                waitting.show();
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            );
        } else {
            // With no network the error box is shown instead; its close button logs out and
            // finishes the screen.
            showServerListError("获取用户服务列表失败", -1);
        }

        // 该定制版本去掉第一个tab
        if (GlobalApp.isOemZjga()) {
            linear_tab_home = (LinearLayout) findViewById(R.id.linear_tab_home);
            tv_tab_appstore = (TextView) findViewById(R.id.tv_tab_appstore);
            linear_tab_home.setVisibility(View.GONE);
            tv_tab_appstore.setText(getResources().getString(R.string.tab_main_page));
        }

        linear_appstore = (LinearLayout) findViewById(R.id.linear_appstore);
        view_appstore = findViewById(R.id.appstore_padding);

        // Started here and stopped in onDestroy.
        VpnTools.startJobScheduler(getApplicationContext());

        if (userData != null) {
            GlobalApp.login_data.username = userData.getMainUser();
        }

        setLoginTime();

        // For isOemZsh the app store tab and its padding are hidden, and tab button 1 gets the
        // alternate home icon.
        if (GlobalApp.isOemZsh()) {
            linear_appstore.setVisibility(View.GONE);
            view_appstore.setVisibility(View.GONE);
            table_appstore.setImageResource(R.drawable.ic_tab_home_2);
        }

    }


    private ImageView table_appstore = null;
    private LinearLayout linear_appstore = null;
    private View view_appstore = null;

    @Override
    public void onClick(View v) {
        // Views are matched by identity; a click on a view that is not a tab button does nothing.
        for (int i = 0; i < mTabBtns.length; i++) {
            if (v == mTabBtns[i]) {
                onTabPageSwitched(i);
                return;
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if(fragment instanceof AbsFragment) {
            AbsFragment frag = (AbsFragment)fragment;
        }
    }

    /**
     * userData and trustLoginInfo are set once in onCreate. isDestroy becomes true near the end of
     * onDestroy and is checked by responseHeartbeat and showAutoLogout.
     */
    private UserData userData=null;
    private LoginInfo trustLoginInfo = null;
    private boolean isDestroy = false;

    /**
     * -1 asks for the default tab: 0 for isOemXyzf, otherwise 1. Any other value outside 0..2,
     * such as 5, becomes 1. Asking for the page already shown does nothing. For isOemZjga, every
     * index except 2 shows fragment page 1 while tab button 0 is highlighted. For example, index 0
     * selects button 0, switches to page 1 and records 0 as the previous index.
     */
    private void onTabPageSwitched(int index) {

        if (index == -1) {
            index = GlobalApp.isOemXyzf() ? 0 : 1;
        }

        if (index < 0 || index > 2) {
            index = 1;
        }

        if (mPrevPageIndex == index) {
            return;
        }

        for (int i = 0; i < mTabBtns.length; i++) {
            mTabBtns[i].setSelected(i == index);
        }

        // 该定制版本的第二个tab是人为添加的
        if (GlobalApp.isOemZjga()) {
            if (index == 2) {
                AbsFragment.switchFragmentPage(this, index, mPrevPageIndex);
            } else {
                AbsFragment.switchFragmentPage(this, 1, mPrevPageIndex);
                mTabBtns[0].setSelected(true);
            }
        } else {
            AbsFragment.switchFragmentPage(this, index, mPrevPageIndex);
        }
        mPrevPageIndex = index;
    }


    /**
     * The array order sets the tab indices used by onClick and onTabPageSwitched: 0 is the app
     * store button, 1 is table_appstore, and 2 is the "other" button.
     */
    private void initServicePage() {
        mLog.i("initServicePage");

        mTabBtns = new View[] {
                findViewById(R.id.main_btn_tab_appstore),
                table_appstore,
                findViewById(R.id.main_btn_tab_other),
        };

        mTabBtns[0].setOnClickListener(this);
        mTabBtns[1].setOnClickListener(this);
        mTabBtns[2].setOnClickListener(this);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs both for the real VPN permission result and for direct calls with null data. It
        // needs userData and PublicData.userDataRsp to be set, so it is only reached after the
        // user data arrives.
        if (resultCode == Activity.RESULT_OK && requestCode == OPENVPN) {

            SPNCDataInfo ncInfo = new SPNCDataInfo();
            ncInfo.ticket = userData.getLoginResponse().getTicket();
            ncInfo.username = userData.getMainUser();
            ncInfo.vpn_host = userData.getIp();
            ncInfo.vpn_port = userData.getPort();

            ncInfo.smxEncryptAlgorithm = PublicData.userDataRsp.smxAlgCipher;

            // Only services with access type 1 and both ip_start and ip_end non-empty are routed
            // through the tunnel; the RDP flag is true when getRdpOptimize() is non-zero.
            for(ServiceExt serviceext:PublicData.userDataRsp.getService_ext_list()){
                if(1 == serviceext.getAccess_type() &&
                     (!TextUtils.isEmpty(serviceext.ip_start)) &&
                     (!TextUtils.isEmpty(serviceext.ip_end))){

                    ncInfo.svcList.add(serviceext.toSPServiceInfo(PublicData.userDataRsp.getRdpOptimize() != 0));
                }
            }

            ncInfo.inetBlockingEnable = PublicData.userDataRsp.policy.inetBlockingEnable;
            ncInfo.inetBlockingBlackList = PublicData.userDataRsp.policy.inetBlockingBlackList;

            // Each load entry's host is resolved to an IP and added to the bypass list, so traffic
            // to those hosts does not enter the tunnel.
            if (PublicData.userDataRsp.loads != null) {
                for (SPLoadItem loadItem : PublicData.userDataRsp.loads) {
                    ncInfo.bypassIPs.add(SPIPUtil.nameToIP(loadItem.host));
                }
            }

            ncInfo.toastMsg = true;
            // Each tunnel start begins with a zero error count.
            ncInfo.errorTimes = 0;

            SPNCServiceManagement.startNC(this, ncInfo);
        }

        // When the user activates device admin, the policies are applied. When the user refuses,
        // the popup's confirm button logs out and closes the screen, so the session cannot go on
        // without device admin once the policy requires it.
        if (requestCode == DEVICE_MANAGER_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                mLog.d("user activated DeviceAdmin");
                updateDMPolicies();
            } else if (resultCode == Activity.RESULT_CANCELED) { // 拒绝激活设备管理器时给用户提示
                mLog.d("user canceled activate DeviceAdmin");
                SPPopupMsgBox.popup(this,
                    getResources().getText(R.string.point_title),
                    getResources().getText(R.string.DeviceStartTip),
                    new SPPopupClosedListener() {
                        @Override
                        public void onDismissPositive(DialogInterface dialog) {
                            PublicData.isNeedRefresh = true;
                            sendLogoutMessage();
                            quitToFirstWindow();
                        }
                    }, getResources().getText(R.string.button_confirm));
            }
        }
    }

    /**
     * Posts the "connected" notification each time the screen becomes visible; its target is this
     * activity's class.
     */
    @Override
    protected void onStart() {
        super.onStart();
        String tips = getResources().getString(R.string.notification_connected);
        String title = getResources().getString(R.string.app_name);
        Notice.notice(MainPageActivity.this, title, tips, this.getClass());
    }




    @Override
    protected void onStop() {
        super.onStop();
        mLog.d("onStop!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending heartbeat and result messages are dropped first, so none of them runs against
        // the state torn down below.
        handler.removeCallbacksAndMessages(null);
        SPVPNClient.unregistBroadcastReceiver(this, ncStatusReceiver);
        Fresco.getImagePipeline().clearCaches();
        GlobalApp.login_data.username = "";
        VpnTools.stopJobScheduler(getApplicationContext());
        PublicData.isNeedRefresh = true;
        // The tunnel, gesture verification, IP-host cache service and download worker are stopped
        // before stored RDP users are deleted and all connections are closed through GlobalApp.
        SPNCServiceManagement.stopNC(this);
        SPGestureControl.stopVerify();

        IPHostCacheDoer.stopService(this);

        SPDownloadWorker.terminal();

        mLog.I("[terminate] app will terminate");

        RDPUserDB rdpUserDB = new RDPUserDB(this);
        rdpUserDB.deleteAll();

        GlobalApp app = (GlobalApp)getApplication();
        GlobalApp.DisconnectAll();

        isDestroy = true;

        // The background bitmap is recycled only once, and only if it is still alive, and the
        // field is then cleared.
        if (btpBg != null && !btpBg.isRecycled()) {
            mLog.i("Recycle MenuPage background pic!");
            btpBg.recycle();
            btpBg = null;
        }

        AppStoreService.stop(this);

        System.gc();
        // Releases the user data and login info held by the application object.
        app.setRuntimeData(null, null);  //销毁时将app中的不需要数据释放
        TwoDimensionCodeActivity.TwoDimensionCodeBtimap = null;

        // Resets the first-load flag on the shared user data, so the next session reloads its
        // resources.
        if (PublicData.userData != null) {
            PublicData.userData.setFirstLoadResource(true);
        }

        // Stops an antivirus scan only when the shared running flag says one is in progress.
        if (AVScanStatus.running.get()) {
            AVScanTask.stopScan();
        }

        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLog.d("onResume");
        mIsVisible = true;

        // The heartbeat is restarted 200 ms after resume, but only after login setup has finished.
        // Removing queued starts first keeps the queue from holding two.
        if (isloading_success) {
            handler.removeMessages(MSG_HEARTBEAT_START);
            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT_START, 200);
        }
    }

    @Override
    protected void onPause() {
        // mIsVisible decides whether binding prompts and errors appear as dialogs or as toasts.
        mIsVisible = false;
        super.onPause();
    }

    private final static int MSG_GETUSERDATASUCC = 80;
    private final static int MSG_GETUSERDATAFAIL = 81;
    private final static int MSG_PUTHOSTBINDSUCC = 176;
    private final static int MSG_PUTHOSTBINDFAIL = 177;
    private final static int MSG_LOGOUT_SUCCESS  = 160;
    private final static int MSG_LOGOUT_FAIL  = 161;

    private final static int MSG_CHANGE_MAINPAGE_TITLE = 518;
    private final static int MSG_CHANGE_RESOURCEPAGE_TITLE  = 519;

    /**
     * The Handler is created with the activity on the main thread, so worker threads report here
     * through these codes, with the response object in msg.obj or the heartbeat error code in
     * arg1.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(){
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PUTHOSTBINDSUCC:
                    mLog.I("[login][getuserdata] device binding request sucess");
                    PutHostBind bindReqRsp = (PutHostBind) msg.obj;
                    setHostBind(bindReqRsp);
                    break;

                case MSG_PUTHOSTBINDFAIL:
                    mLog.E("[login][getuserdata] device binding request failed");
                    closeWaitting();
                    showHostBindError();
                    break;

                case MSG_GETUSERDATASUCC:
                    mLog.I("[login][getsuerdata] Get userdata request, End time="
                            + Util.getTime());
                    // The response is stored in PublicData before isHostBind runs, because that
                    // method and the tunnel, device-admin and icon code all read it from there.
                    PublicData.userDataRsp = (UserDataResponse) msg.obj;
                    isHostBind();
                    break;

                case MSG_GETUSERDATAFAIL:
                    mLog.I("[login][getsuerdata] Get userdata request, End time="
                            + Util.getTime());
                    closeWaitting();
                    showServerListError("获取用户服务列表失败", -1);
                    break;

                case MSG_LOGOUT_SUCCESS:
                    LogoutReqRsp logoutResponse = (LogoutReqRsp) msg.obj;
                    logoutSuccess(logoutResponse);
                    break;

                // A failed logout request is treated like a successful one, and the screen closes
                // either way.
                case MSG_LOGOUT_FAIL:
                    logoutSuccess(null);
                    break;

                case MSG_CHANGE_MAINPAGE_TITLE:
                    if (UpdateManager.sealMask) {
                        mLog.d("this is seal.right button gone!");
                    } else {
                        mLog.d("right button visible!");
                    }
                    mainTitle.setText(R.string.tab_main_page);
                    break;
                case MSG_CHANGE_RESOURCEPAGE_TITLE:
                    mLog.d("INITRESOURCEPAGE ..........");
                    mainTitle.setText(R.string.tab_resources_page);
                    break;
                case MSG_HEARTBEAT_START:
                    requestHeartbeat();
                    break;
                case MSG_HEARTBEAT_RESULT:
                    responseHeartbeat(msg.arg1);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Public logout goes through the same confirmation box as the back key.
     */
    public void onLogoutApp() {
        onBackPressed();
    }

    private boolean isloading_success = false;

    /**
     * Back never closes the screen directly. Only the confirm button of this box logs out and
     * finishes; cancel leaves everything unchanged.
     */
    @Override
    public void onBackPressed() {
        mLog.d("onBackPressed");
            SPPopupMsgBox.msgbox(this,
                getResources().getText(R.string.point_title),
                getResources().getText(R.string.is_logout_app),
                new SPPopupClosedListener() {
                    @Override
                    public void onDismissPositive(DialogInterface dialog) {
                        mLog.I("[logout] User:" + userData.getMainUser()
                                + ", Will logout from " + userData.getIp() + ":"
                                + userData.getPort());
                        mLog.I("[logout] User: " + userData.getMainUser() + " logout succeeded");
                        //  发送退出应用消息给服务器
                        PublicData.isNeedRefresh = true;
                        sendLogoutMessage();
                        quitToFirstWindow();
                    }
                }, getResources().getText(R.string.button_confirm),
                getResources().getText(R.string.button_cancel), "");
    }

    /**
     * The response is ignored, and any exception from finishing is swallowed.
     */
    private void logoutSuccess(LogoutReqRsp logoutResponse) {
        try {
                quitToFirstWindow();
        } catch (Exception e) {}
    }


    /**
     * The tunnel and gesture verification stop right away. The native session user data is reset
     * to an empty JSON object on its own thread, and the logout request goes out on LogoutThread
     * with the string ticket; its outcome comes back as MSG_LOGOUT_SUCCESS or MSG_LOGOUT_FAIL.
     */
    public void sendLogoutMessage() {
        SPNCServiceManagement.stopNC(this);
        SPGestureControl.stopVerify();

        new Thread() {
            @Override
            public void run() {
                SPLibBridge.exeCmd("session_set_userdata", "{}", null);
            }
        }.start();

        LogoutReqRsp logoutReqRsp = new LogoutReqRsp();
        logoutReqRsp.setStringTicket(userData.getLoginResponse()
                .getStringTicket());
        logoutReqRsp.setErrno(0);

        LogoutThread logoutThread = new LogoutThread(handler,
                MSG_LOGOUT_SUCCESS, MSG_LOGOUT_FAIL, userData.getIp(),
                userData.getPort(), logoutReqRsp);
        logoutThread.start();
    }


    private TextView mainTitle = null;
    /**
     * Set while a heartbeat request is in flight, so requestHeartbeat never starts two at once;
     * cleared by responseHeartbeat and startHeartbeatTimer.
     */
    private boolean heart_thread_running = false;

    private Bitmap btpBg = null;

    private AlertDialog waitting = null;
    private boolean mIsVisible = false;

    private DeviceManagerControl dMControl  = null;
    public String cert_info = null;
    /**
     * Set by setSessionLogin when any service has access type 1; rebuildTunnel does nothing
     * without it.
     */
    private boolean has_nc_service = false;

    /**
     * Written by the icon-config thread and read by saveServiceIcon: true means the stored icons
     * match the gateway index.
     */
    public static boolean loadLocalImage;
    private ServiceImageDB sdb = null;

    /**
     * On a background thread, compares the gateway's icon index file with the stored copy. A
     * result of 0 keeps the local icons; any other value clears the icon store, so saveServiceIcon
     * downloads every icon again.
     */
    private void getServiceImageConfigFile() {
        if(userData == null){
            return;
        }
        sdb = ServiceImageDB.getInstance(MainPageActivity.this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = userData.getIp();
                int port = userData.getPort();
                String configurl = "https://"+ip+":"+port+"/download/mobile/resource/ios/pic/def.json";// 图片索引文件
                mLog.d("gateway icon config : " + configurl);
                int flag = sdb.compareIconConfig(configurl);
                if (flag == 0) {
                    loadLocalImage = true;
                    mLog.d("get IconImage from local");
                } else {
                    loadLocalImage = false;
                    mLog.d("get IconImage from gateway");
                    sdb.deleteAll();
                }
            }
        }).start();

    }

    /**
     * Builds the user-data request from the login ticket, the client OS type and one-entry MAC and
     * IMEI lists. When a refresh is needed, it clears the flag and sends the request; otherwise it
     * replays the cached response as a success message, so both paths end in isHostBind.
     */
    private void initUserData() {
        try {
            UserDataRequest request = new UserDataRequest();
            request.setTicket(userData.getLoginResponse().getTicket());
            request.setStringTicket(userData.getLoginResponse().getStringTicket());
            request.setClient_os_type(91);
            request.setIpaddr(userData.getIp());
            request.setPort(userData.getPort());
            request.setMac_hwaddr_count(1);

            List<String> macAdresslist = new ArrayList<String>();
            macAdresslist.add(NetWorkInfo.getMacAddress(this));

            request.setMac_hwaddr_list(macAdresslist);
            request.setHd_hwaddr_count(1);

            List<String> imeiList = new ArrayList<String>();
            imeiList.add(NetWorkInfo.getIMEI(this));

            request.setHd_hwaddr_list(imeiList);

            // For isOemJtyh, only the packages from the login response's list that are actually
            // installed are reported to the gateway.
            if (GlobalApp.isOemJtyh()) {
                // 客户端向网关传递已安装应用信息
                request.package_installed_list.clear();

                List<String> packageList = userData.getLoginResponse().package_name_list;
                for (int i = 0; i < packageList.size(); i++) {
                    String package_name = packageList.get(i);
                    if (Util.isAppInstalled(getApplicationContext(), package_name)) {
                        request.package_installed_list.add(package_name);
                        mLog.I("jtyh package " + package_name + " is installed");
                    } else {
                        mLog.I("jtyh package " + package_name + " is not installed");
                    }
                }
            }

            Log.d("needrefresh", "mainpage is Need Refresh List?"
                    + PublicData.isNeedRefresh);
            if (PublicData.isNeedRefresh) {
                PublicData.isNeedRefresh = false;
                mLog.I("[login][getsuerdata] Get userdata request, Start time="
                        + Util.getTime());
                mLog.I("[login][getuserdata] Will send getting userdata request to "
                        + userData.getIp()
                        + ":"
                        + userData.getPort()
                        + ", parameter {authsvr_info {UserName="
                        + userData.getMainUser()
                        + ",Ticket=***"
                        + "}}");

                final UserDataThread userDataThread = new UserDataThread(
                        handler, MSG_GETUSERDATASUCC, // 获取用户数据成功
                        MSG_GETUSERDATAFAIL, // 获取用户数据失败
                        userData.getIp(), userData.getPort(), request);

                // The wrapper thread waits 500 ms before starting the request thread. An interrupt
                // is only logged, and the request still starts.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        userDataThread.start();
                    }
                }.start();

            } else {
                // If no response was ever cached, the replayed message carries null, and
                // isHostBind then shows the timeout error.
                Message m = new Message();
                m.what = MSG_GETUSERDATASUCC;
                m.obj = PublicData.userDataRsp;
                handler.sendMessage(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLog.d("" + e.toString());
        }
    }

    /**
     * Handles three cases. With no response, a timeout error is shown. With a non-zero result, an
     * error is shown using the text that XmlOperate maps to that code; for example, result 1028 is
     * logged as error_code[404]. With result 0, setup continues, unless the gateway sets hbd_flag
     * to 1 and asks for device binding first.
     */
    private void isHostBind() {
        mLog.I("[login][getsuerdata] Get userdata opration done");
        if (PublicData.userDataRsp != null) {

            if (PublicData.userDataRsp.getResult() == 0) {// 代表获取数据成功

                //加载策略到Session库使用
                if (PublicData.portal != null) {
                    // The cipher setting from the portal replaces the one in the response before
                    // the session library and tunnel read it.
                    PublicData.userDataRsp.smxAlgCipher = PublicData.portal.smxAlgCipher;
                }

                int hbd_flag = PublicData.userDataRsp.getHbd_flag();

                if (hbd_flag == 1) {// 是否需要发起本机绑定请求
                    closeWaitting();
                    AlertDialog host_bind_dialog = new AlertDialog.Builder(MainPageActivity.this)
                            .create();
                    host_bind_dialog.setTitle(getResources().getText(
                            R.string.point_title));
                    host_bind_dialog.setMessage(getResources().getText(
                            R.string.host_bind_msg));
                    // The negative slot carries the confirm label and starts binding; the positive
                    // slot carries the cancel label and closes the screen. Because the dialog
                    // cannot be dismissed otherwise, the user has to pick one of the two.
                    host_bind_dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getResources().getText(R.string.button_confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    putHostBind();
                                }

                            });
                    host_bind_dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getResources().getText(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    quitToFirstWindow();
                                    mLog.I("[login][getuserdata] device binding operation canceled by user");
                                }
                            });
                    host_bind_dialog.setCanceledOnTouchOutside(false);
                    host_bind_dialog.setCancelable(false);

                    // While the screen is in the background, only a toast with the binding message
                    // is shown.
                    if (mIsVisible) {
                        host_bind_dialog.show();
                    } else {
                        Toast.makeText(this, R.string.host_bind_msg, Toast.LENGTH_LONG).show();
                    }
                } else {// 如果不需要发起本机绑定请求

                    // The default tab and fragments are set up first. Then the session library
                    // gets the services and may start the tunnel, device admin may open its
                    // activation screen, and gesture verification starts, before the heartbeat
                    // begins.
                    getServiceList();

                    setSessionLogin(PublicData.userDataRsp.getService_ext_list());
                    initDeviceManager();
                    SPGestureControl.startVerify(this, PublicData.userDataRsp.getUser_id(),
                            PublicData.userDataRsp.policy.gestureExpires,
                            PublicData.userDataRsp.policy.gestureLogin, null);

                    //如果登录成功，启动心跳计时器
                    isloading_success = true;
                    startHeartbeatTimer();

                    closeWaitting();
                    // For isOemCaini, 2 s later it tries to launch the package named here and
                    // shows a toast asking the user to contact the administrator if the launch
                    // fails.
                    if (GlobalApp.isOemCaini()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean ret = VpnTools.startNewApp(MainPageActivity.this, "com.qihoo360.byod.home");
                                if (!ret) {
                                    Toast.makeText(getApplicationContext(), "请联系管理员安装天机客户端！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, 2000);
                    }
                }

            } else {// 获取用户数据失败
                mLog.E("[login][getuserdata] Get userdata request failed, error_code["
                        + Integer.toHexString(PublicData.userDataRsp
                                .getResult()) + "]");

                // On failure, the default tab and fragments are still initialized, so the screen
                // has content behind the error box.
                isloading_success = false;
                onTabPageSwitched(-1);
                closeWaitting();
                AbsFragment.fragmentDataInit(this);
                showServerListError(XmlOperate.getXmlData(MainPageActivity.this,
                        PublicData.userDataRsp.getResult()),
                        PublicData.userDataRsp.getResult());
            }
        } else {
            mLog.E("[login][getuserdata] Get userdata request failed, connect timeout");
            onTabPageSwitched(-1);
            closeWaitting();
            AbsFragment.fragmentDataInit(this);
            showServerListError(getResources().getText(R.string.user_data_server_list_fail), -1);
        }
    }

    /**
     * Sends the binding request with the same one-entry MAC and IMEI lists as initUserData and
     * host checking set to 0; the reply arrives as MSG_PUTHOSTBINDSUCC or MSG_PUTHOSTBINDFAIL.
     */
    private void putHostBind() {
        PutHostBind reqObj = new PutHostBind();
        reqObj.setStringTicket(userData.getLoginResponse().getStringTicket());
        reqObj.setHostcheck(0);// 是否开启本机检查
        reqObj.setMac_hwaddr_count(1);
        List<String> macAdresslist = new ArrayList<String>();
        macAdresslist.add(NetWorkInfo.getMacAddress(this));
        reqObj.setMac_hwaddr_list(macAdresslist);
        reqObj.setHd_hwaddr_count(1);
        List<String> hardwareaddrlist = new ArrayList<String>();
        hardwareaddrlist.add(NetWorkInfo.getIMEI(this));
        reqObj.setHd_hwaddr_list(hardwareaddrlist);

        mLog.I("[login][getuserdata] Send device binding request to "
                + userData.getIp() + ":" + userData.getPort());

        PutHostBindThread putHostBindThread = new PutHostBindThread(handler,
                MSG_PUTHOSTBINDSUCC, MSG_PUTHOSTBINDFAIL, userData.getIp(),
                userData.getPort(), reqObj);
        putHostBindThread.start();
    }

    /**
     * A result of 0 forces a new fetch instead of replaying the cached response that asked for
     * binding, so the flow goes fetch, bind, fetch again, then setup. A null or non-zero result
     * shows the binding error, and the screen stays open.
     */
    private void setHostBind(PutHostBind reqRsp) {

        if (reqRsp != null) {
            if (reqRsp.getResult() == 0) {
                // 通知刷新用户数据
                PublicData.isNeedRefresh = true;
                initUserData();

            } else {
                showHostBindError();
            }
        } else {
            showHostBindError();
        }
    }

    /**
     * Clears the in-flight flag and any queued start, then schedules the first request 5000 ms
     * later.
     */
    private void startHeartbeatTimer() {
        mLog.d("start HeartBeat Timer!");
        heart_thread_running = false;
        handler.removeMessages(MSG_HEARTBEAT_START);
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT_START, HEARTBEAT_MEG_TIMER);
    }

    /**
     * Skips the request if one is already running or if the ticket or gateway IP is empty. In both
     * cases no new start is scheduled here, so the loop continues only through an outstanding
     * reply or the next onResume.
     */
    private void requestHeartbeat() {
        if (heart_thread_running) {
            mLog.d("heartbeat thread is already running");
            return;
        }

        if (userData == null || TextUtils.isEmpty(userData.getLoginResponse().getStringTicket()) ||
                TextUtils.isEmpty(userData.getIp())) {
            mLog.e("heartbeat thread is not ready");
            return;
        }

        heart_thread_running = true;

        // 检测心跳
        new Thread(new Runnable() {
            public void run() {
                // The sac_heartbeat request runs on its own thread, and only its error code is
                // sent back to the main thread as arg1.
                GatewayReq hb_req = new GatewayReq("sac_heartbeat");
                hb_req.ticket_str = userData.getLoginResponse().getStringTicket();

                GatewayRsp rsp = GatewayBroker.request(hb_req, userData.getIp(), userData.getPort(), userData.getIp());

                // 通知主线程触发退出或者重新发送
                Message msg = Message.obtain();
                msg.what = MSG_HEARTBEAT_RESULT;
                msg.arg1 = rsp.errcode;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * A code of 0 means the session is alive, so the tunnel is rebuilt if needed. When the low 16
     * bits equal 0x404, the session has ended: for example 0x10404 & 0xffff gives 0x404, so
     * runtime data is cleared, the logout dialog appears, and no further heartbeat is scheduled.
     * Every other code simply schedules the next request.
     */
    private void responseHeartbeat(int errcode) {
        heart_thread_running = false;
        // A reply that arrives after onDestroy starts no new heartbeat or tunnel.
        if (isDestroy) {
            return;
        }
        if (errcode == 0) {
            rebuildTunnel();
        } else if ((errcode & 0xffff) == 0x404 ) {
            mLog.d("user logout");
            CharSequence title = getResources().getText(R.string.point_title);
            String message = getString(
                    (errcode & 0x404) == 0x404
                    ? R.string.msg_logout : R.string.msg_login_timeout);
            CharSequence okbtn_text = getResources().getText(R.string.button_confirm);
            ((GlobalApp) getApplication()).setRuntimeData(null, null);
            showAutoLogout(title, message, okbtn_text);
            return;
        }

        // Both the success case and the unrecognized-error case continue the loop with another
        // request 5000 ms later.
        handler.removeMessages(MSG_HEARTBEAT_START);
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT_START, HEARTBEAT_MEG_TIMER);
    }

    /**
     * The dialog cannot be dismissed without its button, which logs out and closes the screen. Any
     * exception while building or showing it is printed and ignored.
     */
    private void showAutoLogout(CharSequence title, CharSequence message,
            CharSequence okbtn_text) {
        if (isDestroy || isFinishing()) {
            return;
        }

        try {
            AlertDialog logout_dialog = new AlertDialog.Builder(MainPageActivity.this).create();
            logout_dialog.setTitle(title);
            logout_dialog.setMessage(message);
            logout_dialog.setCanceledOnTouchOutside(false);
            logout_dialog.setCancelable(false);
            logout_dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    okbtn_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendLogoutMessage();
                            quitToFirstWindow();
                        }
                    });
            logout_dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The waiting popup's cancel button only dismisses it, and the user-data fetch keeps running.
     * Every outcome of isHostBind calls closeWaitting.
     */
    public void createDialog() {
        waitting = SPPopupWaiting.create(this,
                getResources().getText(R.string.waitting_user_data),
                new SPPopupClosedListener(){
                    @Override
                    public void onDismissNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }, "",
                getResources().getText(R.string.waitting_cancel_button),
                "").dialog();
    }

    public void closeWaitting() {
        if (waitting != null) {
            mLog.d("close get userdata Waitting dialog!");
            waitting.dismiss();
        }
    }

    /**
     * The close button logs out and finishes the screen. The negative callback uploads the log
     * with the login server address, port, user name and ticket. The code argument is not used in
     * the box.
     */
    private void showServerListError(CharSequence text, int code) {
        SPPopupMsgBox.msgbox(this,
                getResources().getText(R.string.point_title),
                text, new SPPopupClosedListener() {
                    @Override
                    public void onDismissPositive(DialogInterface dialog) {
                        sendLogoutMessage();
                        quitToFirstWindow();
                    }

                    @Override
                    public void onDismissNegative(DialogInterface dialog) {
                        SPLogUtil.uploadLogcat(MainPageActivity.this,
                                GlobalApp.log_path, GlobalApp.login_data.server_addrs,
                                GlobalApp.login_data.server_port, GlobalApp.login_data.username,
                                PublicData.userData.getLoginResponse().getStringTicket());
                    }
                },"关闭",null,null);
    }

    /**
     * The binding error is informational only: confirm just dismisses it and the screen stays
     * open. In the background, a toast is shown instead.
     */
    private void showHostBindError() {
        AlertDialog ad = new AlertDialog.Builder(MainPageActivity.this).create();
        ad.setTitle(getResources().getText(R.string.point_title));
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(false);
        ad.setMessage(getResources().getText(R.string.host_bind_error));
        ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getText(R.string.button_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        if (mIsVisible) {
            ad.show();
        } else {
            Toast.makeText(this, R.string.host_bind_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the user data and login info held by the application object, then finishes; the
     * remaining cleanup happens in onDestroy.
     */
    final void quitToFirstWindow() {
        ((GlobalApp) getApplication()).setRuntimeData(null, null);
        finish();
    }

    public void RedPotVisible(boolean visible) {
        ImageView tab_redpot = (ImageView)findViewById(R.id.appstore_red_pot);
        if(visible) {
            mLog.i("RedPot set to visible");
            tab_redpot.setVisibility(View.VISIBLE);
        } else {
            mLog.i("RedPot set to invisible");
            // INVISIBLE hides the dot but keeps its layout space, so the tab does not shift.
            tab_redpot.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Shows the default tab and lets the fragments load their data from the fetched response.
     */
    private void getServiceList() {
        onTabPageSwitched(-1);
        AbsFragment.fragmentDataInit(this);
    }

    /**
     * Services with access type 1 only mark that a tunnel is needed and are not passed to the
     * library. Types 0 and 4 are converted and passed on, and all other types are skipped. The
     * user properties, services, IP-host map, policy and load list go to the native session
     * library, and the IP-host cache service starts with the same map.
     */
    private void setSessionLogin(List<ServiceExt> service_ext_list) {
        boolean needSVPN = false;

        List<SPServiceInfo> spServices = new ArrayList<SPServiceInfo>();
        has_nc_service = false;

        if (service_ext_list != null) {
            for (ServiceExt service_ext : service_ext_list) {
                int access_type = service_ext.getAccess_type();
                if (access_type == 1) {
                    needSVPN = true;
                    has_nc_service = true;
                } else if ((access_type == 0)
                        || (access_type == 4)) {
                    SPServiceInfo svc = service_ext.toSPServiceInfo(
                            PublicData.userDataRsp.getRdpOptimize() != 0);
                    spServices.add(svc);
                }
            }
        }

        Properties userProps = new Properties();
        userProps.put("username",
                userData.getLoginResponse().getUser_name());
        userProps.put("auth_type",
                String.valueOf(userData.getLoginResponse().auth_type));
        userProps.put("ticket",
                userData.getLoginResponse().getStringTicket());
        userProps.put("login_json",
                "");
        userProps.put("tunnel_enable",
                "1");
        // The flag is inverted: noBlockHeaderEnabled of 1 gives "0", and 0 gives "1".
        userProps.put("tunnel_block_tlv",
                PublicData.userDataRsp.noBlockHeaderEnabled > 0 ? "0" : "1");
        userProps.put("sslsmx_cipher",
                PublicData.userDataRsp.smxAlgCipher);
        userProps.put("vspace_enable",
                PublicData.userDataRsp.policy.vspaceEnable ? "1" : "0");
        userProps.put("net_hook_enable",
                "1");
        userProps.put("eid",
                String.valueOf(userData.getLoginResponse().eid));
        SPLibBridge.setUserData(userData.getLoginResponse().getUser_id(),
                userProps, spServices,
                PublicData.userDataRsp.iphosts,
                PublicData.userDataRsp.policy,
                PublicData.userDataRsp.loads,
                null);

        IPHostCacheDoer.startService(this, PublicData.userDataRsp.iphosts);

        // VpnService.prepare returns null when VPN permission is already granted, in which case
        // the tunnel starts at once through onActivityResult; otherwise the permission screen
        // opens with OPENVPN.
        if (needSVPN) {
            mLog.I("[nc] Create the virtual interface settings");
            Intent intent = VpnService.prepare(getApplicationContext());
            if (intent != null) {
                startActivityForResult(intent, OPENVPN);
            } else {
                onActivityResult(OPENVPN, Activity.RESULT_OK, null);
            }
        }
    }


    /**
     * If the policy requires device admin and it is not active, the activation screen opens and
     * policies are applied later from onActivityResult. If the policy turns it off while it is
     * active, it is stopped, and updateDMPolicies then returns early.
     */
    private void initDeviceManager() {
        SPUserPolicy policy = PublicData.userDataRsp.policy;
        mLog.d("DM Policy is: dmEnable("+policy.dmEnable+"), dmCameraEnable("+policy.dmCameraEnable
                +"), dmPasswordType("+policy.dmPasswordType+"), dmPasswordLen("+policy.dmPasswordLen
                +"), dmLockScreen("+policy.dmLockScreen+")");

        if (dMControl == null) {
            mLog.d("dMControl is null");
            return;
        }

        if (policy.dmEnable) { // 启动
            if (!dMControl.isEnable()) {
                mLog.d("DeviceManager is disable");
                Intent intent = dMControl.startDM();
                startActivityForResult(intent, DEVICE_MANAGER_RESULT);
                return;
            } else {
                mLog.d("DeviceManager is already enabled");
            }
        } else { // 关闭
            if (dMControl.isEnable()) {
                mLog.d("DeviceManager is already enabled, stop it.");
                dMControl.stopDM();
            }
        }

        updateDMPolicies();
    }

    /**
     * Applies policies only while device admin is active. The camera is disabled when
     * dmCameraEnable is false. A password type of 0 means no requirement, and type 2 also sets the
     * second flag; for example, type 2 with length 6 calls passwordPolicy(true, true, 6). The lock
     * time comes from dmLockScreen.
     */
    private void updateDMPolicies() {

        if (dMControl == null) {
            mLog.d("dMControl is null");
            return;
        }

        if (!dMControl.isEnable()) {
            mLog.d("do not need updateDMPolicies");
            return;
        }

        SPUserPolicy policy = PublicData.userDataRsp.policy;
        dMControl.cameraDisable(!policy.dmCameraEnable);
        dMControl.passwordPolicy(
                policy.dmPasswordType != 0,
                policy.dmPasswordType == 2,
                policy.dmPasswordLen);
        dMControl.maximumLockTime(policy.dmLockScreen);
    }

    /**
     * Called after each successful heartbeat. It does nothing without tunnel services or while the
     * tunnel state is 1 or 2. It restarts the tunnel only when VPN permission is already granted,
     * so the heartbeat never opens the permission screen.
     */
    private void rebuildTunnel() {
        int nc_status = SPNCService.getTunState();

        if (!has_nc_service) { // No NC services -- Do Nothing
            return;
        }

        // 隧道已连接或正在连接时不重建
        if ((nc_status == 2)
                || (nc_status == 1)) {
            return;
        }

        mLog.d("rebuild NC Tunnel");
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent == null) {
            onActivityResult(OPENVPN, Activity.RESULT_OK, null);
        }
    }

    /**
     * Reads the tunnel state, defaulting to 3, and the error code, defaulting to -1, then logs
     * them. Only for isOemDingDing, 1 s later, state 2 reports success and state 3 reports failure
     * to the callback link; other states are ignored.
     */
    class NcStatusReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            int status = intent.getIntExtra("com.secure.sportal.sdk.vpn.MSG_EXTRA_STATE", 3);
            int errcode = intent.getIntExtra("com.secure.sportal.sdk.vpn.MSG_EXTRA_ERRCODE", -1);
            mLog.i("NcStatusReceiver action " + intent.getAction() + ", status " + status + ", errcode " + errcode);
            if (GlobalApp.isOemDingDing()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 2) {
                            callbackDingtalk(true);
                        } else if (status == 3) {
                            callbackDingtalk(false);
                        }
                    }
                }, 1000);
            }
        }
    }

    private NcStatusReceiver ncStatusReceiver = null;

    private RequestQueue mQueue = null;
    /**
     * Caps icon downloads: each request decrements it and the loop stops once it drops below 0, so
     * at most 31 requests are made from 30. It is never reset, so the cap covers every call on
     * this instance.
     */
    private int max_save = 30;

    /**
     * Only in fresco mode. An icon number of 0 gives <id>.png; any other number n gives n_h.png.
     * For example, 7 gives ".../pic/7_h.png", stored as "7_h.png". When the local index matches,
     * only icons missing from the store are downloaded; otherwise all icons are.
     */
    public void saveServiceIcon() {

        if (!GlobalApp.fresco_mode) {
            return;
        }

        mQueue = Volley.newRequestQueue(getApplicationContext());
        String url = "https://" + userData.getIp() + ":"
                + userData.getPort()
                + "/download/mobile/resource/android/pic/";
        List<ServiceExt> ext_list = PublicData.userDataRsp
                .getService_ext_list();
        if (ext_list == null) {
            return;
        }

        for (ServiceExt extension : ext_list) {
            if (max_save < 0){
                break;
            }
            int icon_number = extension.getIcon();
            String icon_url = (icon_number == 0) ? url + extension.getId()
                    + ".png" : url + icon_number + "_h.png";

            String iconName = getIconPngName(icon_url);

            mLog.i("icon url is " + icon_url + ", iconName is " + iconName + "max_save is " + max_save);

            if(loadLocalImage){//没有更新时
                Bitmap storedIcon = sdb.queryImage(iconName);
                if(storedIcon == null){
                    VolleyImageRequest(icon_url, iconName);
                    max_save--;
                }
                storedIcon = null;
            } else {//更新时
                VolleyImageRequest(icon_url, iconName);
                max_save--;
            }
        }
        mQueue.start();
    }

    /**
     * Returns the trimmed text after the last slash. With no slash, lastIndexOf gives -1 and the
     * whole string is returned.
     */
    private String getIconPngName(String iconUrl) {
        int slash = iconUrl.lastIndexOf('/');
        String icon_name = iconUrl.substring(slash + 1, iconUrl.length());
        return icon_name.trim();
    }

    /**
     * Width and height of 0 ask Volley for no downscaling. Volley delivers the bitmap on the main
     * thread, so the database write moves to its own thread, and the bitmap is recycled after it
     * is stored. Failed downloads are ignored.
     */
    private void VolleyImageRequest(String iconUrl, final String iconName) {
        ImageRequest imageRequest = new ImageRequest(
                iconUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(final Bitmap bitmap) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sdb.addBitmap(iconName, bitmap);
                                bitmap.recycle();
                            }
                        }).start();
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        mQueue.add(imageRequest);
    }

    /**
     * Formats the current time as two-digit month-day and 24-hour hour:minute.
     */
    public void setLoginTime() {
        SimpleDateFormat formate = new SimpleDateFormat("MM-dd HH:mm");
        Date date = new Date(System.currentTimeMillis());
        login_time = formate.format(date);
    }

    /**
     * Needs the OEM flag and a non-empty "url_callback" extra on the launching intent. The code
     * 200 for success or 10001 for failure is appended as text, so a callback ending in "code="
     * becomes "code=200". The result is URL-encoded into the custom-scheme link, which is opened
     * only if some activity can handle it.
     */
    private void callbackDingtalk(boolean bSuccess) {
        if (!GlobalApp.isOemDingDing()) {
            return;
        }

        Intent i = getIntent();
        if (i == null) {
            return;
        }

        Bundle bundle = i.getExtras();
        if (bundle == null) {
            return;
        }

        String callback = bundle.getString("url_callback", "");
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        if (bSuccess) {
            callback += 200;
        } else {
            callback += 10001;
        }
        mLog.d("DingDing callback url is " + callback);

        Intent callback_intent = new Intent(Intent.ACTION_VIEW);
        callback = "dingtalk://dingtalkclient/page/link?url=" + URLEncoder.encode(callback);
        mLog.d("DingDing jumpUrl is " + callback);
        callback_intent.setData(Uri.parse(callback));
        callback_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (callback_intent.
                resolveActivity(getPackageManager()) != null) {
            startActivity(callback_intent);
        }
    }
}
