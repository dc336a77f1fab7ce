/*
 * Sends one user-data request over an already connected socket and builds a UserDataResponse from
 * the JSON reply. The request is an 8-byte header (message tag, then body length) followed by a
 * JSON body. The body carries the request's ticket, client and server details, the MAC list and,
 * when GlobalApp.isOemJtyh() is true, installed package names. The reply is a 12-byte header (tag,
 * length, result code) followed by a JSON body. That body is parsed into policy, SSO, host, load,
 * remote group, service group and service lists. The streams and socket are closed before the
 * error return and the final return.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Log;
import android.util.SparseArray;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.RdpGList;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.model.UserDataRequest;
import com.welvobex.sslvpn.development.model.UserDataResponse;
import com.welvobex.sslvpn.development.tool.HelpClass;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.secure.PLog;
import com.secure.comm.utils.SPDeviceUtil;
import com.secure.comm.utils.SPJSONUtil;
import com.secure.sportal.entry.IPHost;
import com.secure.sportal.entry.SPLoadItem;
import com.secure.sportal.entry.SPServiceGroupInfo;
import com.secure.sportal.entry.SPServiceHostInfo;
import com.secure.sportal.entry.SPServiceSSOInfo;
import com.secure.sportal.entry.SPServiceSSOSubInfo;
import com.secure.sportal.gateway.GatewayMsgParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUserDataAction {

	static final String TAG = "JsonUserDataActionLog";

	
	/**
	 * Returns null for a null socket. On failure it returns a response whose result is the nonzero
	 * code, or -1 when the header is short or its length is too small. When binding is required it
	 * returns a response with only result and bind flag, and otherwise a fully filled response.
	 * Keys read with getX must be present, or org.json throws JSONException out of this method.
	 */
	public static UserDataResponse msg_sac_get_userdata(Socket tcp_client,  //首次请求UserData
			UserDataRequest userDataRequest)
			throws SocketException, Exception {
		UserDataResponse user = new UserDataResponse();
		user.setResult(-1);
		if (null == tcp_client)				//tcp套接字为空
			return null;
		OutputStream out = tcp_client.getOutputStream();	//返回此套接字的输出流。
		InputStream in = tcp_client.getInputStream();		//返回此套接字的输入流。
		byte[] buf = new byte[1024];
		
		
		HelpClass.intToBytes(MsgSacTag.GET_USERDATA, buf, 0);
		// The 0x14 length is only a placeholder; it is overwritten once the JSON body size is
		// known.
		HelpClass.intToBytes(0x14, buf, 4);					//0x14   20   字节数
		JSONObject json = new JSONObject();
		
		String ticket =  userDataRequest.getStringTicket();
		try {
			json.put("ticket",ticket);
		} catch (Exception e) {
			Log.e(TAG,"ERROR:"+e.toString());
			e.printStackTrace();
		}
		json.put("client_version", "sky.20170501");
		json.put("clientos", userDataRequest.getClient_os_type());
		json.put("serverip", userDataRequest.getIpaddr());
		json.put("server_port", userDataRequest.getPort());

		SPJSONUtil.put(json, "app_identify", "");
		SPJSONUtil.put(json, "antivirus", SPDeviceUtil.getDeviceInfo(null).get("antivirus").toString());
		//mac硬件地址
		int mac_hwaddr_count = userDataRequest.getMac_hwaddr_count();
		List<String> mac_hwaddr_list = userDataRequest.getMac_hwaddr_list();
		JSONArray macArray = new JSONArray();
		String mac = null;
		// The loop runs to the stated count rather than the list size, so the list must hold at
		// least mac_hwaddr_count entries; a null entry is sent as a fixed placeholder address.
		for (int i = 0; i < mac_hwaddr_count; i++) {
			mac = mac_hwaddr_list.get(i);
			if (mac == null) mac = "00-00-00-00-00-00";
			macArray.put(mac);
		}
		json.put("hb_list", macArray);
		
		
		// Each installed package name is wrapped as an object with a single name key.
		if (GlobalApp.isOemJtyh()) {
			List<String> package_installed_list = userDataRequest.package_installed_list;
			JSONArray installedArray = new JSONArray();
			for (int i = 0; i < package_installed_list.size(); i++) {
				JSONObject temJson = new JSONObject();
				temJson.put("name", package_installed_list.get(i));
				installedArray.put(temJson);
			}
			json.put("process_response_list", installedArray);
		}
		
		// 发送json内容
		int len = HelpClass.setJsonData(buf, 8, json);	//写JSON对象数据
		// setJsonData's return value is used as the end offset of the written JSON, so len - 8 is
		// the body length; for example a 300-byte JSON written at offset 8 gives len 308 and
		// header length 300.
		HelpClass.intToBytes(len - 8, buf, 4);
		out.write(buf, 0, len);
		out.flush();

		// 接收json结果
		ByteBuffer data = ByteBuffer.allocate(16);		//不是直接的缓存区
		int ret = -1;
		// One read must deliver all 12 header bytes; a shorter read leaves ret at -1 and is
		// treated as failure.
		if (12 == in.read(data.array(), 0, 12)) {		//从输入流中读取12个字节
			data.position(0);
			data.getInt();								//tag
			// The length field counts the 4-byte result code plus the JSON body.
			int nSize = data.getInt();					//长度
			ret = data.getInt();						//错误代码
			if (ret == 0) {								//正常
				if (nSize < 4) {
					ret = -1;
				} else {
					// Example: a header length of 260 leaves 256 body bytes to read.
					nSize -= 4;								//返回字节数目
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					int nJustRead = 0;
					// Reads in chunks of at most 4096 bytes until the declared size is consumed;
					// end of stream stops the loop early and leaves a shorter body.
					while (nSize > 0) {
						nJustRead = in.read(chunk, 0, Math.min(chunk.length, nSize));
						if (nJustRead < 0) {
							break;
						}
						body.write(chunk, 0, nJustRead);
						nSize -= nJustRead;
					}
					byte[] received = body.toByteArray();
					// The copy appends four zero bytes after the body, and the limit keeps buffer
					// reads from reaching them; getJsonData reads the backing array from offset 0.
					data = ByteBuffer.wrap(Arrays.copyOf(received, received.length + 4));		//不是直接的缓存区
					data.limit(received.length);
				}
			}
		}
		user.setResult(ret);
		if (ret != 0) {
			// error
			if (null != out)
				out.close();
			if (null != in)
				in.close();
			if (null != tcp_client)
				tcp_client.close();
			return user;
		}
		JSONObject json_rsp =  HelpClass.getJsonData(data.array(), 0);	//获取json数据

		int need_bind = json_rsp.getInt("need_bind");
		user.setHbd_flag(need_bind);
		// When need_bind is 1, the response carries only the result code and bind flag, and none
		// of the fields below are read.
		if( need_bind == 1 ){
			Log.d(TAG, "need bind, so return....");
			//绑定状态
			return user;
		}
		
		user.setMachine_id(json_rsp.getString("machineid"));
		user.setAuth_svr_id(json_rsp.getInt("authserid"));
		// The compress value is discarded, but getInt still throws if the key is missing or not
		// numeric.
		json_rsp.getInt("compress");
		user.setRdpOptimize(json_rsp.optInt("rdp_optimize",0));
		user.noBlockHeaderEnabled=json_rsp.optInt("no_block_header_enabled", 0);
		PLog.v("Userdata noBlockHeaderEnabled=%d", user.noBlockHeaderEnabled);
		user.smxAlgCipher=json_rsp.optString("sm_enc_algo");

		user.policy.parseFromJSON(json_rsp);

		user.ssoList = SPServiceSSOInfo.parseList(json_rsp.optJSONArray("sso_list"));
		user.ssoSubList = SPServiceSSOSubInfo.parseList(json_rsp.optJSONArray("subaccount_list"));
		
		user.setDev_time(json_rsp.getInt("devtime"));
		user.setUser_domain(json_rsp.getString("domain"));
		user.setUser_timeout(json_rsp.getInt("expires"));
		
		JSONArray j_iphost_list = json_rsp.optJSONArray("iphost_list");
		// Clearing first means the list holds only this reply's hosts; a missing iphost_list
		// leaves it empty.
		user.iphosts.clear();
		for (int i = 0; j_iphost_list != null && i < j_iphost_list.length(); i++) {
			JSONObject j_obj = j_iphost_list.optJSONObject(i);
			IPHost iphost =new IPHost();
			iphost.ip = j_obj.getString("realip");
			iphost.host = j_obj.getString("hostname");
			user.iphosts.add( iphost );
		}
		
		user.loads.clear();
		// Entries that are not objects are skipped; missing fields default to an empty host, port
		// 0 and load 0.
		JSONArray j_loads = json_rsp.optJSONArray("ha_line");
		if( j_loads != null ) {
			for (int i = 0; i < j_loads.length(); i++) {
				JSONObject j_obj = j_loads.optJSONObject(i);
				if( j_obj == null ) continue;
				SPLoadItem load = new SPLoadItem();
				load.host = j_obj.optString("ip", "");
				load.port = j_obj.optInt("port", 0);
				load.load = j_obj.optInt("load", 0);
				user.loads.add(load);
			}
		}
	
		user.setUser_id(json_rsp.getInt("userid"));
		user.setUser_name(json_rsp.getString("username"));
		user.setUser_password(json_rsp.getString("userpass"));
		user.setWol(json_rsp.getString("wol_list"));
		 
		JSONArray groupData = new JSONArray();
		JSONArray groupDataTmp = null;
		
		// Without rdpgroup_list, one default group with id 2 is used; its id is a string, which
		// getInt converts to 2.
		groupDataTmp = json_rsp.optJSONArray("rdpgroup_list");
		if(groupDataTmp != null){
			groupData = groupDataTmp;
		}else{
			// 没有远程组时使用默认组
			JSONObject temJson = new JSONObject();
			temJson.put("name", "默认组");
			temJson.put("id", "2");
			groupData.put(temJson);
		}

		// An empty rdpgroup_list array leaves rdpGList null, and the group lookup below checks for
		// that.
		List<RdpGList> rdpGList  = groupData.length()>0 ?new ArrayList<RdpGList>(): null;
		user.setRdpgroupListLenght(groupData.length());
		for (int i = 0; i < groupData.length(); i++) {
			RdpGList  rdpglist  =new RdpGList();
			JSONObject listIn = groupData.getJSONObject(i);
			int json_id = listIn.getInt("id");
			String json_name = listIn.getString("name");
			rdpglist.setId(json_id);
			rdpglist.setName(json_name);
			rdpGList.add( rdpglist );
		}
		user.setRdpG_list(rdpGList); //获取到的Group组集合
		
		
		// Service groups are keyed by groupid; a repeated id keeps the first entry and appears in
		// svcGroupList only once.
		SparseArray<SPServiceGroupInfo> groups = new SparseArray<SPServiceGroupInfo>();
		JSONArray jsonGroupList = json_rsp.optJSONArray("servicegrouplist");
		if( jsonGroupList != null ){
			for (int i = 0; i < jsonGroupList.length(); i++) {
				JSONObject obj = jsonGroupList.optJSONObject(i);
				if( obj == null ) continue;
				SPServiceGroupInfo group = new SPServiceGroupInfo();
				group.id = obj.optInt("groupid");
				group.name = obj.optString("groupname");
				if( groups.get(group.id) == null ){
					groups.put(group.id, group);
					user.svcGroupList.add( group );
				}
			}
		}
		JSONArray j_svc_array = json_rsp.getJSONArray("servicelist");
		int size = j_svc_array.length();
		user.setSvc_count(size);
		// The list is null when servicelist is empty; the loop then does not run and null is
		// stored.
		List<ServiceExt> svc_list = size > 0 ? new ArrayList<ServiceExt>() : null;
		for (int i = 0; i < size; i++) {
			JSONObject j_service = j_svc_array.getJSONObject(i);
			ServiceExt svcExt = new ServiceExt(); 

			JSONArray j_aapp_list = j_service.optJSONArray("aapp_list");
			// Only the first aapp_list entry is used, and the bound credentials come from the
			// top-level username and userpass.
			if( j_aapp_list != null && j_aapp_list.length() > 0 ){
				JSONObject j_proc = j_aapp_list.getJSONObject(0);
				svcExt.bind_app_pkgname = j_proc.getString("path");
				svcExt.bind_app_sign = j_proc.getString("paras");
				svcExt.bind_username = json_rsp.getString("username");
				svcExt.bind_password = json_rsp.getString("userpass");
			}
			svcExt.setId(j_service.getInt("id"));
			int accessType = j_service.getInt("accesstype");
			svcExt.setAccess_type(accessType);
			svcExt.setRemark(j_service.optString("remark","no remark"));
			svcExt.setService_name(j_service.getString("name"));
			svcExt.setPath(j_service.getString("path"));
			svcExt.setServer_name(j_service.getString("servername"));
			svcExt.setIp_list(j_service.getString("serverip"));
			svcExt.setType(j_service.getInt("servicetype"));
			svcExt.setService_from(j_service.getInt("service_from"));

			svcExt.setPort_list(j_service.getString("typeport"));
			svcExt.setThru_value(j_service.getInt("throughput"));
			svcExt.setThru_yn(j_service.getInt("throughput_yn"));
			// client_hide values 2 and 3 hide the service; any other value shows it.
			svcExt.setHide(j_service.getInt("client_hide") == 2 || j_service.getInt("client_hide") == 3);
			svcExt.setUrlPath( j_service.optString("index_page", "/"));
			// The sort value is discarded, but the key must still be present and numeric.
			j_service.getInt("sort");

			// Only access type 4 reads the account, display, working-directory and remote group
			// fields below.
			if( accessType == 4 ) {
				svcExt.setAccount(j_service.optString("account",""));
				svcExt.setPassword(j_service.optString("password",""));
				svcExt.setColor(j_service.optInt("color",0));
				svcExt.setIcon(j_service.optInt("icon",0));
				svcExt.setSdcard_use(j_service.optInt("sdcard_use",0));

				int account_type = j_service.optInt("account_type", 1);
				Log.i("sslvpnlog", "account_type = "+account_type);
				svcExt.setAccount_type(account_type);
				
				svcExt.setWindow_size(j_service.optInt("window_size", 0));
				svcExt.setWork_dir(j_service.optString("work_dir", ""));
				svcExt.setWork_program(j_service.optString("work_program", ""));
				svcExt.setEnable_pd( j_service.optInt("enable_pd", 0));
				//云桌面配置界面
				svcExt.setClound_1(j_service.optString("clound_1",""));
				svcExt.setClound_2(j_service.optString("clound_2",""));
				svcExt.setClound_3(j_service.optString("clound_3",""));

				// A missing group_id defaults to 2, the same id as the default group above; 0 is
				// mapped to 1.
				int rsvcgroupid = j_service.optInt("group_id", 2);
				if( rsvcgroupid ==0) {
					Log.w("rdpGroupDebug", "set group_id from 0 to 1!");
					rsvcgroupid=1;
				}
				
				//取得组ID获取到可用组的Id
				svcExt.setGroup_id(rsvcgroupid);
				
				boolean find = false;
				// The first remote group with a matching id supplies the name; no match leaves the
				// name unset and is only logged.
				for ( int fid=0;  rdpGList != null && fid < rdpGList.size(); fid++) {
					RdpGList rdpList=rdpGList.get(fid);
					if(rdpList.getId()==rsvcgroupid){
						svcExt.setGroup_name(rdpList.getName());
						find = true;
						break;
					}
				}
				if( ! find ){
					Log.e("rdpGroupDebug","service list "+"group_id="+rsvcgroupid+", can not find group_name");
				}
			}
			
			// The server name is replaced by the hostname returned from parseServiceIP, and the IP
			// range comes from the same call.
			SPServiceHostInfo host_info = GatewayMsgParser.parseServiceIP(svcExt.getAccess_type(), svcExt.getServer_name(), svcExt.getIp_list());
			svcExt.setServer_name(host_info.hostname);
			svcExt.ip_start = host_info.ip_start;
			svcExt.ip_end = host_info.ip_end ;

			svcExt.portList = GatewayMsgParser.parseServicePort(svcExt.getPort_list());
			svcExt.ports_str = GatewayMsgParser.portListToString(svcExt.portList);
			svcExt.access_agent=j_service.optInt("agent_type",0);
			
			svcExt.groupid=j_service.optInt("groupid");
			// A groupid that is not among the listed service groups is reset to 0; otherwise that
			// group's count goes up. A group can be counted again through groupids.
			if( groups.get(svcExt.groupid) == null ){
				svcExt.groupid = 0;
			} else {
				groups.get(svcExt.groupid).count++;
			}
			
			JSONArray j_group_ids = j_service.optJSONArray("groupids");
			if( j_group_ids != null ){
				// Every id in groupids is recorded on the service, even ids with no listed group,
				// but only listed groups get their count raised.
				for (int j = 0; j < j_group_ids.length(); j++) {
					int group_id = j_group_ids.getInt(j);
					svcExt.in_groups.add(group_id);
					Log.i(TAG, "add groupid  " + group_id);
					if( groups.get(group_id) != null ){
						groups.get(group_id).count++;
					}
				}
			} else {
				Log.d(TAG, "userData not find groupids ");
			}
			svcExt.its_sso_enable=(j_service.optInt("sso_yn") == 1);
			svc_list.add(svcExt);
		}
		// 移除没有服务的服务组
		for (int i = 0; i < user.svcGroupList.size(); i++) {
			// Groups with a count of zero are dropped. The i-- keeps the index on the element that
			// slid into the removed slot: removing index 1 of [A,B,C] moves C to index 1, and C is
			// checked next.
			SPServiceGroupInfo group = user.svcGroupList.get(i);
			if( group.count < 1 ){
				user.svcGroupList.remove(i);
				i--;
			}
		}
		user.setService_ext_list(svc_list);
		if (null != out)
			out.close();
		if (null != in)
			in.close();
		if (null != tcp_client)
			tcp_client.close();
		return user;
	}
}
