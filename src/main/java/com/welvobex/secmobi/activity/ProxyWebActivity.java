/*
 * Shows a web service through the VPN proxy inside a WebView, with back, forward, refresh or stop
 * and exit buttons, a title field and a progress bar. onCreate reads a UserData extra, clears
 * session cookies, configures the WebView, routes it through SPVPNClient, and loads either the SSO
 * url or a url built from the ServiceRDP entry. Inner clients track progress and titles, keep
 * links inside the view, cancel pages with SSL errors, ask for HTTP auth credentials in a dialog,
 * hand downloads to SPDownloadManager and inject SSO script after pages finish. File uploads store
 * a page callback in a chooser method, and onActivityResult answers and clears it.
 */
package com.welvobex.secmobi.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.download.SPDownloadManager;
import com.welvobex.secmobi.frag.ServiceListFragment;
import com.welvobex.sslvpn.development.model.ServiceRDP;
import com.welvobex.sslvpn.development.tool.UserData;
import com.secure.comm.utils.SPIntentUtil;
import com.secure.comm.utils.SPWebViewUtil;
import com.secure.sportal.sdk.SPVPNClient;

import java.net.URL;

@SuppressLint("SetJavaScriptEnabled") public class ProxyWebActivity extends Activity implements View.OnClickListener {
	private static final String LOG = "ProxyWebActivity";
	private static final int FILE_SELECT_CODE = 1;
	private WebView mWebView;
	private EditText mEditTitle;
	private ProgressBar mProgressLoad;
	private ImageButton mBtnRefresh;
	private UserData mUserData;

	private ValueCallback<Uri> mUploadMessage;
	/**
	 * mUploadMessage serves openFileChooser below Lollipop and mUploadMessage5 serves
	 * onShowFileChooser from Lollipop on; onActivityResult answers the one for the running level
	 * once and then clears it.
	 */
	private ValueCallback<Uri[]> mUploadMessage5;

