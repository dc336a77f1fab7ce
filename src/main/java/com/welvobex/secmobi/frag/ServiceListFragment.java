/*
 * Shows the services from the gateway's login response as a grid of icon tiles, filters them by
 * group or search text, and starts the service the user taps. showServerList builds the static
 * servicesList from PublicData.userDataRsp. The filter methods then copy a subset into the static
 * servicesList_filter, which is what serviceBaseAdapter reads. Both lists are static, so they
 * outlive a fragment instance until they are cleared. A tap can first fetch an ITS sign-on URL and
 * then goes to startService, which branches on access type. Proxy and RDP services end in initRDP,
 * which posts RDP_START to the handler; NC services open a URL. The static ssoWebProxySubmit and
 * ssoJSInject build sign-on URLs and a login script from the SSO lists in PublicData.
 */
package com.welvobex.secmobi.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.esg360.vpnclient.R;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.domain.WsdpSession;
import com.freerdp.freerdpcore.presentation.SessionActivity;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.ProxyWebActivity;
import com.welvobex.secmobi.model.HttpsRequestUtils;
import com.welvobex.secmobi.model.ServiceImageDB;
import com.welvobex.sslvpn.MLog;
import com.welvobex.sslvpn.development.model.DBRDPUser;
import com.welvobex.sslvpn.development.model.DeleteService;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.model.ServiceRDP;
import com.welvobex.sslvpn.development.services.RDPUserDB;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.thread.DeleteServiceThread;
import com.welvobex.sslvpn.development.tool.AlertAndToast;
import com.welvobex.sslvpn.development.tool.CombineList;
import com.welvobex.sslvpn.development.tool.FindDrawablePic;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.RdpResultValueClass;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.secure.comm.entry.SPMessageCallback;
import com.secure.comm.net.SPHttpClient;
import com.secure.comm.utils.SPIntentUtil;
import com.secure.comm.view.SPPopupMsgBox;
import com.secure.sportal.entry.SPServiceGroupInfo;
import com.secure.sportal.entry.SPServiceSSOInfo;
import com.secure.sportal.entry.SPServiceSSOSubInfo;
import com.secure.sportal.gateway.GatewayBrokerSAC;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceListFragment extends AbsFragment {
	private MLog mLog = new MLog("ServiceListFragment");
	private static final String LOG = "ServiceListFragment";
	private View view;
	private UserData userData = null;
	private GridView gridview = null;
	/**
	 * Holds the last account dialog built by showRDPUserInfoInput, so showRDPUserInfoError can
	 * show it again after an empty-field warning.
	 */
	private AlertDialog rdpUser = null;
	private LinearLayout service_empty_view = null;
	private LinearLayout search_view = null;
	private EditText search_et = null;
	private ImageView search_img = null;
	private TextWatcher watcher = null;
	/**
	 * Only groupPackup reads these two: it shows the adapter at index mAppPicNum-1. The
	 * paged-group branch of the click listener picks an entry by page index.
	 */
	private int mAppPicNum;
	private ArrayList<SimpleAdapter> mGImageItemsArray;
	/**
	 * Set false in onCreate; while false, the click listener skips the paged-group branch and goes
	 * straight to the tapped serviceItem.
	 */
	private boolean mIsGroup = false;
	private Button mLeftButton = null;
	private FreeRdpBroadcastReceiver mFreeRdpBroadcastReceiver = null;
	private serviceBaseAdapter adapter = null;
	private static final String VPN_TOKEN = "vpn_token";

	private RequestQueue mQueue = null;
	/**
	 * Copied from MainPageActivity in onCreate; when true, icons are looked up in ServiceImageDB
	 * before any network load.
	 */
	private boolean loadLocalImage = false;

	private ServiceImageDB sdb = null;
	/**
	 * Shared scratch field; getServiceItemBitmap and getIconInDB overwrite it on every call.
	 */
	private String iconName = null;
	/**
	 * Taken from userData in onCreate. When true, onCreate empties the static lists and Volley
	 * downloads are allowed. onDestroy sets the userData flag to false, so later instances keep
	 * the lists.
	 */
	private boolean isFirstLoadTime = false;
	/**
	 * When true, getView loads icons into SimpleDraweeView from the URL, and both Volley helpers
	 * return at once.
	 */
	private boolean fresco_mode = true;
	/**
	 * Static so the static ssoWebProxySubmit can append it. showServerList sets it from the login
	 * response; before that it is empty.
	 */
	private static String ticket = "";

	/**
	 * Access type codes compared with ServiceRDP.getAccess_type(); startService acts on PROXY, NC
	 * and RDP and returns for any other value.
	 */
	static final int SERVICE_ACCESSTYPE_NC = 1;
	static final int SERVICE_ACCESSTYPE_PROXY = 0;
	static final int SERVICE_ACCESSTYPE_WEB = 3;
	static final int SERVICE_ACCESSTYPE_RDP = 4;
	static final int SERVICE_ACCESSTYPE_RAP = 2;

	/**
	 * Value of getService_from() for services added on the device; these get setSdcard_use and an
	 * edit/delete dialog on long press.
	 */
	private static final int MAPPINGSDCARD = 1;
	static final String RETURNFIRSTPAGE = "returnFirstPage"; 
	
	/**
	 * -1 means the top-level view built by filterServiceGroupAll; any other value is the open
	 * group. Clearing a search returns to it.
	 */
	private int current_groupid = -1;
	
	/**
	 * servicesList holds every service item. servicesList_filter is what the grid shows, including
	 * synthetic group and return tiles. Both are shared by all instances.
	 */
	private static List<serviceItem> servicesList = null;
	private static List<serviceItem> servicesList_filter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLog.d(" onCreate");
		// Filled from PublicData only once per instance; later calls keep the same object.
		if(userData == null)
			userData = PublicData.userData;
		if(userData != null)
			isFirstLoadTime = userData.isFirstLoadResource();
		loadLocalImage = MainPageActivity.loadLocalImage;

		mIsGroup = false;

		fresco_mode = GlobalApp.fresco_mode;
		sdb = ServiceImageDB.getInstance(getActivity());
		mQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
		
		// Created before the view exists so onCreateView can attach it to the grid.
		adapter = new serviceBaseAdapter();

		// The lists are created once per process. On the first load after login they are emptied
		// so showServerList rebuilds them. Otherwise they are kept, and showServerList returns
		// early because servicesList is not empty.
		if(servicesList == null){
			mLog.d("new servicesList");
			servicesList = new ArrayList<serviceItem>();
			servicesList_filter = new ArrayList<serviceItem>();
		} else if(isFirstLoadTime){
			mLog.d("clear servicesList");
			servicesList.clear();
			servicesList_filter.clear();
		}
			
	}

	@Override
	protected int layoutResID() {
		return R.layout.service_list_page;
	}

	@Override
	protected void onInflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		mLog.d(" onCreateView");
		// The view comes from AbsFragment; the lookups below assume the layout returned by
		// layoutResID.
		view = super.onCreateView(inflater, container, savedInstanceState);

		search_view = (LinearLayout)view.findViewById(R.id.search_view);
		search_et =(EditText) view.findViewById(R.id.search_key);
		search_img = (ImageView)view.findViewById(R.id.search_img);

		gridview = (GridView) view.findViewById(R.id.service_list_gv);

		gridview.setAdapter(adapter);

		gridview.setOnItemClickListener(listener);
		gridview.setOnItemLongClickListener(longListener);

		service_empty_view = (LinearLayout)view.findViewById(R.id.service_empty_view_linear);

		// The search icon works as a toggle: selected means a search filter is shown. With text
		// and the icon unselected it applies the search. With the icon selected it clears the text
		// and returns to the view of current_groupid. setText("") also fires the watcher, which
		// restores the same view. With empty text it only deselects.
		search_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String str_key = search_et.getText().toString();
				if(!TextUtils.isEmpty(str_key)) 
				{
					if(!search_img.isSelected()){
						filterServiceBySearch(str_key);
						search_img.setSelected(true);
					} else { 
						search_et.setText("");
						if(current_groupid == -1)
							filterServiceGroupAll();
						else
							filterServiceGroupById(current_groupid);
						search_img.setSelected(false);
					}
				} else { 
					search_img.setSelected(false);
				}
			}
		});

		// Filters on every text change. Empty text restores the top level, or the open group when
		// current_groupid is not -1.
		watcher = new TextWatcher() {
			String key = "";
			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				key = cs.toString();
				if(!TextUtils.isEmpty(key)) {
					filterServiceBySearch(key);
					search_img.setSelected(true);
				} else { 
					if(current_groupid == -1)
						filterServiceGroupAll();
					else
						filterServiceGroupById(current_groupid);
					search_img.setSelected(false);
				}
				Log.e(LOG, "onTextChanged "+cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		search_et.addTextChangedListener(watcher);

		// updateEmptyView toggles search_view and repeats this check, so the bar stays hidden for
		// isOemCssg.
		if (GlobalApp.isOemCssg())
			search_view.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered on the attaching activity and removed in onDetach from getActivity(), so both
		// calls use the same activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welvobex.sslvpn.freerdp.event.freerdp");

		mFreeRdpBroadcastReceiver = new FreeRdpBroadcastReceiver();
		this.getActivity().registerReceiver(mFreeRdpBroadcastReceiver, filter);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(mFreeRdpBroadcastReceiver != null)
			this.getActivity().unregisterReceiver(mFreeRdpBroadcastReceiver);
	}

	/**
	 * On EVENT_TYPE 3 it empties servicesList, so showServerList's early return does not apply and
	 * the list is rebuilt. Each run status is read again from GlobalApp. Any other value,
	 * including the default -1 when the extra is missing, is ignored.
	 */
	private class FreeRdpBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int event_type = intent.getIntExtra("EVENT_TYPE", -1);
			if (3 == event_type) {
				if (PublicData.userDataRsp == null)
					return;
				servicesList.clear();
				showServerList();
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		mLog.d("onResume");
		// showServerList returns at once when servicesList is already filled, so a plain resume
		// does not rebuild the tiles.
		if (PublicData.userDataRsp != null) {
			showServerList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		// Resetting the static filter to the top level means the next instance starts there and
		// not inside a group or search.
		super.onDestroy();
		mLog.d("onDestory");
		if (PublicData.userDataRsp != null) // none in a page restored after the process ended
			filterServiceGroupAll();
		// Clearing the first-load flag makes the next onCreate keep the static lists instead of
		// emptying them.
		if(userData != null)
			userData.setFirstLoadResource(false);
		gridview.setAdapter(null);
		gridview.removeAllViewsInLayout();
		
		search_et.removeTextChangedListener(watcher);
		
		// The view fields are nulled; updateEmptyView checks service_empty_view for null so it
		// does nothing after this.
		search_img = null;
		gridview = null;
		search_et = null;
		search_view = null;
		service_empty_view = null;
	}

	public void upDateList() {
		// With no login response it shows an error dialog whose confirm button finishes the
		// activity.
		if(PublicData.userDataRsp == null){
			showServerListError(getResources().getText(R.string.user_data_server_list_fail),-1);
			return;
		}
		showServerList();
	}

	/**
	 * Works from the filtered list. An empty list hides the grid and the search bar and shows the
	 * empty view. Inside a group the list always holds at least the return tile.
	 */
	private void updateEmptyView()
	{
		Log.d(LOG, "updateEmptyView, servicesList size "+servicesList_filter.size());
		if(service_empty_view == null)
			return;

		if (servicesList_filter.size() <= 0) {
			gridview.setVisibility(View.GONE);
			service_empty_view.setVisibility(View.VISIBLE);
			search_view.setVisibility(View.GONE);
		} else {
			gridview.setVisibility(View.VISIBLE);
			service_empty_view.setVisibility(View.GONE);
			search_view.setVisibility(View.VISIBLE);
		}
		if (GlobalApp.isOemCssg())
			search_view.setVisibility(View.GONE);
	}
	
	/**
	 * Non-Fresco path only. When load_local is true it tries ServiceImageDB first and falls back
	 * to Volley; otherwise it goes straight to Volley. For example, an iconUrl ending in
	 * "/pic/12_h.png" is stored under the key "12_h.png".
	 */
	private void getServiceItemBitmap(String iconUrl, boolean load_local, final serviceItem item) {
		if(fresco_mode)
			return;
		
		iconName = getIconPngName(iconUrl);
		
		if(load_local){
			final Bitmap iconBM = sdb.queryImage(iconName);
			if(iconBM != null){
				mLog.d("get image from local db, iconName:" + iconName);
				if (!fresco_mode)
					item.imgBitmap = iconBM;
			} else {
				mLog.d("do not find image in database, iconName:" + iconName);
				getItemBitmapByVolley(iconUrl, item, iconName);
			}
		} else {
			mLog.d("get image from gateway, iconName:" + iconName);
			getItemBitmapByVolley(iconUrl, item, iconName);
		}		
	}
	
	/**
	 * Used by getView in Fresco mode. It returns a stored bitmap only when loadLocalImage is true
	 * and the database has the icon. Null makes getView load the icon from its URL.
	 */
	private Bitmap getIconInDB(String iconUrl, String serviceName) 
	{
		iconName = iconUrl.substring(iconUrl.lastIndexOf('/') + 1, iconUrl.length()).trim();
		if(loadLocalImage){
			Bitmap iconBM = sdb.queryImage(iconName);
			if(iconBM != null) {
				mLog.d("get image from local database, serviceName: " + serviceName + ", iconName:" + iconName);
				return iconBM;
			} else {
				mLog.d("do not find image in database, serviceName: " + serviceName + ", iconName:" + iconName);
			}
		} else {
			mLog.d("get image from gateway, serviceName: " + serviceName + ", iconName:" + iconName);

		}
		return null;
	}
	
	/**
	 * Runs only in non-Fresco mode and only on the first load after login. On success the bitmap
	 * goes on the item, the grid redraws, and the image is saved to the database on a background
	 * thread.
	 */
	private void getItemBitmapByVolley(final String iconUrl, final serviceItem item, final String iconNameFinal) {
		if(fresco_mode)
			return;
		if(!isFirstLoadTime){
			mLog.d(iconUrl + ": Only getItemBitmapByVolley in login time.");
			return;
		}
		
		
		// Volley reads max width and height of 0 as no limit, so the icon is decoded at full size.
		ImageRequest imageRequest = new ImageRequest(iconUrl,
				new Response.Listener<Bitmap>() {

					@Override
					public void onResponse(final Bitmap response) {

						if (!fresco_mode) {
							item.imgBitmap = response;
							adapter.notifyDataSetChanged();
						}

						new Thread(new Runnable() {
							public void run() {
								sdb.addBitmap(iconNameFinal, response);
							}
						}).start();
					}
				}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						// retry starts at 1 and is incremented after the check. Failures at 1, 2
						// and 3 each send a new request; the fourth failure, at 4, stops. That
						// makes at most four requests per icon.
						if (item.retry <= 3) {
							mLog.e(item.serviceName + ": get image bitmap error, retry " + item.retry++);
							getItemBitmapByVolley(iconUrl, item, iconNameFinal);
						} else {
							mLog.e(item.serviceName + ": get image bitmap error for max retry, return");
							return;
						}
					}
				});
		mQueue.add(imageRequest);
	
	}
	
	/**
	 * Builds servicesList once from the login response, then shows the top level. Callers that
	 * want a refresh empty servicesList first, as the receiver and deleteServiceItem do.
	 */
	public void showServerList() {

		if(!servicesList.isEmpty()){
			mLog.d("servicesList is not null");
			return;
		}

		String defaultImageUrl = "https://"+userData.getIp()+":"+userData.getPort()+"/download/mobile/resource/android/pic/";

		// A missing response or a non-zero result shows the empty view; the list is left unfilled,
		// so a later call tries again.
		if (PublicData.userDataRsp == null || PublicData.userDataRsp.getResult() != 0)
		{
			updateEmptyView();
			return;
		}
		// Kept in the static field so ssoWebProxySubmit can add it to sign-on URLs.
		ticket = userData.getLoginResponse().getStringTicket();
		List<ServiceRDP> list_cl = CombineList.createRDPList(PublicData.userDataRsp.getService_ext_list(),PublicData.userDataRsp.getRdpOptimize());

		if(list_cl == null || list_cl.isEmpty())
		{
			mLog.e("WARNING: Rdp service list is null");
			updateEmptyView();
			return;
		}
		
		int list_size = list_cl.size();

		mLog.d("service total:" + list_size);
		// Each proxy-type service is also passed to userData.addHttpProxyList.
		for (int i = 0; i < list_size; i++) {
			final ServiceRDP appInfo = list_cl.get(i);
			if (appInfo.getAccess_type() == SERVICE_ACCESSTYPE_PROXY) {
				userData.addHttpProxyList(appInfo);
			}
		}

		List<ServiceRDP> rdpServices = new ArrayList<ServiceRDP>();
		int k;
		for ( k = 0; k < list_size; k++) {
			rdpServices.add(list_cl.get(k));
		}

		int imageNumber;
		GlobalApp app = (GlobalApp)getActivity().getApplication();
		StringBuffer allServiceString = new StringBuffer();
		// Each service becomes one tile. Its run status is a snapshot from GlobalApp taken when
		// the list is built.
		for(ServiceRDP rdpService : rdpServices){
			serviceItem item = new serviceItem();
			int sdcard = rdpService.getService_from();
			if(sdcard == MAPPINGSDCARD)
				rdpService.setSdcard_use(MAPPINGSDCARD);
			Boolean is_running = app.RdpIsRunning(rdpService.getId());
			item.runStatus = is_running;
			imageNumber = rdpService.getIcon();
			// With sealMask the picture id is only logged, and item.iconUrl is not set in this
			// branch.
			if(UpdateManager.sealMask){
				int pictureId = new FindDrawablePic().drawablePic(sdcard,imageNumber);
				mLog.d("picNumber=" + pictureId);
			} else {
				// For example, icon number 7 gives ".../pic/7_h.png". Icon 0 with service id 25
				// gives ".../pic/25.png".
				String iconUrl = defaultImageUrl + imageNumber + "_h.png";
				if(imageNumber == 0) {
					// no icon number: the icon file is named after the service id
					iconUrl = defaultImageUrl + rdpService.getId() + ".png";
				}
				item.iconUrl = iconUrl;
			}
			getServiceItemBitmap(item.iconUrl, loadLocalImage, item);

			item.serviceInfo = rdpService;
			item.serviceName = rdpService.getService_name();
			item.groupId = rdpService.groupid;
			// Copies the group ids so the filters and countGroupItems can check membership without
			// reading ServiceRDP.
			CombineList.copyGroups(item.in_groups, rdpService.in_groups);
			servicesList.add(item);
			
			allServiceString.append("\n"+item.serviceInfo.getService_name()+
					"["+item.serviceInfo.getIp_list()+
					" "+item.serviceInfo.getPort_list()+"]");
		}
		
		mLog.i("serviceList is => "+allServiceString);
		if (!fresco_mode){
			mQueue.start();
		}
		filterServiceGroupAll();
		// Later list builds, in this or a new instance, now look in ServiceImageDB before
		// downloading.
		MainPageActivity.loadLocalImage = true;
		updateEmptyView();
	}

	/**
	 * One grid tile, of one of three kinds. A real service has serviceInfo set. A group tile has
	 * isGroup true and no serviceInfo. The return tile has groupId 65534 and an empty iconUrl.
	 * in_groups decides membership when it is not empty; otherwise groupId alone does.
	 */
	private class serviceItem {
		public Bitmap imgBitmap = null;
		public String iconUrl = null;
		public String serviceName = null;
		public ServiceRDP serviceInfo = null;
		public boolean runStatus = false;
		public int retry = 1;
		public int groupId = 0;
		public boolean isGroup = false;
		public List<Integer> in_groups = new ArrayList<Integer>();
	}

	/**
	 * simple_dv is filled for the Fresco layout and img for the plain one; text is filled in both.
	 */
	static class serviceViewHolder{
		SimpleDraweeView simple_dv = null;
		ImageView img = null;
		TextView text = null;
	}
	
	/**
	 * Reads the static servicesList_filter, so each filter call must notify it after changing the
	 * list.
	 */
	private class serviceBaseAdapter extends BaseAdapter {
		serviceItem item = null;
		@Override
		public int getCount() {
			return servicesList_filter.size();
		}

		@Override
		public Object getItem(int position) {
			return servicesList_filter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout gridItem = null;
			serviceViewHolder holder = null; 

			item = servicesList_filter.get(position);

			// A new cell is inflated with its holder stored as the tag. fresco_mode does not
			// change during an instance, so a recycled view always has the matching layout.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());    
				holder = new serviceViewHolder();
				if(fresco_mode){
					gridItem = (RelativeLayout) inflater.inflate(R.layout.fresco_service_item, null);
					holder.simple_dv = (SimpleDraweeView) gridItem.findViewById(R.id.ItemImage);
					holder.text = (TextView) gridItem.findViewById(R.id.ItemText);
				} else {
					gridItem = (RelativeLayout) inflater.inflate(R.layout.gridview_apps_item, null);
					holder.img = (ImageView) gridItem.findViewById(R.id.ItemImage);
					holder.text = (TextView) gridItem.findViewById(R.id.ItemText);
				}
				gridItem.setTag(holder);
				convertView = gridItem;
			} else {
				holder = (serviceViewHolder) convertView.getTag();
			}

			holder.text.setText(item.serviceName);

			// Fresco mode prefers a bitmap from the database. Otherwise it hands the URL to
			// Fresco, routed through SPHttpClient.getProxyUrl for isOemGM. Tiles with no URL, such
			// as group and return tiles, show their resource bitmap.
			if (fresco_mode){
				String iconUrl = item.iconUrl;

				if(!TextUtils.isEmpty(iconUrl)) 
				{
					Bitmap iconBM = getIconInDB(iconUrl, item.serviceName);

					if (iconBM == null){
						Uri uri = null;
						if(GlobalApp.isOemGM())
							uri = Uri.parse(SPHttpClient.getProxyUrl(iconUrl));
						else
							uri = Uri.parse(iconUrl);
						holder.simple_dv.setImageURI(uri);
					} else {
						holder.simple_dv.setImageBitmap(iconBM);
					}
				} else {
					holder.simple_dv.setImageBitmap(item.imgBitmap);
				}
			} else {
				if(item.imgBitmap != null)
				holder.img.setImageBitmap(item.imgBitmap);
			}

			return convertView;
		}
	}

	/**
	 * Builds the top level. First come tiles for groups other than id 0 that have at least one
	 * service, then every service whose groupId is 0. For example, groups 0, 5 and 9, where 5
	 * holds two services and 9 none, give one tile for group 5 followed by the ungrouped services.
	 * PublicData.userDataRsp must be non-null.
	 */
	public void filterServiceGroupAll()
	{
		 
		servicesList_filter.clear();
		current_groupid = -1;
		for (Iterator<SPServiceGroupInfo> iterator = PublicData.userDataRsp.svcGroupList.iterator(); iterator.hasNext();) 
		{
			SPServiceGroupInfo group = iterator.next();
			serviceItem item = new serviceItem();
			if (group.id == 0)
				continue;
			if (countGroupItems(group.id) <= 0)
			{
				Log.d(LOG, "group "+group.id+" has no item");
				continue;
			}
			
			// The check comes after the empty-group test, so for isOemCssg the loop stops before
			// the first group tile is added. No group tiles are shown.
			if (GlobalApp.isOemCssg())
			{
				Log.d(LOG, "oem cssg hide group");
				break;
			}
			
			item.isGroup = true;
			item.groupId = group.id;
			item.serviceName = group.name;
			item.imgBitmap = getBitmap(R.drawable.sv_group_icon);
			servicesList_filter.add(item);
		}
		
		// A service with groupId 0 shows here even if in_groups lists some groups.
		for (Iterator<serviceItem> iterator = servicesList.iterator(); iterator.hasNext();) {
			serviceItem item = iterator.next();
			if (item.groupId == 0)
				servicesList_filter.add(item);
		}
		
		// The adapter is set again and notified so the grid redraws from the rebuilt list.
		gridview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The list is emptied first, so addReturnItem always adds the return tile as the first cell.
	 * Membership uses the same rule as countGroupItems, so a group shown at the top level opens
	 * with at least one service.
	 */
	public void filterServiceGroupById(int gid)
	{	
		servicesList_filter.clear();
		current_groupid = gid;
		addReturnItem();
		for (Iterator<serviceItem> iterator = servicesList.iterator(); iterator.hasNext();) {
			serviceItem item = iterator.next();
			if (item.in_groups.size() > 0)
			{
				 
				for (int i =0 ; i < item.in_groups.size(); i++)
				{
					if (item.in_groups.get(i).intValue() == gid)
					{
						servicesList_filter.add(item);
						break;
					}
				}
			} else {
				if (item.groupId == gid)
					servicesList_filter.add(item);
			}
		}
		
		gridview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Case-insensitive substring match, using the default locale, on the service name or its IP
	 * list. It searches all services whatever group is open, and leaves current_groupid as it is
	 * so clearing the text returns there.
	 */
	public void filterServiceBySearch(String filter)
	{	
		servicesList_filter.clear();
		for (Iterator<serviceItem> iterator = servicesList.iterator(); iterator.hasNext();) {
			serviceItem item = iterator.next();
			if (item.serviceName.toLowerCase().contains(filter.toLowerCase()) ||
			    item.serviceInfo.getIp_list().toLowerCase().contains(filter.toLowerCase()))
			{
				servicesList_filter.add(item);
			}
		}
		
		gridview.setAdapter(adapter);
		adapter.notifyDataSetChanged();	
	}
	
	
	/**
	 * Counts services in a group. An item with a non-empty in_groups counts once if any entry
	 * equals gid; otherwise its groupId must equal gid. For example, in_groups [3, 5] counts for 3
	 * and 5 but not for its groupId.
	 */
	private int countGroupItems(int gid)
	{
		int count = 0;
		for (Iterator<serviceItem> iterator = servicesList.iterator(); iterator.hasNext();) {
			serviceItem item = iterator.next();
			if (item.in_groups.size() > 0)
			{
				for (int i =0 ; i < item.in_groups.size(); i++)
				{
					if (item.in_groups.get(i).intValue() == gid)
					{
						count++;
						break;
					}
				}
			}
			else {
				if (item.groupId == gid)
					count++;
			}
		}
		return count;
	}
	
	/**
	 * Adds nothing unless the filtered list is empty. The tile has no serviceInfo, so a long press
	 * on it returns early. The click listener recognises it by its name.
	 */
	public void addReturnItem()
	{
		 
		if (servicesList_filter.size() != 0)
			return;
		
		serviceItem item = new serviceItem();
		item.groupId = 65534;	 
		item.iconUrl = "";	
		item.serviceName = getResources().getString(R.string.title_return);
		item.imgBitmap = getBitmap(R.drawable.ic_return);
		servicesList_filter.add(item);
	}
	
	/**
	 * Decodes a drawable resource for group and return tiles; the stream comes from
	 * openRawResource.
	 */
	private Bitmap getBitmap(int resId)
	{
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inPurgeable=true;
		options.inInputShareable=true;
		InputStream is=getActivity().getResources().openRawResource(resId);
		Bitmap bm=BitmapFactory.decodeStream(is,null,options);
		return bm;
	}
	
	/**
	 * Reads an image from Fresco's main disk cache, keyed by the URI string. It returns null when
	 * there is no cached entry, no file, or the file does not decode.
	 */
	private Bitmap getFrescoBitmap(Uri uri){
		Bitmap bitmap = null;
		File file = null;
		CacheKey cacheKey = new SimpleCacheKey(uri.toString());
		FileBinaryResource resource = (FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(cacheKey);

		if(resource == null){
			mLog.e("getFrescoBitmap resource is null, uri: " + uri);
			return null;
		}
		file = resource.getFile();
		if(file == null){
			mLog.e("getFrescoBitmap getFile return null, uri: " + uri);
			return null;
		}
		bitmap = BitmapFactory.decodeFile(file.getPath());
		if(bitmap == null) {
			mLog.e("getFrescoBitmap getBitmap return null, uri: " + uri);
			return null;
		}
		
		return bitmap;
	}
	
	/**
	 * Returns the text after the last '/', trimmed. With no '/', lastIndexOf gives -1 and the
	 * whole string is returned, for example "a/b/7_h.png" gives "7_h.png".
	 */
	private String getIconPngName(String iconUrl){
		return iconUrl.substring(iconUrl.lastIndexOf('/') + 1, iconUrl.length()).trim();
	}
	
	/**
	 * Goes back to the first page of the paged group view: it hides the left button, sets
	 * mIsFirstPage, and puts the adapter at mAppPicNum-1 back on the grid.
	 */
	public void groupPackup() {
		mLeftButton.setVisibility(View.GONE);
		mIsFirstPage = true;
		if(gridview == null)
			return;
		gridview.setAdapter(mGImageItemsArray.get(mAppPicNum-1));
		gridview.setOnItemClickListener(listener);
		gridview.setOnItemLongClickListener(longListener);
	}
	
	/**
	 * Icon numbers compared with the tapped tile's "serviceRDPIconNum" to choose a page. The last
	 * match wins, and page 0 is used when none match.
	 */
	private int[] mRdpGMemberIds = null;
	private Boolean mIsFirstPage = true;

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, final int position,
                                long id) {
			// The paged-group branch only runs when mIsGroup is true. Otherwise the listeners are
			// just set again and the tile is handled below.
			if(mIsGroup){
				if(mIsFirstPage){
					mLeftButton.setVisibility(View.VISIBLE);
					mLeftButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							groupPackup();
						}
					});
					mIsFirstPage = false;
					HashMap<String, Object> saImageItem = (HashMap<String, Object>) adapter.getItemAtPosition(position);
					int getNum = (Integer)saImageItem.get("serviceRDPIconNum");
					int getPageNum = 0;
					for(int i = 0; i < mRdpGMemberIds.length; i++){
						if(getNum == mRdpGMemberIds[i]){
							getPageNum = i;
						}
					}
					gridview.setAdapter(mGImageItemsArray.get(getPageNum));
					gridview.setOnItemClickListener(listener);
					gridview.setOnItemLongClickListener(longListener);
					return;
				}
			} else {
				gridview.setOnItemClickListener(listener);
				gridview.setOnItemLongClickListener(longListener);
			}
			
			final serviceItem item = (serviceItem) adapter.getItemAtPosition(position);
			final ServiceRDP serverInfo = item.serviceInfo;
			
			// A group tile opens that group, and the return tile goes back to the top level;
			// neither starts anything.
			if (item.isGroup)
			{
				filterServiceGroupById(item.groupId);
				return;
			}
			
			if (item.serviceName == getActivity().getResources().getString(R.string.title_return))
			{
				filterServiceGroupAll();
			    return;
			}
			
			// Cleared before each launch so a sign-on URL fetched for an earlier service is not
			// used for this one.
			userData.its_sso_url = "";
			if (serverInfo == null) {
				mLog.e("serverInfo is null");
				filterServiceGroupAll();
				return;
			}

			// For ITS SSO services the URL is fetched first, and startService runs from the
			// callback either way. On failure a toast is shown, its_sso_url stays empty, and an NC
			// service then builds its own URL.
			if(serverInfo.its_sso_enable){
				GatewayBrokerSAC.getWebSSOURL(userData.getIp(), userData.getPort(), 
						userData.getLoginResponse().getStringTicket(), 
						userData.getMainUser(), ((GlobalApp) getActivity().getApplicationContext()).main_user_pass,
						serverInfo.getId(), new SPMessageCallback(){
							@Override
							public void onMessageCallback(int ret, String message){
								if(ret == 0) {
									Log.i(LOG, "set its sso url is "+message);
									userData.its_sso_url = message;
									startService(item, serverInfo);
								} else {
									Toast.makeText(getActivity().getApplicationContext(), "单点登录失败", Toast.LENGTH_LONG).show();
									startService(item, serverInfo);
								}
							}
						}
				);
			} else {
				startService(item, serverInfo);
			}
		}
		
	};
	
	/**
	 * Returning true consumes the press, so the item click does not also fire. Group and return
	 * tiles have no serviceInfo and get no dialog.
	 */
	private AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position,
				long id) {
			final serviceItem item = (serviceItem) adapter.getItemAtPosition(position);
			final ServiceRDP serverInfo = item.serviceInfo;
			if(serverInfo == null){
				Log.e(LOG, "long click is not work for service group");
				return true;
			}
			
			if (mIsGroup && mIsFirstPage) {
				CharSequence titleStart = getResources().getText(R.string.longClickinfo1);
				CharSequence titleEnd = getResources().getText(R.string.longClickinfo2);
				String groupName = titleStart + item.serviceName + titleEnd;
				CharSequence mSure = getResources().getText(R.string.rdp_service_ok);

				AlertDialog dTitle = new AlertDialog.Builder(getActivity()).create();
				dTitle.setTitle(groupName);
				dTitle.setCancelable(false);
				dTitle.setCanceledOnTouchOutside(false);// 点击外面不消失
				dTitle.setButton(AlertDialog.BUTTON_POSITIVE, mSure, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dTitle.show();
				return true;
			} else {
				// Services added on the device get cancel, delete and modify buttons. Delete leads
				// to the confirmation in deleteUserRDP; the modify button has no action.
				if (serverInfo.getService_from() == MAPPINGSDCARD) {
					String pointTitle = getResources().getText(R.string.point_name) + serverInfo.getService_name();
					CharSequence question = getResources().getText(R.string.rdp_service_do);
					CharSequence modifyText = getResources().getText(R.string.rdp_service_update);
					CharSequence deleteText = getResources().getText(R.string.rdp_service_delete);
					CharSequence cancelText = getResources().getText(R.string.rdp_service_do_not);

					AlertDialog dTitle = new AlertDialog.Builder(getActivity()).create();
					dTitle.setTitle(pointTitle);
					dTitle.setMessage(question);
					dTitle.setCancelable(false);
					dTitle.setCanceledOnTouchOutside(false);// 点击外面不消失
					dTitle.setButton(AlertDialog.BUTTON_POSITIVE, cancelText, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dTitle.setButton(AlertDialog.BUTTON_NEGATIVE, deleteText, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							deleteUserRDP(serverInfo);
						}
					});
					dTitle.setButton(AlertDialog.BUTTON_NEUTRAL, modifyText, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dTitle.show();
				} else {
					final GlobalApp app = (GlobalApp)getActivity().getApplication();

					// For other services, a live session from GlobalApp adds a disconnect button.
					// Pressing it broadcasts the session's instance to this package and removes
					// the session from GlobalApp.
					final WsdpSession session = app.GetWsdpSession(serverInfo.getId());
					String pointTitle = getResources().getText(R.string.point_name) + serverInfo.getService_name();
					CharSequence cancelText = getResources().getText(R.string.rdp_service_do_not);

					AlertDialog dTitle = new AlertDialog.Builder(getActivity()).create();
					dTitle.setTitle(pointTitle);
					dTitle.setCancelable(false);
					dTitle.setCanceledOnTouchOutside(false);// 点击外面不消失

					if(session != null){
						if (session.isCompressed()) {
							// Compressed size divided by raw size. For example, raw 2097152 and
							// compressed 524288 bytes give 0.25, shown as "25%" with sizes "2MB"
							// and "512KB".
							float ratio = (session.getComp()/(float)session.getRaw());
							String compression = "压缩前:"+getDataSize(session.getRaw()) + " 压缩后:"+getDataSize(session.getComp());
							compression += " 压缩率:"+(new DecimalFormat("#.##")).format(ratio*100)+"%";
							dTitle.setMessage(compression);
						}
						dTitle.setButton(AlertDialog.BUTTON_NEGATIVE, "断开会话", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("com.freerdp.freerdpcore.services.disconnect");
								intent.setPackage(getActivity().getPackageName());
								intent.putExtra("SessionInst", session.getSessionInst());
								getActivity().sendBroadcast(intent);

								app.RemoveWsdpSession(session);
							}
						});
					}

					dTitle.setButton(AlertDialog.BUTTON_POSITIVE, cancelText, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dTitle.show();
				}
				return true;
			}
		}
	};

	/**
	 * Picks the launch path by OEM and access type; the order of the checks decides which path
	 * runs.
	 */
	private void startService (serviceItem item, ServiceRDP serverInfo){

		// For isOemJtyh with a bound package, it opens that app instead. The app gets a token
		// under "vpn_token" and nothing else is launched. The token is
		// "vpn_username=U&vpn_password=P&vpn_datetime=D", where P is the Base64 password and D is
		// the time as yyyy-MM-dd HH:mm:ss. The whole string is then Base64-encoded without line
		// wraps.
		if (GlobalApp.isOemJtyh()) {

			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = sDateFormat.format(new Date(System.currentTimeMillis()));
			Log.d(LOG, "start associate app:"+serverInfo.bind_app_pkgname +
					", sign:"+serverInfo.bind_app_sign+
					", username:"+serverInfo.bind_username+
					", current_time:"+date);
			if (!TextUtils.isEmpty(serverInfo.bind_app_pkgname)) {
				String userName = "vpn_username="+serverInfo.bind_username;
				String passWord = "&vpn_password="+Base64.encodeToString(serverInfo.bind_password.getBytes(), Base64.NO_WRAP);
				String strDatetime = "&vpn_datetime="+date;
				String plainToken = userName+passWord+strDatetime;
				String token = Base64.encodeToString(plainToken.getBytes(), Base64.NO_WRAP);
				Bundle _bundle = new Bundle();
				_bundle.putString(VPN_TOKEN,  token);
				SPIntentUtil.loadApp(getActivity(), serverInfo.bind_app_pkgname, null, _bundle);
				return;
			}
		}
		// A proxy service is stored on userData first because the RDP_START handler reads its
		// access type from getServiceRDP().
		if(serverInfo.getAccess_type() == SERVICE_ACCESSTYPE_PROXY){
			userData.setServiceRDP(serverInfo);
			initRDP(serverInfo);
			return;
		}

		// NC services open a URL in whatever app handles ACTION_VIEW. If no app can start, a popup
		// is shown instead of a crash.
		if(serverInfo.getAccess_type() == SERVICE_ACCESSTYPE_NC){
			String serviceUrl = null;
			
			// use the ITS SSO url when one was fetched, otherwise build the service url
			if(TextUtils.isEmpty(userData.its_sso_url))
			{
				serviceUrl = buildNCServiceUrl(serverInfo);
				// Null only when serverInfo is null; in that case nothing is opened.
				if(serviceUrl == null)
					return;
			} else {
				serviceUrl = userData.its_sso_url;
			}
			
			Log.i(LOG, "open serviceUrl of service "+serverInfo.getId()); // a sign-on url carries the user's password and ticket
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(Uri.parse(serviceUrl));
			try {
				getActivity().startActivity(intent);
			} catch (Exception e) {
				Log.e(LOG, "SERVICE_ACCESSTYPE_NC startActivity failed");
				SPPopupMsgBox.popup(getActivity(), 
						getResources().getText(R.string.point_title),
						getResources().getText(R.string.nc_start_fail_tip));
			}
			return;
		} else if (serverInfo.getAccess_type() != SERVICE_ACCESSTYPE_RDP) {
			mLog.d("This application is not a RDP !");
			return;
		}

		// Looks up any saved account for this login user and service. Only the user-input case
		// (type 3) uses it.
		DBRDPUser db_user = new RDPUserDB(getActivity()).query(userData.getLoginResponse().getUser_id(),
				userData.getLoginResponse().getUser_name(),
				serverInfo.getId());
		// Type 1 uses the account set on the gateway, and asks the user when the account or
		// password is empty.
		if(serverInfo.getAccount_type() == 1){
			Log.d("sslvpntest", "vpn setting RDP account type is 'default'!");
			if("".equals(serverInfo.getAccount()) || "".equals(serverInfo.getPassword())){
				showRDPUserInfoInput(null, null, serverInfo);
			} else {
				userData.setServiceRDP(serverInfo);
				initRDP(serverInfo);
			}
		} else if(serverInfo.getAccount_type() == 2){
			Log.d("sslvpntest", "vpn setting RDP account type is 'use local user login'!");
			if(userData.getlocalUserLogin() != null && userData.getlocalUserLogin()){
				Log.d("sslvpntest", "start RDP use localuser!");
				if (TextUtils.isEmpty(PublicData.userDataRsp.getUser_name())) {
					serverInfo.setAccount(userData.getlocalUserLoginName());
					serverInfo.setPassword(userData.getlocalUserLoginPasswd());
				} else {
					serverInfo.setAccount(PublicData.userDataRsp.getUser_name());
					serverInfo.setPassword(PublicData.userDataRsp.getUser_password());
				}
				userData.setServiceRDP(serverInfo);
				initRDP(serverInfo);
			} else {
				Log.d("sslvpntest", "start RDP no use localuser!");
				showRDPUserInfoInput(null, null, serverInfo);
			}
		} else if(serverInfo.getAccount_type() == 3) {
			Log.d("sslvpntest", "vpn setting RDP account type is 'user input'!");
			if(item.runStatus){
				userData.setServiceRDP(serverInfo);
				initRDP(serverInfo);
			} else {
				if(db_user != null){
					Log.d("sslvpntest", "start RDP for DB data!");
					showRDPUserInfoInput(db_user.getRdp_user(), db_user.getRdp_password(), serverInfo);
				} else {
					Log.d("sslvpntest", "start RDP for NULL data!");
					showRDPUserInfoInput(null, null, serverInfo);
				}
			}
		} else {
			Log.e("sslvpntest", "vpn setting RDP account type is 'Unknow'! value="+serverInfo.getAccount_type());
		}
	}
	
	/**
	 * Divides by 1024 until the value is under 1024, up to GB, and formats to at most two
	 * decimals. For example, 1572864 gives 1536 KB, then "1.5MB", and 500 gives "0.49KB".
	 */
	private String getDataSize(int bytes) {
		double doubleSize = bytes / 1024.0;
		if (doubleSize < 1024.0) {
			return ((new DecimalFormat("#.##")).format(doubleSize) + "KB");
		} else {
			doubleSize /= 1024.0;
			if (doubleSize < 1024.0) {
				return ((new DecimalFormat("#.##")).format(doubleSize) + "MB");
			} else {
				doubleSize /= 1024.0;
				return ((new DecimalFormat("#.##")).format(doubleSize) + "GB");
			}
		}
	}

	/**
	 * The do-not button sits on the positive slot and delete on the negative slot; only delete
	 * goes on to deleteRDPService.
	 */
	private void deleteUserRDP(final ServiceRDP serviceRDP) {
		CharSequence mTitle = getResources().getText(R.string.point_title);
		CharSequence mMessage = getResources().getText(R.string.is_delete_user_rdp);
		CharSequence mSure = getResources().getText(R.string.rdp_service_delete);
		CharSequence mModify = getResources().getText(R.string.rdp_service_do_not);
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setTitle(mTitle);
		dialog.setMessage(mMessage);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, mModify, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mSure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteRDPService(serviceRDP);
			}
		});
		dialog.show();
	}

	/**
	 * Saves the ticket (Base64 DEFAULT), the user name and the service's id, name, IP and port to
	 * the "user_info" preferences, then posts RDP_START. Callers must have called
	 * userData.setServiceRDP first, because the handler reads the access type from it.
	 */
	private void initRDP(ServiceRDP serviceRDP) {

		if (mIsGroup){
			mLeftButton.setVisibility(View.GONE);
		}
		SharedPreferences sps = getActivity().getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		String encodeToString = new String(Base64.encode(userData.getLoginResponse().getTicket(), Base64.DEFAULT));
		
		// Each edit is committed on its own, so every value is on disk before the message is
		// posted.
		sps.edit().putString("ticket",encodeToString).commit();
		sps.edit().putString("user_name", PublicData.userDataRsp.getUser_name()).commit();
		sps.edit().putInt("serviceRDP_id", serviceRDP.getId()).commit();
		sps.edit().putString("server_name", serviceRDP.getServer_name()).commit();
		sps.edit().putString("server_ip", serviceRDP.getIp_list()).commit();
		sps.edit().putString("server_port", serviceRDP.getPort_list()).commit();

		Message msg = new Message();
		msg.what = RDP_START;
		this.handler.sendMessage(msg);

	}

	/**
	 * DeleteServiceThread gets the handler and both codes. The handler casts the
	 * DELETE_RDP_SUCCESS object to DeleteService and treats DELETE_RDP_FAIL as a null result.
	 */
	private void deleteRDPService(ServiceRDP serviceRDP) {

		DeleteService deleteInfo = new DeleteService();
		deleteInfo.setStringTicket(userData.getLoginResponse().getStringTicket());
		deleteInfo.setServiceid(serviceRDP.getId());
		deleteInfo.setService_name(serviceRDP.getService_name());

		final DeleteServiceThread deleteUserRDPService = new DeleteServiceThread(handler, DELETE_RDP_SUCCESS, DELETE_RDP_FAIL, userData.getIp(), userData.getPort(), deleteInfo);
		deleteUserRDPService.start();
	}


	/**
	 * A null result shows the generic failure text. Result 0 shows a success dialog; any other
	 * code is shown with the text that XmlOperate finds for it.
	 */
	private void deleteRDPServiceSuccess(final DeleteService deleteService) {
		if(deleteService != null) {
			String serviceName = deleteService.getService_name();
			int result = deleteService.getResult();
			if(result == 0) {
				CharSequence mTitle = getResources().getText(R.string.point_title);
				CharSequence mSure = getResources().getText(R.string.button_close);
				CharSequence mMessage = getResources().getText(R.string.rdp_service_delete_success);

				AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
				dialog.setTitle(mTitle);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);// 点击外面不消失
				dialog.setMessage(mMessage);
				// The local list changes only when this dialog is closed: it marks PublicData for
				// refresh and then rebuilds the tiles.
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mSure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PublicData.isNeedRefresh = true;
						deleteServiceItem(deleteService.getServiceid(), deleteService.getService_name());
					}
				});

				dialog.show();
			}else {
				CharSequence message = XmlOperate.getXmlData(getActivity(), result);
				showDeleteRDPInfo(message);
			}
		}else {
			CharSequence message = getResources().getText(R.string.rdp_service_delete_fail);
			showDeleteRDPInfo(message);
		}
	}


	/**
	 * Removes the first ext entry with a matching id and stops, so the shifted indices are never
	 * read. It then empties servicesList so showServerList rebuilds instead of returning early.
	 */
	private void deleteServiceItem(int serviceID, String serviceName) {
		List<ServiceExt> listService = PublicData.userDataRsp.getService_ext_list();
		int length = listService.size();
		for(int i = 0; i < length; i++)
		{
			if(serviceID == listService.get(i).getId())
			{
				listService.remove(i);
				break;
			}
		}
		PublicData.userDataRsp.setService_ext_list(listService);
		servicesList.clear();
		showServerList();
	}

	private void showServerListError(CharSequence mMessage, int result) {

		// Skipped while the activity is finishing; the confirm button also finishes the activity.
		if(!getActivity().isFinishing())
		{
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			CharSequence mTitle = getResources().getText(R.string.point_title);
			CharSequence mSure = getResources().getText(R.string.button_confirm);
			dialog.setTitle(mTitle);
			dialog.setMessage(mMessage);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, mSure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getActivity().finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Confirm sits on the negative slot and cancel on the positive slot. If both trimmed fields
	 * are filled, the account goes on the service and into RDPUserDB, and the session starts.
	 * Otherwise the warning dialog is shown.
	 */
	private void showRDPUserInfoInput(String user, String psw, final ServiceRDP serviceRDP) {

		final View choiceView = LayoutInflater.from(getActivity()).inflate(R.layout.rdp_user, null);
		EditText raccount = (EditText) choiceView.findViewById(R.id.rdp_user);
		EditText rpassword = (EditText) choiceView.findViewById(R.id.rdp_password);
		raccount.setText(user);
		rpassword.setText(psw);

		CharSequence rdptitle = getResources().getText(R.string.rdp_account_input);
		CharSequence rdpok = getResources().getText(R.string.button_confirm);
		CharSequence rdpcancel = getResources().getText(R.string.button_cancel);

		rdpUser = new AlertDialog.Builder(getActivity()).create();
		rdpUser.setTitle(rdptitle);
		rdpUser.setView(choiceView);
		rdpUser.setCancelable(false);
		rdpUser.setCanceledOnTouchOutside(false);// 点击外面不消失
		rdpUser.setButton(AlertDialog.BUTTON_NEGATIVE, rdpok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				EditText raccount = (EditText) choiceView.findViewById(R.id.rdp_user);
				EditText rpassword = (EditText) choiceView.findViewById(R.id.rdp_password);
				String account = "";
				String password = "";
				if(raccount.getText() != null && rpassword.getText() != null) {
					account = raccount.getText().toString().trim();
					password = rpassword.getText().toString().trim();
				}
				if(!("".equals(account)) && !("".equals(password))) 
				{
					serviceRDP.setAccount(account);
					serviceRDP.setPassword(password);

					DBRDPUser user = new DBRDPUser();
					user.setUser_id(userData.getLoginResponse().getUser_id());
					user.setUser_name(userData.getLoginResponse().getUser_name());
					user.setServiceRDP_id(serviceRDP.getId());
					user.setRdp_user(account);
					user.setRdp_password(password);

					new RDPUserDB(getActivity()).insert(user);
					userData.setServiceRDP(serviceRDP);
					initRDP(serviceRDP);
				}else {
					showRDPUserInfoError();
				}

			}
		});
		rdpUser.setButton(AlertDialog.BUTTON_POSITIVE, rdpcancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		rdpUser.show();

	}
	/**
	 * Closing the warning shows rdpUser again, so the user gets the same account dialog back to
	 * retry.
	 */
	private void showRDPUserInfoError() {

		if(!getActivity().isFinishing())
		{
			CharSequence mTitle = getResources().getText(R.string.point_title);
			CharSequence mMessage = getResources().getText(R.string.rdp_account_is_null);
			CharSequence mSure = getResources().getText(R.string.button_close);

			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setTitle(mTitle);
			dialog.setMessage(mMessage);
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mSure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					rdpUser.show();
				}
			});
			dialog.show();
		}
	}

	private void showDeleteRDPInfo(CharSequence message) {
		if(!getActivity().isFinishing())
		{
			CharSequence mTitle = getResources().getText(R.string.point_title);
			CharSequence mSure = getResources().getText(R.string.button_close);

			AlertAndToast.showAlertClose(getActivity(), mTitle, message, mSure);
		}
	}

	/**
	 * Message codes for the handler; the two delete codes are also handed to DeleteServiceThread,
	 * so the three values must stay distinct.
	 */
	private static final int RDP_START = 521;
	private static final int DELETE_RDP_SUCCESS = 320;
	private static final int DELETE_RDP_FAIL = 321;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RDP_START:
				// A proxy service opens ProxyWebActivity with userData and the login response;
				// every other type goes to connect.
				if (userData.getServiceRDP().getAccess_type() == SERVICE_ACCESSTYPE_PROXY){
					Bundle bundle = new Bundle();
					bundle.putSerializable("userData", userData);
					bundle.putSerializable("UserDataRsp", PublicData.userDataRsp);
					
					Intent intent = new Intent(getActivity(), ProxyWebActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(bundle);
					startActivity(intent);
				} else
					connect();
				break;
			case DELETE_RDP_SUCCESS:
				deleteRDPServiceSuccess((DeleteService)msg.obj);
				break;
			case DELETE_RDP_FAIL:
				deleteRDPServiceSuccess(null);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Stores the saved resolution, "fitscreen" by default, in PublicData, sets RESULTMASK, and
	 * opens SessionActivity with userData.
	 */
	private void connect() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("userData", userData);
		bundle.putString("conRef", "MBMID/");

		SharedPreferences sps = getActivity().getSharedPreferences("com.welvobex.sslvpn_preferences", 
				Context.MODE_PRIVATE);
		PublicData.resolutions = sps.getString("bookmark.resolution", "fitscreen");
		Intent intent = new Intent();
		intent.setClass(getActivity(), SessionActivity.class);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		RdpResultValueClass.RESULTMASK = true;
		startActivity(intent);
	}

	private String buildNCServiceUrl(ServiceRDP serviceRDP){
		if(serviceRDP == null)
			return null;
		
		{
			String webProxyUrl = ssoWebProxySubmit(serviceRDP.getId());
			if(!webProxyUrl.isEmpty()){
				Log.d(LOG, "use webProxyUrl.");
				return webProxyUrl;
			}
		}
		
		StringBuilder serviceUrl = new StringBuilder();
		
		String server_name = serviceRDP.getServer_name();
		if(TextUtils.isEmpty(server_name))
			server_name = serviceRDP.getIp_list();
		
		String port = "";
		Pattern pattern = Pattern.compile(":\\d{2,6}");
		Matcher matcher = pattern.matcher(serviceRDP.getPort_list());
		if(matcher.find())
			port = matcher.group();
		
		String url = serviceRDP.getUrlPath() == null ? "" : serviceRDP.getUrlPath();
		if(url.indexOf("/") != 0) 
			url = "/" + url;

		if (GlobalApp.isOemZsh() ) {
			if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
				serviceUrl.append(url);
			} else {
				if(serviceRDP.getType() == 1) 
					serviceUrl.append("http://");
				else if(serviceRDP.getType() == 2)
					serviceUrl.append("https://");
				serviceUrl.append(server_name+port+url);
			}
		} else {
			if(serviceRDP.getType() == 1) 
				serviceUrl.append("http://");
			else if(serviceRDP.getType() == 2)
				serviceUrl.append("https://");
			serviceUrl.append(server_name+port+url);
		}
		
		Log.i(LOG, "buildNCServiceUrl success:"+serviceUrl.toString());
		return serviceUrl.toString();
	}
	
	/**
	 * Returns "" when data is missing, when no SSO entry matches serviceId, or when the type is
	 * not 4. Otherwise it returns a safe_submit.php URL with ssoid, domain, user, pass and the
	 * static ticket. isOemGM uses GlobalApp.standard_port instead of the login port.
	 */
	public static String 
		ssoWebProxySubmit(int serviceId)
	{
		if(PublicData.userData == null)
		{
			Log.e(LOG, "userData is null");
			return "";
		}
		
		if(PublicData.userDataRsp == null){
			Log.d(LOG, "userDataRsp is null");
			return "";
		}
		
		if(PublicData.userDataRsp.ssoList == null){
			Log.d(LOG, "userDataRsp.ssoList is null");
			return "";
		}
		
		List<SPServiceSSOInfo> ssoList = PublicData.userDataRsp.ssoList;
		SPServiceSSOInfo ssoInfo = null;
		// Setting ssoInfo back to null on each miss keeps it null when nothing matches; without
		// this the last entry would be used.
		for(int i = 0; i<ssoList.size(); i++)
		{
			ssoInfo = ssoList.get(i);
			if(ssoInfo.svcid == serviceId)
			{
				Log.i(LOG, "find sso configure, svcid:"+serviceId);
				break;
			} else {
				ssoInfo = null;
			}
		}
		
		if (ssoInfo == null)
		{
			Log.d(LOG, "do not configure sso.");
			return "";
		}
		
		if (ssoInfo.type != 4)
		{
			Log.d(LOG, "sso type is not webProxySubmit.");
			return "";		
		}
		Log.d(LOG, "sso type is webProxySubmit.");
		
		StringBuilder urlBuilder = new StringBuilder();
		if(GlobalApp.isOemGM())
			urlBuilder.append("https://"+PublicData.userData.getIp()+":"+GlobalApp.standard_port+"/");
		else
		urlBuilder.append("https://"+PublicData.userData.getIp()+":"+PublicData.userData.getPort()+"/");
		urlBuilder.append("safe_submit.php?id="+ssoInfo.ssoid);
		
		if (ssoInfo.domain.equals(""))
			urlBuilder.append("&domain=");
		else
		urlBuilder.append("&domain="+new String(Base64.encode(ssoInfo.domain.getBytes(), Base64.DEFAULT)));
		
		// Sources 1, 2 and 6 send the login name and password. Source 4 sends the per-SSO account
		// and password, and source 5 only the account. Any other source adds no user or pass
		// fields.
		switch(Integer.valueOf(ssoInfo.source))
		{
		case 1:
		case 2:
		case 6:
			if(PublicData.userDataRsp != null)
			{
				String b64User = new String(Base64.encode(PublicData.userDataRsp.getUser_name().getBytes(), Base64.NO_WRAP));
				String b64Password = new String(Base64.encode(PublicData.userDataRsp.getUser_password().getBytes(), Base64.NO_WRAP));
				urlBuilder.append("&user="+b64User);
				urlBuilder.append("&pass="+b64Password);
			} else {
				urlBuilder.append("&user=&pass=");
			}
			break;
		case 4:
			SPServiceSSOSubInfo account4 = queryAccountByssoid(ssoInfo.ssoid);
			if (account4!=null) {
				String b64User = new String(Base64.encode(account4.account.getBytes(), Base64.DEFAULT));
				String b64Password = new String(Base64.encode(account4.password.getBytes(), Base64.DEFAULT));
				urlBuilder.append("&user="+b64User);
				urlBuilder.append("&pass="+b64Password);
			} else {
				urlBuilder.append("&user=&pass=");
			}
			break;
		case 5:
			SPServiceSSOSubInfo account5 = queryAccountByssoid(ssoInfo.ssoid);
			if (account5!=null) {
				String b64User = new String(Base64.encode(account5.account.getBytes(), Base64.DEFAULT));
				urlBuilder.append("&user="+b64User);
				urlBuilder.append("&pass=");
			} else {
				urlBuilder.append("&user=&pass=");
			}
			break;
		default:
			break;
		}
		urlBuilder.append("&ticket="+ticket);
		
		Log.i(LOG, "ssoWebProxySubmit url built, ssoid: "+ssoInfo.ssoid);
		
		return urlBuilder.toString();
	}
	
	/**
	 * Returns the filled login script only for an SSO entry of type 5 whose url is part of
	 * serviceUrl; otherwise it returns "". If the script has not been loaded yet, it asks
	 * HttpsRequestUtils to fetch it from the gateway and returns "" for this call.
	 */
	public static String ssoJSInject(int serviceId, String serviceUrl)
	{
		String js = "";
		if(PublicData.userData == null)
		{
			Log.e(LOG, "userData is null");
			return "";
		}

		if(PublicData.userDataRsp == null){
			Log.d(LOG, "userDataRsp is null");
			return "";
		}

		if(PublicData.userDataRsp.ssoList == null){
			Log.d(LOG, "userDataRsp.ssoList is null");
			return "";
		}
		
		if (PublicData.ssoInjectScript.isEmpty())
		{
			Log.e(LOG, "sso javascrip String is null");
			HttpsRequestUtils.getSsoInjectScript("https://"+PublicData.userData.getIp()+":"+PublicData.userData.getPort()+"/fw/down.php?type=sso-js");
			return "";
		}

		List<SPServiceSSOInfo> ssoList = PublicData.userDataRsp.ssoList;
		SPServiceSSOInfo ssoInfo = null;
		for(int i = 0; i<ssoList.size(); i++)
		{
			ssoInfo = ssoList.get(i);
			if(ssoInfo.svcid == serviceId)
			{
				Log.i(LOG, "find sso configure, svcid:"+serviceId);
				break;
			} else {
				ssoInfo = null;
			}
		}

		if (ssoInfo == null)
		{
			Log.d(LOG, "do not configure sso.");
			return "";
		}

		if (ssoInfo.type != 5)
		{
			Log.e(LOG, "sso type is not javascript Inject.");
			return "";		
		}
		Log.d(LOG, "sso type is javascript Inject.");

		Log.d(LOG, "service Url is => "+serviceUrl+", sso Url is => "+ssoInfo.url);
		if(serviceUrl.contains(ssoInfo.url))
		{
			Log.d(LOG, "get JS SSO, do sth");
			js = initSSOJavaScriptString(ssoInfo);
		}
		return js;
	}
	
	/**
	 * Returns the first sub-entry with a matching ssoid, or null if none matches;
	 * PublicData.userDataRsp.ssoSubList must be non-null.
	 */
	private static SPServiceSSOSubInfo queryAccountByssoid(int ssoid)
	{
		SPServiceSSOSubInfo ssoSubInfo = null;
		for(int i = 0; i<PublicData.userDataRsp.ssoSubList.size(); i++)
		{
			ssoSubInfo = PublicData.userDataRsp.ssoSubList.get(i);
			if(ssoSubInfo.ssoid == ssoid)
			{
				Log.i(LOG, "find sso account, ssoid: "+ssoid);
				break;
			} else {
				ssoSubInfo = null;
			}
		}
		return ssoSubInfo;
	}
	
	/**
	 * Fills the placeholders in PublicData.ssoInjectScript. Field names go in as configured, and
	 * values are escaped by escapeJsString. Source 6 is not handled here, so its credentials stay
	 * empty.
	 */
	private static String initSSOJavaScriptString(SPServiceSSOInfo ssoInfo)
	{
		if(ssoInfo == null)
			return "";
		
		String username = "";
		String password = "";
		String valueDomain = "";
		
		String ssoInjectScript = PublicData.ssoInjectScript;
		
		Log.d(LOG, "prase SSO value: "+
				"paramDomain["+ssoInfo.domain+"],"+
				"paramUser["+ssoInfo.username+"],"+
				"paramPass["+ssoInfo.password+"], "+
				"commitName["+ssoInfo.submit+"],"+
				"accountSource["+ssoInfo.source+"]");
		switch (Integer.valueOf(ssoInfo.source)){
		case 1:
		case 2:
			if(PublicData.userDataRsp != null){
				username = PublicData.userDataRsp.getUser_name();
				password = PublicData.userDataRsp.getUser_password();
			} 
			break;
		case 4: 
			SPServiceSSOSubInfo account4 = queryAccountByssoid(ssoInfo.ssoid);
			if (account4!=null)
			{
				username = account4.account;
				password = account4.password;
			}
			break;
		case 5: 
			SPServiceSSOSubInfo account5 = queryAccountByssoid(ssoInfo.ssoid);
			if (account5!=null)
			{
				username = account5.account;
			}
			break;
		default:
			break;
		}
		
		Log.d(LOG, "username => "+username);
		// Only when the SSO entry has a domain. "CORP/alice" gives domain "CORP" and user "alice";
		// with more slashes only the first two parts are used.
		if(!ssoInfo.domain.isEmpty() && username.contains("/"))
		{
			// domain/username
			Log.d(LOG, "split domain & username");
			String valueSplit[] = username.split("/");
			valueDomain = valueSplit[0];
			username = valueSplit[1];
			Log.d(LOG, "valueDomain => "+valueDomain+",name => "+username);
		}

		ssoInjectScript = ssoInjectScript.replace("%PARAM_DOMAIN%", ssoInfo.domain);
		ssoInjectScript = ssoInjectScript.replace("%PARAM_NAME%", ssoInfo.username);
		ssoInjectScript = ssoInjectScript.replace("%PARAM_PASS%", ssoInfo.password);
		ssoInjectScript = ssoInjectScript.replace("%VALUE_DOMAIN%", escapeJsString(valueDomain));
		ssoInjectScript = ssoInjectScript.replace("%VALUE_NAME%", escapeJsString(username));
		ssoInjectScript = ssoInjectScript.replace("%VALUE_PASS%", escapeJsString(password));
		
		//SUBMIT FUNCTION
		if (ssoInfo.submit.toLowerCase(Locale.getDefault()).contains("javascript:"))
			ssoInfo.submit = ssoInfo.submit.substring(11);
		if (ssoInfo.submit.contains(";"))
			ssoInjectScript = ssoInjectScript.replace("%SUBMIT_FUNCTION%", ssoInfo.submit.substring(0, ssoInfo.submit.indexOf(";")));
		else
			ssoInjectScript = ssoInjectScript.replace("%SUBMIT_FUNCTION%", ssoInfo.submit);

		return ssoInjectScript;
	}

	private static String escapeJsString(String value)
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
