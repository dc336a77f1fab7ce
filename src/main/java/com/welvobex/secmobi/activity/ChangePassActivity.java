/*
 * Collects the old, new and confirmation passwords, checks them locally, and sends a password
 * change request to the server address held in the UserData from the intent. The "init" extra
 * picks one of two modes. The normal mode lets the user choose one of the logged-in accounts
 * through ItemListActivity and calls updatePassword. The init mode hides the account rows and
 * calls initPassword, either for a first-time password (a "name" extra is present) or for an
 * update (no "name"). Both paths start an UpdatePasswordThread that reports back through handler,
 * which clears the busy flag and passes the result to updateSuccess.
 */
package com.welvobex.secmobi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.PasswdPolicyClass;
import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.thread.UpdatePasswordThread;
import com.welvobex.sslvpn.development.tool.AlertAndToast;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChangePassActivity extends Activity implements OnClickListener {
	
	private static final String LOG = "ChangePassActivity";
	private MLog mLog = new MLog(LOG);
	private EditText old_password = null;
	private EditText new_password = null;
	private EditText confirm_pass = null;
	private TextView status;
	private ImageView save = null;
	private TextView authServTextView = null;
	private TextView mUserName;
	private LinearLayout passwdLayout = null;
	/**
	 * Labels shown in the picker, one per entry in mUserList and in the same order, each built as
	 * AutherName + " " + UserName; onActivityResult maps a chosen label back to its index.
	 */
	private List<String> authServerList = null;
	/**
	 * Index into mUserList of the account whose password is changed; it starts at 0 and only
	 * changes when a picker result matches a label.
	 */
	private int mUserSelected = 0;
	private ArrayList<HashMap<String, Object>> mUserList;
	private TextView mPwdPolicyInfo;
	/**
	 * Set only by showPwdPolicyInfo from the policy's same-password flag; when the policy text is
	 * hidden it keeps its last value, which is false at start.
	 */
	private boolean allowPasswdSame = false;
	
	private UserData userData;
	private boolean isInit = false;
	/**
	 * In init mode this is true when no "name" extra came in; it selects the update variant of
	 * initPassword and lets the success dialog show.
	 */
	private boolean isUpdate = false;
	private String name = null;
	private String userName = null;
	private String subUserName = null;
	private int subId = 0;
	/**
	 * Busy flag: it is set before a request thread starts and cleared in handler, so repeated taps
	 * while a request runs do nothing.
	 */
	private boolean isConnecting = false;
	private boolean isEnglish = false;
	private TextView titleView;
	
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    // Wraps the base context with Language.setLocale so resources load in the chosen language
	    // before any view is built.
	    super.attachBaseContext(Language.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_update_password);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mPwdPolicyInfo = (TextView) findViewById(R.id.passwd_info);
		
		old_password = (EditText) findViewById(R.id.old_password);
		old_password.setFocusable(true);
		old_password.requestFocus();
		
		new_password = (EditText) findViewById(R.id.new_password);
		confirm_pass = (EditText) findViewById(R.id.confirm_password);
		titleView = (TextView) findViewById(R.id.chg_passwd_title);
		status = (TextView) findViewById(R.id.passwd_status);
		

		Intent intent = getIntent();
		// The mode is read once here; the setup below and the send path in handlePassword both
		// branch on it.
		isInit = intent.getBooleanExtra("init", false);
		
		isEnglish = Language.isEnglish();
		
		// The caller must put a Serializable UserData under "userData"; if getExtras() returns
		// null, this line throws, and if the key is missing, the next line does.
		userData = (UserData) intent.getExtras().getSerializable("userData");
		mUserList = userData.getLstLoginUserInfo();
		// Optional login ticket, used only by initPassword; it may be null, which
		// TextUtils.isEmpty there treats like an empty string.
		ticket_input = intent.getStringExtra("ticket");
		
		if (isInit) {
			Log.d(LOG, "start ChangePassActivity with user init password");
			findViewById(R.id.layout_chg_passwd).setVisibility(View.GONE);
			findViewById(R.id.layout_username).setVisibility(View.GONE);

			new_password.setFocusable(true);
			new_password.requestFocus();
			// set user name & subUserName, subId
			
			name = intent.getStringExtra("name");

			// No name means the user already has a password and is updating it, so the old
			// password field stays visible and empty.
			if (name == null) {
				isUpdate = true;
				titleView.setText(R.string.update_password);
				old_password.setText("");
			} else {
				// dummy old password so the non-empty check passes; it is not sent
				old_password.setText("wxk72%3");
				findViewById(R.id.layout_oldpasswd).setVisibility(View.GONE);
				titleView.setText(R.string.login_init_password);
			}

			// userName is used by the update variant of initPassword; subUserName and subId fill
			// the first-time request.
			userName = intent.getStringExtra("userName");
			subUserName = intent.getStringExtra("subUsername");
			subId = intent.getIntExtra("subId", 0);
			
			showPwdPolicyInfo(true);
		} else {
			Log.d(LOG, "start ChangePassActivity with user change password");
			titleView.setText(R.string.title_activity_change_pass);
			// The policy text follows the auth type of the initially selected account, index 0
			// here; the same check runs again after another account is picked.
			int type = (Integer) mUserList.get(mUserSelected).get("AutherType");
			// the password policy only applies to these auth types
			if(type == 0 || type == 5 || type == 16){
				showPwdPolicyInfo(true);
			} else {
				showPwdPolicyInfo(false);
			}
			
		}

		int count;
		save = (ImageView) this.findViewById(R.id.img_save);
		save.setOnClickListener(this);

		passwdLayout = (LinearLayout) findViewById(R.id.layout_chg_passwd);

		if (!isInit) {
			mUserName = (TextView) findViewById(R.id.user_name);
			// The rows start out showing the first account, matching mUserSelected = 0.
			mUserName.setText((String) mUserList.get(0).get("UserName"));
			authServTextView = (TextView) findViewById(R.id.authServer_text);
			authServTextView.setText((String) mUserList.get(0).get("AutherName"));

			authServerList = new ArrayList<String>();
			for (count = 0; count < mUserList.size(); count++) {
				String authServer = (String) mUserList.get(count).get("AutherName") + " " + (String) mUserList.get(count).get("UserName");
				authServerList.add(authServer);
			}
			
			// With a single account there is nothing to pick, so the picker row and the user name
			// row are hidden.
			if(authServerList.size() == 1){
				findViewById(R.id.layout_chg_passwd).setVisibility(View.GONE);
				findViewById(R.id.layout_username).setVisibility(View.GONE);
			}

			passwdLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ChangePassActivity.this, ItemListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("authServer", (Serializable) authServerList);
					intent.putExtra("bundle", bundle);
					intent.putExtra("where", "chg_passwd");
					// Request code 8 is matched in onActivityResult, where result code 8 carries
					// the chosen label.
					startActivityForResult(intent, 8);
				}
			});
		} else {
			passwdLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		// The save icon and the confirm button lead to the same validation and send path.
		switch (v.getId()) {
		case R.id.img_save:
			handlePassword();
			break;
		case R.id.change_passwd_confirm:
			handlePassword();
			break;
		case R.id.change_passwd_cancel:
			goBack();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 密码策略
	 */
	private void showPwdPolicyInfo(boolean isShow){
		// Hiding the text leaves allowPasswdSame unchanged.
		if(!isShow){
			mPwdPolicyInfo.setVisibility(View.GONE);
			return;
		}
		
		PasswdPolicyClass passPolicy = userData.getPasswdPolicy();
        String same=null;
		// A samePass of 0 forbids reusing the old password and any other value allows it;
		// handlePassword relies on the allowPasswdSame value set here.
		if(passPolicy.getSamePass() == 0){
			if(!isEnglish){
				same = "不允许";
			}else{
				same = "disallow";
			}
			allowPasswdSame = false;
		}else{
			if(!isEnglish){
				same = "允许";
			}else{
				same ="allow";
			}			
			allowPasswdSame = true;
		}
		
		String number="",upLetter="",lowLetter="",speLetter="";

		// Each rule line is appended only when its flag equals 1, and each starts with its own
		// newline.
		if(passPolicy.getNumber()==1){
			if(!isEnglish){
				number = "\n至少包含" + passPolicy.getNumberSize() +"个数字";
			}else{
				number = "\nNumbers count require no less than " + passPolicy.getNumberSize() ;
			}			
		}
		
		if(passPolicy.getUpLetter()==1){
			if(!isEnglish){
				upLetter = "\n至少包含" + passPolicy.getUpLetterSize() +"个大写字母";
			}else{
				upLetter = "\nUppercase count require no less than " + passPolicy.getUpLetterSize();
			}
		}
		
		if(passPolicy.getLowLetter()==1){
			if(!isEnglish){
				lowLetter = "\n至少包含" + passPolicy.getLowSize() +"个小写字母";
			}else{
				lowLetter = "\nLowercase count require no less than " + passPolicy.getLowSize() ;
			}
		}
		
		if(passPolicy.getSpeLetter()==1){
			if(!isEnglish){
				speLetter = "\n至少包含" + passPolicy.getSpeSize() +"个特殊字符";
			}else{
				speLetter = "\nSpecial character count require no less than" + passPolicy.getSpeSize() ;
			}
		}
		// Example in English: passMin 8, passMax 16, samePass 0, and only the number flag set with
		// size 2 give "Password Length range[8-16]\nIs allow use old password[disallow]\nNumbers
		// count require no less than 2".
		String descrip="";
		if(!isEnglish){
			descrip = "密码长度范围[" + passPolicy.getPassMin() + "-" + passPolicy.getPassMax() + "]\n"+
		            "新旧密码是否允许相同["+same +"]"+
				    number +
				    upLetter +
				    lowLetter +
				    speLetter;
		}else{
			descrip = "Password Length range["+passPolicy.getPassMin() + "-" + passPolicy.getPassMax() +"]\n"
		              +"Is allow use old password["+same+"]"
				      + number  
				      + upLetter
				      + lowLetter 
				      + speLetter 
				      ;
		}
		
		mPwdPolicyInfo.setVisibility(View.VISIBLE);
		mPwdPolicyInfo.setText(descrip);		
	}
	
	/**
	 * Starts empty and is overwritten in onCreate with the "ticket" extra, which may be null.
	 */
	String ticket_input = "";
	/**
	 * Trims all three fields first, so spaces at either end never count, then either shows one
	 * alert for the first problem found or starts a request.
	 */
	private void handlePassword() {
		String newPasswd = new_password.getText().toString().trim();
		String oldPasswd = old_password.getText().toString().trim();
		String confirm_password = confirm_pass.getText().toString().trim();
		
		// Input is rejected if any field is empty, the confirmation differs, the new password is
		// shorter than 6 characters, or it equals the old one while reuse is forbidden. The
		// 6-character minimum is fixed here and does not come from the policy range shown to the
		// user.
		if ("".equals(newPasswd)|| !newPasswd.equals(confirm_password) ||"".equals(oldPasswd)||(newPasswd.equals(oldPasswd) && !allowPasswdSame) || newPasswd.length()< 6){			
			// The checks below run in priority order so only the first matching problem is
			// reported: empty field, then length, then mismatch, then reuse. For example, new
			// "abc" with confirm "abd" gets the length message, not the mismatch one.
			if("".equals(oldPasswd)||"".equals(newPasswd)||"".equals(confirm_password)){
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(getResources().getText(R.string.point_title));
				dialog.setMessage(getResources().getText(R.string.update_password_msg_null));
				dialog.setButton(getResources().getText(R.string.button_confirm), (android.content.DialogInterface.OnClickListener) null);
				dialog.show();
			}else if(newPasswd.length()<6 || confirm_password.length() < 6){
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(getResources().getText(R.string.point_title));
				dialog.setMessage(getResources().getText(R.string.update_password_msg_length));
				dialog.setButton(getResources().getText(R.string.button_confirm), (android.content.DialogInterface.OnClickListener) null);
				dialog.show();
			}else if(!newPasswd.equals(confirm_password)){
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(getResources().getText(R.string.point_title));
				dialog.setMessage(getResources().getText(R.string.update_password_msg_not_same));
				dialog.setButton(getResources().getText(R.string.button_confirm), (android.content.DialogInterface.OnClickListener) null);
				dialog.show();
			}
			else if(newPasswd.equals(oldPasswd)){
				if(allowPasswdSame){
					updatePassword(oldPasswd, newPasswd);
				}else{
					AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.setTitle(getResources().getText(R.string.point_title));
					dialog.setMessage(getResources().getText(R.string.update_password_msg_equals));
					dialog.setButton(getResources().getText(R.string.button_confirm), (android.content.DialogInterface.OnClickListener) null);
					dialog.show();
				}
			}
			else{
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(getResources().getText(R.string.point_title));
				dialog.setMessage(getResources().getText(R.string.update_password_msg_confirm));
				dialog.setButton(getResources().getText(R.string.button_confirm), (android.content.DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else {
			// A request is already in flight, so this tap is ignored.
			if (isConnecting) {
				return;
			}
			isConnecting = true;
			if(!isEnglish){
				status.setText("正在修改密码，请稍后...");
			}else{
				status.setText("modifing password, please waitting...");
			}
			
			// Normal mode changes the selected account's password. Init mode uses initPassword
			// with the sub user and no old password when a name was given; the name passed as the
			// first argument is then not used. Without a name it uses the typed old password.
			if (!isInit) {
				updatePassword(oldPasswd, newPasswd);
			} else if (!isUpdate) {
				initPassword(name, new_password.getText().toString().trim(),true);
			} else {
				initPassword(old_password.getText().toString().trim(), new_password.getText().toString().trim(),false);
			}
		}
	}
	
	/**
	 * Fills the request from the login response's tickets and the selected account's UserName,
	 * UserType and AutherId, then sends it on a new UpdatePasswordThread; the outcome arrives
	 * later in handler.
	 */
	private void updatePassword(String oldPasswd, String newPasswd) {
		UpdatePassword updatePassword = new UpdatePassword();
		updatePassword.setTicket(userData.getLoginResponse().getTicket());
		updatePassword.setStringTicket(userData.getLoginResponse().getStringTicket());
		String userName = (String) mUserList.get(mUserSelected).get("UserName");
		updatePassword.setUserName(userName);
		updatePassword.setUserType((Integer) mUserList.get(mUserSelected).get("UserType"));
		Integer authserId = (Integer) mUserList.get(mUserSelected).get("AutherId");
		updatePassword.setAuthser_id(authserId);
		updatePassword.setPassword_old(oldPasswd);
		updatePassword.setPassword_new(newPasswd);
		/**
		 * 	添加emark字段
		 */
		updatePassword.emark =userData.getLoginResponse().emark;
	
		// Only the user name and auth server id are logged, not the passwords.
		mLog.I("[password_set] Send change password request to " + userData.getIp() + ":" + userData.getPort() 
				+ ", parameter {username=" + userName + ", authser_id=" + authserId +"}");
		
		// SUCCESS_UPDATE and MSG_FAIL are handed to the thread so that handler can tell its reply
		// messages apart.
		UpdatePasswordThread thread = new UpdatePasswordThread(handler, 
				SUCCESS_UPDATE, MSG_FAIL, userData.getIp(), userData.getPort(), updatePassword);
		thread.start();
	}
	
	/**
	 * Builds a request without the stored login response: the user type is fixed at 2 and the auth
	 * server id is subId from the intent.
	 */
	private void initPassword(String oldPassword, String newPassword, boolean isInitPassword) {
		UpdatePassword updatePassword = new UpdatePassword();
		updatePassword.setTicket(new byte[32]);
		
		// The string ticket comes from the "ticket" extra when it is present, otherwise from a
		// fixed constant.
		if(TextUtils.isEmpty(ticket_input)){
			mLog.e("initPassword ticket is null");
			updatePassword.setStringTicket("00000000000000000000000000000000");
		}else{
			mLog.e("initPassword use login ticket");
			updatePassword.setStringTicket(ticket_input);
		}
		// initial password: sub user name with an empty old password
		if (isInitPassword  ) {
			updatePassword.setUserName(subUserName);
			updatePassword.setPassword_old("");
		} else {
			updatePassword.setUserName(userName);
			updatePassword.setPassword_old(oldPassword);
		}
		updatePassword.setUserType(2);
		updatePassword.setAuthser_id(subId);
		updatePassword.setPassword_new(newPassword);
		
		UpdatePasswordThread thread = new UpdatePasswordThread(handler, SUCCESS_UPDATE, MSG_FAIL, userData.getIp(),
				userData.getPort(), updatePassword);
		thread.start();
	}
	
	/**
	 * Message codes shared by the request threads and handler; they only need to differ from each
	 * other.
	 */
	private static final int SUCCESS_UPDATE = 0xD0;
	private static final int MSG_FAIL = 0xD1;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Clears the busy text and the flag first, for success and failure alike, so the user
			// can try again.
			status.setText("");
			isConnecting = false;
			switch (msg.what) {
			case SUCCESS_UPDATE:
				UpdatePassword updatePassword = (UpdatePassword) msg.obj;
				updateSuccess(updatePassword);
				// Only a successful first-time password set (init mode with a name) closes the
				// screen at once, with result code 12376; updateSuccess shows no dialog in that
				// case.
				if (isInit && !isUpdate && updatePassword.getResult() == 0) {
					Intent intent = new Intent();
					setResult(12376, intent);
					finish();
				}
				break;
			case MSG_FAIL:
				updateSuccess(null);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Result 0 saves the new password to the local record and shows a dialog that closes the
	 * screen on confirm. Any other result is logged in hex and its message is looked up through
	 * XmlOperate. Null means the thread reported MSG_FAIL.
	 */
	private void updateSuccess(UpdatePassword updatePassword) {
		if (null != updatePassword) {
			if (updatePassword.getResult() == 0) {
				mLog.I("[password_set] Change password succeeded");
				// Reads the new password from the field again, so the field must still hold what
				// was sent.
				updatePassLoginInfoDB(new_password.getText().toString().trim());
				CharSequence msg = getResources().getText(R.string.update_password_success);
				CharSequence info = getResources().getText(R.string.point_title);
				CharSequence confirm = getResources().getText(R.string.button_confirm);
				
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(info);
				dialog.setMessage(msg);
				dialog.setCanceledOnTouchOutside(false);
				// The dialog cannot be cancelled, so the only way out is its button, which
				// finishes the activity.
				dialog.setCancelable(false);

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goBack();
					}
				});
				// Skipped for a first-time init, because handler finishes the activity right after
				// this call.
				if (!isInit || isUpdate) {
					dialog.show();
				}
			} else {
				mLog.E("[password_set] Change password failed, error_code["+Integer.toHexString(updatePassword.getResult())+"]");
				showUpdateInfo(XmlOperate.getXmlData(this, updatePassword.getResult()));
			}
		} else {
			mLog.E("[password_set] Change password failed");
			showUpdateInfo(getResources().getText(R.string.update_password_fail));
		}
	}
	
	private void showUpdateInfo(CharSequence msg) {
		AlertAndToast.showAlertClose(this, getResources().getText(R.string.point_title), msg, getResources().getText(R.string.button_confirm));
	}
	
	private void goBack(){
		finish();
	}
	
	public void back(View view){
		finish(); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOG, "requestCode is "+requestCode+",resultCode is "+resultCode);
		// Only the picker request is handled, and only its result code 8 carries a chosen label.
		// Other result codes, such as RESULT_OK from the picker's back icon, leave the selection
		// as it is.
		if (requestCode == 8) {
			switch(resultCode){
			case 8:
				final String selectedAuthServer = data.getStringExtra("selectedAuthServer");
				// Matches the returned label against authServerList, ignoring case; with no match
				// mUserSelected keeps its old value. Example: picking the second label sets
				// mUserSelected to 1, so the rows and the next request use mUserList entry 1.
				for(int count = 0; count < authServerList.size(); count++){
					if(authServerList.get(count).equalsIgnoreCase(selectedAuthServer)){
						mUserSelected = count;
						break;
					}
				}
				Log.d(LOG, "mUserSelected authServer "+ selectedAuthServer + ", index is "+mUserSelected);
				authServTextView.setText((String) mUserList.get(mUserSelected).get("AutherName"));
				mUserName.setText((String) mUserList.get(mUserSelected).get("UserName"));
				
				int type = (Integer) mUserList.get(mUserSelected).get("AutherType");
				if(type == 0 || type == 5 || type == 16){
					showPwdPolicyInfo(true);
				} else {
					showPwdPolicyInfo(false);
				}
				break;
			}
		}
	}
	
	/**
	 * 
	 * 修改密码更新数据库
	 */
	private void updatePassLoginInfoDB(String newPass){
		// Looks up the local login record for the current server's IP and port, with fixed extra
		// criteria. If a record exists, the new password is stored in it; if none is found,
		// nothing happens.
		Log.d(LOG, "updatePassLoginInfoDB");
		LoginInfoDB	infoDB = LoginInfoDB.getInstance(this);
		LoginInfo 	loginInfo=	infoDB.findLocalByField(userData.getIp(), userData.getPort(), 0, null, 1);
		
		if(null!=loginInfo &&null !=infoDB){
			loginInfo.setUserpwd(newPass);
			boolean ret = infoDB.update(loginInfo);
			Log.d("dbdebug", "update loginInfo DB. ret="+ret);
		}
	}
}
