/*
 * Shows one app-store entry, picked by the "index" extra from a list held in AppStoreFragment, and
 * lets the signed-in user rate and review it. On start the review form is disabled and a
 * background task fetches any earlier review through the same gateway comment call used for
 * posting. initScoreStatus then fills the form and keeps it locked if a review exists, or unlocks
 * it otherwise. A click on the review button validates text and stars, locks the form and posts; a
 * failed post unlocks it again.
 */
package com.welvobex.secmobi.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.frag.AppStoreFragment;
import com.welvobex.secmobi.model.AppstoreItem;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.secure.comm.view.SPPopupMsgBox;
import com.secure.sportal.entry.SPAppCommentInfo;
import com.secure.sportal.gateway.GatewayAgentAppstore;
import com.secure.sportal.gateway.msg.GatewayRsp;

/**
 * The screen depends on PublicData.userData holding a login response; without one, sendComment
 * sends nothing and both the fetch and the post see a null result.
 */
public class AppDetailActivity extends Activity {

	private static final String LOG = "AppDetailActivity";

	/**
	 * Set only inside sendComment, which runs on the background thread, each time a request is
	 * made.
	 */
	private UserData userData = null;
	private LoginResponse loginResponse = null;
	ImageView backImg = null;
	ImageView Image = null;
	TextView PageTitle = null;
	TextView Title = null;
	TextView Version = null;
	TextView Comment = null;
	TextView publishTime = null;
	TextView downloadNum = null;
	LinearLayout reviewBtn = null;
	TextView reviewBtnText = null;
	