	@SuppressLint({"NewApi", "InlinedApi"}) @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vpn_web);

		// The activity expects a UserData under the "userData" extra; its SSO url and ServiceRDP
		// are read later in onCreate and again in onPageFinished.
		mUserData = (UserData)getIntent().getSerializableExtra("userData");
		mProgressLoad = (ProgressBar)findViewById(R.id.web_load_prg);
		mEditTitle = (EditText)findViewById(R.id.url_edit);
		findViewById(R.id.btn_left_arr).setOnClickListener(this);
		findViewById(R.id.btn_right_arr).setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		mBtnRefresh = (ImageButton)findViewById(R.id.btn_refresh);
		mBtnRefresh.setOnClickListener(this);
		mBtnRefresh.setSelected(false);

		// Removes session cookies before the first load, so the page does not start with session
		// cookies left from an earlier browser session.
		clearCookie();
		enableWebViewDebug();

		mWebView = (WebView)findViewById(R.id.vpn_webview);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// 设置出现缩放工具
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// gbk is the charset used for pages that do not declare one.
		mWebView.getSettings().setDefaultTextEncodingName("gbk");
		mWebView.clearCache(true);
		mWebView.setWebViewClient(new ProxyWebViewClient());
		mWebView.setWebChromeClient(new ProxyChromeClient());
		mWebView.setDownloadListener(new ProxyWebDownloadListener());
		// Routes the WebView's traffic through the VPN client proxy; it is set before loadUrl so
		// the first request already goes through it.
		SPVPNClient.setWebViewProxy(mWebView);
		// android 5.0以上默认不支持Mixed Content
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		// A non-empty SSO url takes precedence; otherwise the home url is built from the service
		// entry.
		if (TextUtils.isEmpty(mUserData.its_sso_url)) {
			mWebView.loadUrl(buildServiceHomeUrl(mUserData.getServiceRDP()));
		} else {
			Log.i(LOG, "webview loadUrl " + mUserData.its_sso_url);
			mWebView.loadUrl(mUserData.its_sso_url);
		}
	}

	@SuppressLint("NewApi") private void enableWebViewDebug() {
		try {
			// debugging builds only: the pages, cookies and sign-on scripts stay out of reach otherwise
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String buildServiceHomeUrl(ServiceRDP serverRDP) {
		// 可外部jscript实现登录sso to os
		String webProxyUrl = ServiceListFragment.ssoWebProxySubmit(serverRDP.getId());
		// A non-empty result from ssoWebProxySubmit for this service id is used as is, and none of
		// the url building below runs.
		if (!webProxyUrl.isEmpty()) {
			Log.d(LOG, "use webProxyUrl.");
			return webProxyUrl;
		}

		// 类型2为https，类型3为ftp
		StringBuilder proxyServiceUrl = new StringBuilder();
		if (serverRDP.getType() == 2)
			proxyServiceUrl.append("https://");
		else if (serverRDP.getType() == 3)
			proxyServiceUrl.append("ftp://");
		else
			proxyServiceUrl.append("http://");

		// restore webserver target entry from ip_list to webEntry
		// 首选server_name为target server地址
		String target_addr = serverRDP.getServer_name();
		if (TextUtils.isEmpty(target_addr)) {
			target_addr = serverRDP.getIp_list();
			// 如果有多个以|分隔的地址/端口，则取第一个地址/端口
			int pos = target_addr.indexOf('|');
			// With an ip_list such as "a|b" the address is "a"; pos > 0 means a list that starts
			// with '|' is kept whole.
			if (pos > 0) {
				target_addr = target_addr.substring(0, pos);
			}
		}
		// ipv6的url必须以[]包起来
		if (target_addr.indexOf(':') > 0) {
			proxyServiceUrl.append('[');
			proxyServiceUrl.append(target_addr);
			proxyServiceUrl.append(']');
		} else {
			proxyServiceUrl.append(target_addr);
		}

		proxyServiceUrl.append(":");
		int port = 0;
		try {
			// Takes the first '|' entry of port_list and the text after its first ':', so
			// "x:8080|y:9090" gives 8080; a missing colon, an empty list or a non-number leaves
			// port at 0.
			String p = serverRDP.getPort_list().split("\\|")[0].split(":")[1].trim();
			port = Integer.parseInt(p);
		} catch (Exception e) {
		}
		// Ports 0 and 1 fall back to 443 for type 2 and to 80 for all other types, ftp included.
		if (port > 1) {
			proxyServiceUrl.append(port);
		} else {
			proxyServiceUrl.append((serverRDP.getType() == 2) ? 443 : 80);
		}
		// A path without a leading slash gets one, and an empty or null path gives "/", so the url
		// always has a path after the port.
		if (serverRDP.getUrlPath() != null && serverRDP.getUrlPath().length() > 0) {
			if (serverRDP.getUrlPath().charAt(0) == '/') {
				proxyServiceUrl.append(serverRDP.getUrlPath());
			} else {
				proxyServiceUrl.append("/");
				proxyServiceUrl.append(serverRDP.getUrlPath());
			}
		} else {
			proxyServiceUrl.append("/");
		}

		// For this OEM a urlPath that is already an absolute http or https url replaces everything
		// built above.
		if (GlobalApp.isOemZsh()) {
			String urlPath = serverRDP.getUrlPath();
			if (urlPath != null && (urlPath.indexOf("http://") == 0 || urlPath.indexOf("https://") == 0)) {
				proxyServiceUrl.setLength(0);
				proxyServiceUrl.append(urlPath);
				Log.i(LOG, "buildProxyServiceUrl zsh success:" + proxyServiceUrl.toString());
				return proxyServiceUrl.toString();
			}
		}

		Log.i(LOG, "buildProxyServiceUrl success:" + proxyServiceUrl.toString());
		return proxyServiceUrl.toString();
	}

	private void clearCookie() {
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Only session cookies are removed; persistent cookies stay in the shared CookieManager.
		cookieManager.removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}

	@Override public void onBackPressed() {
		// The back key walks the page history first and leaves the browser only when there is
		// none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			exitBrowser();
		}
	}

	/**
	 * Clears session cookies, stops loading, detaches and destroys the WebView, then finishes;
	 * failures while tearing down are ignored so finish always runs.
	 */
	private void exitBrowser() {
		clearCookie();
		SPWebViewUtil.stopLoading(mWebView);
		try {
			ViewGroup parent = (ViewGroup)mWebView.getParent();
			parent.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
		} catch (Exception ignored) {
		}
		finish();
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_exit:
				exitBrowser();
				break;
			case R.id.btn_left_arr:
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
				break;
			case R.id.btn_refresh:
				// The progress bar is visible only between onPageStarted and onPageFinished, so
				// the same button stops a load in progress and reloads otherwise.
				if (mProgressLoad.getVisibility() == View.VISIBLE) {
					mWebView.stopLoading();
				} else {
					mWebView.reload();
				}
				break;
			case R.id.btn_right_arr:
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
				break;
			default:
				break;
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Below Lollipop the page waits on a single Uri; from Lollipop on it waits on an array,
		// and a cancel or other request code answers null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && mUploadMessage != null) {
				mUploadMessage.onReceiveValue(data.getData());
			} else {
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
				}
			}
			mUploadMessage = null;
		} else {
			if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && mUploadMessage5 != null) {
				// The picked item's data string is wrapped as a one-element array, so one file is
				// returned per pick.
				String path = data.getDataString();
				mUploadMessage5.onReceiveValue(new Uri[] {Uri.parse(path)});
			} else {
				if (mUploadMessage5 != null) {
					mUploadMessage5.onReceiveValue(null);
				}
			}
			mUploadMessage5 = null;
		}
	}

	private class ProxyWebDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			// Downloads need mounted external storage; without it a centered toast is shown and
			// nothing is queued.
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				Toast toast = Toast.makeText(ProxyWebActivity.this, "手机没有SD卡，无法下载！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				SPDownloadManager.add(ProxyWebActivity.this, url, false, null);
			}
		}

	}
	private class ProxyChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			mProgressLoad.setProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			mEditTitle.setText(title);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			this.openFileChooser(uploadMsg, "*/*", "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			this.openFileChooser(uploadMsg, acceptType, "");
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			String targetPackage = null;
			// For the "gxgf" OEM name, or when isInTianjiSpace reports true, a specific target is
			// passed to chooseFile; otherwise it gets null.
			if ("gxgf".equals(GlobalApp.OEM_NAME) || SPIntentUtil.isInTianjiSpace(ProxyWebActivity.this, null)) {
				targetPackage = "com.qihoo360.byod.intent.action.GET_CONTENT";
			}
			SPIntentUtil.chooseFile(ProxyWebActivity.this, FILE_SELECT_CODE, targetPackage);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// A callback still pending from an earlier chooser is answered with null before it is
			// replaced, so that request is not left waiting.
			if (mUploadMessage5 != null) {
				mUploadMessage5.onReceiveValue(null);
			}
			mUploadMessage5 = filePathCallback;
			String targetPackage = null;
			if ("gxgf".equals(GlobalApp.OEM_NAME) || SPIntentUtil.isInTianjiSpace(ProxyWebActivity.this, null)) {
				targetPackage = "com.qihoo360.byod.intent.action.GET_CONTENT";
			}
			SPIntentUtil.chooseFile(ProxyWebActivity.this, FILE_SELECT_CODE, targetPackage);
			// Returning true tells the WebView that the activity will deliver the result to
			// filePathCallback itself.
			return true;
		}
	}

	private class ProxyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("tun", "onReceivedError errorCode=" + errorCode + ", " + description + ", " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same WebView, so navigation keeps the proxy and cookies
			// instead of leaving for an outside browser.
			view.loadUrl(url);
			return true;
		}

		@Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.d("tun", "onReceivedSslError error=" + error);
			// Any certificate error cancels the load, so such a page is not shown.
			handler.cancel();
		}

		@Override
		public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler xHandler, String host,
				String realm) {
			final Dialog dialog = new Dialog(ProxyWebActivity.this, android.R.style.Theme_Holo_Light_Dialog);
			View v = View.inflate(ProxyWebActivity.this, R.layout.popup_ntlm_auth, null);
			final EditText user = (EditText)v.findViewById(R.id.edit_user);
			final EditText pwd = (EditText)v.findViewById(R.id.edit_pwd);
			v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					String u = user.getText().toString().trim();
					String p = pwd.getText().toString().trim();
					// An empty user name keeps the dialog open with a toast; the password may be
					// empty.
					if (TextUtils.isEmpty(u)) {
						Toast.makeText(ProxyWebActivity.this, "用户名不能为空!", Toast.LENGTH_SHORT).show();
						return;
					}
					xHandler.proceed(u, p);
					dialog.dismiss();
				}
			});
			v.findViewById(R.id.btn_cancl).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					xHandler.cancel();
					dialog.dismiss();
				}
			});
			dialog.setContentView(v);
			dialog.setTitle("安全认证");
			// Touches outside the dialog do not close it, so the user answers the handler with OK
			// or Cancel.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			try {
				URL url1 = new URL(url);
				String target = url1.getFile();
				mEditTitle.setText(target);
			} catch (Exception ignored) {
				// For a url that URL cannot parse, the text from the first '/' at index 10 or
				// later is shown, which skips the scheme slashes.
				int pos = url.indexOf('/', 10);
				if (pos > 0) {
					mEditTitle.setText(url.substring(pos));
				}
			}
			mProgressLoad.setVisibility(View.VISIBLE);
			// The selected refresh button, together with the visible progress bar, marks a load in
			// progress for onClick.
			mBtnRefresh.setSelected(true);
		}

		@Override public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressLoad.setVisibility(View.GONE);
			mProgressLoad.setProgress(0);
			mBtnRefresh.setSelected(false);
			// A non-empty page title replaces the path shown by onPageStarted.
			if (!TextUtils.isEmpty(view.getTitle())) {
				mEditTitle.setText(view.getTitle());
			}
			String inject_script =
					ServiceListFragment.ssoJSInject(mUserData.getServiceRDP().getId(), url);
			if (!inject_script.isEmpty()) {
				SPWebViewUtil.injectJScriptAsset(getApplicationContext(), view, "jquery.min.js.base64");
				SPWebViewUtil.injectJScriptCode(view, inject_script);
			}
		}
	}
}
