/*
 * Lets the user manage certificate files on external storage, apply to the server at userData's ip
 * and port for a new user certificate, and track and download applied certificates, each on its
 * own ViewPager page (management, apply, download). A page loads its content when it becomes the
 * primary page. Network work runs on worker threads that report back by message code to one
 * Handler, which updates the local UserCertDB and shows the outcome in alerts. Applying stores a
 * new record and jumps to the download page, which refreshes statuses for every record of the
 * current ip and port. Downloading saves the file to external storage and jumps back to the
 * management page. Picking a file there returns its path and name to the caller.
 */
package com.welvobex.sslvpn.development.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.sslvpn.development.model.DBUserCert;
import com.welvobex.sslvpn.development.model.UserCertApplyInfo;
import com.welvobex.sslvpn.development.model.UserCertDownloadInfo;
import com.welvobex.sslvpn.development.model.UserCertLicenseStatusInfo;
import com.welvobex.sslvpn.development.services.UserCertDB;
import com.welvobex.sslvpn.development.thread.UserApplyCertThread;
import com.welvobex.sslvpn.development.thread.UserDownloadCertStatusThread;
import com.welvobex.sslvpn.development.thread.UserDownloadCertThread;
import com.welvobex.sslvpn.development.tool.AlertAndToast;
import com.welvobex.sslvpn.development.tool.CopyDirectory;
import com.welvobex.sslvpn.development.tool.GetLocalTime;
import com.welvobex.sslvpn.development.tool.MessageFlag;
import com.welvobex.sslvpn.development.tool.SdcardManagement;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launching intent must carry a Serializable "userData" extra. onCreate reads it without a
 * null check, and every page uses its ip, port and allowUserCert flag.
 */
@SuppressLint({ "ResourceAsColor", "HandlerLeak" })
public class ApplyCertActivity extends Activity {
	
	private static final String TAG="ApplyCertActivityLog";//use to print log

    private ViewPager mPager;//page scroll
	private List<View> listViews; //page show list
	private TextView manageText;
	private TextView applyText;
	private TextView downLoadText;
    private ImageView cursor; //show page index
    private int bmpW;//width picture
    // offset is the left margin that centers the slider inside one third of the screen. bmpW and
    // offset both stay 0 when user certificates are not allowed.
    private int offset = 0;//Picture Moving Offset
    // currIndex is the page the cursor was last animated to; MyOnPageChangeListener uses it as the
    // start of the next animation.
    private int currIndex = 0;//current page
    // A single progress dialog shared by every worker thread: waittingOpen opens it, and the
    // handler cases or showAlertInfo close it.
    private AlertDialog waitting = null;//wait for dialog
    // The last page loaded by setPrimaryItem. It starts at -1 so the first primary page always
    // loads.
    private int oldPosition = -1;
    // Result code passed to setResult when a certificate file is picked on the management page.
    static final int JUMPMASK = 1;
    static final String certdownloadSubPath = "/d.php?token=YOUR_DOWNLOAD_TOKEN&sn=";//cert download path 
    // The apply-form fields stay null until applyCertPage binds them, so cleanInfo and the submit
    // listener work only after that page has been shown.
    private EditText name;
    private EditText email;
    private EditText passwd;
    private EditText confirmPasswd;
    private EditText countries;
    private EditText provinces;
    private EditText city;
    private EditText company;
    private EditText department;	
    private UserData userData = null;
    // applyCertPage sets both masks true before it wires the submit button. When countriesMask is
    // false, the country check is skipped and an empty country is sent.
    private boolean countriesMask = false;//true 国家只能为空或2个字母
    private boolean passwdMask = false; //true 密码不为空
    
    private ListView downListview = null;
	ArrayList<SimpleAdapter> saImageItemsArray;
    private ListView certListview = null;
    // Submit button of the apply form, found in onCreate. applyCertPage shows it and the other
    // page loaders hide it.
    private TextView updateButton = null;
    
    // Tab header click jumps the pager to a fixed page: manage is 0, apply is 1 and download is 2,
    // matching the order InitViewPager adds the pages.
    public class MyOnClickListener implements OnClickListener{
 
		private int index = 0;
 
		public MyOnClickListener(int i){
			index = i;
		}
		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_applycert);
		// getExtras() must be non-null and hold the userData extra, because every init step below
		// reads userData.
		Intent intent = getIntent();
		userData = (UserData) intent.getExtras().getSerializable("userData");	
 
		// The order matters. InitImageView sets offset and bmpW before InitViewPager builds the
		// page-change listener, whose field initializers read them. InitTextView must bind the tab
		// labels before InitViewPager may hide them.
		InitImageView();
		InitTextView();
		InitViewPager();
        createWaitDialog();