	EditText content = null;
	RatingBar scoreBar = null;
	/**
	 * Defaults to 0 when the intent carries no "index" extra, so the first list entry is shown.
	 */
	int index = 0;
	AppstoreItem item = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app_detail);
		index = getIntent().getIntExtra("index", 0);
		item = AppStoreFragment.appStoreList.get(index);
		Log.d(LOG, "get appStoreList index: "+index);
		// Returning here leaves every view unbound and starts no fetch, so the page stays blank.
		if(item == null){
			Log.e(LOG, "appStoreList<"+index+"> is null");
			return;
		}
		backImg = (ImageView) findViewById(R.id.img_return);
		backImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Image = (ImageView) findViewById(R.id.app_store_icon_detail);
		PageTitle = (TextView) findViewById(R.id.title_text);
		Title = (TextView) findViewById(R.id.app_store_name);
		Version = (TextView) findViewById(R.id.app_store_version);
		Comment = (TextView) findViewById(R.id.app_store_description);
		scoreBar = (RatingBar) findViewById(R.id.scoreRatingBar);
        content = (EditText) findViewById(R.id.review_content);
        publishTime = (TextView) findViewById(R.id.appstore_publish_time);
        downloadNum = (TextView) findViewById(R.id.appstore_download_all);
        reviewBtn = (LinearLayout) findViewById(R.id.appstore_btn_layout);
        reviewBtnText = (TextView) findViewById(R.id.appstore_btn_review);
		PageTitle.setText(R.string.title_app_store);
		
		if(item.imgPic != null){
			Image.setImageBitmap(item.imgPic);
		}
		else{
			Log.e(LOG, "imgPic is null");
			Image.setImageResource(R.drawable.icon_appstore_default);
		}
		Title.setText(item.title);
		Comment.setText(Html.fromHtml(item.comment));
		publishTime.setText(getString(R.string.appstore_publishTime) + item.pubtime);
		downloadNum.setText(getString(R.string.appstore_downloadAll) + item.downloads);
		// Bytes become megabytes rounded to two decimals: 2,500,000 / 1,048,576 = 2.3842, times
		// 100 = 238.42, rounded to 238, divided by 100 gives "2.38M/" followed by the version.
		float m = Math.round(item.filesize/(1024f * 1024f) * 100)/ 100f;
		Version.setText(String.valueOf(m) + "M/" + item.version);
		 
		reviewBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String msg = content.getText().toString();
				int msgLength = msg.length();
				// The cast truncates, so a rating of 2.5 posts as 2, and 0.5 becomes 0 and is
				// rejected below.
				int star = (int) scoreBar.getRating();
				// The checks run in order and only the first failing one is shown: bad characters,
				// then a missing star, then the length limits.
				if(containsEmoji(msg)){
					SPPopupMsgBox.popup(AppDetailActivity.this, getResources().getText(R.string.point_title),
							getResources().getText(R.string.appstore_content_invalid));
				}
				else if (star == 0) {
					SPPopupMsgBox.popup(AppDetailActivity.this, getResources().getText(R.string.point_title),
							getResources().getText(R.string.appstore_content_rule_needStar));
				}
				else if(msgLength < 10){
					SPPopupMsgBox.popup(AppDetailActivity.this, getResources().getText(R.string.point_title),
							getResources().getText(R.string.appstore_content_rule_min));
				}
				else if(msgLength > 500){
					SPPopupMsgBox.popup(AppDetailActivity.this, getResources().getText(R.string.point_title),
							getResources().getText(R.string.appstore_content_rule_max));
				}
				else{
					// Locking before the post stops a second click from sending a duplicate review
					// while the first is in flight.
					setCommentEnable(false);
					new storeCommentThread().execute("POST", msg, String.valueOf(star));
				}
			}
		});
		// Kept locked until the earlier-review lookup finishes, so the user cannot write over a
		// review the server already holds.
		setCommentEnable(false);
		new storeCommentThread().execute("GET");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		Log.d(LOG, "onDestroy");
	}
	
	private void setCommentEnable(boolean flag){
		if (!flag) {
			reviewBtnText.setText(getString(R.string.btn_reviewed));
			reviewBtn.setEnabled(false);
			scoreBar.setEnabled(false);
			content.setEnabled(false);
		}
		else{
			reviewBtnText.setText(getString(R.string.btn_review));
			reviewBtn.setEnabled(true);
			scoreBar.setEnabled(true);
			content.setEnabled(true);
			content.setSingleLine(false);
		}
	}
	
	/**
	 * arg[0] chooses the mode: "GET" needs nothing more; "POST" needs the text in arg[1] and the
	 * star count as a decimal string in arg[2]. Each execute uses a new instance, so isPost never
	 * carries over between requests.
	 */
	private class storeCommentThread extends AsyncTask<String, Integer, SPAppCommentInfo> {
		private boolean isPost = false;

		@Override
		protected SPAppCommentInfo doInBackground(String... arg) {
			SPAppCommentInfo appInfo=null;
			// A lookup is the comment call with empty text and zero stars; the reply's data says
			// whether a review already exists.
			if(arg[0].equals("GET")){
				GatewayRsp rsp = sendComment("",0);
				if(rsp != null ){
					appInfo=(SPAppCommentInfo) rsp.getData();
					Log.d(LOG, "comment GET json string is=>"+rsp.json.toString());
					return appInfo;
				}
				Log.e(LOG, "GET: GatewayRsp is null.");
			}
			else if(arg[0].equals("POST")){
				String msg = arg[1];
				int star = Integer.valueOf(arg[2]);
				Log.d(LOG, "Post star:"+star+",comment:"+msg);
				isPost = true;
				GatewayRsp rsp = sendComment(msg,star);
				if(rsp != null ){
					appInfo= (SPAppCommentInfo) rsp.getData();
					if(rsp.json != null){
						Log.d(LOG, "comment POST return json string is=>"+rsp.json.toString());
					}
					else {
						Log.e(LOG, "comment error, return json is null");
					}
					return appInfo;
				}
				Log.e(LOG, "POST: GatewayRsp is null.");
			}
			return null;
		}
		@Override
		protected void onPostExecute(SPAppCommentInfo appInfo) {
			// After a post the form stays disabled, unless the post failed: then it opens again
			// for another try and says so.
			if(!isPost){
				// A null result from the lookup, such as when no login data exists, unlocks the
				// form so the user can still write.
				initScoreStatus(appInfo);
			} else if (appInfo == null) {
				setCommentEnable(true);
				SPPopupMsgBox.popup(AppDetailActivity.this, getResources().getText(R.string.point_title),
						getResources().getText(R.string.fail));
			}
		}
	}

	private void initScoreStatus(SPAppCommentInfo appInfo){
		if(appInfo == null){
			Log.d(LOG, "AppCommentInfo is null, enable comment");
			setCommentEnable(true);
			return;
		}
		// A non-empty msg means the user already reviewed this app, so the stored stars and text
		// are shown read-only.
		if(!appInfo.msg.isEmpty()){
			Log.d(LOG, "Appid:"+appInfo.appid+", is already commented");
			scoreBar.setRating(appInfo.stars);
			content.setText(appInfo.msg);
			setCommentEnable(false);
		}
		else{
			Log.d(LOG, "Appid:"+appInfo.appid+", has'nt commented");
			setCommentEnable(true);
		}
	}

	
	/**
	 * Runs on the AsyncTask's worker thread; it reads item, which onCreate set before either task
	 * started.
	 */
	private GatewayRsp sendComment(String msg,int star) {
		GatewayRsp  rsp=null;
		if (PublicData.userData != null && PublicData.userData.getLoginResponse() != null) {
			userData = PublicData.userData;
			loginResponse = userData.getLoginResponse();
			Log.d(LOG,"sendComment...");
			rsp = GatewayAgentAppstore.comment(
					userData.getIp(),
					userData.getPort(),
					"",
					loginResponse.getStringTicket(),
					item.appid,
					loginResponse.getMainUser_id(),
					item.title,
					loginResponse.getMainUser_name(),
					msg, star);
		}
		return rsp;
	}
	
	 /**
	   * 检测是否有emoji表情
	   * 
	   * @param source
	   * @return 含有emoji表情时返回true
	   */
	  public static boolean containsEmoji(String source)

	  {

	    // Walks UTF-16 units one by one, not code points, and stops at the first unit that
	    // isEmojiCharacter rejects.
	    int len = source.length();

	    for (int i = 0; i < len; i++)

	    {

	      char codePoint = source.charAt(i);

	      // A character outside the Basic Multilingual Plane is stored as two surrogate units in
	      // 0xD800 to 0xDFFF. No range below accepts those, so any such character makes the text
	      // invalid, along with control characters other than tab, line feed and carriage return.
	      if (!isEmojiCharacter(codePoint))

	      { // 如果不能匹配,则该字符是Emoji表情
	        return true;

	      }

	    }

	    return false;

	  }

	  /**
	   * 判断是否是非Emoji的普通字符
	   * 
	   * @param codePoint
	   *            比较的单个字符
	   * @return 普通字符时返回true
	   */

	  private static boolean isEmojiCharacter(char codePoint)

	  {
	    // Returns true for a character that is allowed. The ranges are taken from the XML 1.0 Char
	    // production: NUL, tab, LF, CR, 0x20 to 0xD7FF, 0xE000 to 0xFFFD, and the supplementary
	    // planes.
	    return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA)

	        || (codePoint == 0xD)

	        || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))

	        || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))

	        || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));

	  }
}
