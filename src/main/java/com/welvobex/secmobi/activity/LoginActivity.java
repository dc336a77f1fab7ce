/*
 * Runs the VPN client's login screen. It builds the form for the chosen auth server, sends the
 * primary login and any chained sub-authentication on worker threads, and opens the main page once
 * the server asks for no further step. Every worker thread (LoginThread, SubAuthThread,
 * CertificateThread, SMS, choice and password threads) reports only by posting a MessageFlag code
 * to the handler. The handler runs on the UI thread and passes each result to loginSuccess,
 * subAuthSuccess, certficateLogin and similar methods. mainAuthMask makes runLogin choose between
 * the primary login and a sub-auth step, and loginResponse holds the ticket that sub-auth, SMS,
 * logout and password requests reuse. QR, token-app, key-PIN and BJCA logins come back through
 * AsyncTasks or onActivityResult and rejoin the runLogin or loginToServer path.
 */
package com.welvobex.secmobi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bjca.BjcaJobidAsTask;
import bjca.BjcaUtils;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.model.MqttService;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.secmobi.view.ImageOrTextView;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.action.CertificateThread;
import com.welvobex.sslvpn.development.activity.ApplyCertActivity;
import com.welvobex.sslvpn.development.activity.HelpActivity;
import com.welvobex.sslvpn.development.activity.HistoryActivity;
import com.welvobex.sslvpn.development.activity.SlidingLayout;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.CertInfo;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginChoice;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.model.LogoutReqRsp;
import com.welvobex.sslvpn.development.model.PasswdPolicyClass;
import com.welvobex.sslvpn.development.model.SmsSend;
import com.welvobex.sslvpn.development.model.SmsValidation;
import com.welvobex.sslvpn.development.model.SubAuth;
import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.welvobex.sslvpn.development.safe.AVScanTaskLite;
import com.welvobex.sslvpn.development.services.CertsDB;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.thread.CertificateLoginThread;
import com.welvobex.sslvpn.development.thread.CertificateSubLoginThread;
import com.welvobex.sslvpn.development.thread.LoginChoiceThread;
import com.welvobex.sslvpn.development.thread.LoginThread;
import com.welvobex.sslvpn.development.thread.LogoutThread;
import com.welvobex.sslvpn.development.thread.SmsAuzThread;
import com.welvobex.sslvpn.development.thread.SmsSendThread;
import com.welvobex.sslvpn.development.thread.SmsValidationThread;
import com.welvobex.sslvpn.development.thread.SubAuthThread;
import com.welvobex.sslvpn.development.thread.UpdatePasswordThread;
import com.welvobex.sslvpn.development.tool.AlertAndToast;
import com.welvobex.sslvpn.development.tool.CredentialType;
import com.welvobex.sslvpn.development.tool.MessageFlag;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.welvobex.sslvpn.development.tool.NetWorkInfo;
import com.welvobex.sslvpn.development.tool.Notice;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.TimeFormat;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.welvobex.sslvpn.development.utils.Util;
import com.secure.comm.entry.SPX509Info;
import com.secure.comm.utils.SPDeviceUtil;
import com.secure.comm.utils.SPNetUtil;
import com.secure.comm.utils.SPRunnable;
import com.secure.comm.utils.SPStringUtil;
import com.secure.comm.view.SPPopupClosedListener;
import com.secure.comm.view.SPPopupMsgBox;
import com.secure.comm.view.SPPopupWaiting;
import com.secure.sportal.entry.SPAuthQRCodeInfo;
import com.secure.sportal.entry.SPMsgRsp;
import com.secure.sportal.gateway.GatewayBrokerSAC;
import com.secure.sportal.sdk.LibSecIDSDKLite;
import com.secure.sportal.sdk.SPVPNTool;
import com.secure.sportal.sdk.auth.SPAuthViewKit;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own View.OnClickListener, so most buttons registered in onCreate share one
 * dispatcher, onClick, keyed by view id; the other controls use small anonymous listeners.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Values compared with AuthServer.getAuthTransFlag() in initLoginInfo. With 0 the form is
	 * filled from the stored record. With TRANSNAME the user name comes from the server entry and
	 * is locked. With TRANSNAMEPASS the name and, for most types, the password come from the entry
	 * and are locked.
	 */
	private final static int NOTRANS = 0x00;
	private final static int TRANSNAME = 0x01;
	private final static int TRANSNAMEPASS = 0x02;
	private static final int JUMPMASK = 1;

	// AuthServer
	private static final int AUTH_PROTOCOL_LOCAL = 0x00;
	/**
	 * Protocol codes compared with AuthServer.getSubType() and LoginResponse.getSubAuthType(). A
	 * code not named in judgeEditTextContent, setLoginInfo or initControls falls into their
	 * default user-name and password handling.
	 */
	private static final int AUTH_PROTOCOL_RADIUS = 0x01;
	private static final int AUTH_PROTOCOL_LDAP = 0x02;
	private static final int AUTH_PROTOCOL_AD = 0x03;
	private static final int AUTH_PROTOCOL_OCSP = 0x04;
	private static final int AUTH_PROTOCOL_CERT = 0x05;
	private static final int AUTH_PROTOCOL_FINGER = 0x06;
	private static final int AUTH_PROTOCOL_POP3 = 0x07;
	private static final int AUTH_PROTOCOL_SMTP = 0x08;
	private static final int AUTH_PROTOCOL_SMS = 0x09;
	private static final int AUTH_PROTOCOL_HTTP = 0x0A;
	private static final int AUTH_PROTOCOL_DB = 0x0B;
	private static final int AUTH_PROTOCOL_OTP = 0x0C;
	private static final int AUTH_PROTOCOL_CERTPWD = 0x0D;
	private static final int AUTH_PROTOCOL_MAIL = 0x0E;
	private static final int AUTH_PROTOCOL_LANXIN = 0x0F;
	private static final int AUTH_PROTOCOL_SECID = 0x10;
	private static final int AUTH_PROTOCOL_IMAP = 0x11;
	private static final int AUTH_PROTOCOL_QRCODE = 0x12;
	private static final int AUTH_PROTOCOL_CERT_SIGN = 0x13;
	private static final int AUTH_PROTOCOL_ZSHOTP = 0x14;
	private static final int AUTH_PROTOCOL_DINGTALK = 0x15;
	private static final int AUTH_PROTOCOL_BJCA = 0x16;

	/**
	 * Extra keys read in onActivityResult for the token result. RESPONSE_TOTP_TOKEN carries the
	 * one-time code, and RESPONSE_SECID_USERNAME carries an account name that goes into the user
	 * field only when that field is empty.
	 */
	public static final String RESPONSE_TOTP_TOKEN = "totp_token";
	public static final String RESPONSE_SECID_USERNAME = "secid_username";
	private static final String SDK_REQUEST = "requset";
	public final static String RESPONSE_QR_INFO = "qr_info";
	private static final String RESPONSE_SECID_QR_DATA = "secid_qr_data";
	private static final String REQUEST_QR_AUTH = "qr_auth";
	public final static int REQUEST_CODE_QR_AUTH = 84031;
	/**
	 * Request code for starting bjca.BjcaActivity. On RESULT_OK with register_success set,
	 * onActivityResult refills the user name from BjcaUtils.getCertUser.
	 */
	public static final int REQUEST_CODE_BJCA_REGISTER = 0xFC0;

	private MLog mLog = new MLog("LoginActivity");

	/**
	 * runLogin rebuilds loginRequest through setLoginInfo before each primary or sub-auth attempt.
	 * The QR, CERT_SIGN, ding-code or BJCA branches then add to it before a thread sends it.
	 */
	private LoginRequest loginRequest = null;
	/**
	 * loginResponse holds the latest server answer and its ticket. loginOldResponse keeps the
	 * primary response while a sub-auth response replaces it, so a failed sub-auth and the
	 * password-change paths can put it back.
	 */
	private LoginResponse loginResponse = null;
	private LoginResponse loginOldResponse = null;
	private LoginChoice loginChoice = null;
	/**
	 * The auth entry the form currently reflects. List clicks, the history screen result,
	 * initLoginTypeList and loginDingDing all reassign it, and every request builder reads its id,
	 * sub id and sub type.
	 */
	private AuthServer server = null;

	private GetPortal portal = null;
	private PasswdPolicyClass passwdPolicy = null;
	private UserData userData = null;

	/**
	 * The shared progress dialog. createDialog builds it, its cancel button interrupts the worker
	 * threads that exist, and the alert helpers dismiss it on each result path.
	 */
	private AlertDialog waitting = null;

	/**
	 * Thread handles are kept so that cancelling the waiting dialog can interrupt them. Each field
	 * is overwritten when a new request of that kind starts.
	 */
	private CertificateThread ct1 = null;
	private CertificateThread ct2 = null;
	private LoginThread lt = null;
	private CertificateLoginThread clt = null;
	private SubAuthThread sat = null;
	private SmsValidationThread svt = null;
	private UpdatePasswordThread upt = null;

	private CheckBox autoLoginCBox = null;
	private CheckBox savePasswdCBox = null;

	/**
	 * Static, so every instance shares the LoginInfoDB.getInstance handle. Records are keyed by
	 * host, port, server name, sub type and credential type, and also hold the save-password and
	 * auto-connect flags.
	 */
	private static LoginInfoDB loginInfoDB;
	private LoginInfo loginInfo = null;
	/**
	 * mLastLoginInfo is the record found for this host and port when the screen opens. Its flags
	 * decide whether isAutoLogin fires and are copied into each record saveLoginInfo writes.
	 * trustLoginInfo is set only by a successful primary save and is handed to the main page.
	 */
	private LoginInfo mLastLoginInfo = null;
	private LoginInfo trustLoginInfo = null;

	/**
	 * cert_filename is the certificate path of the last certificate attempt; saveLoginInfo stores
	 * it for the CERT and CERT_PASSWORD credential types. mSelAuthServerId is the list index of
	 * the chosen server, persisted with its name after a successful login. mClientIp is copied
	 * from the primary response into each sub-auth response.
	 */
	private String cert_filename;
	private int mSelAuthServerId;
	private String mClientIp;

	/**
	 * Maps a certificate file name to its password. The SSL_CERT handler fills it after a
	 * successful handshake, and failure paths delete the row.
	 */
	private static CertsDB certsDB = null;

	private LinearLayout linearAuthList;
	private LinearLayout linearType;
	private LinearLayout linearCertPath;
	private LinearLayout linearUser;
	private LinearLayout linearPassword;
	private LinearLayout linearCommand;
	private LinearLayout linearRandomNumber;
	private LinearLayout linearPhoneNumber;
	private LinearLayout linearIsSaveInfo;

	private LinearLayout qr_login_switch;
	private LinearLayout login_view_bottom;
	private LinearLayout login_view_top;

	private EditText login_ip;
	private EditText login_cert_path;
	private EditText login_type;
	private TextView login_auth;
	private EditText user_name;
	private EditText password;
	private EditText login_command;
	private EditText login_phone;
	private TextView mSmsTimerTxt;
	private ImageView mSmsSendIcon;

	private LinearLayout back;
	private ImageView pass_eye = null;
	private TextView mTFCertInfoText = null;

	private ImageOrTextView navigate_authtype = null;
	private ImageOrTextView navigate_user = null;
	private ImageOrTextView navigate_pass = null;
	private ImageOrTextView navigate_phone = null;
	private ImageOrTextView navigate_code = null;
	private EditText rand_pass = null;

	private TextView tv_bjca_chguser = null;
	
	private ListView loginTypeList;

	private Button login_button;
	private Button return_button;

	private TextView switch_tv;
	private ImageView switch_img;
	private TextView download_secid_tv;
	private ImageView quick_login_img;
	private TextView get_totp;
	private TextView secid_auth_totp;

	private Bitmap btpBg = null;
	/**
	 * Substring searched in the info text of an SSL_CERT failure with code "4". When it is found,
	 * the user gets a retry dialog for the certificate password instead of an invalid-certificate
	 * alert.
	 */
	private String CERTPASSWDERROR = "wrong password";

	private LinearLayout footView = null;
	private LinearLayout headView = null;

	/**
	 * headMask and footMask record whether the header and footer are attached, so
	 * initLoginTypeList can remove them before rebuilding the list for a sub-auth step.
	 * mainAuthMask is true while the next runLogin must do the primary login, and false once it
	 * must do sub-authentication.
	 */
	private boolean footMask = false;
	private boolean headMask = false;
	private boolean mainAuthMask = true;

	// when sms is sent
	private int mSmsWaitTimer = 60;

	private SlidingLayout slidingLayout;

	/**
	 * codeInfo holds the QR session from QRGETAT. QRCHECKAT sends it back and, on status 200,
	 * replaces it with the answer whose uid and token runLogin(true) uses as credentials.
	 */
	private SPAuthQRCodeInfo codeInfo = null;
	private Context mContext = null;
	/**
	 * When true, a token that comes back in onActivityResult submits the login right away. It is
	 * reset after each token result. certinfo_sb holds the HTML certificate text from
	 * showTFCertInfo, and gotoMenuActivity passes it on as cert_info when it is set.
	 */
	private boolean totpAutoCommit = false;
	private StringBuilder certinfo_sb = null;

	/**
	 * Package of the token app that onCreate found installed. An empty value makes call360ID and
	 * quick_login offer the download page instead of calling the SDK.
	 */
	private String secid_pkg_name = "";

	/**
	 * service_url and dingding_code come from the launch URI in loginDingDing and go into the
	 * request for AUTH_PROTOCOL_DINGTALK. url_callback is passed to the main page only in the
	 * isOemDingDing build.
	 */
	private String service_url = "";
	private String dingding_code = "";
	private String url_callback = "";

	/**
	 * Created on the UI thread, so each MessageFlag posted by worker threads, dialog helpers and
	 * the delayed timers is handled here, one at a time. Each case turns a thread result into UI
	 * changes or the next protocol step, and super.handleMessage runs after every case.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageFlag.LOGIN_SUCCESS: { // login success
				loginResponse = (LoginResponse) msg.obj;
				mLog.i("<<<<<<<<<< loginResponse received");
				// Kept because each later sub-auth response replaces loginResponse without a
				// client address, and SUB_AUTH_SUCCESS copies this value into it.
				mClientIp = loginResponse.getIpaddr();
				loginSuccess(loginResponse);
				waittingClose();
				// hide holds the last runLogin choice. After a primary login it is true and the
				// auth selector stays disabled while a sub-auth form may be shown; after a
				// sub-auth attempt it is false and the selector is enabled.
				if (hide) {
					linearAuthList.setEnabled(false);
					login_auth.setEnabled(false);
					findViewById(R.id.btn_select_login_auth).setEnabled(false);
				} else {
					linearAuthList.setEnabled(true);
					login_auth.setEnabled(true);
					findViewById(R.id.btn_select_login_auth).setEnabled(true);
				}
				mLog.d("dbdebug,<<<Info>>> LOGIN_SUCCESS");
				break;
			}
			case MessageFlag.LOGIN_FAIL: // login fail
				// A rejected file certificate loses its CertsDB row by name, so the next attempt
				// asks for the password again. With smxCertEnable the certificate never comes from
				// CertsDB, so nothing is deleted.
				if (!portal.smxCertEnable && server.getSubType() == AUTH_PROTOCOL_CERT) {
					certsDB.deleteByName(login_cert_path.getText().toString());
				}
				showAlertErrorInfo(getResources().getText(R.string.loginFailAlert_message));
				waittingClose();
				mLog.d("dbdebug,<<<Info>>> LOGIN_FAIL");
				break;
			case MessageFlag.CHOICE_SUCCESS:
				choiceSuccess((LoginChoice) msg.obj);
				break;
			case MessageFlag.CHOICE_FAIL:
				showAlertErrorInfo(getResources().getText(R.string.loginFailAlert_message));
				break;
			// CertificateThread ends here. An Exception string marks failure and picks the
			// message; codes "1" and "16" also delete the CertsDB row named by DBcertId. With no
			// exception the handshake succeeded: a file certificate's password is saved, and the
			// open socket goes to certficateLogin.
			case MessageFlag.SSL_CERT: { // certificate checked
				String exception = (String) msg.getData().getSerializable("Exception");
				String host = (String) msg.getData().getSerializable("host");
				int port = msg.getData().getInt("port");
				// The thread may leave host empty, and the configured gateway address and port are
				// used instead, so the retry dialog and the login thread always get a target.
				if (host == null || host.isEmpty()) {
					host = userData.getIp();
					port = userData.getPort();
				}
				mLog.d("SSL_CERT: exception = " + exception);
				if (exception != null) {
					waittingClose();
					String errMsg = "证书认证失败!";
					if (exception.equals("1")) {
						errMsg = "证书已不存在！";
						certsDB.delete(msg.getData().getInt("DBcertId"));
					} else if (exception.equals("4")) {
						String filepath = (String) msg.getData().getSerializable("filepath");
						String info = (String) msg.getData().getSerializable("info");
						// Only a password failure offers the retry dialog, which reuses the same
						// file, host and port. Any other code "4" failure shows the
						// invalid-certificate alert.
						if (info.contains(CERTPASSWDERROR)) {
							mLog.d("filepath " + filepath);
							mLog.d("host " + host);
							mLog.d("port " + port);
							showcertPassErrorAlertInfo("证书密码错误或者文件损坏！", filepath, host, port);
							break;
						}
						showAlertInfo("无效的证书！");
						break;
					} else if (exception.equals("6")) {
						errMsg = "证书认证失败!";
					} else if (exception.equals("16")) {
						errMsg = "证书或密码错误";
						certsDB.delete(msg.getData().getInt("DBcertId"));
					}
					showAlertInfo(errMsg);
					break;
				}
				// Inserting or updating by file name keeps one stored password per certificate
				// file, so the next login with that path skips the password prompt.
				if (!portal.smxCertEnable) {
					String filepath = (String) msg.getData().getSerializable("filepath");
					String passwd = (String) msg.getData().getSerializable("passwd");
					mLog.d("cert filePath=" + filepath);
					CertInfo certInfo = certsDB.findByFilename(filepath);
					if (certInfo == null) {
						CertInfo newInfo = new CertInfo();
						newInfo.setFilename(filepath);
						newInfo.setPassword(passwd);
						certsDB.insert(newInfo);
					} else {
						certInfo.setPassword(passwd);
						certsDB.update(certInfo);
					}
				}
				// The socket opened by the handshake is passed on, so the login or sub-auth
				// exchange runs over the connection that was just authenticated.
				certficateLogin((Socket) msg.obj, host, port);
				break;
			}
			// Restores the primary response saved at SUB_AUTH_SUCCESS, then reports the result; a
			// failure result reaches updateSuccess as null.
			case MessageFlag.UPDATE_PASSWORD_SUCCESS:
				if (loginOldResponse != null) {
					loginResponse = loginOldResponse;
				}
				updateSuccess((UpdatePassword) msg.obj);
				break;
			case MessageFlag.UPDATE_PASSWORD_FAIL:
				updateSuccess(null);
				break;
			// The primary response moves into loginOldResponse so that a failed sub-auth or a
			// password change can restore it. The new response has no client address, so mClientIp
			// is copied in before subAuthSuccess runs.
			case MessageFlag.SUB_AUTH_SUCCESS: { // sub auth success
				loginOldResponse = loginResponse;
				loginResponse = (LoginResponse) msg.obj;
				loginResponse.setIpaddr(mClientIp);
				subAuthSuccess(loginResponse);
				break;
			}
			case MessageFlag.SUB_AUTH_FAIL:
				subAuthSuccess(null);
				break;
			case MessageFlag.SMS_SEND_SUCCESS: { // sms sent
				SmsSend smsSend = (SmsSend) msg.obj;
				if (smsSend != null) {
					// A non-zero result means the server refused to send. smsMailSendDesc(false)
					// zeroes the countdown so its next tick brings the send icon back, and the
					// code is turned into text through XmlOperate.
					if (smsSend.getResult() != 0) {
						mLog.E("[login][auth] Get SMS verification code failed");
						smsMailSendDesc(false);
						showAlertInfo(XmlOperate.getXmlData(getApplicationContext(), smsSend.getResult()));
						break;
					}
					mLog.I("[login][auth] Get SMS verification code success");
					Toast.makeText(getApplicationContext(), getString(R.string.sms_send_success), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case MessageFlag.SMS_SEND_FAIL:
				smsMailSendDesc(false);
				showAlertInfo(getResources().getText(R.string.sms_send_fail));
				mLog.E("[login][auth] Get SMS verification code failed");
				break;
			case MessageFlag.SMS_VALIDATION_SUCCESS:
				mLog.I("[login][auth] Get SMS verification code success");
				smsSuccess((SmsValidation) msg.obj);
				break;
			case MessageFlag.SMS_VALIDATION_Fail:
				mLog.E("[login][auth] Get SMS verification code failed");
				smsSuccess(null);
				break;
			// smsMailSendDesc starts the countdown at 60. Each tick decrements and reschedules
			// itself one second later, so the text shows 59 down to 1. On the 60th tick the count
			// reaches 0: the timer text hides, the send icon returns and the phone field becomes
			// focusable.
			case MessageFlag.SMS_TIMER_UPDATE: // sms wait timer tick
				if (--mSmsWaitTimer > 0) {
					mSmsTimerTxt.setText(Integer.toString(mSmsWaitTimer));
					handler.sendEmptyMessageDelayed(MessageFlag.SMS_TIMER_UPDATE, 1000);
					break;
				}
				mSmsTimerTxt.setVisibility(View.GONE);
				mSmsSendIcon.setVisibility(View.VISIBLE);
				login_phone.setFocusable(true);
				break;
			case MessageFlag.PASSWORD_OVERDUE_UPDATE:
				updatePasswordInfo();
				break;
			// The user chose to keep the expiring password. The stored response is marked
			// successful (result 0) and replayed through loginSuccess, or through subAuthSuccess
			// in the sub-auth variant below.
			case MessageFlag.PASSWORD_OVERDUE_GIVEUP:
				loginResponse.setResult(0);
				loginSuccess(loginResponse);
				break;
			case MessageFlag.PASSWORD_OVERDUE_GIVEUP_SUB:
				loginResponse.setResult(0);
				subAuthSuccess(loginResponse);
				break;
			// Answer to the repeat-login prompt from loginSuccess. Choice 1 goes to the server
			// through LoginChoiceThread, and declining (GIVEUP_REPEAT_LOGIN) re-arms the primary
			// login.
			case MessageFlag.REPEAT_LOGIN:
				loginSecond(1);
				break;
			case MessageFlag.AUTO_LOGIN:
				mLog.d("do auto login");
				// isAutoLogin posts this after a delay. mIsCanLogin is false when initLoginInfo
				// left a required field empty, so this message does not submit an incomplete form.
				if (mIsCanLogin) {
					runLogin(false);
				}
				break;
			case MessageFlag.GIVEUP_REPEAT_LOGIN:
				mainAuthMask = true;
				break;
			case MessageFlag.FINISHACTIVITY:
				password.setText("");
				break;
			// Approval wait. A fresh TimerTask wraps auztimerTask because a java.util.TimerTask
			// instance cannot be scheduled twice. It polls every second after one second, and a
			// Runnable posted with mTimer as its token fires 180000 ms (three minutes) later to
			// stop polling and report a timeout.
			case MessageFlag.SMS_AUZ_SEND_SUCCESS: { // waiting for administrator approval
				showAuzAlert();
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() { public void run() { auztimerTask.run(); } }, 1000, 1000);
				handler.postAtTime(new Runnable() {
					@Override
					public void run() {
						mTimer.cancel();
						AuzAlertClose();
						showAlertErrorInfo("等待管理员审批超时！");
					}
				}, mTimer, SystemClock.uptimeMillis() + 180000);
				break;
			}
			case MessageFlag.SMS_AUZ_SEND_FAIL:
				showAlertErrorInfo("请求管理员审批信息失败！");
				break;
			// Approval arrived. The poll timer stops, and the pending timeout Runnable is removed
			// by its mTimer token before the main page opens.
			case MessageFlag.SMS_AUZ_VALIDATION_SUCCESS:
				AuzAlertClose();
				mTimer.cancel();
				handler.removeCallbacksAndMessages(mTimer);
				gotoMenuActivity();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Language.setLocale(newBase));
	}

	/**
	 * Binds the views and listeners and resolves portal and userData. Each comes from PublicData
	 * when an earlier screen set it; otherwise it is read from the Intent extras and cached in
	 * PublicData. It then builds the auth list (which selects a server and fills the form), may
	 * schedule auto login, starts MqttService and handles a launch URI.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.d("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏

		setContentView(R.layout.activity_login);

		mContext = getApplicationContext();

		back = (LinearLayout) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		View activity_main_layout = this.findViewById(R.id.activity_login_layout);
		slidingLayout = (SlidingLayout) this.findViewById(R.id.login_slidingLayout);
		activity_main_layout.setClickable(true);
		// add OnTouch Event for SlidingLayout
		slidingLayout.setScrollEvent(activity_main_layout);

		mTFCertInfoText = (TextView) this.findViewById(R.id.login_key_cert_info_text);
		mTFCertInfoText.setVisibility(View.GONE);

		this.navigate_authtype = (ImageOrTextView) this.findViewById(R.id.navigate_authtype);
		navigate_user = (ImageOrTextView) this.findViewById(R.id.navigate_user);
		navigate_pass = (ImageOrTextView) this.findViewById(R.id.navigate_pass);
		navigate_phone = (ImageOrTextView) this.findViewById(R.id.navigate_phone);
		navigate_code = (ImageOrTextView) this.findViewById(R.id.navigate_smscode);
		rand_pass = (EditText) this.findViewById(R.id.login_random_number);
		tv_bjca_chguser = (TextView) findViewById(R.id.tv_bjca_user);
		tv_bjca_chguser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				try {
					// bjca.BjcaActivity is looked up by name, so when the class is absent only the
					// ClassNotFoundException is printed and nothing opens.
					intent = new Intent(LoginActivity.this,Class.forName("bjca.BjcaActivity"));
					startActivityForResult(intent, REQUEST_CODE_BJCA_REGISTER);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
			}
		});

		/** init portal */
		if (PublicData.portal == null) {
			mLog.d("init PublicData.portal");
			Bundle bundle = getIntent().getExtras();
			if (bundle == null) {
				this.finish();
			}
			this.portal = (GetPortal) bundle.getSerializable("portal");
			if (this.portal != null) {
				PublicData.portal = portal;
			} else {
				mLog.e("portal is null");
				this.finish();
			}
		} else {
			portal = PublicData.portal;
		}

		/** init userData */
		if (PublicData.userData == null) {
			mLog.d("init PublicData.userData");
			Bundle bundle = getIntent().getExtras();
			if (bundle == null) {
				this.finish();
			}
			this.userData = (UserData) bundle.getSerializable("userData");
			if (this.userData != null) {
				PublicData.userData = userData;
			} else {
				mLog.e("userData is null");
				this.finish();
			}
		} else {
			userData = PublicData.userData;
		}
		mLog.i("port is " + userData.getPort());
		// The portal's password policy is copied into userData so that the password screens
		// receiving userData can enforce it.
		passwdPolicy = portal.getPasswdPolicy();
		userData.setPasswdPolicy(this.passwdPolicy);

		// Drops the change-password user list left by an earlier pass; loginSuccess and
		// subAuthSuccess rebuild it from the new responses.
		if (userData.getLstLoginUserInfo() != null) {
			Log.d("LoginActivity", "clean lstLoginUserInfo");
			userData.getLstLoginUserInfo().clear();
			userData.setLstLoginUserInfo(null);
		}

		loginInfoDB = LoginInfoDB.getInstance(this);
		mLastLoginInfo = loginInfoDB.findByHostAndPort(GlobalApp.alias_ip, userData.getPort(), 1);

		linearAuthList = (LinearLayout) findViewById(R.id.linear_auth_list);
		linearType = (LinearLayout) findViewById(R.id.linear_type);
		linearCertPath = (LinearLayout) findViewById(R.id.linear_cert_path);
		linearUser = (LinearLayout) findViewById(R.id.linear_user);
		linearPassword = (LinearLayout) findViewById(R.id.linear_password);
		linearCommand = (LinearLayout) findViewById(R.id.linear_command);
		linearRandomNumber = (LinearLayout) findViewById(R.id.linear_random_number);
		linearPhoneNumber = (LinearLayout) findViewById(R.id.linear_phone_number);
		mSmsTimerTxt = (TextView) findViewById(R.id.sms_timer_txt);
		mSmsSendIcon = (ImageView) findViewById(R.id.login_sendsms_Button);
		linearIsSaveInfo = (LinearLayout) findViewById(R.id.linear_isSave_info);
		linearIsSaveInfo.setVisibility(View.GONE);

		qr_login_switch = (LinearLayout) findViewById(R.id.qr_switch);
		login_view_bottom = (LinearLayout) findViewById(R.id.login_view_bottom);
		login_view_top = (LinearLayout) findViewById(R.id.login_view_top);

		autoLoginCBox = (CheckBox) findViewById(R.id.auto_login);
		savePasswdCBox = (CheckBox) findViewById(R.id.save_pasword);

		login_ip = (EditText) findViewById(R.id.login_ip);
		login_cert_path = (EditText) findViewById(R.id.login_cert_path);
		login_type = (EditText) findViewById(R.id.login_type);
		login_auth = (TextView) findViewById(R.id.login_auth);
		user_name = (EditText) findViewById(R.id.login_user);
		password = (EditText) findViewById(R.id.login_password);

		switch_tv = (TextView) findViewById(R.id.switch_tv);
		switch_img = (ImageView) findViewById(R.id.switch_img);
		download_secid_tv = (TextView) findViewById(R.id.download_secid_tv);
		quick_login_img = (ImageView) findViewById(R.id.quick_login_img);

		get_totp = (TextView) findViewById(R.id.totp_quick_get);
		secid_auth_totp = (TextView) findViewById(R.id.secid_pass_img);

		pass_eye = (ImageView) this.findViewById(R.id.pass_eye);

		pass_eye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0x91 is the text class with the visible-password variation that
				// setPassVisible(true) sets. Any other input type counts as hidden, so each click
				// flips the state.
				boolean visibility = password.getInputType() != 0x91;
				setPassVisible(visibility);
			}
		});
		// These focus handlers ignore hasFocus. The highlighted row is whichever one belongs to
		// the field that last reported a focus change.
		user_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				linearUser.setBackgroundResource(R.drawable.login_selector_selected);
				linearPassword.setBackgroundResource(R.drawable.login_selector);
			}
		});
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				linearUser.setBackgroundResource(R.drawable.login_selector);
				linearPassword.setBackgroundResource(R.drawable.login_selector_selected);
			}
		});
		findViewById(R.id.login_phone_number).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				linearPhoneNumber.setBackgroundResource(R.drawable.login_selector_selected);
				linearRandomNumber.setBackgroundResource(R.drawable.login_selector);
			}
		});
		findViewById(R.id.login_random_number).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				linearPhoneNumber.setBackgroundResource(R.drawable.login_selector);
				linearRandomNumber.setBackgroundResource(R.drawable.login_selector_selected);
			}
		});

		login_command = (EditText) findViewById(R.id.login_command);
		login_phone = (EditText) findViewById(R.id.login_phone_number);
		login_button = (Button) findViewById(R.id.login_button);
		return_button = (Button) findViewById(R.id.return_button);

		// The switch follows whichever half is visible: the typed-credential view switches to the
		// QR view, and the QR view switches back.
		qr_login_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (login_view_top.getVisibility() == View.VISIBLE) {
					qr_view_switch(true);
				} else if (login_view_bottom.getVisibility() == View.VISIBLE) {
					qr_view_switch(false);
				}
			}
		});

		quick_login_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLog.d("login_view_bottom click");
				new QRGETAT().execute("");
			}
		});

		// Asks the token SDK for a one-time code directly, without the installed-app check that
		// call360ID performs.
		get_totp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LibSecIDSDKLite.generateToken(LoginActivity.this, "", 443, "", true);
			}
		});

		secid_auth_totp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				call360ID();
			}
		});

		download_secid_tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The download page lives on the configured gateway itself, built from userData's
				// address and port.
				String url = "https://" + userData.getIp() + ":" + userData.getPort() + "/sectoken.php";
				mLog.d("secid url:" + url);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// 定制secid的包名 优先获取secid提供的最新包名，其次是旧版本包名，最后置空
		if (!TextUtils.isEmpty(LibSecIDSDKLite.secid_oem_package_name)) {
			// When the SDK names an OEM package, only that package is checked. The two built-in
			// package names are tried, new first, only when that name is empty.
			if (Util.isAppInstalled(getApplicationContext(), LibSecIDSDKLite.secid_oem_package_name)) {
				secid_pkg_name = LibSecIDSDKLite.secid_oem_package_name;
			}
		} else if (Util.isAppInstalled(getApplicationContext(), SECID_PACKAGE_NAME_NEW)) {
			secid_pkg_name = SECID_PACKAGE_NAME_NEW;
		} else if (Util.isAppInstalled(getApplicationContext(), SECID_PACKAGE_NAME_OLD)) {
			secid_pkg_name = SECID_PACKAGE_NAME_OLD;
		}

		if (!TextUtils.isEmpty(secid_pkg_name)) {
			mLog.d("secid is installed");
			download_secid_tv.setVisibility(View.GONE);
		}

		login_ip.setText(userData.getDomain());

		login_type.setFocusable(false);
		login_cert_path.setFocusable(false);

		// Recreated on each onCreate even though the field is static, so it is bound to the
		// current activity context.
		certsDB = new CertsDB(this);

		mLog.d("set changePasswdMask == false");
		MsgSacTag.changePasswdMask = false;

		// create a waiting dialog
		createDialog();

		LayoutInflater infater = LayoutInflater.from(this);
		// Header and footer are inflated once here; initLoginTypeList detaches and reattaches them
		// each time the list is rebuilt.
		footView = (LinearLayout) infater.inflate(R.layout.list_footer, null);

		headView = (LinearLayout) infater.inflate(R.layout.list_header, null);

		// set authtype list
		ArrayList<HashMap<String, Object>> lstImageItem = setAuthList(this.portal);
		// setAuthList turns the portal's servers into rows. initLoginTypeList then picks a row and
		// fills the form, so when the list is not empty, server is set from here on.
		initLoginTypeList(lstImageItem);

		ImageButton helpb = (ImageButton) this.findViewById(R.id.helpButton);
		helpb.setOnClickListener(this);
		helpb.setVisibility(View.INVISIBLE);

		this.findViewById(R.id.login_applyCertButton).setOnClickListener(this);
		// set select authtype button listener
		this.findViewById(R.id.btn_select_login_auth).setOnClickListener(this);
		// set choice cert button listener
		this.findViewById(R.id.login_cert_path).setOnClickListener(this);

		linearAuthList.setOnClickListener(this);
		login_button.setOnClickListener(this);
		return_button.setOnClickListener(this);
		mSmsSendIcon.setOnClickListener(this);
		savePasswdCBox.setOnClickListener(this);
		login_auth.setOnClickListener(this);

		// The isOemZsh build hides the type row and shows text labels instead of icons, using a
		// label width of 86 in English. It also clears the field hints.
		if (GlobalApp.isOemZsh()) {
			displayCertList(false);
			
			//英文版用更宽些
			if(Language.isEnglish()) {
				float sz=86;
				navigate_authtype.setTextWidth(LoginActivity.this, sz);
				navigate_user.setTextWidth(LoginActivity.this, sz);
				navigate_pass.setTextWidth(LoginActivity.this, sz);
				navigate_phone.setTextWidth(LoginActivity.this, sz);
				navigate_code.setTextWidth(LoginActivity.this, sz);
			}
			
			this.navigate_authtype.setTextMode(true);
			navigate_user.setTextMode(true);
			navigate_pass.setTextMode(true);
			navigate_phone.setTextMode(true);
			navigate_code.setTextMode(true);
			user_name.setHint("");
			password.setHint("");
			rand_pass.setHint("");
		}

		// Auto login is tried only on the first entry for this userData; loginSuccess sets the
		// first-login flag to false after a successful primary login.
		if (userData.isFirstLogin()) {
			isAutoLogin(800);
		}

		// start MQTT service
		StartMqtt(PublicData.userData);

		// Cleared on each entry; saveLocaluserInfo sets it again when a password-style login is
		// sent.
		GlobalApp.login_data.username = "";

		// 钉钉扫码登陆
		loginDingDing();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.helpButton:
			Bundle bindle = new Bundle();
			Intent intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			intent.putExtras(bindle);
			startActivity(intent);
			break;
		case R.id.login_applyCertButton:
		case R.id.login_cert_path:
			// Bit 2 of cert_flag allows user certificates. For example, cert_flag 4 or 5 gives (4
			// >> 2) & 1 = 1 and allows them, while 3 gives 0 and forbids them.
			if (((portal.getCert_flag() >> 2) & 0x01) == 1) {
				userData.setAllowUserCert(true);
			} else {
				mLog.e("Cert_flag < 4 , so user must not apply cert file! num = " + portal.getCert_flag());
				userData.setAllowUserCert(false);
			}

			Bundle bl = new Bundle();
			bl.putSerializable("userData", userData);
			Intent intent1 = new Intent();
			intent1.setClass(this, ApplyCertActivity.class);
			intent1.putExtras(bl);
			// Request code 1; onActivityResult puts the returned certfilepath into login_cert_path
			// and moves the cursor to its end.
			startActivityForResult(intent1, 1);
			break;

		case R.id.save_pasword:
			// Auto login depends on a saved password, so unchecking save-password also unchecks
			// auto login and makes it unclickable.
			if (savePasswdCBox.isChecked()) {
				autoLoginCBox.setClickable(true);
			} else {
				autoLoginCBox.setChecked(false);
				autoLoginCBox.setClickable(false);
			}
			break;
		case R.id.login_auth:
		case R.id.linear_auth_list:
		case R.id.btn_select_login_auth:
			// Opens HistoryActivity with request code 6. Its RESULT_OK reply replaces server,
			// loginInfo and mSelAuthServerId and refills the form.
			Bundle load_bundle1 = new Bundle();
			Intent intent2 = new Intent(LoginActivity.this, HistoryActivity.class);
			intent2.putExtra("host", this.getIntent().getStringExtra("host"));
			intent2.putExtra("port", this.getIntent().getStringExtra("port"));
			load_bundle1.putSerializable("portal", this.portal);
			load_bundle1.putSerializable("userData", userData);
			intent2.putExtras(load_bundle1);
			startActivityForResult(intent2, 6);
			break;
		case R.id.return_button:
			this.finish();
			break;
		case R.id.login_sendsms_Button:
			smsSend();
			break;
		case R.id.back:
			// Ends the server session tied to the current ticket, if there is one, before leaving
			// the screen.
			doLogout();
			onBackPressed();
			break;
		case R.id.login_button:
			// do login
			runLogin(false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLog.d("onStart");
		// Shows the offline notification whenever the screen becomes visible; runLogin replaces it
		// with the connecting notice.
		Notice.notice(this, getResources().getString(R.string.app_name),
				getResources().getString(R.string.notification_offline), getClass());
	}

	private AlertDialog mAuzDialog;
	private Timer mTimer;

	// polls the administrator approval result
	private TimerTask auztimerTask = new TimerTask() {
		// Each tick starts a new SmsAuzThread. Its SMS_AUZ_VALIDATION_SUCCESS message ends the
		// wait; no case handles its fail message, so polling continues until success, cancel or
		// timeout.
		@Override
		public void run() {
			new SmsAuzThread(handler, MessageFlag.SMS_AUZ_VALIDATION_SUCCESS, MessageFlag.SMS_AUZ_VALIDATION_FAIL, userData).start();
		}
	};

	/**
	 * A dialog that cannot be cancelled by back or an outside touch, shown while approval polling
	 * runs. Its cancel button stops the Timer and removes the timeout Runnable by its mTimer
	 * token, so no timeout alert follows.
	 */
	@SuppressLint("InflateParams")
	private void showAuzAlert() {
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.smsauz_waitting, null);
		mAuzDialog = new AlertDialog.Builder(this).create();
		mAuzDialog.setTitle("等待中");
		mAuzDialog.setView(view);
		mAuzDialog.setCanceledOnTouchOutside(false);
		mAuzDialog.setCancelable(false);
		mAuzDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.waitting_cancel_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mTimer.cancel();
						handler.removeCallbacksAndMessages(mTimer);
					}
				});
		mAuzDialog.show();
	}

	private void AuzAlertClose() {
		if (mAuzDialog != null && mAuzDialog.isShowing()) {
			mAuzDialog.dismiss();
		}
	}

	/**
	 * Posts AUTO_LOGIN after timer milliseconds when the last record for this host has
	 * auto-connect set to 1 and the selected server takes typed credentials. Local servers with
	 * qrcode_flag 2 and QRCODE servers are excluded. onCreate passes 800 ms and setSubAuthPortal
	 * 300 ms; the return value says whether it posted.
	 */
	private boolean isAutoLogin(long timer) {
		boolean is_auto_login = true;
		if (mLastLoginInfo == null || mLastLoginInfo.get_auto_connect() != 1) {
			is_auto_login = false;
		} else if (this.server.getSubType() == AUTH_PROTOCOL_LOCAL) {
			if (this.server.qrcode_flag == 2) {
				mLog.d("authtype is local only allow qr, do not auto login");
				is_auto_login = false;
			}
		} else if (this.server.getSubType() == AUTH_PROTOCOL_QRCODE) {
			// 扫码认证不能自动登录
			mLog.d("authtype is qrcode, do not auto login");
			is_auto_login = false;
		}

		if (is_auto_login) {
			handler.sendEmptyMessageDelayed(MessageFlag.AUTO_LOGIN, timer);
		}
		return is_auto_login;
	}

	/**
	 * Builds one row per portal auth server under the keys login_auth_name (the shown text),
	 * login_type_name and login_type_class (the AuthServer itself). show_authen 2, or 0 with a
	 * single server, hides the type row. A null portal shows an alert whose button closes the
	 * screen, and an empty list is returned.
	 */
	public ArrayList<HashMap<String, Object>> setAuthList(GetPortal portal) {
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		mLog.i(" ***** setAuthList ");
		if (portal != null) {
			if (portal.getShow_authen() == 0) {
				if (portal.getAuthsvr_count() == 1) {
					displayCertList(false);
				}
			} else if (portal.getShow_authen() == 2) {
				displayCertList(false);
			}

			for (int i = 0; i < portal.getAuthsvr_count(); i++) {
				AuthServer authServer = portal.getAuthsvr_list().get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("login_auth_name", authServer.getName());
				map.put("login_type_name", authServer.getSubName());
				map.put("login_type_class", authServer);
				lstImageItem.add(map);
			}

		} else {
			final AlertDialog alert = new AlertDialog.Builder(this).create();

			alert.setTitle(getResources().getText(R.string.alert_title));
			alert.setMessage(getResources().getText(R.string.portalAlert_message));
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LoginActivity.this.finish();
						}
					});
			alert.show();
		}
		return lstImageItem;

	}

	/**
	 * Builds a one-row list from a response that asks for a next step. An AuthServer is assembled
	 * from the response's sub-auth fields, including the trans name and password and the SMS
	 * settings that initLoginInfo reads.
	 */
	public ArrayList<HashMap<String, Object>> setSubAuthList(LoginResponse loginResponse) {
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		if (loginResponse != null) {
			AuthServer authServer = new AuthServer();
			authServer.setSubId(loginResponse.getSubAuthID());
			authServer.setSubName(loginResponse.getSubAuthName());
			authServer.setName(loginResponse.getAuther_name());
			authServer.setSubType(loginResponse.getSubAuthType());
			authServer.setSubUserName(loginResponse.getSubUserName());
			authServer.setAuthTransFlag(loginResponse.getAuthTransFlag());
			authServer.setTransName(loginResponse.getTransname());
			authServer.setTransPwd(loginResponse.getTranspasswd());

			authServer.setSMSAuthFlag(loginResponse.getSMSAuthFlag());
			authServer.setCellPhone(loginResponse.getCellPhone());
			authServer.setSmsSend(loginResponse.getSmsSend());

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("login_auth_name", authServer.getSubName());
			map.put("login_type_name", authServer.getSubName());
			map.put("login_type_class", authServer);
			lstImageItem.add(map);

		} else {
			final AlertDialog alert = new AlertDialog.Builder(this).create();

			alert.setTitle(getResources().getText(R.string.alert_title));
			alert.setMessage(getResources().getText(R.string.portalAlert_message));
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LoginActivity.this.finish();
						}
					});
			alert.show();
		}
		return lstImageItem;

	}

	public void setSubAuthPortal(LoginResponse loginResponse) {
		// Rebuilding through initLoginTypeList selects the sub-auth row and refills the form. The
		// 300 ms auto login then fires only if the saved record allows it and the form could be
		// filled.
		ArrayList<HashMap<String, Object>> lstSubImageItem = setSubAuthList(loginResponse);
		initLoginTypeList(lstSubImageItem);
		isAutoLogin(300);
	}

	/**
	 * The waiting dialog's negative dismiss interrupts each worker thread that exists and is not
	 * already interrupted. A thread that has already posted its result still gets that result
	 * handled.
	 */
	public void createDialog() {
		SPPopupClosedListener mPopupClosedListener = new SPPopupClosedListener() {
			@Override
			public void onDismissNegative(DialogInterface dialog) {
				if (ct1 != null && !ct1.isInterrupted()) {
					ct1.interrupt();
				}
				if (ct2 != null && !ct2.isInterrupted()) {
					ct2.interrupt();
				}
				if (clt != null && !clt.isInterrupted()) {
					clt.interrupt();
				}
				if (lt != null && !lt.isInterrupted()) {
					lt.interrupt();
				}
				if (sat != null && !sat.isInterrupted()) {
					sat.interrupt();
				}

				if (svt != null && !svt.isInterrupted()) {
					svt.interrupt();
				}
				if (upt != null && !upt.isInterrupted()) {
					upt.interrupt();
				}
			}
		};
		waitting = SPPopupWaiting.create(this, getResources().getText(R.string.waitting_title), mPopupClosedListener,
				null, getResources().getText(R.string.waitting_cancel_button), null).dialog();
	}

	/**
	 * Checks the typed fields for the current server before a request, and the order matters. QR,
	 * certificate, OTP, SMS, mail and secid types skip every check. Next an empty user name fails;
	 * the BJCA build then accepts without a password; an empty password fails except for ZSHOTP;
	 * and a visible command row must not be empty. Each failure shows an alert and returns false.
	 */
	private boolean judgeEditTextContent() {
		int auther_type = server.getSubType();
		if (GlobalApp.isOemDingDing() && auther_type == AUTH_PROTOCOL_DINGTALK) {
			// 钉钉扫码
		} else if (auther_type == AUTH_PROTOCOL_SECID || auther_type == AUTH_PROTOCOL_QRCODE
				|| auther_type == AUTH_PROTOCOL_CERT_SIGN
				|| (auther_type == AUTH_PROTOCOL_LOCAL && server.qrcode_flag != 0)
				|| auther_type == AUTH_PROTOCOL_CERT
				|| auther_type == AUTH_PROTOCOL_CERTPWD
				|| auther_type == AUTH_PROTOCOL_OTP
				|| auther_type == AUTH_PROTOCOL_SMS
				|| auther_type == AUTH_PROTOCOL_MAIL) {
			// no user name / password check for these auth types
		} else if ("".equals(user_name.getText().toString().trim())) {
			showAlertInfo(getResources().getString(R.string.login_name_is_null));
			return false;
		} else if (GlobalApp.isOemBJCA()) {
			return true;
		} else if ("".equals(password.getText().toString().trim()) && auther_type != AUTH_PROTOCOL_ZSHOTP) {
			showAlertInfo(getResources().getString(R.string.login_passwd_is_null));
			return false;
		} else if (this.linearCommand.getVisibility() == View.VISIBLE && "".equals(login_command.getText().toString().trim())) {
			String tname = getResources().getString(R.string.login_command_is_null);
			if (auther_type == AUTH_PROTOCOL_ZSHOTP) {
				tname = "动态口令不能为空!";
			}
			showAlertInfo(tname);
			return false;
		}
		return true;
	}

	/**
	 * Server result code compared in loginSuccess only in the isOemJtyh build, where it shows the
	 * remaining attempts from errorleft_times instead of the generic message.
	 */
	private static final int OME_JTYH_PASS_ERROR = 33555656;

	/**
	 * Posted from onActivityResult after the token app returns from QR authorization; each run
	 * starts one QRCHECKAT status query.
	 */
	private Runnable QRTask = new Runnable() {
		@Override
		public void run() {
			mLog.d("QRTask called");
			new QRCHECKAT().execute("");
		}
	};

	/**
	 * Reset to true by initLoginInfo and set to false there when a required field stays empty;
	 * only the AUTO_LOGIN case reads it.
	 */
	boolean mIsCanLogin = true;

	/**
	 * 执行登录动作
	 * 
	 * @param qr_auth
	 */
	private void runLogin(boolean qr_auth) {

		// A QR login skips the field checks because its credentials come from codeInfo, not from
		// the form.
		if (!qr_auth && !judgeEditTextContent())
			return;

		Notice.notice(this, getResources().getString(R.string.app_name),
				getResources().getString(R.string.notification_connecting), getClass());

		// A fresh loginRequest is built from the selected server and the form before any branch
		// below adds to it.
		setLoginInfo(userData.getIp());

		// On QR authorization the uid and token confirmed by QRCHECKAT stand in for the name and
		// password, and qrcode_flag 1 with the Wi-Fi MAC marks the request.
		if (qr_auth) {
			mLog.d("qr auth");
			loginRequest.qrcode_flag = 1;
			loginRequest.wifi_address = SPNetUtil.getWifiMac(this);
			loginRequest.setName(this.codeInfo.uid);
			loginRequest.setPassword(this.codeInfo.token);
		}

		// Primary step; the branch depends on the sub type. CERT opens a certificate handshake
		// first, CERT_SIGN needs a key PIN, BJCA needs a job id, and every other type sends name
		// and password through loginToServer.
		if (this.mainAuthMask) {
			if (this.server.getSubType() == AUTH_PROTOCOL_CERT) {
				mLog.I("[login][auth] Will send auth request to " + userData.getIp() + ":" + userData.getPort() + ", parameter {smxAlgCipher=" + portal.smxAlgCipher + "}");
				//verify sdcard pin for certificate
				if (portal.smxCertEnable) {
					// With smxCertEnable the key is unlocked with a PIN first. The handshake
					// thread then gets no CertInfo and uses the portal's smx cipher.
					SPAuthViewKit.verifySdcardPin(this, GlobalApp.PIN_CODE, portal.smxAlgCipher, 
							portal.smxContainer, portal.smxApp, new SPRunnable<String>() {
						@Override
						public void run() {
							ct1 = new CertificateThread(handler, MessageFlag.SSL_CERT, null, 
									userData.getIp(), userData.getPort(), portal.smxAlgCipher);
							ct1.start();
							waitting.show();
						}
					});
				} else {
					String certpath = login_cert_path.getText().toString().trim();
					mLog.d("editTxet certpath is " + certpath);
					if ("".equals(certpath)) {
						showAlertInfo(getResources().getString(R.string.login_certPath_is_null));
						return;
					} else {
						cert_filename = certpath;

						CertInfo certInfo = certsDB.findByFilename(certpath);
						// A certificate file without a stored password triggers a prompt; the
						// dialog's confirm button starts the handshake itself, so this path
						// returns here.
						if (certInfo == null) {
							certInfo = new CertInfo();

							certInfo.setFilename(certpath);
							showInputCertPasswdAlertInfo(certInfo, userData.getIp(), userData.getPort());
							return;
						}

						ct1 = new CertificateThread(handler, MessageFlag.SSL_CERT, certInfo, 
								userData.getIp(), userData.getPort(), "");
						ct1.start();
						waitting.show();
					}
				}

			} else if (server.getSubType() == AUTH_PROTOCOL_CERT_SIGN) {
				// The waiting dialog is closed so it does not cover the PIN prompt. After
				// verification, the key container, the app and the callback's mUserObject go into
				// the request as the key PIN.
				waittingClose();
				SPAuthViewKit.verifySdcardPin(this, GlobalApp.PIN_CODE, "",server.sub_auth_key_container,server.sub_auth_key_app, new SPRunnable<String>() {
					@Override
					public void run() {
						loginRequest.key_container = server.sub_auth_key_container;
						loginRequest.key_app = server.sub_auth_key_app;
						loginRequest.key_pin = mUserObject;
						loginToServer();
					}
				});
			} else if (server.getSubType() == AUTH_PROTOCOL_BJCA) {//北京CA证书
				// A job id is fetched in the background using the gateway address, port and
				// selected auther id. An empty id shows an error; otherwise BjcaUtils.login
				// continues the flow, and the 1002 case in onActivityResult finishes a BJCA-style
				// result with loginToServer.
				BjcaJobidAsTask bjcaTask = new BjcaJobidAsTask(new BjcaJobidAsTask.IBjcaTask() {
					@Override
					public void getJobidCallback(String jobId) {
						waittingClose();
						if (TextUtils.isEmpty(jobId)) {
							mLog.e("get bjca jobid faild");
							SPPopupMsgBox.popup(LoginActivity.this, getString(R.string.point_title),
									getString(R.string.bjca_jobid_err));
							return;
						}
						mLog.i("get jobid success " + jobId);
						BjcaUtils.login(LoginActivity.this, jobId);
					}
				});
				bjcaTask.execute(userData.getIp(), String.valueOf(userData.getPort()), String.valueOf(loginRequest.getAuther_id()));
				if (!isFinishing()) waitting.show();
			} else {
				// userData is filled for single sign-on before the request is sent, so later
				// screens see the typed name even if the login fails.
				saveLocaluserInfo(server);
				loginToServer();
			}

			// hide records which kind of attempt this was; the LOGIN_SUCCESS case reads it to lock
			// or unlock the auth selector.
			hide = true;
		} else {
			// Sub-auth step: the credentials go out with the ticket from the previous response.
			subAuth(loginResponse, qr_auth);
			hide = false;
		}

	}

	/**
	 * Stores the typed name and, as the password, the password text followed by the command text;
	 * for example "abc" and "123" give "abc123". When the password hint shows one of the secid
	 * modes, the field holds a one-time code, so an empty password is stored instead.
	 */
	void saveLocaluserInfo(AuthServer server) {
		mLog.i("save userInfo,use SSO");

		userData.setlocalUserLogin(true);
		String userName = user_name.getText().toString();
		String userPasswd = password.getText().toString() + login_command.getText().toString();
		if(this.password.getHint().toString().equals(getResources().getString(R.string.auth_secid)) ||
				this.password.getHint().toString().equals(getResources().getString(R.string.auth_pass_and_secid)) ||
				this.password.getHint().toString().equals(getResources().getString(R.string.auth_prefix_and_secid))) {
			mLog.d("local + secid auth, do not save password");
			userPasswd="";
		}
		GlobalApp.login_data.username = userName;
		userData.setlocalUserLoginName(userName);
		userData.setlocalUserLoginPasswd(userPasswd);
	}

	private void displayAuthList() {
		// The auth row hides only when the portal disallows choosing (show_authen 0) and lists
		// exactly one server; any other mode or count shows it.
		int authMode = this.portal.getShow_authen();
		int authNum = this.portal.getAuthsvr_list().size();
		mLog.d("show authen is " + authMode + ", AuthList size is " + authNum);
		if (authMode == 0 && authNum == 1) {
			this.linearAuthList.setVisibility(View.GONE);
		} else {
			this.linearAuthList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebinds loginTypeList to lstImageItem, selects the saved server or else the first row, loads
	 * its stored LoginInfo and fills the form. Clicking a row repeats the same selection for the
	 * tapped row.
	 */
	private void initLoginTypeList(ArrayList<HashMap<String, Object>> lstImageItem) {
		loginTypeList = (ListView) findViewById(R.id.list_login_type);

		// 生成适配器的Item和动态数组对应的元素
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, lstImageItem, R.layout.listview_login_type_item, new String[] { "login_auth_name" },
				new int[] { R.id.login_type });

		loginTypeList.setAdapter(null);

		if (headMask) {
			boolean flag = this.loginTypeList.removeHeaderView(headView);
			mLog.d("remove HeaderView for historyVpnaddrList! res=" + flag);
		}
		if (footMask) {
			boolean flag = this.loginTypeList.removeFooterView(footView);
			mLog.d("remove FooterView for historyVpnaddrList! res=" + flag);
		}

		if (lstImageItem != null && lstImageItem.size() > 0) {
			headMask = true;
			loginTypeList.addHeaderView(headView);
			mLog.d("add HeaderView for historyVpnaddrList");
			footMask = true;
			loginTypeList.addFooterView(footView);
			mLog.d("add FooterView for historyVpnaddrList");
		}

		loginTypeList.setAdapter(listItemAdapter);
		// The saved index and name are written by loginSuccess after a successful primary login.
		SharedPreferences shared = getSharedPreferences("com.esg360.vpnclient.sp.sslvpn", MODE_PRIVATE);
		mSelAuthServerId = shared.getInt(SEL_AUTH_SVR_ID, 0);
		mSelAuthServerName = shared.getString(SEL_AUTH_SVR_NAME, "");

		// select the saved authSrv, otherwise the first item
		boolean isSelectedFirstSrvItem = true;
		// Both the saved index and the name must match. For example, a saved (1, "B") matches list
		// [A, B] at i = 1, but after the list changes to [B, A] nothing matches and the first row
		// is chosen.
		for (int i = 0; i < lstImageItem.size(); i++) {
			server = (AuthServer) lstImageItem.get(i).get("login_type_class");
			if (server.getName().equals(mSelAuthServerName) && i == mSelAuthServerId) {
				isSelectedFirstSrvItem = false;
				break;
			}
		}
		if (isSelectedFirstSrvItem) {
			// if current saved auth method is NOT used this time, then select default
			// auth mode
			server = (AuthServer) lstImageItem.get(0).get("login_type_class");
		}
		// After a primary login the response's qrcode_flag and secid_flag override the selected
		// entry's, so the sub-auth form shows the QR and token options the server asked for.
		if (this.loginResponse != null) {
			server.qrcode_flag = this.loginResponse.qrcode_flag;
			server.secid_flag = this.loginResponse.secid_flag;
		}
		mLog.d("select login type is " + server.getName());

		// The stored record must match host alias, port, sub name, sub type and credential type; a
		// miss leaves loginInfo null and the form empty.
		loginInfo = loginInfoDB.findByField(GlobalApp.alias_ip, userData.getPort(), server.getSubName(), server.getSubType(), null,
				CredentialType.chooseType(server));
		if (loginInfo == null) {
			mLog.e("loginInfo is null in db " + GlobalApp.alias_ip + ":" + userData.getPort());
		}
		initLoginInfo(server, loginInfo);

		// retread itemdata when select the child item
		loginTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view, the last one the footer view
				if (position < 1 || position > lstImageItem.size()) return;
				HashMap<String, Object> map = lstImageItem.get(position - 1);
				String loginType = (String) map.get("login_type_name");
				server = (AuthServer) map.get("login_type_class");
				mLog.d("click login type:" + loginType);
				mSelAuthServerId = position - 1;
				mSelAuthServerName = server.getName();

				loginInfo = loginInfoDB.findByField(GlobalApp.alias_ip, userData.getPort(), server.getSubName(), server.getSubType(), null,
						CredentialType.chooseType(server));

				initLoginInfo(server, loginInfo);
				slidingLayout.scrollToRightLayout();
			}
		});

		displayAuthList();

	}

	private void qr_switch_visible(AuthServer server) {
		// Only qrcode_flag 1 offers the toggle between typed and QR login. Flag 2 shows the QR
		// view without a way back, as set up in initControls.
		if (server.qrcode_flag == 1) {
			this.qr_login_switch.setVisibility(View.VISIBLE);
		} else {
			this.qr_login_switch.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the form for server and refills it from loginInfo and the server's trans settings.
	 * mIsCanLogin ends false when a required field stays empty, which blocks AUTO_LOGIN.
	 * initControls then sets which rows show, and the BJCA and secid types may start another
	 * activity.
	 */
	private void initLoginInfo(AuthServer server, LoginInfo loginInfo) {
		mLog.i("selected login info => name " + server.getName() + ", auth id " + server.getSubType());
		mTFCertInfoText.setVisibility(View.GONE);
		this.login_auth.setFocusable(true);
		String loginTypeName = server.getName();
		this.login_auth.setText(loginTypeName);
		this.login_auth.setFocusable(false);
		login_type.setFocusable(false);
		this.login_type.setText(server.getSubName());
		login_type.setFocusable(false);

		user_name.setFocusable(true);
		password.setFocusable(true);
		login_cert_path.setFocusable(true);

		this.user_name.setText("");
		this.password.setText("");
		this.login_cert_path.setText("");
		this.login_command.setText("");
		this.login_phone.setText("");
		this.login_phone.setFocusable(true);

		mIsCanLogin = true;
		certinfo_sb = null;
		// The hint text chosen here is also the marker that saveLocaluserInfo, saveLoginInfo and
		// onActivityResult compare against to detect a secid form.
		if (server.getSubType() == AUTH_PROTOCOL_SECID) {
			if (server.secid_flag == 0) {
				this.password.setHint(getResources().getString(R.string.auth_secid));
			} else if (server.secid_flag == 1) {
				this.password.setHint(getResources().getString(R.string.auth_pass_and_secid));
			} else if (server.secid_flag == 2) {
				this.password.setHint(getResources().getString(R.string.auth_prefix_and_secid));
			}
			this.setPassVisible(false);
			pass_eye.setVisibility(View.GONE);
			secid_auth_totp.setVisibility(View.VISIBLE);
		} else {
			this.password.setHint(getResources().getString(R.string.input_passwd));
			pass_eye.setVisibility(View.VISIBLE);
			secid_auth_totp.setVisibility(View.GONE);
		}
		if (server.getSubType() == AUTH_PROTOCOL_CERT_SIGN) {
			this.showTFCertInfo();
		}

		// Stored credentials are used only when the record has save_pwd 1, and the isOemJtyh build
		// never refills them.
		int is_save_pwd = 0;
		if (loginInfo != null && loginInfo.get_save_pwd() == 1) {
			is_save_pwd = 1;
		}
		if (GlobalApp.isOemJtyh()) {
			is_save_pwd = 0;
		}

		qr_switch_visible(server);

		// sms
		if (server.getSubType() == AUTH_PROTOCOL_SMS) {
			this.login_type.setText("短信认证");
			if (GlobalApp.OEM_NAME.equals("zsh_otp")) {
				mLog.d("oem name is zsh_otp, can not input phone number");
				this.login_phone.setFocusable(false);
			} else {
				this.login_phone.setHint(getResources().getString(R.string.input_phone_number));
			}
			
			if (server.getSMSAuthFlag() == 1 && !TextUtils.isEmpty(server.getCellPhone())) {
				setLoginPhone(server.getCellPhone());
				this.login_phone.setFocusable(false);
				if (server.getSmsSend() == 1) {
					smsSend();
				}
			}
		}

		else if (server.getSubType() == AUTH_PROTOCOL_MAIL) {
			this.login_type.setText("邮件认证");
			this.login_phone.setHint(getResources().getString(R.string.input_email));
			if (server.getSMSAuthFlag() == 2 && !TextUtils.isEmpty(server.getCellPhone())) {
				setLoginPhone(server.getCellPhone());
				this.login_phone.setFocusable(false);
				if (server.getSmsSend() == 1) {
					smsSend();
				}
			}
		} else if (server.getSubType() == AUTH_PROTOCOL_OTP) {
			this.login_type.setText("SecID认证");
		}

		user_name.setFocusable(true);
		password.setFocusable(true);
		login_cert_path.setFocusable(true);
		login_command.setFocusable(true);

		// No trans values: the stored record supplies the fields. CERTPWD takes the user name from
		// the entry, and CERT needs a stored certificate path or it cannot auto-login.
		if (server.getAuthTransFlag() == 0) {
			mLog.v("no trans user and passwd");
			if (AUTH_PROTOCOL_CERTPWD == server.getSubType()) {
				user_name.setText(server.getSubUserName());
				if (is_save_pwd != 0) {
					password.setText(loginInfo.getUserpwd());
				} else {
					password.setText("");
				}
				if (TextUtils.isEmpty(user_name.getText()) || TextUtils.isEmpty(password.getText())) {
					mIsCanLogin = false;
				}
			} else if (AUTH_PROTOCOL_CERT == server.getSubType()) {
				if (is_save_pwd != 0) {
					this.login_cert_path.setText(loginInfo.getCert_filename());
					this.login_cert_path.setFocusable(false);
				}
				if (TextUtils.isEmpty(this.login_cert_path.getText())) {
					mIsCanLogin = false;
				}
				showTFCertInfo();
			} else {
				if (is_save_pwd != 0) {
					user_name.setText(loginInfo.getUsername());
					password.setText(loginInfo.getUserpwd());
				} else {
					this.user_name.setText("");
					this.password.setText("");
				}
				if (TextUtils.isEmpty(user_name.getText()) || TextUtils.isEmpty(password.getText())) {
					mIsCanLogin = false;
				}
			}

		} else if (server.getAuthTransFlag() == TRANSNAME) {
			mLog.v("trans user and no trans passwd");
			if (AUTH_PROTOCOL_CERTPWD == server.getSubType()) {
				user_name.setText(server.getSubUserName());
				user_name.setFocusable(false);
				password.setText("");
			} else if (AUTH_PROTOCOL_CERT == server.getSubType()) {
				if (loginInfo != null) {
					this.login_cert_path.setText(loginInfo.getCert_filename());
					this.login_cert_path.setFocusable(false);
				}
				user_name.setText("");
				password.setText("");
			} else if (AUTH_PROTOCOL_OTP == server.getSubType()) {
				user_name.setText("");
				password.setText("");
			} else {
				user_name.setText(server.getTransName());
				user_name.setFocusable(false);
				password.setText("");
			}
			mIsCanLogin = false;
		} else if (server.getAuthTransFlag() == TRANSNAMEPASS) {
			mLog.v("trans user and passwd");
			if (AUTH_PROTOCOL_CERTPWD == server.getSubType()) {
				user_name.setText(server.getSubUserName());
				user_name.setFocusable(false);
				password.setText(server.getTransPwd());
				password.setFocusable(false);
			} else if (AUTH_PROTOCOL_CERT == server.getSubType()) {
				if (loginInfo != null) {
					this.login_cert_path.setText(loginInfo.getCert_filename());
					this.login_cert_path.setFocusable(false);

				}
				user_name.setText("");
				password.setText("");
			} else if (AUTH_PROTOCOL_OTP == server.getSubType()) {
				user_name.setText("");
				password.setText("");
			} else if (AUTH_PROTOCOL_ZSHOTP == server.getSubType()) {
				user_name.setText(server.getTransName());
				user_name.setFocusable(false);
				password.setText("");
			} else {
				user_name.setText(server.getTransName());
				user_name.setFocusable(false);
				password.setText(server.getTransPwd());
				password.setFocusable(false);
			}
			mIsCanLogin = true;
		}

		initControls(server, loginInfo);

		// BJCA logins use the certificate's user instead of a password. When no certificate user
		// exists yet, the registration activity opens right away.
		if (server.getSubType() == AUTH_PROTOCOL_BJCA) {
			linearPassword.setVisibility(View.INVISIBLE);
			user_name.setEnabled(false);
			user_name.setHint("请下载证书");
			tv_bjca_chguser.setVisibility(View.VISIBLE);
			String userName = BjcaUtils.getCertUser(LoginActivity.this);
			if (!TextUtils.isEmpty(userName)) {
				user_name.setText(userName);
			} else {
				try {
					Intent intent;
					intent = new Intent(LoginActivity.this,Class.forName("bjca.BjcaActivity"));
					startActivityForResult(intent, REQUEST_CODE_BJCA_REGISTER);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			user_name.setEnabled(true);
			user_name.setHint(getString(R.string.input_name));
			tv_bjca_chguser.setVisibility(View.GONE);
		}

		// A secid-only server (secid_flag 0) with a user name already filled fetches a token at
		// once and submits it automatically, and so does any secid server in the isOemBfgy or
		// isOemTianji builds.
		boolean totpAuth = false;
		if (!user_name.getText().toString().trim().isEmpty() && server.getSubType() == AUTH_PROTOCOL_SECID) {
			if (server.secid_flag == 0) {// secid_only
				totpAuth = true;
			}
		}
		if (GlobalApp.isOemBfgy() || GlobalApp.isOemTianji()) {
			if (server.getSubType() == AUTH_PROTOCOL_SECID) {
				totpAuth = true;
			}
		}
		if (totpAuth) {
			totpAutoCommit = true;
			call360ID();
		}

		// 登录界面取消证书下拉列表框，改为固定一种认证方式
		if (GlobalApp.isOemZsh()) {
			this.displayCertList(false);
			password.setHint("");
		}

	}

	/**
	 * Sets which rows are visible for the server's sub type, switches between the QR and typed
	 * views, and decides whether the type row shows. Rows not mentioned for a type keep their
	 * earlier visibility.
	 */
	private void initControls(AuthServer server, LoginInfo loginInfo) {
		mLog.i("initControls login ui ");
		if (server.getSubType() != AUTH_PROTOCOL_CERT && server.getSubType() != AUTH_PROTOCOL_CERT_SIGN) {
			this.linearCertPath.setVisibility(View.GONE);
		}
		if (server.qrcode_flag == 1 || server.qrcode_flag == 2) {
			qr_view_switch(true);
		} else {
			qr_view_switch(false);
		}

		qr_switch_visible(server);

		if (server.getSubType() == AUTH_PROTOCOL_LOCAL) {
			if (server.qrcode_flag == 0) {
				this.linearCommand.setVisibility(View.GONE);
				this.linearUser.setVisibility(View.VISIBLE);
				this.linearPassword.setVisibility(View.VISIBLE);
			} else if (server.qrcode_flag == 1) {

				this.linearCommand.setVisibility(View.GONE);
				this.linearUser.setVisibility(View.VISIBLE);
				this.linearPassword.setVisibility(View.VISIBLE);
			}

		} else if (server.getSubType() == AUTH_PROTOCOL_CERT) {
			// With smxCertEnable the file picker row is INVISIBLE instead of GONE, so it still
			// keeps its space in the layout.
			this.linearCertPath.setVisibility(portal.smxCertEnable? View.INVISIBLE : View.VISIBLE);
			this.linearCommand.setVisibility(View.INVISIBLE);
			this.linearUser.setVisibility(View.GONE);
			this.linearPassword.setVisibility(View.GONE);
		} else if (server.getSubType() == AUTH_PROTOCOL_CERT_SIGN) {
			this.linearCertPath.setVisibility(View.INVISIBLE);
			this.linearCommand.setVisibility(View.GONE);
			this.linearUser.setVisibility(View.GONE);
			this.linearPassword.setVisibility(View.INVISIBLE);
		} else if (server.getSubType() == AUTH_PROTOCOL_FINGER) {
			this.linearCommand.setVisibility(View.GONE);
			this.linearUser.setVisibility(View.GONE);
			this.linearPassword.setVisibility(View.GONE);
		} else if (server.getSubType() == AUTH_PROTOCOL_SMS || server.getSubType() == AUTH_PROTOCOL_MAIL) {
			this.linearCommand.setVisibility(View.GONE);
			this.linearUser.setVisibility(View.GONE);
			this.linearPassword.setVisibility(View.GONE);
			this.linearRandomNumber.setVisibility(View.VISIBLE);
			this.linearPhoneNumber.setVisibility(View.VISIBLE);
		} else if (server.getSubType() == AUTH_PROTOCOL_CERTPWD) { // 证书+静态口令
			this.linearCommand.setVisibility(View.GONE);
			this.linearUser.setVisibility(View.VISIBLE);
			this.linearPassword.setVisibility(View.VISIBLE);

		} else if (server.getSubType() == AUTH_PROTOCOL_OTP) {
			this.linearCommand.setVisibility(View.VISIBLE);
			this.linearUser.setVisibility(View.GONE);
			this.linearPassword.setVisibility(View.GONE);
		} else if (server.getSubType() == AUTH_PROTOCOL_ZSHOTP) {
			this.linearCommand.setVisibility(View.VISIBLE);
			this.get_totp.setVisibility(View.GONE);
			this.linearUser.setVisibility(View.VISIBLE);
			this.linearPassword.setVisibility(View.GONE);
			this.login_command.setHint("请输入动态口令");

		} else if (server.getSubType() == AUTH_PROTOCOL_QRCODE) {// 扫码认证
			this.qr_view_switch(true);
			this.qr_login_switch.setVisibility(View.GONE);
		} else {
			this.linearCommand.setVisibility(View.GONE);
			this.linearUser.setVisibility(View.VISIBLE);
			this.linearPassword.setVisibility(View.VISIBLE);
		}

		// 认证方式列表是否可见: 如果登陆的主认证方式与认证方式列表的ID&名称均相等,则不显示
		boolean show_select_authlist = true;
		// The type row shows for a sub-auth entry (id differs from sub id). For a primary entry it
		// shows only when the sub name differs from the name and the portal allows choosing:
		// show_authen 2, or 0 with a single server, hides it.
		if (server.getId() == server.getSubId()) {
			if (server.getSubName().equals(server.getName())) {
				show_select_authlist = false;
			} else {
				show_select_authlist = true;
			}

			if (this.portal.getShow_authen() == 0) {
				// 不允许选择认证方式且只有一种认证方式时不显示
				if (this.portal.getAuthsvr_count() == 1) {
					show_select_authlist = false;
				}
			} else if (this.portal.getShow_authen() == 2) {
				show_select_authlist = false;
			}
		} else {
			show_select_authlist = true;
		}

		this.displayCertList(show_select_authlist);
	}

	void displayCertList(boolean isVisibility) {
		linearType.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * 保存登录历史记录函数
	 * 
	 * @param server
	 */
	private void saveLoginInfo(AuthServer server, boolean loginSuccess) {
		// Writes or updates the history record for the current host, port, server name, sub type
		// and credential type. Records are kept after failures too; only a successful primary
		// login (loginSuccess true) also sets trustLoginInfo.
		mLog.d("save Login Info!");

		boolean isNew = true;
		int creType = CredentialType.chooseType(server);
		int authsvrType = server.getSubType();
		String servername = server.getSubName();

		// A null loginInfo always creates a new record. Otherwise the record is looked up again by
		// the current key, and a miss creates a new one too.
		if (loginInfo == null) {
			mLog.d("loginInfo is null");
			isNew = true;
			loginInfo = new LoginInfo();
			loginInfo.setCerts_type(creType);
		} else {
			mLog.d("loginInfo is not null");
			int port = userData.getPort();
			// find whether the same record exists in history
			loginInfo = loginInfoDB.findByField(GlobalApp.alias_ip, port, servername, authsvrType, null, creType);
			if (loginInfo != null) {
				mLog.d("find history loginInfo is not null");
				isNew = false;
			} else {
				mLog.d("find history loginInfo is null");
				isNew = true;
				loginInfo = new LoginInfo();
				loginInfo.setCerts_type(creType);
			}
		}
		loginInfo.setType(authsvrType);
		loginInfo.setAdd_time(TimeFormat.GetDateTime());
		loginInfo.setHost(GlobalApp.alias_ip);
		loginInfo.setPort(userData.getPort());
		// The save-password and auto-connect flags always follow mLastLoginInfo, the record chosen
		// when the screen opened, not the one being written.
		if (mLastLoginInfo != null) {
			loginInfo.set_save_pwd(mLastLoginInfo.get_save_pwd());
			loginInfo.set_auto_connect(mLastLoginInfo.get_auto_connect());
		}
		loginInfo.setServername(servername);

		int is_cert_use_pwd = 0;
		if (creType == CredentialType.CERT_PASSWORD) {
			is_cert_use_pwd = 1;
		}
		loginInfo.setIs_cert_use_pwd(is_cert_use_pwd);

		String cert_filename = "";

		if ((creType == CredentialType.CERT || creType == CredentialType.CERT_PASSWORD)) {//证书 or OCSP
			cert_filename = this.cert_filename;
		}
		loginInfo.setCert_filename(cert_filename);
		String userName = "";
		// A CERT credential keeps no name or password and has saving turned off; for other types
		// the password is left blank when the hint marks a secid form.
		if (creType == CredentialType.CERT) {
			loginInfo.setUsername("");
			loginInfo.setUserpwd("");
			loginInfo.set_save_pwd(0);
		} else {
			userName = this.user_name.getText().toString().trim();
			String userPwd = this.password.getText().toString();
			
			if(this.password.getHint().toString().equals(getResources().getString(R.string.auth_secid)) ||
					this.password.getHint().toString().equals(getResources().getString(R.string.auth_pass_and_secid)) ||
					this.password.getHint().toString().equals(getResources().getString(R.string.auth_prefix_and_secid))) {
				mLog.e("saveLoginInfo: local + secid auth, do not save password");
				userPwd="";
			}
			
			loginInfo.setUsername(userName);
			loginInfo.setUserpwd(userPwd);
			// main_user_pass is set only while it is empty, so the first password saved in the app
			// process is the one kept.
			if (TextUtils.isEmpty(((GlobalApp) getApplicationContext()).main_user_pass)) {
				((GlobalApp) getApplicationContext()).main_user_pass = userPwd;
			}

			if (mLastLoginInfo != null) {
				loginInfo.set_save_pwd(mLastLoginInfo.get_save_pwd());
			}
		}
		if (mLastLoginInfo != null) {
			loginInfo.set_auto_connect(mLastLoginInfo.get_auto_connect());
		}
		// For a primary CERT login the user field is empty, so userData's local user name is
		// cleared here.
		if (mainAuthMask && authsvrType == AUTH_PROTOCOL_CERT) {
			userData.setlocalUserLoginName(this.user_name.getText().toString().trim());
		}

		mLog.d("save userName = " + userName);
		mLog.d("save servername = " + servername);
		mLog.d("save authsvrType = " + authsvrType);
		mLog.d("save creType = " + creType);
		mLog.d("save certUsePwd = " + is_cert_use_pwd);
		mLog.d("save certFileName = " + cert_filename);
		mLog.d("save address is " + loginInfo.getHost() + ":" + loginInfo.getPort() + ", servername " + servername + ", authsvrType " + authsvrType
				+ ", isNew " + isNew);
		// 保存登录信息
		if (isNew) {
			// The isOemJtyh build keeps one record per host and port: when one exists it is
			// updated instead of a new row being added.
			if (GlobalApp.isOemJtyh()) {
				// update the existing record instead of adding a new one
				if (loginInfoDB.findByHostAndPort(GlobalApp.alias_ip, userData.getPort(), 1) == null) {
					boolean res = loginInfoDB.insert(loginInfo);
					mLog.d("insert loginInfo DB. res=" + res);
				} else {
					boolean res = loginInfoDB.update(loginInfo);
					mLog.d("update loginInfo DB. res=" + res);
				}
			} else {
				boolean res = loginInfoDB.insert(loginInfo);
				mLog.d("insert loginInfo DB. res=" + res);
			}
		} else {
			boolean res = loginInfoDB.update(loginInfo);
			mLog.d("update loginInfo DB. res=" + res);
		}
		if (loginSuccess) {// 登录成功，则保存该信息
			trustLoginInfo = loginInfo;
		}

	}

	/**
	 * 设置登录时所需的登录信息
	 */
	public void setLoginInfo(String vpnIp) {
		// The auther ids and type come from the selected server. The name and password sources
		// depend on the sub type: CERTPWD and the default use the user and password fields, SMS
		// and mail use the phone and code fields, OTP sends only the command field, and ZSHOTP
		// adds the user name.
		loginRequest = new LoginRequest();
		loginRequest.setUsertype(2);
		loginRequest.setListAuther_id(server.getId());
		loginRequest.setAuther_id(server.getSubId());
		loginRequest.setAuther_type(server.getSubType());
		loginRequest.setAuther_name(server.getName());

		int subType = server.getSubType();
		mLog.v("subType=" + subType);

		if (AUTH_PROTOCOL_CERTPWD == subType) {
			loginRequest.setName(this.user_name.getText().toString().trim());
			loginRequest.setPassword(this.password.getText().toString().trim());
		} else if (AUTH_PROTOCOL_SMS == subType || AUTH_PROTOCOL_MAIL == subType) {
			loginRequest.setName(this.login_phone.getText().toString().trim());
			loginRequest.setPassword(this.rand_pass.getText().toString().trim());
		} else if (AUTH_PROTOCOL_OTP == subType || subType == AUTH_PROTOCOL_ZSHOTP) {
			if (subType == AUTH_PROTOCOL_ZSHOTP) loginRequest.setName(this.user_name.getText().toString().trim());
			loginRequest.setPassword(this.login_command.getText().toString().trim());
		} else {
			loginRequest.setName(this.user_name.getText().toString().trim());
			loginRequest.setPassword(this.password.getText().toString().trim());
		}

		loginRequest.setCertpath("");
		loginRequest.setIpaddr("127.0.0.1");
		loginRequest.setInterface_port("client");
		loginRequest.setAccessm(1);// 获取虚地址方式
		loginRequest.setLogin_desc("Mobile Client");

		loginRequest.setVpn_ip(vpnIp);

	}

	/**
	 * 使用socket发送登录信息到服务器
	 */
	public void loginToServer() {
		// Shows the waiting dialog unless the activity is finishing, then sends loginRequest on a
		// LoginThread that answers with LOGIN_SUCCESS or LOGIN_FAIL. In the isOemDingDing build,
		// dingding_code carries the URI code for AUTH_PROTOCOL_DINGTALK and the user name for
		// every other type.
		try {
			if (!isFinishing())
				waitting.show();
			int type = server.getSubType();

			if (GlobalApp.isOemDingDing()) {
				// 钉钉扫码时提交获取到的code
				if (type == AUTH_PROTOCOL_DINGTALK) {
					loginRequest.dingding_code = this.dingding_code;
					loginRequest.service_url = this.service_url;
				} else {
					loginRequest.dingding_code = loginRequest.getName();
				}
			}

			// The password appears in the log only as its encryptoSHA1 digest.
			mLog.I("[login][auth] Will send auth request to " + userData.getIp() + ":" + userData.getPort() + ", parameter {username="
					+ loginRequest.getName() + ", password=" + Util.encryptoSHA1(loginRequest.getPassword()) + ",authsvr_info {AuthID="
					+ loginRequest.getAuther_id()
					+ ",AuthName="
					+ loginRequest.getAuther_name() + "}");
			lt = new LoginThread(handler, MessageFlag.LOGIN_SUCCESS, MessageFlag.LOGIN_FAIL, userData.getIp(), userData.getPort(), loginRequest);
			lt.start();
		} catch (Exception e) {
			mLog.e(e.getMessage());
		}
	}

	/**
	 * 使用socket发送证书登录信息到服务器
	 */
	public void certficateLogin(Socket socket, String ipaddr, int port) {
		// Continues after a successful handshake on the same socket. The primary step sends
		// loginRequest, and the sub-auth step builds a SubAuth from the stored response ticket and
		// the form, answering with SUB_AUTH_SUCCESS or SUB_AUTH_FAIL.
		if (this.mainAuthMask) {
			clt = new CertificateLoginThread(handler, MessageFlag.LOGIN_SUCCESS, MessageFlag.LOGIN_FAIL, socket, loginRequest, ipaddr, port);
			clt.start();
		} else {
			AuthServer authServ = new AuthServer();
			authServ.setId(loginResponse.getAuthID());
			authServ.setSubId(loginResponse.getSubAuthID());
			authServ.setSubType(loginResponse.getSubAuthType());
			SubAuth subAuth = new SubAuth();

			subAuth.setStringTicket(loginResponse.getStringTicket());
			subAuth.setAuther_id(authServ.getSubId());
			subAuth.setAuther_name(loginResponse.getAuther_name());
			mLog.d("subAuth name = " + this.user_name.getText().toString());
			subAuth.setName(this.user_name.getText().toString());
			subAuth.qr_flag = authServ.qrcode_flag;

			int creType = CredentialType.chooseType(authServ);
			mLog.d("subAuth creType = " + creType);
			subAuth.setCredential_type(creType);

			// Spaces are stripped from the password before it is sent, as in subAuth.
			String userPwd = removeCharest(this.password.getText().toString(), ' ');
			subAuth.setPassword(userPwd);

			subAuth.setCertpath("");
			subAuth.setListAuther_id(this.loginResponse.getAuthID());
			subAuth.setAuther_type(loginResponse.getSubAuthType());

			// add usertype
			subAuth.setUsertype(2);

			new CertificateSubLoginThread(handler, MessageFlag.SUB_AUTH_SUCCESS, MessageFlag.SUB_AUTH_FAIL, socket, subAuth, ipaddr, port).start();

		}
	}

	/**
	 * Returns str without any occurrence of ch; for example "12 34 56" with ' ' gives "123456".
	 */
	private String removeCharest(String str, char ch) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < str.length(); ) {
			char c = str.charAt(i++);
			if (c != ch)
				b.append(c);
		}

		return b.toString();
	}

	public void loginSuccess(LoginResponse loginResponse) {
		// Handles the primary login answer. Result 0 records the user, saves history and the
		// chosen server, and moves on to a repeat-login prompt, a sub-auth step, an approval wait
		// or the main page. The password results open the change screen or a warning. Every
		// failure sets mainAuthMask back to true so the next attempt is a primary login again.
		waittingClose();
		if (loginResponse != null) {
			if (loginResponse.getResult() == 0) {
				// 保存登录的用户信息，用于修改密码
				userData.setFirstLogin(false);

				userData.setMainUser(loginResponse.getUser_name());
				userData.setMainAutherId(loginResponse.getAuther_id());
				// Users who must change their password are collected in userData for the password
				// screens. SMS and mail logins are excluded.
				if (loginResponse.getChangePWDMask() == 1 && !TextUtils.isEmpty(loginResponse.getUser_name())
						&& this.server.getSubType() != AUTH_PROTOCOL_SMS && this.server.getSubType() != AUTH_PROTOCOL_MAIL) {
					ArrayList<HashMap<String, Object>> lstLoginUserInfo = userData.getLstLoginUserInfo();
					if (lstLoginUserInfo == null) {
						lstLoginUserInfo = new ArrayList<HashMap<String, Object>>();
					}
					HashMap<String, Object> infoMap = new HashMap<String, Object>();
					infoMap.put("UserName", loginResponse.getUser_name());
					infoMap.put("UserType", 2);
					infoMap.put("AutherId", this.server.getSubId());
					infoMap.put("AutherType", this.server.getSubType());
					infoMap.put("AutherName", this.server.getSubName());
					lstLoginUserInfo.add(infoMap);
					userData.setLstLoginUserInfo(lstLoginUserInfo);
				}
				saveLoginInfo(this.server, true);
				// From here on, runLogin sends sub-authentication until something resets the flag.
				mainAuthMask = false;

				SharedPreferences.Editor editor = getSharedPreferences("com.esg360.vpnclient.sp.sslvpn", MODE_PRIVATE).edit();
				editor.putInt(SEL_AUTH_SVR_ID, mSelAuthServerId);
				editor.putString(SEL_AUTH_SVR_NAME, mSelAuthServerName);
				editor.commit();

				// The server reports another session for this user; the answer comes back as
				// REPEAT_LOGIN or GIVEUP_REPEAT_LOGIN.
				if (loginResponse.getIf_login_repeat() == 1) {
					mLog.E("[login][auth] Repeat login, open new session to login?");
					AlertAndToast.showOkAndCancelAlert(LoginActivity.this, getResources().getString(R.string.loginChioce_alert_title),
							getResources().getString(R.string.loginChioce_alert_msg), getResources().getString(R.string.loginChioce_dialog_new),
							getResources().getString(R.string.loginChioce_dialog_old), handler, MessageFlag.REPEAT_LOGIN, MessageFlag.GIVEUP_REPEAT_LOGIN);
				} else {
					if (loginResponse.getAuthNextFlag() == 1) {// next ok
						mLog.I("[login][auth] do next authorization,authsvr_info{UserName=" + loginResponse.getMainUser_name() + ",AuthID="
								+ loginResponse.getAuthID() + ",SubAuthID=" + loginResponse.getSubAuthID() + ",SubAuthType="
								+ loginResponse.getSubAuthType() + ",SubAuthName=" + loginResponse.getSubAuthName() + "}");
						this.setSubAuthPortal(loginResponse);
					} else {
						// A non-zero SMSAuzFlag needs administrator approval. The response is
						// stored in userData for SmsAuzThread, and the primary flag is re-armed
						// while the approval is pending.
						if (loginResponse.getSMSAuzFlag() == 0) {
							this.gotoMenuActivity();
						} else {
							// 发送短信认证请求，等待管理员审批
							userData.setLoginResponse(loginResponse);
							new SmsAuzThread(handler, MessageFlag.SMS_AUZ_SEND_SUCCESS, MessageFlag.SMS_AUZ_SEND_FAIL, userData).start();
							mainAuthMask = true;
						}
					}
				}
			} else if (loginResponse.getResult() == MsgSacTag.PASSWORD_UPDATE || loginResponse.getResult() == MsgSacTag.PASSWORD_RESET) {
				mainAuthMask = true;
				doLogout();
				updatePasswordInfo();
			} else if (loginResponse.getResult() == MsgSacTag.PASSWORD_INIT) {
				mainAuthMask = true;
				initPasswordInfo(loginResponse.getUser_name());
			} else if (loginResponse.getResult() == MsgSacTag.PASSWORD_WILL_OVERDUE) {
				mainAuthMask = true;
				AlertAndToast.showOkAndCancelAlert(LoginActivity.this, "提示", "帐号密码即将过期，是否修改?", "修改密码", "继续使用", handler, MessageFlag.PASSWORD_OVERDUE_UPDATE,
						MessageFlag.PASSWORD_OVERDUE_GIVEUP);
			} else {
				mLog.E("[login][auth] login failed, error[" + Integer.toHexString(loginResponse.getResult()) + "]");
				mainAuthMask = true;
				if(GlobalApp.isOemJtyh() && loginResponse.getResult()==OME_JTYH_PASS_ERROR) {
					showAlertErrorInfo("密码错误,你还有" + loginResponse.errorleft_times  + "次输入机会");
				}
				else {
					showAlertErrorInfo(XmlOperate.getXmlData(this, loginResponse.getResult()));
				}
			}
		} else {
			mainAuthMask = true;
			showAlertErrorInfo(getResources().getText(R.string.loginFailAlert_message));
		}

	}

	public void loginSecond(int loginChioce) {

		// Any exception from NetWorkInfo counts as offline, and the user gets the network alert
		// instead of a request.
		boolean netWorkState = false;
		try {
			netWorkState = NetWorkInfo.isNetworkAvailable(this);
		} catch (Exception e) {
		}
		if (netWorkState) {
			// 设置如果登录过同名用户需弹出选择是否踢人下线对话框
			waitting.show();
			loginChoice = new LoginChoice();
			loginChoice.setStringTicket(loginResponse.getStringTicket());
			loginChoice.setChoice(loginChioce);
			new LoginChoiceThread(handler, MessageFlag.CHOICE_SUCCESS, MessageFlag.CHOICE_FAIL, userData.getIp(), userData.getPort(), loginChoice).start();

		} else {
			showAlertInfo(getResources().getText(R.string.netWorkAlert_message));
		}
	}

	/**
	 * 用发送"是否踢除其他服务端登录同名的用户"选项选择到服务器后的响应消息处理方法
	 */
	public void choiceSuccess(LoginChoice loginChoice) {
		// After the server accepts the repeat-login choice, the login continues exactly as a
		// result-0 login would: history saved, then a sub-auth step or the main page.
		if (loginChoice != null) {// 如果该结构体的值不为空则执行相关的代码
			if (loginChoice.getResult() == 0) {// 发送选择服务器成功
				saveLoginInfo(this.server, true);
				if (loginResponse.getAuthNextFlag() == 1) {
					waittingClose();
					this.setSubAuthPortal(loginResponse);
				} else {
					this.gotoMenuActivity();
				}

			} else {
				waittingClose();
				showAlertErrorInfo(XmlOperate.getXmlData(this, loginChoice.getResult()));
			}
		} else {
			waittingClose();
			showAlertErrorInfo(getResources().getText(R.string.loginFailAlert_message));
		}
	}

	public void subAuth(LoginResponse loginResponse, boolean qr_auth) {
		// Sends one sub-authentication step for the response's sub type, using the same form
		// fields. The waiting dialog shows first; a failed field check closes it through the alert
		// helper. Certificate sub types go through a handshake, and certficateLogin finishes them.
		waitting.show();
		mLog.v("into sub auth....");
		AuthServer authServ = new AuthServer();
		authServ.setId(loginResponse.getAuthID());
		authServ.setSubId(loginResponse.getSubAuthID());
		authServ.setSubType(loginResponse.getSubAuthType());
		authServ.setSubUserName(loginResponse.getSubUserName());

		if (!judgeEditTextContent())
			return;

		if (authServ.getSubType() == AUTH_PROTOCOL_CERT) {
			if (portal.smxCertEnable) {
				waitting.hide();
				SPAuthViewKit.verifySdcardPin(this, GlobalApp.PIN_CODE, portal.smxAlgCipher, portal.smxContainer, portal.smxApp, 
						new SPRunnable<String>() {
					@Override
					public void run() {
						ct1 = new CertificateThread(handler, MessageFlag.SSL_CERT, null, userData.getIp(),
								userData.getPort(), portal.smxAlgCipher);
						ct1.start();
						waitting.show();
					}
				});
			} else {
				String certpath = login_cert_path.getText().toString().trim();
				mLog.d("editTxet certpath is " + certpath);
				if ("".equals(certpath)) {
					showAlertInfo(getResources().getString(R.string.login_certPath_is_null));
					return;
				} else {
					cert_filename = certpath;

					CertInfo certInfo = certsDB.findByFilename(certpath);
					if (certInfo == null) {
						certInfo = new CertInfo();

						certInfo.setFilename(certpath);
						showInputCertPasswdAlertInfo(certInfo, userData.getIp(), userData.getPort());
						return;
					}

					ct1 = new CertificateThread(handler, MessageFlag.SSL_CERT, certInfo, userData.getIp(), userData.getPort(), "");
					ct1.start();
					waitting.show();
				}
			}
		} else {
			SubAuth subAuth = new SubAuth();

			subAuth.setStringTicket(loginResponse.getStringTicket());
			subAuth.setAuther_id(authServ.getSubId());
			subAuth.setAuther_name(loginResponse.getAuther_name());
			mLog.d("subAuth name = " + this.user_name.getText().toString());
			subAuth.setName(this.user_name.getText().toString());

			subAuth.qr_flag = authServ.qrcode_flag;

			int creType = CredentialType.chooseType(authServ);
			mLog.d("subAuth creType = " + creType);
			subAuth.setCredential_type(creType);

			String passwd = this.password.getText().toString().trim();
			// SMS, mail and OTP steps send the server-assigned sub user name with the typed code,
			// not the typed user name.
			if (authServ.getSubType() == AUTH_PROTOCOL_SMS || authServ.getSubType() == AUTH_PROTOCOL_MAIL) { // 短息认证/邮件认证
				passwd = this.rand_pass.getText().toString().trim();
				subAuth.setName(authServ.getSubUserName());
			} else if (authServ.getSubType() == AUTH_PROTOCOL_OTP || authServ.getSubType() == AUTH_PROTOCOL_ZSHOTP) {
				passwd = this.login_command.getText().toString().trim();
				subAuth.setName(authServ.getSubUserName());
			}

			String userPwd = removeCharest(passwd, ' ');
			subAuth.setPassword(userPwd);

			subAuth.setCertpath("");
			subAuth.setListAuther_id(loginResponse.getAuthID());
			subAuth.setAuther_type(loginResponse.getSubAuthType());

			// add usertype
			subAuth.setUsertype(2);

			// add qr_auth
			if (qr_auth) {
				mLog.d("set qr name and password");
				subAuth.qr_flag = 1;
				subAuth.setName(loginRequest.getName());
				subAuth.setPassword(loginRequest.getPassword());
			}
			// CERT_SIGN needs the key PIN first. The dialog closes for the prompt, and the
			// response's key container and app, plus the callback's mUserObject, go into the
			// SubAuth.
			if(authServ.getSubType() == AUTH_PROTOCOL_CERT_SIGN){
				waittingClose();
				SPAuthViewKit.verifySdcardPin(this, GlobalApp.PIN_CODE, "",loginResponse.sub_auth_key_container,loginResponse.sub_auth_key_app, new SPRunnable<String>() {
					@Override
					public void run() {
						subAuth.key_container = loginResponse.sub_auth_key_container;
						subAuth.key_app = loginResponse.sub_auth_key_app;
						subAuth.key_pin = mUserObject;
						sat = new SubAuthThread(handler, MessageFlag.SUB_AUTH_SUCCESS, MessageFlag.SUB_AUTH_FAIL, userData.getIp(), userData.getPort(), subAuth);
						sat.start();
						waitting.show();
					}
				});
			}else {
				if(authServ.getSubType() == AUTH_PROTOCOL_SMS){
					mLog.I("[login][auth] Will send subauth request to " + userData.getIp() + ":" + userData.getPort() +
							", parameter {authType=" + authServ.getSubType() + "}");
				}
				sat = new SubAuthThread(handler, MessageFlag.SUB_AUTH_SUCCESS, MessageFlag.SUB_AUTH_FAIL, userData.getIp(), userData.getPort(), subAuth);
				sat.start();
			}
		}
	}

	public void subAuthSuccess(LoginResponse loginResponse) {
		// Handles a sub-auth answer. Result 0 saves history, without trust, then enters the main
		// page, waits for approval or starts the next step. Password results open the change
		// screen or a warning, and any other failure restores the primary response.
		waittingClose();
		if (loginResponse != null) {
			if (loginResponse.getResult() == 0) {
				if (loginResponse.getChangePWDMask() == 1 && !TextUtils.isEmpty(loginResponse.getUser_name())
						&& this.server.getSubType() != AUTH_PROTOCOL_SMS && this.server.getSubType() != AUTH_PROTOCOL_MAIL) {
					ArrayList<HashMap<String, Object>> lstLoginUserInfo = userData.getLstLoginUserInfo();
					if (lstLoginUserInfo == null) {
						lstLoginUserInfo = new ArrayList<HashMap<String, Object>>();
					}
					HashMap<String, Object> infoMap = new HashMap<String, Object>();
					infoMap.put("UserName", loginResponse.getUser_name());
					infoMap.put("UserType", 2);
					infoMap.put("AutherId", this.server.getSubId());
					infoMap.put("AutherType", this.server.getSubType());
					infoMap.put("AutherName", this.server.getSubName());
					lstLoginUserInfo.add(infoMap);
					userData.setLstLoginUserInfo(lstLoginUserInfo);
				}
				saveLoginInfo(this.server, false);

				// next
				if (loginResponse.getAuthNextFlag() == 0) {
					if (loginResponse.getSMSAuzFlag() == 0) {
						this.gotoMenuActivity();
					} else {
						userData.setLoginResponse(loginResponse);
						new SmsAuzThread(handler, MessageFlag.SMS_AUZ_SEND_SUCCESS, MessageFlag.SMS_AUZ_SEND_FAIL, userData).start();
					}
				} else {
					setSubAuthPortal(loginResponse);
				}
			} else if (loginResponse.getResult() == MsgSacTag.PASSWORD_UPDATE || this.loginResponse.getResult() == MsgSacTag.PASSWORD_RESET) {
				updatePasswordInfo();
			} else if (loginResponse.getResult() == MsgSacTag.PASSWORD_INIT) {
				initPasswordInfo("");
			} else if (loginResponse.getResult() == MsgSacTag.PASSWORD_WILL_OVERDUE) {
				AlertAndToast.showOkAndCancelAlert(LoginActivity.this, "提示", "帐号密码即将过期，是否修改?", "修改密码", "继续使用", handler, MessageFlag.PASSWORD_OVERDUE_UPDATE,
						MessageFlag.PASSWORD_OVERDUE_GIVEUP_SUB);
			} else {
				showAlertErrorInfo(XmlOperate.getXmlData(this, loginResponse.getResult()));
				this.loginResponse = loginOldResponse;
			}
		} else {
			showAlertErrorInfo(getResources().getText(R.string.loginFailAlert_message));
		}
	}

	private boolean isEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * 获取短信验证码，调用短信发送.
	 */
	public void smsSend() {
		// smsSend tells SMS from mail by the login_type label that initLoginInfo set. In the
		// "hnjtt" build the server's stored number is preferred over the field. The ticket is
		// empty before a primary response exists.
		boolean isSms = false;

		SmsSend smsSend = new SmsSend();
		if (this.login_type.getText().toString().equals("短信认证")) {
			isSms = true;
			mLog.d("smsSend => sms auth.");
		} else {
			mLog.d("smsSend => mail auth.");
		}

		smsSend.setStringTicket(loginResponse == null ? "" : loginResponse.getStringTicket());
		String phoneNumber = login_phone.getText().toString().trim();
		if (GlobalApp.OEM_NAME.equals("hnjtt")) {
			phoneNumber = server.getCellPhone();
			if (TextUtils.isEmpty(phoneNumber)) {
				phoneNumber = login_phone.getText().toString().trim();
			}
		}

		String appname = getResources().getString(R.string.app_name);
		// This branch runs only when the app_name resource equals that exact string; it checks
		// only that the field is not empty and skips the number filter and the email check.
		if (appname.equals("交银VPN")) {
			mLog.d("oem name is jtyh VPN");
			if (TextUtils.isEmpty(phoneNumber)) {
				showAlertInfo(getString(R.string.phonenumber_is_null));
				return;
			} else {
				setLoginPhone(phoneNumber);

				if (isSms) {
					smsSend.setSend_type("1");
				} else {
					smsSend.setSend_type("257");
				}
			}
		}

		else if (isSms) {// sms
			// Keeps digits, '-' and '*' only; for example "(010) 1234-5678" becomes
			// "0101234-5678".
			phoneNumber = phoneNumber.replaceAll("[^0-9\\-*]", "");// 过滤非数字
			setLoginPhone(phoneNumber);

			smsSend.setSend_type("1");
			if (TextUtils.isEmpty(phoneNumber)) {
				showAlertInfo(getString(R.string.phonenumber_is_null));
				return;
			}
			// The log masks an 11-digit number, keeping its first 4 and last 3 digits with four
			// asterisks between them.
			if (phoneNumber.length() == 11) {
				mLog.I("[login][auth] Will send getting SMS verification code request, parameter {phone=" + phoneNumber.substring(0, 4)
						+ "****" + phoneNumber.substring(8, 11) + "}");
			}
		} else {// mail
			setLoginPhone(phoneNumber);

			smsSend.setSend_type("257");
			if (TextUtils.isEmpty(phoneNumber)) {
				showAlertInfo(getString(R.string.error_email_null));
				return;
			} else if (!isEmail(phoneNumber)) {
				showAlertInfo(getString(R.string.error_email_invaild));
				return;
			}
			mLog.I("[login][auth] Will send getting Email verification code request, parameter {email=" + phoneNumber + "}");
		}

		mLog.d("send phoneNumber = " + phoneNumber);
		smsSend.setPhone(phoneNumber);
		smsMailSendDesc(true);
		new SmsSendThread(handler, MessageFlag.SMS_SEND_SUCCESS, MessageFlag.SMS_SEND_FAIL, userData.getIp(), userData.getPort(), smsSend).start();
	}

	/**
	 * Shows the result of an SMS send. On success it starts the same 60-second countdown as
	 * smsMailSendDesc(true).
	 */
	public void smsValidation(SmsSend smsSend) {
		if (smsSend != null) {
			if (smsSend.getResult() != 0) {
				showAlertInfo(XmlOperate.getXmlData(this, smsSend.getResult()));
			} else {
				Toast.makeText(this, getString(R.string.sms_send_success), Toast.LENGTH_SHORT).show();
				mSmsSendIcon.setVisibility(View.GONE);
				mSmsTimerTxt.setVisibility(View.VISIBLE);
				mSmsTimerTxt.setText("60");
				mSmsWaitTimer = 60;
				handler.sendEmptyMessageDelayed(MessageFlag.SMS_TIMER_UPDATE, 1000);
			}
		} else {
			showAlertInfo(getResources().getText(R.string.sms_send_fail));
		}
	}

	/**
	 * true starts the 60-second countdown and hides the send icon. false sets the count to 0 so
	 * the next pending tick ends it and brings the icon back.
	 */
	public void smsMailSendDesc(boolean isSend) {
		if (isSend) {
			mSmsSendIcon.setVisibility(View.GONE);
			mSmsTimerTxt.setVisibility(View.VISIBLE);
			mSmsTimerTxt.setText("60");
			mSmsWaitTimer = 60;
			handler.sendEmptyMessageDelayed(MessageFlag.SMS_TIMER_UPDATE, 1000);
		} else {
			mSmsWaitTimer = 0;
		}
	}

	public void smsSuccess(SmsValidation smsValidation) {
		// A result of 0 for the SMS code opens the main page; any other code is shown as text
		// through XmlOperate.
		waittingClose();
		if (smsValidation != null) {
			if (smsValidation.getResult() == 0) {
				this.gotoMenuActivity();// 如果短信验证码输入正确，跳到主功能界面
			} else {
				showAlertInfo(XmlOperate.getXmlData(this, smsValidation.getResult()));
			}
		} else {
			showAlertInfo(getResources().getText(R.string.sms_validation_fail));
		}
	}

	/**
	 * 弹出对话框
	 */
	public void showAlertInfo(CharSequence mess) {
		// Both alert helpers close the waiting dialog first, so each failure path that shows an
		// alert also ends the spinner. The error variant also passes handler to AlertAndToast.
		waittingClose();
		AlertAndToast.showAlertClose(this, getResources().getText(R.string.point_title), mess, getResources().getText(R.string.button_close));
	}
	public void showAlertErrorInfo(CharSequence mess) {
		waittingClose();
		AlertAndToast.showAlertErrorClose(this, getResources().getText(R.string.point_title), mess, getResources().getText(R.string.button_close), handler);
	}

	/**
	 * Asks for the certificate password again after a password failure. Confirm, placed in the
	 * negative button slot, retries the handshake with the same file, host and port; cancel only
	 * closes the dialog.
	 */
	@SuppressLint("InflateParams")
	public void showcertPassErrorAlertInfo(CharSequence mess, final String filepath, final String host, final int port) {

		try {
			waittingClose();
			LayoutInflater factory = LayoutInflater.from(this);

			View textEntryView = factory.inflate(R.layout.editbox_reinputcertpasswd_layout, null);

			final EditText password = (EditText) textEntryView.findViewById(R.id.re_cert_passwd);

			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(getResources().getText(R.string.reinput_cert_passwd));
			alert.setView(textEntryView);

			alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String retPasswd = password.getText().toString();
							runReInputCretPasswd(filepath, host, port, retPasswd);
						}
					});

			alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alert.show();

		} catch (Exception e) {
			mLog.d(e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Prompts for the password of a certificate file not yet in CertsDB. The trimmed password goes
	 * into info and starts the handshake; the SSL_CERT case stores it only after the handshake
	 * succeeds.
	 */
	@SuppressLint("InflateParams")
	public void showInputCertPasswdAlertInfo(final CertInfo info, final String host, final int port) {

		try {

			LayoutInflater factory = LayoutInflater.from(this);

			View textEntryView = factory.inflate(R.layout.editbox_inputcertpasswd_layout, null);

			final EditText password = (EditText) textEntryView.findViewById(R.id.cert_passwd);

			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(getResources().getText(R.string.input_cert_passwd));
			alert.setView(textEntryView);

			alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String retPasswd = password.getText().toString().trim();
							info.setPassword(retPasswd);
							ct1 = new CertificateThread(handler, MessageFlag.SSL_CERT, info, host, port, "");
							ct1.start();
							waitting.show();
						}
					});

			alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alert.show();

		} catch (Exception e) {
			mLog.d(e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Builds a new CertInfo from the retry dialog's path and password, which is not trimmed here,
	 * and starts the handshake again.
	 */
	void runReInputCretPasswd(String filepath, String host, int port, String passwd) {
		CertInfo info = new CertInfo();
		info.setPassword(passwd);
		info.setFilename(filepath);
		ct1 = new CertificateThread(handler, MessageFlag.SSL_CERT, info, host, port, "");
		ct1.start();
		waitting.show();
	}

	public void waittingClose() {
		mLog.d("login wartting dialog is showing? " + waitting.isShowing());
		if (waitting != null) {
			waitting.dismiss();
		}
	}

	/**
	 * Final step before the main page: stores the response and password policy in userData and
	 * packs the certificate text, trustLoginInfo and userData into a Bundle. When the response
	 * requests antivirus, a scan runs first and records "antivirus" as "1" if it was cancelled or
	 * "0" if not.
	 */
	public void gotoMenuActivity() {

		mLog.I("[login][auth] login request done, ready to send getuserdata request");

		// 保存登录成功信息
		Log.d("jiedebug", "will goto MenuActivity userName=" + this.loginResponse.getUser_name());
		userData.setLoginResponse(this.loginResponse);

		// 保存密码策略
		userData.setPasswdPolicy(this.portal.getPasswdPolicy());

		Bundle mBundle = new Bundle();
		if (certinfo_sb != null) {
			mBundle.putString("cert_info", certinfo_sb.toString());
		}
		PublicData.trustLoginInfo = null;
		mBundle.putSerializable("trustLoginInfo", trustLoginInfo);
		mBundle.putSerializable("userData", userData);

		this.waittingClose();

		if (this.loginResponse.antivirus) {
			// run an antivirus scan before entering the main page
			AVScanTaskLite scanner = new AVScanTaskLite(new AVScanTaskLite.AntivirusListener() {

				@Override
				public void onScanResult(int riskfound, boolean canceled) {
					SPDeviceUtil.getDeviceInfo(LoginActivity.this).put("antivirus", canceled ? "1" : "0");
					mLog.d("scan result " + canceled);
					enterMain(mBundle);
				}
			});
			scanner.scan(LoginActivity.this, true);
		} else {
			enterMain(mBundle);
		}
	}

	private void enterMain(Bundle mBundle) {
		// The callback URL built in loginDingDing is added only for that build, then the main page
		// opens and this screen finishes.
		if (GlobalApp.isOemDingDing()) {
			mBundle.putString("url_callback", this.url_callback);
		}
		MainPageActivity.enterMain(this, mBundle);
		finish();
	}

	/**
	 * Builds a readable summary of passwdPolicy. For example, min 8, max 16, samePass 0, and
	 * number 1 with size 2 give the length range [8-16], a line saying reuse is not allowed, then
	 * "at least 2 digits"; each enabled letter rule adds a comma-led count.
	 */
	private String getPasswdPolicyStr() {
		String result = "";
		String passMinStr = "";
		String passSame = "";
		String passNumber = "";
		String passUpLetter = "";
		String passLowLetter = "";
		String passSpeLetter = "";

		passMinStr = "密码长度范围[" + passwdPolicy.getPassMin() + "-" + passwdPolicy.getPassMax() + "]";
		passSame = "\n新旧密码是否允许相同[" + (passwdPolicy.getSamePass() == 0 ? "不允许" : "允许") + "]\n";
		if (passwdPolicy.getNumber() == 1) { // 密码必须至少包含数字
			passNumber = "必须至少包含" + passwdPolicy.getNumberSize() + "个数字";
		}
		if (passwdPolicy.getUpLetter() == 1) { // 密码必须至少包含大写字母
			passUpLetter = "，" + passwdPolicy.getUpLetterSize() + "个大写字母";
		}
		if (passwdPolicy.getLowLetter() == 1) { // 密码必须至少包含小写字母
			passLowLetter = "，" + passwdPolicy.getLowSize() + "个小写字母";
		}
		if (passwdPolicy.getSpeLetter() == 1) { // 密码必须至少包含特殊字符
			passSpeLetter = "，" + passwdPolicy.getSpeSize() + "个特殊字符";
		}
		result = passMinStr + passSame + passNumber + passUpLetter + passLowLetter + passSpeLetter;
		return result;
	}

	private void updatePasswordInfo() {
		startPasswordActivity(null);
	}

	/**
	 * Opens the change-password screen with request code 7. A non-null message goes in as the name
	 * extra, and the sub user name, sub id and ticket come from the current loginResponse.
	 */
	private void startPasswordActivity(String message) {
		Intent intent = new Intent();
		intent.setClass(this, ChangePassActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("userData", userData);
		intent.putExtras(bundle);
		intent.putExtra("init", true);
		if (message != null) {
			intent.putExtra("name", message);
		}
		intent.putExtra("userName", this.user_name.getText().toString().trim());
		intent.putExtra("subUsername", loginResponse.getSubUserName());
		intent.putExtra("subId", this.server.getSubId());
		intent.putExtra("ticket", loginResponse.getStringTicket());
		startActivityForResult(intent, 7);
	}

	private void initPasswordInfo(String mesageString) {
		startPasswordActivity(mesageString);
	}

	/**
	 * Sends a password change for either the sub user from the response or the typed user, using
	 * the selected server's sub id. The UPDATE_PASSWORD messages report the result through
	 * updateSuccess.
	 */
	private void updatePassword(String oldPasswd, String newPasswd, boolean sub_user) {
		waitting.show();

		UpdatePassword updatePass = new UpdatePassword();
		updatePass.setTicket(new byte[32]);
		updatePass.setStringTicket("00000000000000000000000000000000");
		if (sub_user) {
			updatePass.setUserName(loginResponse.getSubUserName());
		} else {
			updatePass.setUserName(this.user_name.getText().toString().trim());
		}
		updatePass.setUserType(2);
		updatePass.setAuthser_id(this.server.getSubId());
		updatePass.setPassword_old(oldPasswd);
		updatePass.setPassword_new(newPasswd);

		upt = new UpdatePasswordThread(handler, MessageFlag.UPDATE_PASSWORD_SUCCESS, MessageFlag.UPDATE_PASSWORD_FAIL, userData.getIp(), userData.getPort(), updatePass);
		upt.start();
	}

	private void updateSuccess(UpdatePassword updatePass) {
		// Every outcome goes through the error-style alert: success, a server code turned into
		// text through XmlOperate, or the generic failure when the result is null.
		if (updatePass != null) {
			if (updatePass.getResult() == 0) {
				showAlertErrorInfo(getResources().getText(R.string.update_password_success));
			} else 
			{
				showAlertErrorInfo(XmlOperate.getXmlData(this, updatePass.getResult()));
			}
		} else {
			showAlertErrorInfo(getResources().getText(R.string.update_password_fail));
		}
	}

	/**
	 * Routes the results of started screens and SDK calls by request code: 1 certificate picker, 6
	 * history, 7 password change, 36023 QR authorization, 36024 token, the BJCA registration code
	 * and 1002 BJCA login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLog.d(" onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
		switch (requestCode) {
		case 1:
			if (data != null) {
				String certfilepath = data.getStringExtra("certfilepath");// 证书路径
				String certfileName = data.getStringExtra("certfileName");// 证书名字
				mLog.i("return cert file path = " + certfilepath + " cert file Name = " + certfileName);
				this.login_cert_path.setText(certfilepath);
				this.login_cert_path.setSelection(certfilepath.length());
			}

			break;
		case 6:
			if (resultCode == RESULT_OK) {
				// 返回上个界面的处理结果
				Bundle valueB = data.getExtras();
				loginInfo = (LoginInfo) valueB.getSerializable("loginInfo");
				server = (AuthServer) valueB.getSerializable("server");
				mSelAuthServerId = valueB.getInt("mSelAuthServerId");
				mSelAuthServerName = server.getName();
				mLog.d("selected authSrv poistion: " + mSelAuthServerId + " name: " + mSelAuthServerName + ", type:" + server.getSubType());
				this.initLoginInfo(server, loginInfo);
			}
			break;
		case 7:
			// On return from the password screen, the primary response saved during sub-auth is
			// restored whatever the result.
			if (loginOldResponse != null) {
				loginResponse = loginOldResponse;
			}
			break;
		// The error code is only logged. Either way, one QR status check is queued, and a status
		// of 200 then completes the login.
		case 36023:
			if (data != null) {
				int ret = data.getIntExtra("secid_errcode", -1);
				mLog.d("REQUEST_CODE_AUTH_APP errcode: " + ret);
			} else {
				mLog.d("REQUEST_CODE_QR_AUTH intent is null.");
			}
			handler.post(QRTask);
			break;
		case 36024:
			if (data != null) {
				String token = data.getStringExtra(RESPONSE_TOTP_TOKEN);
				String username = data.getStringExtra(RESPONSE_SECID_USERNAME);
				if(TextUtils.isEmpty(username)) username="";
				// Only a token of exactly 6 characters is accepted; any other value cancels the
				// pending auto-submit.
				if ((token == null) || (token.length() != 6)) {
					mLog.d("totp_token is invaild");
					this.totpAutoCommit = false;
					break;
				}
				mLog.d("response totp_token received");
				// A secid hint or an empty hint means the token belongs in the password field. In
				// the isOemBfgy and isOemTianji builds it replaces the field and always submits;
				// elsewhere it is appended after any typed password and submits only when
				// totpAutoCommit was set. Any other form receives the token in the command field.
				if(this.password.getHint().toString().equals(getResources().getString(R.string.auth_secid)) ||
						this.password.getHint().toString().equals(getResources().getString(R.string.auth_pass_and_secid)) ||
						this.password.getHint().toString().equals(getResources().getString(R.string.auth_prefix_and_secid)) ||
						(this.password.getHint().toString().trim().length()==0) 	) {
					// 主认证：用户名为获取到的用户名，password为获取到的totp
					if (TextUtils.isEmpty(this.user_name.getText().toString().trim())) {
						this.user_name.setText(username);
					}
					if (GlobalApp.isOemBfgy() || GlobalApp.isOemTianji()) {
						this.password.setText(token);
						totpAutoCommit = true;
					}else {
						this.password.append(token);// secid或double factor
					}
					mLog.I("[login][totp] Get totp succeeded");
					if(this.totpAutoCommit) {
						mLog.I("[login][auth] Will send auth request to " + userData.getIp() + ":" + userData.getPort() + ", parameter {totp}");
						this.runLogin(false);	
					}
				} else {
					login_command.append(token);
				}
			} else {
				mLog.I("[login][totp] Get totp failed");
				mLog.d("REQUEST_CODE_GEN_TOKEN intent is null.");
			}

			totpAutoCommit = false;
			break;
		case REQUEST_CODE_BJCA_REGISTER:
			// Only a successful registration updates the user name; a cancelled one leaves the
			// field as it was.
			if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("register_success",false)) {
				user_name.setText(BjcaUtils.getCertUser(getApplicationContext()));
				break;
			}
			break;
		case 1002:
			String bjcaResult = data.getStringExtra("resultCode");
			mLog.d("bjca cert login result "+bjcaResult);
			// A resultCode of "0000" carries a base64 certificate, signId and signDatas. They
			// replace extra_map in the current loginRequest, and the login then goes out like a
			// password-style request.
			if (bjcaResult.equalsIgnoreCase("0000")) {
				String base64Cert = data.getStringExtra("cert");
				String fieldName = data.getStringExtra("signId");
				List<Object> signData = (List<Object>) data.getSerializableExtra("signDatas");
				String signResult = BjcaUtils.getSignature(signData);
				loginRequest.extra_map.clear();
				loginRequest.extra_map.put("extra_auth_cert_base64", base64Cert);
				loginRequest.extra_map.put("extra_auth_cert_sign_date", fieldName);
				loginRequest.extra_map.put("extra_auth_cert_sign_result",signResult);
				saveLocaluserInfo(server);
				loginToServer();
			}
			break;
		default:
			break;
		}

	}

	private void setPassVisible(boolean visible) {
		// The cursor position is read before the input type change and set again after it, so the
		// caret stays where the user left it.
		int pos = this.password.getSelectionEnd();
		this.password.setInputType(visible ? 0x91 : 0x81);// 145:密码可见;129:密码不可视
		if (visible) {
			this.pass_eye.setBackgroundResource(R.drawable.eye_open);
		} else {
			this.pass_eye.setBackgroundResource(R.drawable.eye_close);
		}
		this.password.setSelection(pos);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLog.d("onDestroy!");
		// 释放图片
		if (this.btpBg != null && !this.btpBg.isRecycled()) {
			btpBg.recycle();
			btpBg = null;
			System.gc();
		}
		certinfo_sb = null;
	}

	/**
	 * Starts MqttService with the gateway address and port, the device id from SPDeviceUtil and a
	 * 240-second keep-alive, all passed as one JSON string.
	 */
	private void StartMqtt(UserData userData) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("servername", userData.getIp());
			json.put("serverport", userData.getPort());

			json.put("id", SPDeviceUtil.getDeviceInfo(this.getApplicationContext()).get("devid"));
			json.put("keep_alive", 240); // 4*60 = 240s = 4minutes
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("LoginActivity", "MqttService start :" + json.toString());
		MqttService.start(this.getApplicationContext(), json.toString());
	}

	private void doLogout() {
		// Sends a logout only when a non-empty ticket exists; the LOGOUT_BACK messages it posts
		// have no case in the handler.
		if (loginResponse != null && loginResponse.getStringTicket() != null && !loginResponse.getStringTicket().isEmpty()) {
			mLog.d("do logout");
			LogoutReqRsp logoutReqRsp = new LogoutReqRsp();
			logoutReqRsp.setStringTicket(loginResponse.getStringTicket());
			logoutReqRsp.setErrno(0);
			new LogoutThread(handler, MessageFlag.LOGOUT_BACK_SUCCESS, MessageFlag.LOGOUT_BACK_FAIL, userData.getIp(), userData.getPort(), logoutReqRsp).start();
		} else {
			mLog.d("ticket is null, do logout failed");
		}
	}

	private void qr_view_switch(boolean mode) {
		// true shows the QR view and hides the login button; false shows the typed-credential
		// view. The switch label and icon always offer the other mode.
		if (mode) {
			login_view_top.setVisibility(View.GONE);
			login_view_bottom.setVisibility(View.VISIBLE);
			login_button.setVisibility(View.GONE);
			switch_tv.setText(getResources().getString(R.string.switch_user_login));
			switch_img.setImageResource(R.drawable.ic_user_login);
		} else {
			login_view_top.setVisibility(View.VISIBLE);
			login_view_bottom.setVisibility(View.GONE);
			login_button.setVisibility(View.VISIBLE);

			switch_tv.setText(getResources().getString(R.string.switch_qr_login));
			switch_img.setImageResource(R.drawable.ic_qr_login);
			
		}
	}

	private void quick_login() {
		// Without the token app, offers the gateway download page. Otherwise it hands the QR data
		// from QRGETAT to the SDK, whose return starts the status check through onActivityResult.
		if (TextUtils.isEmpty(secid_pkg_name)) {
			SPPopupClosedListener mPopupClosedListener = new SPPopupClosedListener() {
				@Override
				public void onDismissPositive(DialogInterface dialog) {
					String url = "https://" + userData.getIp() + ":" + userData.getPort() + "/sectoken.php";
					mLog.d("secid url:" + url);
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

				@Override
				public void onDismissNegative(DialogInterface dialog) {
				}
			};
			SPPopupMsgBox.msgbox(this, getResources().getText(R.string.point_title), getResources().getText(R.string.secid_uninstall),
					mPopupClosedListener, getResources().getText(R.string.btn_download), getResources().getText(R.string.button_confirm), "");
		} else {

			LibSecIDSDKLite.authorizeApp(this, "", 443, "", codeInfo.qrcode_data, null, null);

		}
	}

	private int getSubAuthId() {
		// QR requests use the selected server's sub id, or 0 before any server is chosen.
		if (server == null) {
			return 0;
		}
		return server.getSubId();
	}

	private void call360ID() {
		// Without the token app, offers the same download page as quick_login. Otherwise it asks
		// the SDK for a token, which comes back through onActivityResult.
		if (TextUtils.isEmpty(secid_pkg_name)) {
			mLog.E("[login][totp] Get totp failed, No installed 360ID app.");
			SPPopupClosedListener mPopupClosedListener = new SPPopupClosedListener() {
				@Override
				public void onDismissPositive(DialogInterface dialog) {
					String url = "https://" + userData.getIp() + ":" + userData.getPort() + "/sectoken.php";
					mLog.d("secid url:" + url);
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

				@Override
				public void onDismissNegative(DialogInterface dialog) {
				}
			};
			SPPopupMsgBox.msgbox(this, getResources().getText(R.string.point_title), getResources().getText(R.string.secid_uninstall),
					mPopupClosedListener, getResources().getText(R.string.btn_download), getResources().getText(R.string.button_confirm), "");
		} else {
			LibSecIDSDKLite.generateToken(this, "", 443, "", true);
		}
	}

	private void setLoginPhone(String phone) {
		// In the "hnjtt" build the shown number is masked: an 11-digit value keeps its first 3
		// digits followed by 8 asterisks, and any other value is blanked.
		if (GlobalApp.OEM_NAME.equals("hnjtt")) {
			// mask the phone number
			if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
				phone = phone.substring(0, 3) + "********";
			} else {
				phone = "";
			}
		}
		login_phone.setText(phone);
		mLog.d("setLoginPhone to " + phone);
	}

	/**
	 * Queries the gateway once for the status of the current QR session. Status 200 logs in with
	 * the confirmed credentials; 405 and any other status are only logged. The button is disabled
	 * during the query and enabled again after it.
	 */
	private class QRCHECKAT extends AsyncTask<String, String, SPMsgRsp<SPAuthQRCodeInfo>> {

		@Override
		protected void onPreExecute() {
			mLog.d("check QR data");
			quick_login_img.setEnabled(false);

		}

		@Override
		protected SPMsgRsp<SPAuthQRCodeInfo> doInBackground(String... params) {
			return GatewayBrokerSAC.qrcodeCheck(userData.getIp(), userData.getPort(), getSubAuthId(), codeInfo);

		}

		@Override
		protected void onPostExecute(SPMsgRsp<SPAuthQRCodeInfo> codeInfo) {
			if (codeInfo != null) {
				if (codeInfo.errcode == 0) {
					SPAuthQRCodeInfo qrinfo = codeInfo.data();
					if (qrinfo != null) {
						mLog.I("[login][qrcode] query QR code authorization, status=" + qrinfo.status);
						if (qrinfo.status == 200) {// ok
							mLog.d("check QR ok!");
							LoginActivity.this.codeInfo = qrinfo;
							LoginActivity.this.runLogin(true);
							handler.removeCallbacks(QRTask);
							quick_login_img.setEnabled(true);
							mLog.I("[login][qrcode] call 360ID to process QR code authorization succeeded");
						} else if (qrinfo.status == 405) {
							mLog.d("QR waiting..!");
						} else {// exprise
							mLog.d("QR timeout!");
							mLog.E("[login][qrcode] QR code authorization failed, Expired");
						}
					}

					else {
						mLog.d("check qr SPAuthQRCodeInfo is null");
					}
				} else {
					String errorInfo = getResources().getString(R.string.qr_check_err) + " " + codeInfo.errmsg;
					Toast.makeText(getApplicationContext(), errorInfo, Toast.LENGTH_LONG).show();
					mLog.E("[login][qrcode] call 360ID to process QR code authorization failed error[" + errorInfo + "]");
				}
			}
			quick_login_img.setEnabled(true);

		}
	}

	/**
	 * Fetches new QR session data for the selected server and, when it succeeds, passes it to
	 * quick_login. Network failure, a server error code or empty data each stop the flow, with a
	 * log entry and, for the last two, a toast.
	 */
	private class QRGETAT extends AsyncTask<String, String, SPMsgRsp<SPAuthQRCodeInfo>> {

		@Override
		protected void onPreExecute() {
			mLog.d("get QR data");
			quick_login_img.setEnabled(false);
			waitting.show();
			mLog.I("[login][qrcode] Will send getting QR code data request to " + userData.getIp() + ":" + userData.getPort() + "}");
		}

		@Override
		protected SPMsgRsp<SPAuthQRCodeInfo> doInBackground(String... params) {
			return GatewayBrokerSAC.qrcodeGet(userData.getIp(), userData.getPort(), getSubAuthId(), "");
		}

		@Override
		protected void onPostExecute(SPMsgRsp<SPAuthQRCodeInfo> codeInfo) {
			waittingClose();
			quick_login_img.setEnabled(true);
			if (codeInfo == null) {
				mLog.E("[login][qrcode] Get QR code data failed, network error");
				return;
			}
			if (codeInfo.errcode != 0) {
				String errinfo = (String) XmlOperate.getXmlData(mContext, codeInfo.errcode);
				String msg = getResources().getString(R.string.qr_get_err) + "(" + errinfo + ")";
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				mLog.E("[login][qrcode] Send request for QR code data failed, error[" + codeInfo.errcode + "]");
				return;
			}
			LoginActivity.this.codeInfo = codeInfo.data();
			if (LoginActivity.this.codeInfo == null) {
				mLog.d("codeInfo is null");
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.qr_data_null), Toast.LENGTH_LONG).show();
				return;
			}
			mLog.I("[login][qrcode] Get QR code data success, qrcode_data=" + LoginActivity.this.codeInfo.qrcode_data);
			quick_login();
		}
	}

	// 获取真实的证书信息
	SPX509Info xinfo = null;

	/**
	 * Reads the certificate info of the hardware key off the UI thread, then builds HTML text on
	 * the UI thread. A positive notAfter shows subject, issuer and validity; otherwise the failure
	 * text in subject is shown.
	 */
	private void showTFCertInfo() {
		mTFCertInfoText.setText("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				xinfo = SPVPNTool.getTFCertInfo(GlobalApp.PIN_CODE, portal.smxApp, portal.smxContainer);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						certinfo_sb = new StringBuilder();
						if (xinfo.notAfter > 0) {
							certinfo_sb.append("证书信息");
							certinfo_sb.append("<br>");
							certinfo_sb.append("使用者:&nbsp;");
							// Takes the text after the last "CN="; for example "O=org,CN=client01"
							// gives "client01".
							certinfo_sb.append(xinfo.subject.substring(xinfo.subject.lastIndexOf("CN=") + 3));
							certinfo_sb.append("<br>");
							certinfo_sb.append("颁发者:&nbsp;");
							certinfo_sb.append(xinfo.issuer.substring(xinfo.issuer.lastIndexOf("CN=") + 3));
							certinfo_sb.append("<br>");
							certinfo_sb.append("\n");
							certinfo_sb.append("有效时间:&nbsp;");
							certinfo_sb.append(SPStringUtil.formatMills(xinfo.notBefore, true) + " / "
									+ SPStringUtil.formatMills(xinfo.notAfter, true));
						} else {
							certinfo_sb.append("<font color='#ff7900'>");
							certinfo_sb.append("获取硬件证书信息失败: ").append(xinfo.subject);
							certinfo_sb.append("</font>");
						}
						mTFCertInfoText.setText(Html.fromHtml(certinfo_sb.toString()));
						mTFCertInfoText.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs only in the isOemDingDing build when the screen was opened with a URI. It selects the
	 * first AUTH_PROTOCOL_DINGTALK server, reads code and url from the query, and submits the
	 * login; a missing url parameter leaves the form waiting for the user.
	 */
	private void loginDingDing() {
		// 仅在定制钉钉版本生效。
		if (!GlobalApp.isOemDingDing()) {
			return;
		}

		Uri uri = getIntent().getData();
		if (uri == null) {
			return;
		}

		// When no server has that sub type, server is left as the last portal entry and the form
		// is not refilled for it.
		for (int i = 0; i < portal.getAuthsvr_count(); i++) {
			server = portal.getAuthsvr_list().get(i);
			if (server.getSubType() == AUTH_PROTOCOL_DINGTALK) {
				mLog.d("selected authSrv dingding");
				initLoginInfo(server, loginInfo);
				break;
			}
		}

		mLog.e("dingding login uri is " + uri.toString());
		dingding_code = uri.getQueryParameter("code");
		service_url = uri.getQueryParameter("url");
		String gateway = uri.getQueryParameter("gateway");
		mLog.i("uri code is " + dingding_code + ", service_url is " + service_url + ", gateway is " + gateway);

		if (service_url == null) {
			return;
		}
		try {
			// the callback goes to the gateway this login runs against, not to one the link names
			url_callback = "https://" + userData.getIp() + ":" + userData.getPort() + "/adapter/dingtalk/index.php?url=" + (new String(Base64.decode(service_url, Base64.NO_WRAP))) + "&code=";
		} catch (IllegalArgumentException e) { // the url parameter is not Base64
			return;
		}
		runLogin(false);
	}

	/**
	 * Built-in package names for the token app, checked in this order when the SDK names no OEM
	 * package.
	 */
	private static final String SECID_PACKAGE_NAME_NEW = "com.esg360.id";
	private static final String SECID_PACKAGE_NAME_OLD = "com.secure.secid";

	/**
	 * SharedPreferences keys under which loginSuccess saves the chosen server's index and name;
	 * initLoginTypeList reads them to restore the selection.
	 */
	private static final String SEL_AUTH_SVR_ID = "sel_auth_svr_id";
	private static final String SEL_AUTH_SVR_NAME = "sel_auth_svr_name";
	private String mSelAuthServerName;

	/**
	 * Static, so its value survives into later instances of this screen. It holds the kind of the
	 * last runLogin attempt, which LOGIN_SUCCESS reads.
	 */
	public static boolean hide;

}