		//return
		ImageView returnButton = (ImageView) findViewById(R.id.applycert_return_button);
		returnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ApplyCertActivity.this.finish();
			}
	 	});

	    //init apply cert page control
	    updateButton = (TextView) findViewById(R.id.cert_apply_confirm);
   
	}
    
    private void InitTextView(){
		applyText = (TextView) findViewById(R.id.text_apply);
		downLoadText = (TextView) findViewById(R.id.text_download);
		manageText = (TextView) findViewById(R.id.text_manage);
		
		applyText.setOnClickListener(new MyOnClickListener(1));
		downLoadText.setOnClickListener(new MyOnClickListener(2));
		manageText.setOnClickListener(new MyOnClickListener(0));
	}
    
    @SuppressLint("InflateParams")
    private void InitViewPager(){
		// The management page is always added; the apply and download pages are added only when
		// userData allows user certificates. With a single page the other tabs are hidden and only
		// page 0 can be selected.
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		//management page
		listViews.add(mInflater.inflate(R.layout.applycert_management, null));
		
		//if no permit user cert,exit only management page
		if(userData.getAllowUserCert()) {
			listViews.add(mInflater.inflate(R.layout.applycert_apply, null));
			listViews.add(mInflater.inflate(R.layout.applycert_download, null));
		}
		else //only show managerment page
		{
			applyText.setVisibility(View.GONE);
			downLoadText.setVisibility(View.GONE);
		}
		
		// No page content is loaded here; the adapter's setPrimaryItem triggers the per-page
		// loading.
		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);//set first page
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
    
    private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		// Without user-certificate permission the slider is hidden, and bmpW and offset stay 0.
		if(!userData.getAllowUserCert()) {
			cursor.setVisibility(View.GONE);
			return;
		}
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.cert_slider).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Centers the slider in the first of three equal tabs. For example, screenW 1080 and bmpW
		// 120 give (360 - 120) / 2 = 120 pixels.
		offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}
    
	
	// 定义一个ViewPager页面切换监听器
	public class MyOnPageChangeListener implements OnPageChangeListener {

		/**
		 * one is the distance between neighbouring tab slots: offset*2 + bmpW, e.g. 120*2 + 120 =
		 * 360, one third of a 1080-pixel screen. These initializers read offset and bmpW when the
		 * listener is constructed, so InitImageView must already have run.
		 */
		int one = offset * 2 + bmpW;//页卡1 -> 页卡2 偏移量
		int two = one * 2;//页卡1 -> 页卡3 偏移量

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		//页面切换后调用
		@Override
		public void onPageSelected(int position) {
			// Slides from the previous page's slot to the new one; going from page 0 to page 2
			// moves from 0 to 720 pixels. Fill-after keeps the slider there, so the next
			// animation's start at one*currIndex matches where it is drawn.
			Animation animation = new TranslateAnimation(one * currIndex, one * position, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
		
	}
    
    // Serves the prebuilt page views by position. Views are added to and removed from the
    // ViewPager but never recreated, so each page keeps its widgets and their contents while off
    // screen.
    public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}


		//load the content of a page once it becomes the primary one
		@Override
		public void setPrimaryItem (View container, int position, Object object){
			// ViewPager can call setPrimaryItem repeatedly for the same page. The oldPosition
			// guard loads a page only when the position changes, so setCurrentItem with the page
			// already current does not reload it.
			if(oldPosition == position)
				return ;
			oldPosition = position;
			Log.d(TAG,"setPrimaryItem position=" + position);
			
			if(position == 0) //management page
			{
				managerCertPage();
			}
			else if(position == 1)//apply page
			{
				applyCertPage();
			}
			else if(position == 2)//download page
			{
				// The download page first requests fresh statuses from the server; its list is
				// built only when the handler receives 179.
				downloadLicenseStatus();
			}
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			// Returning the view itself as the key lets isViewFromObject match pages by identity.
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);
		}


		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}


	//handles the results sent by the cert worker threads
    Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		// The handler is created with the activity on the main thread, so every case runs
    		// there and may touch views. Worker threads only send codes: 170/171 apply, 172/173
    		// download path, 179/180 status, 174/175 file download, 181/182/178 file delete.
    		// showAlertInfo also closes the wait dialog, so cases without waittingClose still end
    		// with it dismissed.
    		switch (msg.what) {								
			case MessageFlag.APPLYCERT_OK://apply cert finished
			{							
				//close wait dialog
				waittingClose();
					
				UserCertApplyInfo certInfo = (UserCertApplyInfo)msg.obj;
				int result = certInfo.getResult();
				// On success the license is stored locally with the not-passed status text.
				// Switching to page 2 then makes setPrimaryItem request fresh statuses that
				// include it.
				if(result == 0) //apply user cert success 
				{
					Log.d(TAG,"apply cert OK,license=" + certInfo.getCertLicense());
					Context context = getApplication();
					String successInfo = context.getResources().getString(R.string.cert_apply_cert_succese) + certInfo.getCertLicense();
					showAlertInfo(successInfo);
					cleanInfo();	
					DBUserCert theDBCert = new DBUserCert();
					theDBCert.setCertLicense(certInfo.getCertLicense());
					theDBCert.setCertName(certInfo.getName());
					theDBCert.setCertDown(getApplication().getResources().getString(R.string.cert_status_no_pass));
					theDBCert.setCertTime(new GetLocalTime().getTime());
					theDBCert.setCertIp(userData.getIp());
					theDBCert.setCertPort(userData.getPort()+ "");
					UserCertDB certDB = new UserCertDB(ApplyCertActivity.this);
					certDB.insert(theDBCert);	
					certDB.close();
					mPager.setCurrentItem(2);
					
				}
				else//apply cert fail
				{
					Log.e(TAG,"apply cert error,Result is " + result);			
					// XmlOperate maps the numeric result to a message text. Only result 1277 gets
					// a fixed failure prefix in front of that text.
					CharSequence xmlInfo = XmlOperate.getXmlData(ApplyCertActivity.this, result);
					if(result == 1277)
					{
						String strInfo = "申请失败，原因：" + xmlInfo;
						showAlertInfo(strInfo);
					}
					else//other fail
					{
						showAlertInfo(xmlInfo);
					}
				}
			}
			break;
			
			case MessageFlag.APPLYCERT_ERROR://apply cert error
			{
				//程序错误
				Log.e(TAG,"apply cert error");
				Context context = getApplication();
				String errorInfo = context.getResources().getString(R.string.cert_apply_cert_fail);
				showAlertInfo(errorInfo);
			}
			break;

			case MessageFlag.DOWNLOADCERT_PATH_OK://get cert download path finished
			{
				//close wait dialog
				waittingClose();
				
				UserCertDownloadInfo certdownloadInfo = (UserCertDownloadInfo)msg.obj;
				int result = certdownloadInfo.getResult();
				if(result == 0) //downloadCertPath success
				{					
					//download cert path and name success
					Log.d(TAG,"get cert download path OK!");
					
					//path
					String certPath = certdownloadInfo.getCertPath();
					Log.d(TAG,"path=" + certPath);
					// The file name is the GBK-form path minus its first 16 characters, so that
					// path must be at least 16 characters long or substring throws.
					String GBKpath = certdownloadInfo.getGBKCertPath();
					Log.d(TAG,"GBKpath=" + GBKpath);
					
					//name
					String certName = GBKpath.substring(16);
					Log.d(TAG,"certName=" + certName);
					
					String sdFile = getSDPath() + "/" + certName;
					Log.d(TAG,"sdfile=" + sdFile);
					// If a file with the same name already exists, an overwrite prompt is shown
					// instead of downloading directly.
					File file = new File(sdFile);// look at sdcard if have this cert file
		   			if(file.exists())// if existed this cert,then user chose isdownproperty
		   			{
		   				createRepeatDownCertFileDialog(certName, certdownloadInfo.getCertLicense());
		   			}
		   			else
		   			{
		   				downloadCert(certName, certdownloadInfo.getCertLicense());
		   			}
					
				}
				else //downloadCertPath fail
				{
					Log.e(TAG,"get cert download path Fail! errorId=" + result);
					CharSequence errorInfo = XmlOperate.getXmlData(ApplyCertActivity.this, result);
					showAlertInfo(errorInfo);
				}
			}
			break;
			
			case MessageFlag.DOWNLOADCERT_PATH_ERROR://get cert download path error
			{
				//close wait dialog
				waittingClose();
				
				//程序错误
				Log.e(TAG,"get cert download path Error");
				Context context = getApplication();
				String errorInfo = context.getResources().getString(R.string.cert_download_path_cert_fail);
				showAlertInfo(errorInfo);
			}
			break;
				
			// Moving the pager back to page 0 from another page reloads the file list through
			// setPrimaryItem, so the new file appears.
			case MessageFlag.DOWNLOADCERT_OK://download cert success
			{							
				Log.d(TAG,"download Cert succese!");

				Context context = getApplication();
				String info = context.getResources().getString(R.string.cert_download_cert_success);
				showAlertInfo(info); 	
				mPager.setCurrentItem(0);
			 			
			}
			break;
			
			case MessageFlag.DOWNLOADCERT_ERROR://download cert fail
			{							
				//程序错误
				Log.e(TAG,"download Cert fail!");
				Context context = getApplication();
				String info = context.getResources().getString(R.string.cert_download_cert_fail);
				showAlertInfo(info);	
			}
			break;
			case MessageFlag.DOWNLOAD_CERT_STATUS_OK://get all license status finished
			{
				//close wait dialog
				waittingClose();
				
				UserCertLicenseStatusInfo theStatusinfo = (UserCertLicenseStatusInfo) msg.obj;
				// A null payload comes from downloadLicenseStatus when no record exists for this
				// server. Rebuilding the list then clears it.
				if(theStatusinfo == null)//it's no cert in Db .so need to clean cert status list.
				{
					Log.d(TAG,"it's not have cert info in DB, so clean certStatus list!");
					downloadCertPage();
				}
				else
				{		
					int result = theStatusinfo.getResult();
					ArrayList<HashMap<String,Object>> alist = theStatusinfo.getArrayList();
					
					if(result == 0) //downLisenser success	
					{		
						Log.d(TAG,"get all cert status seccess!");
						UserCertDB certDB = new UserCertDB(ApplyCertActivity.this);
						List<DBUserCert> certList = certDB.query(userData.getIp(), String.valueOf(userData.getPort()));
						// Records are re-queried for the current ip and port; an empty result just
						// clears the list.
						if(certList == null || certList.size() == 0)
						{
							Log.d(TAG,"userCert DB is null");
							downloadCertPage();
							return ;
						}
						// Each returned status code becomes display text: 0 not passed, 1 passed,
						// 2 destroyed, anything else unknown. The text, not the code, is written
						// to the record, so the list and SpecialAdapter compare strings.
						for(int i=0;i < alist.size();i++)
						{
							String theLicense = (String)alist.get(i).get("license");
							int theLicenseStatus = ((Integer)alist.get(i).get("licenseStatus")).intValue();
							String statusmessage = theLicenseStatus == 0 ? getApplication().getResources().getString(R.string.cert_status_no_pass):(theLicenseStatus == 1 ? getApplication().getResources().getString(R.string.cert_status_pass) : (theLicenseStatus == 2 ? getApplication().getResources().getString(R.string.cert_status_destory) : getApplication().getResources().getString(R.string.cert_status_unknow)));
							certDB.updateRecord(theLicense,statusmessage);
						}
						certDB.close();
						downloadCertPage();
					}
					else //downCertPath fail
					{
						Log.e(TAG,"get all cert status  Fail! errorId=" + result);
 						CharSequence errorInfo = XmlOperate.getXmlData(ApplyCertActivity.this, result);
 						showAlertInfo(errorInfo); 
					}	
				}		
			}
			break;
			
			case MessageFlag.DOWNLOAD_CERT_STATUS_ERROR://get all license status error
			{			
				//close wait dialog
				waittingClose();
				Log.e(TAG,"get all cert status error!");
				Context context = getApplication();
				String info = context.getResources().getString(R.string.download_cert_status_error);
				showAlertInfo(info);		
			}
			break;
			
			// All three delete outcomes refresh the management list directly. The pager stays on
			// page 0, so setPrimaryItem would not reload it.
			case MessageFlag.DELETE_CERT_OK://delete cert file success
			{
				Log.d(TAG,"delete Cert file succese!");
				Context context = getApplication();
				String info = context.getResources().getString(R.string.cert_delete_cert_file_succese);
				showAlertInfo(info);
				managerCertPage();
			}
			break;
			
			case MessageFlag.DELETE_CERT_ERROR://delete cert file fail
			{
				Log.e(TAG,"delete Cert file fail!");
				Context context = getApplication();
				String info = context.getResources().getString(R.string.cert_delete_cert_file_error);
				showAlertInfo(info);
				managerCertPage();
			}
			break;
			
			case MessageFlag.DELETE_CERT_NOEXISTS://cert file to delete is missing
			{
				Log.e(TAG,"delete Cert file error!no sach this file.");
				Context context = getApplication();
				String info = context.getResources().getString(R.string.cert_delete_cert_file_noexists);
				showAlertInfo(info);
				managerCertPage();
			}
			break;
			

		}
    }};
    
    // Saves the certificate for license into external storage under certName. Without mounted
    // storage it returns with no alert. A name that resolves outside the storage root is rejected
    // with code 175 before any network call.
    private void downloadCert(final String certName,final String license)
    {
		String sdcardPath = getSDPath();
		Log.d(TAG,"sdcardPath:" + sdcardPath);
		if(sdcardPath.equals(""))
		{
			Log.e(TAG,"NO mount sdcard");
			return ;
		}
		final String sdFile = sdcardPath + "/" + certName;
		if(!isInsideDirectory(new File(sdcardPath), new File(sdFile)))
		{
			Log.e(TAG,"invalid cert file name:" + certName);
			Message msg = handler.obtainMessage();
			msg.what = MessageFlag.DOWNLOADCERT_ERROR;
			handler.sendMessage(msg);
			return ;
		}
		
		final String urlPath = "https://" + userData.getIp() + ":" + userData.getPort() + certdownloadSubPath + license;
		Log.d(TAG,"down cert path=" + urlPath);
			
		new Thread()
		{
			@Override
			public void run()
			{
				// ret stays -1 if downFileFromServer throws, so an exception reports failure (175)
				// just like a nonzero return.
				int ret = -1;
				try {
					ret = CopyDirectory.downFileFromServer(urlPath, sdFile);
				} catch (Exception e) {		
		            Log.e(TAG,"downloadCert Error:" + e.toString());				            
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				if(ret == 0) //download Cert success
				{
			    	msg.what = MessageFlag.DOWNLOADCERT_OK;	
				}
				else
				{
			    	msg.what = MessageFlag.DOWNLOADCERT_ERROR;				    	
				}
		    	// The result goes through handler because the alert and the pager change must run
		    	// on the main thread.
		    	handler.sendMessage(msg);
			}
		}.start();
    }

	// Both paths are resolved canonically, which removes .. segments and follows symlinks. The
	// check then uses a prefix ending in a separator, so a sibling such as /sdcard2 cannot pass
	// for /sdcard. For example, dir /storage/emulated/0 with the name ../x.p12 resolves to
	// /storage/emulated/x.p12, which lacks the prefix /storage/emulated/0/, giving false. An
	// unresolvable path also gives false.
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// Requires applyCertPage to have bound the fields; it is called only after a successful apply,
	// which starts from that page.
	private void cleanInfo() {
		name.setText("");
		email.setText("");
		passwd.setText("");
		confirmPasswd.setText("");
		countries.setText("");
		provinces.setText("");
		city.setText("");
		company.setText("");
		department.setText("");
	}
    
	// Returns the external storage root, or an empty string when storage is not mounted;
	// downloadCert tests for the empty string.
	public String getSDPath(){ 
	    File sdDir = null; 
	    boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
	    	    
	    if(sdCardExist)   
	    {                               
	        sdDir = Environment.getExternalStorageDirectory();//获取跟目录
	        return sdDir.toString(); 
	    }   
	    return "";
	  }  
	
	@SuppressLint("InflateParams")
	private void createWaitDialog()
	{
		//add wait dialog
		LayoutInflater tempInflater = LayoutInflater.from(this);
    	View view = tempInflater.inflate(R.layout.waitting,null);
    	waitting = new AlertDialog.Builder(this).create();
    	waitting.setView(view);
    	// Neither a touch outside nor the back key dismisses it. The cancel button closes only the
    	// dialog: the worker thread keeps running and its later message is still handled.
    	waitting.setCanceledOnTouchOutside(false);
    	waitting.setCancelable(false);
 
    	waitting.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getText(R.string.waitting_cancel_button), new android.content.DialogInterface.OnClickListener() {  
 
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
            }  
        });  
	}
	
	// The null check covers calls before createWaitDialog has run. The title is replaced on every
	// open because the dialog is shared.
	private void waittingOpen(CharSequence str) {
		if(waitting != null)
		{
	    	waitting.setTitle(str);
	    	waitting.show(); 		
		}
	}
	// Does nothing when the dialog is not showing, so cases may call it more than once.
	private void waittingClose() {
		if(waitting != null && waitting.isShowing())
			waitting.dismiss();	
	}   
	
	// Every alert closes the wait dialog first, so an error path needs no separate close.
	private void showAlertInfo(CharSequence info) {
 		waittingClose();	
		AlertAndToast.showAlertClose(this,
				getResources().getText(R.string.point_title),
				info,
				getResources().getText(R.string.button_close));
	}
    
	// Action dialog for a download-list row. The POSITIVE button is labeled cancel, NEGATIVE
	// starts the path lookup and NEUTRAL asks to delete the local record.
	private void createDownCertPageDialog(final HashMap certInfo)
	{
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getResources().getText(R.string.point_title));
		String certName = (String)certInfo.get("certNameText"); 
		dlg.setMessage(getResources().getText(R.string.download_or_delete_cert_path1) + certName+ getResources().getText(R.string.download_or_delete_cert_path2));
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.button_download_cert_path), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				createDownCertPathDialog(certInfo);
			}});
		dlg.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.button_delete_cert_record), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				createDeleteCertLicenseDialog(certInfo);
			}});

		dlg.show();
		
	}
	
	// Asks, then starts the path lookup for the row's license against the ip and port stored with
	// that record, not the current userData. The result arrives as 172 or 173, and the wait dialog
	// covers the wait.
	private void createDownCertPathDialog(final HashMap certInfo)
	{
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getResources().getText(R.string.point_title));
		String certName = (String)certInfo.get("certNameText"); 
		dlg.setMessage(getResources().getText(R.string.is_download_cert_path) + certName+ "?");
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		String  certLicense = (String)certInfo.get("certLicenseText");
		String  certdownloadIp = (String)certInfo.get("certIp");
		String  certdownloadPort = (String)certInfo.get("certPort");
		Log.d(TAG,"click certLicense = " + certLicense);	
		Log.d(TAG,"click certDownload Ip = " + certdownloadIp);	
		Log.d(TAG,"click certDownload port = " + certdownloadPort);
		
		//先要得到证书绝对路径
		final UserCertDownloadInfo certdownloadinfo = new UserCertDownloadInfo();
		certdownloadinfo.setCertLicense(certLicense);		
		// certPort holds the decimal text of the int port written when the record was inserted, so
		// Integer.valueOf parses it back.
		final UserDownloadCertThread certthread = new UserDownloadCertThread(handler, MessageFlag.DOWNLOADCERT_PATH_OK, MessageFlag.DOWNLOADCERT_PATH_ERROR, certdownloadIp, Integer.valueOf(certdownloadPort), certdownloadinfo);
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.button_cancel), (DialogInterface.OnClickListener) null);
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.button_confirm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				certthread.start();	
				waittingOpen(getResources().getText(R.string.waitting_downCertPath));
			}});
		dlg.show();
	}

	private void createDeleteCertLicenseDialog(final HashMap certInfo)
	{
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getResources().getText(R.string.point_title));
		String certName = (String)certInfo.get("certNameText"); 
		dlg.setMessage(getResources().getText(R.string.is_delete_cert_record1) + certName + getResources().getText(R.string.is_delete_cert_record2) + "?");
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.button_confirm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String certLicense = (String)certInfo.get("certLicenseText");
				//从DB中删除此记录
				UserCertDB certDB = new UserCertDB(ApplyCertActivity.this);
				// deleteRecord's return is treated as a count: only exactly 1 reports success,
				// while 0 or several report failure.
				int ret = certDB.deleteRecord(certLicense);
				CharSequence str = getResources().getText(R.string.delete_cert_recode_fail);
				
				if(ret == 1) //delete  succese
				{		
					str = getResources().getText(R.string.delete_cert_recode_success);
				}
				showAlertInfo(str);	
				// Refreshing the statuses reopens the wait dialog over the alert just shown and
				// rebuilds the list when 179 arrives.
				downloadLicenseStatus();//update download listview
			}});
		dlg.show();
		
	}
	
	// Long-press menu for a storage file, offering only cancel and delete; delete goes through a
	// second confirmation dialog.
	private void createManaCertFileDialog(final HashMap certInfo)
	{
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getResources().getText(R.string.point_title));
		String certfileName = (String)certInfo.get("fileName"); 
		final String certfilePath = (String)certInfo.get("filePath"); 
		dlg.setMessage(getResources().getText(R.string.mana_cert_file1) + certfileName + getResources().getText(R.string.mana_cert_file2));
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}});
		dlg.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.button_delete_cert_file), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				createDeleteCertFileDialog(certInfo);
				arg0.dismiss();
			}});

		dlg.show();
		
	}
	
	private void createDeleteCertFileDialog(final HashMap certInfo)
	{
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getResources().getText(R.string.point_title));
		String certfileName = (String)certInfo.get("fileName"); 
		final String certfilePath = (String)certInfo.get("filePath"); 
		dlg.setMessage(getResources().getText(R.string.is_delete_cert_file) + certfileName + "?");
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.button_confirm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The file is deleted on the main thread, but the outcome is still posted to the
				// handler so it reuses the alert-and-refresh cases 181, 182 and 178.
				Message msg = handler.obtainMessage();

				File file=new File(certfilePath);// look at sdcard if have this cert file
	   			if(file.exists())
	   			{
	   				if(file.delete() == true)//delete ok
	   				{
		    			msg.what = MessageFlag.DELETE_CERT_OK;
	   				}
	   				else
	   				{
		    			msg.what = MessageFlag.DELETE_CERT_ERROR;
	   				}
	   			}
	   			else
	   			{
	    			msg.what = MessageFlag.DELETE_CERT_NOEXISTS;
	   			}
				handler.sendMessage(msg);
			}});
		dlg.show();
		
	}
	
	// Shown when a file with the same name already exists; confirming runs downloadCert to the
	// same path again.
	private void createRepeatDownCertFileDialog(final String certName,final String license)
	{
		Log.d(TAG,"is repeat download cert file:" + certName + "?");
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getResources().getText(R.string.point_title));
		dlg.setMessage(getResources().getText(R.string.is_repeat_cert_file) + certName  + "?");
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);

		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Log.d(TAG,"no ,thanks!need not repeat download cert file " + certName + "!");
				arg0.dismiss();
			}});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.button_confirm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Log.d(TAG,"yes ,will repeat download cert file" + certName + "!");
				downloadCert(certName,license);
			}
		});

		dlg.show();	
		
	}
	
	public static boolean isValidEmail(String email)  
    {  
        String regex = "[\\w.-]{1,}[@][a-zA-Z0-9]{1,}[.][a-zA-Z0-9]{1,}[a-zA-Z0-9.]{1,}";  
        Pattern pattern = Pattern.compile(regex);  
        Matcher matcher = pattern.matcher(email);  
          
        return matcher.matches();  
    } 
	
	//when apply cert here,it's begin.
	private void applyCertPage()
	{
		// Runs each time the apply page becomes primary. It binds the form fields, installs the
		// hint listener and replaces the submit button's click listener, so repeated visits do not
		// stack listeners.
		name = (EditText)findViewById(R.id.cert_apply_name);
		email = (EditText)findViewById(R.id.cert_apply_email);
		passwd = (EditText)findViewById(R.id.cert_apply_passwd);
		confirmPasswd = (EditText)findViewById(R.id.cert_apply_confirm_passwd);
		countries = (EditText)findViewById(R.id.cert_apply_countries);
		provinces = (EditText)findViewById(R.id.cert_apply_provinces);
		city = (EditText)findViewById(R.id.cert_apply_city);
		company = (EditText)findViewById(R.id.cert_apply_company);
		department = (EditText)findViewById(R.id.cert_apply_department);
		
		name.setOnFocusChangeListener(mOnFocusChangeListener);
		email.setOnFocusChangeListener(mOnFocusChangeListener);
		passwd.setOnFocusChangeListener(mOnFocusChangeListener);
		confirmPasswd.setOnFocusChangeListener(mOnFocusChangeListener);
		countries.setOnFocusChangeListener(mOnFocusChangeListener);
		provinces.setOnFocusChangeListener(mOnFocusChangeListener);
		city.setOnFocusChangeListener(mOnFocusChangeListener);
		company.setOnFocusChangeListener(mOnFocusChangeListener);
		department.setOnFocusChangeListener(mOnFocusChangeListener);
		
		passwdMask = true;
		countriesMask = true;

  	    updateButton.setVisibility(View.VISIBLE);
	    updateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Validates in a fixed order and stops at the first failure with an alert: name,
				// email, password, confirmation, country. The remaining fields are optional and
				// are sent trimmed, possibly empty.
				String strIp = userData.getIp();
				int userPort = userData.getPort();	
				UserCertApplyInfo certApplyInfo = new UserCertApplyInfo();
				//Name edit text
				String info = name.getText().toString().trim();
				if(!"".equals(info))//is not null char &
				{
					certApplyInfo.setName(info);
				}
				else//no input name
				{
					Log.e(TAG,"name is null");
					CharSequence strInfo = getResources().getText(R.string.cert_apply_name_null);
					showAlertInfo(strInfo);
					return ;
				}
				//Email edit text
				info = email.getText().toString().trim();
				if(!"".equals(info))//is not null char
				{
					if(isValidEmail(info) == true)
					{
						certApplyInfo.setEmail(info);
					}
					else
					{					
						Log.e(TAG,"email format error!");
						CharSequence strInfo = getResources().getText(R.string.cert_apply_email_format_error);
						showAlertInfo(strInfo);
						return ;
					}
				}
				else//no input email
				{
					Log.e(TAG,"email is null");
					CharSequence strInfo = getResources().getText(R.string.cert_apply_email_null);
					showAlertInfo(strInfo);
					return ;
				}
				//Passwd edit text
				if(passwdMask)
				{
					info = passwd.getText().toString().trim();
					// Length is measured after trimming, so surrounding spaces are dropped from
					// the sent password; 8 to 32 characters are accepted.
					if(!"".equals(info) && info.length() >= 8 & info.length() <= 32)//is not null char
					{
						certApplyInfo.setPasswd(info);
						
						//is has passwd,can confirm It
						String password = info;
						info = confirmPasswd.getText().toString().trim();
						if(!"".equals(info))//is not null char
						{
							if(info.equals(password))
								;
							else
							{
								Log.e(TAG,"ConfirmPasswd not equals Passwd");
								CharSequence strInfo = getResources().getText(R.string.cert_apply_confirmPasswd_error);
								showAlertInfo(strInfo);
								return ;
							}
						}
						else//no input confirmPasswd
						{
							Log.e(TAG,"ConfirmPasswd is null");
							CharSequence strInfo = getResources().getText(R.string.cert_apply_confirmPasswd_null);
							showAlertInfo(strInfo);
							return ;
						}
					}
					else//no input passwd 8~32 chartSet
					{
						Log.e(TAG,"Passwd format error!");
						CharSequence strInfo = getResources().getText(R.string.cert_apply_passwd_error);
						showAlertInfo(strInfo);
						return ;
					}
				}
				else 
				{
					Log.e(TAG,"Passwd is null!");
					CharSequence strInfo = getResources().getText(R.string.cert_apply_passwd_null);
					showAlertInfo(strInfo);
					return ;
				}
				
				//countries edit text
				info = "";
				if(countriesMask)
				{
					info = countries.getText().toString().trim();
					// UTF-8 byte length rejects non-ASCII input. CN is 2 bytes and passes, a
					// single Chinese character is 3 bytes and fails, and an empty value is
					// allowed.
					byte[] countryBytes = new byte[512]; 
					try {
						countryBytes = info.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if((countryBytes.length == 2 ) || (countryBytes.length == 0))//国家必须为2个英文字母
						;
					else//中文?
					{
						Log.e(TAG,"countries must have 2 or 0 letter!");
						CharSequence strInfo = getResources().getText(R.string.cert_apply_countries_error);
						showAlertInfo(strInfo);
						return ;
					}
					// The letter loop then rejects two-byte entries that are not both ASCII
					// letters, such as C1.
					for(int i=0;i<info.length();i++)
					{
						char ch = info.charAt(i);
						if((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))//aA~zZ
							;
						else
						{
							Log.e(TAG,"countries must have 2 or 0 letter!");
							CharSequence strInfo = getResources().getText(R.string.cert_apply_countries_error);
							showAlertInfo(strInfo);
							return ;
						}
					}						
					
				}
				certApplyInfo.setCountries(info);
				
				//Provinces edit text
				info = provinces.getText().toString().trim();
				certApplyInfo.setProvinces(info);

				//City edit text
				info = city.getText().toString().trim();
				certApplyInfo.setCity(info);
			
				//Company edit text
				info = company.getText().toString().trim();
				certApplyInfo.setCompany(info);
				
				//Department edit text
				info = department.getText().toString().trim();
				certApplyInfo.setDepartment(info);

				//Version edit text
				certApplyInfo.setData("RSA:2048");//set default
				
				//Days edit text
				certApplyInfo.setDays(12);//set default
				

				// The result returns to the handler as 170 (finished, with a result code) or 171
				// (error).
				UserApplyCertThread applycertthread = new UserApplyCertThread(handler, MessageFlag.APPLYCERT_OK, MessageFlag.APPLYCERT_ERROR, strIp, userPort, certApplyInfo);
				applycertthread.start();	
				CharSequence str = getResources().getText(R.string.waitting_applyCert);
				waittingOpen(str);			
			}
		});
	    
	}
		
	 // Hides a field's hint while it has focus and restores it afterwards, keeping the hint in the
	 // view's tag. Every bound EditText needs a hint, or getHint().toString() throws. The tag is
	 // valid only after the field has gained focus once.
	 private OnFocusChangeListener mOnFocusChangeListener=new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//edittext就是从布局中取得的EditText				
				EditText edittext =(EditText)v;				
				if(hasFocus==true)//获得焦点执行如下操作
				{	
					//将原hint保存，在失去焦点恢复时使用	
					edittext.setTag(edittext.getHint().toString());					
					edittext.setHint("");					
				}
				else//失去焦点执行如下操作
				{
					edittext.setHint(edittext.getTag().toString());	
				}
				
			}  	
	  	
	  };

	private void downloadLicenseStatus()
	{
		//download license status from ssl background
		updateButton.setVisibility(View.INVISIBLE);

		// Collects all licenses stored for the current ip and port and asks the server for their
		// statuses in one thread call, answered as 179 or 180. With no records it posts 179 with
		// no payload, so the handler clears the list without a network call.
		UserCertDB certDB = new UserCertDB(this);
		String strIp = userData.getIp();
		int userPort = userData.getPort();

		List<DBUserCert> certList = certDB.query(strIp, String.valueOf(userPort));
		if(certList == null || certList.size() == 0)//it's no cert in Db .so need to clean cert status list.
		{
			Log.d(TAG,"userCert DB is null");
			Message msg = new Message();
	    	msg.what = MessageFlag.DOWNLOAD_CERT_STATUS_OK;
	    	handler.sendMessage(msg);
	    	certDB.close();
	     	return ;
		}
		String[] licenseList = new String[certList.size()];
		for(int i=0;i < certList.size();i++)
		{
			DBUserCert userCert = certList.get(i);
			String license = userCert.getCertLicense();
			licenseList[i] = license;
		}
		UserDownloadCertStatusThread downlicensestatusthread = new UserDownloadCertStatusThread(handler, MessageFlag.DOWNLOAD_CERT_STATUS_OK, MessageFlag.DOWNLOAD_CERT_STATUS_ERROR,strIp, userPort, licenseList);
		downlicensestatusthread.start();
		certDB.close();
		
		CharSequence info = getResources().getText(R.string.download_all_cert_status);
		waittingOpen(info);
	    	
	}
	// Adds status coloring and alternating row backgrounds to SimpleAdapter; both the download
	// list and the file list use it.
	public class SpecialAdapter extends SimpleAdapter {
		private int[] colors = new int[] {0x30CFCFCF, 0x30FFFFFF };
		//两种颜色交替，产生条纹

		private ArrayList<HashMap<String, Object>> items=new ArrayList<HashMap<String, Object>>();//声明一个私有的HashMap的数组对象

		public SpecialAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.items = data;
		}

    	@Override  
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = super.getView(position, convertView, parent);
    		TextView tx = (TextView)view.findViewById(R.id.certStatusText);
    		// Status coloring runs only when the row layout has a certStatusText view, and such
    		// rows must carry a certDownText key. Only text equal to the approved status text gets
    		// the first color.
    		if(tx !=null)
    		{
    			if(items.get(position).get("certDownText").toString().equals(getString(R.string.cert_status_pass)))
    			{
    				tx.setTextColor(Color.parseColor("#239AD8"));
    			}
    			else
    			{
					tx.setTextColor(Color.parseColor("#F09137"));
    			}
    		}
    	    // Even rows get the first color and odd rows the second; for example, position 3 gives
    	    // 3 % 2 = 1.
    	    int colorPos = position % colors.length;  
    	    view.setBackgroundColor(colors[colorPos]); 
 
    	    return view;  
    	} 
	}
	//init download cert page		
	private void downloadCertPage()
	{	
		// Rebuilds the download list from the local records of the current ip and port, showing
		// whatever status text the last 179 handling wrote. Returns early when the list view
		// cannot be found.
		downListview = (ListView)findViewById(R.id.cert_download_listview);
		if(downListview == null)
		{
			Log.d(TAG,"downListview is null");
			return ;
		}
		
		UserCertDB certDB = new UserCertDB(this);
		List<DBUserCert> certList = certDB.query(userData.getIp(), String.valueOf(userData.getPort()));
		if(certList == null || certList.size() == 0)
		{
			Log.d(TAG,"userCert DB is null");
			downListview.setAdapter(null);	
			return ;
		}
		ArrayList<HashMap<String,Object>> listItems = new ArrayList<HashMap<String,Object>>(); 
		//遍历数据库，并加入到list中去
        for (int j = 0; j < certList.size(); j++) 
        {  
        	DBUserCert userCert = certList.get(j);
            HashMap<String, Object> listItem = new HashMap<String, Object>();
            // certIp and certPort stay in the row so the path lookup contacts the server the
            // record was applied at.
            listItem.put("certNameText",userCert.getCertName());
            listItem.put("certTimeText",userCert.getCertTime());
            listItem.put("certLicenseText",userCert.getCertLicense());
            listItem.put("certDownText",userCert.getCertDown());
            listItem.put("certIp",userCert.getCertIp());
            listItem.put("certPort",userCert.getCertPort());
            listItems.add(listItem);
        } 
		
        //使用适配器
        SpecialAdapter adapter = new SpecialAdapter(this,
                listItems, //数据源
                R.layout.listview_cert_down_item, //ListItem的XML布局实现
                new String[] {"certNameText","certDownText","certTimeText","certLicenseText"},
                new int[] { R.id.certNameText,R.id.certStatusText,R.id.certTimeText,R.id.certLicenseText}
            );
        
        // The from keys map in order to the name, status, time and license views.
        downListview.setAdapter(adapter);
        downListview.setOnItemClickListener(this.listener);
        downListview.setOnItemLongClickListener(this.longListener);
		certDB.close();
	}

	//cert approval list click event
	private OnItemClickListener listener = new OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 用来获取此click事件对需要的item中放置的值 
			Log.d(TAG,"click cert down list");
           @SuppressWarnings("rawtypes")
    	   HashMap map = (HashMap) parent.getItemAtPosition(position);
    	   // The clicked row's map is passed on as-is, with the keys built in downloadCertPage.
    	   createDownCertPageDialog(map);
		}
		
	};

	private OnItemLongClickListener longListener = new OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d(TAG,"long click cert down list");
			// Returning true consumes the long press so no click follows; a long press has no
			// other action here.
			return true;
		}
		
	};
	//init cert management page		
	private void managerCertPage()
	{
		// Lists the .pfx and .p12 files that SdcardManagement finds under the external storage
		// root; each item carries fileName, fileTime and filePath. The scan runs on the main
		// thread before the list view lookup.
		updateButton.setVisibility(View.INVISIBLE);
		SdcardManagement sdcardmanagement = new SdcardManagement();
        ArrayList<HashMap<String,Object>> listItems = sdcardmanagement.searchFile(this, ".pfx", ".p12", new File(getSDPath()));  
        certListview = (ListView)findViewById(R.id.cert_sdcard_listview);
		if(certListview == null)
		{
			Log.d(TAG,"certListview is null");
			return ;
		}
			
		if(listItems == null || listItems.size() == 0)
		{
			Log.e(TAG,"no *.pfx in Sdcard!");
			// A null adapter clears rows left over from an earlier scan.
			certListview.setAdapter(null);	
			return ;
		}
 
        SpecialAdapter adapter = new SpecialAdapter(this,
                listItems, //数据源
                R.layout.listview_cert_sdcardfile_item, //ListItem的XML布局实现
                new String[] {"fileName","fileTime","filePath"},
                new int[] { R.id.certFileNameText,R.id.certCreateTimeText,R.id.certPathText}
            );
        
        certListview.setAdapter(adapter);
        certListview.setOnItemClickListener(this.certManaListener);
        certListview.setOnItemLongClickListener(this.certManalongListener);
	}
	
	//cert management list click event
	private OnItemClickListener certManaListener = new OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 用来获取此click事件对需要的item中放置的值 
			@SuppressWarnings("rawtypes")
	    	HashMap map = (HashMap) parent.getItemAtPosition(position);	
	    	String filePath = (String)map.get("filePath");
		   	String fileName = (String)map.get("fileName");
			Log.d(TAG,"click cert mana list");
			Log.d(TAG,"selete certfilepath = " + filePath + " certfileName = " + fileName);
			// Hands the picked file back to the caller. The launching intent is reused as the
			// result, so it carries the original extras, including userData, plus certfilepath and
			// certfileName under result code JUMPMASK.
			Intent intent = getIntent();
			intent.putExtra("certfilepath", filePath);
			intent.putExtra("certfileName", fileName);
			setResult(JUMPMASK,intent);
			ApplyCertActivity.this.finish();
		}
	};
	
	private OnItemLongClickListener certManalongListener = new OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d(TAG,"long click cert mana list");	
			@SuppressWarnings("unchecked")
			HashMap<String,Object> certInfo = (HashMap<String,Object>) parent.getItemAtPosition(position);	
			String certPath = (String)certInfo.get("filePath");
			Log.d(TAG,"cert management page filePath = " + certPath);
			createManaCertFileDialog(certInfo);		
			// Consumes the long press so the item click, which would return the file and finish,
			// does not also fire.
			return true;
		}
		
	};

}
