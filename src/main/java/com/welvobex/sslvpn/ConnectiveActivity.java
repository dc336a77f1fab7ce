/*
 * Shows a connectivity check screen: it looks up the device's public address in the background and
 * probes a fixed list of web addresses plus a VPN gateway address. onCreate builds the address
 * list, specialConnect marks each address as connecting and starts the probe, and each probe
 * callback stores its result in probe_infos and redraws both sections through showResult.
 * probe_infos, keyed by address, is the state the callbacks and the renderer share, and each
 * render rebuilds the four text strings from it.
 */
package com.welvobex.sslvpn;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.utils.Language;
import com.secure.comm.entry.SPMessageCallbackEx;
import com.secure.sportal.entry.SPMsgRspEmpty;
import com.secure.sportal.jni.SPLibBridge;
import com.secure.sportal.sdk.SPVPNTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConnectiveActivity extends Activity {
    private MLog mLog = new MLog("ConnectiveActivity");
  
	private TextView internet_address_tv = null;
    private TextView test_address_tv = null;
    private TextView test_result_tv = null;

    private TextView vpn_address_tv = null;
    private TextView vpn_result_tv = null;

    private TextView wanip_title=null;
    private LinearLayout wanip_linear=null;

    private ImageView back=null;
    
    private List<String> urls = null;
    private HashMap<String,String> probe_infos = null;
    private String test_info = "";
    private String test_result = "";
    private String vpn_info = "";
    private String vpn_result = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored display locale before the activity's resources are used;
        // Language.initLocale must already have run, or locale_display is still null.
        super.attachBaseContext(Language.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLog.i("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connective);
     
        internet_address_tv=(TextView)findViewById(R.id.iaddress_tv);
        test_address_tv=(TextView)findViewById(R.id.test_address_tv);
        test_result_tv=(TextView)findViewById(R.id.test_result_tv);
        vpn_address_tv=(TextView)findViewById(R.id.vpn_address_tv);
        vpn_result_tv=(TextView)findViewById(R.id.vpn_result_tv);
        wanip_title=(TextView)findViewById(R.id.wanip_title);
        wanip_linear=(LinearLayout)findViewById(R.id.wanip_linear);
        back = (ImageView)findViewById(R.id.dimension_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLog.e("finish");
                finish();
            }
        });

        // On this OEM build the public address row is hidden and no lookup starts.
        if(GlobalApp.isOemJtyh()){
            internet_address_tv.setVisibility(View.GONE);
        } else {
            new InternetAddressAT().execute("");
        }

        probe_infos = new HashMap<String,String>();
        urls = new ArrayList<>();
        urls.add("https://www.so.com");
        urls.add("https://www.taobao.com");
        urls.add("https://www.baidu.com");
        urls.add("http://www.qq.com");

        if(GlobalApp.isOemJtyh()) {
            urls.add("ssl://vpn.client-a.example:443");
            urls.add("http://home.vpn.client-a.example");
        } else if(GlobalApp.isOemZsh()){
            urls.add("ssl://vpn.client-b.example:443");
        } else {
            if (!TextUtils.isEmpty(GlobalApp.login_data.server_addrs) && GlobalApp.login_data.server_port != 0)
                urls.add("ssl://" + GlobalApp.login_data.server_addrs + ":" + GlobalApp.login_data.server_port);
        }
        specialConnect(urls);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
         mLog.i("Destroy!");
    }

    private void showResult() {
        // Reset here because each call rebuilds the text from the whole map.
        test_info = "";
        test_result = "";
        vpn_info = "";
        vpn_result = "";
        // HashMap iteration order is unspecified, so lines need not follow the order the addresses
        // were added, but each info line lines up with the result line at the same position.
        for(Map.Entry<String, String> entry : probe_infos.entrySet()){
            if(!entry.getKey().contains("ssl://")){
                // A break goes in only between entries, so the first line has no leading break.
                if(!TextUtils.isEmpty(test_info)) test_info = test_info + "<br/>";
                if(!TextUtils.isEmpty(test_result)) test_result = test_result + "<br/>";
                test_info += getResources().getString(R.string.visit);
                test_info += " " + entry.getKey() + "/";
                
                // Only a value equal to the localized failure string is shown in red; the
                // connecting placeholder and other results stay plain.
                if(!entry.getValue().equals(getResources().getString(R.string.fail)))
                    test_result += entry.getValue();
                else
                	test_result += "<font color='red'>" + entry.getValue() + "</font>"; // 失败结果显示为红色
            } else {
                if(!TextUtils.isEmpty(vpn_info)) vpn_info += "<br/>";
                if(!TextUtils.isEmpty(vpn_result)) vpn_result = vpn_result + "<br/>";
                vpn_info += getResources().getString(R.string.visit);
                vpn_info += " " + entry.getKey();

                if(!entry.getValue().equals(getResources().getString(R.string.fail)))
                    vpn_result += entry.getValue();
                else
                	vpn_result += "<font color='red'>" + entry.getValue() + "</font>";
            }
        }
        test_address_tv.setText(Html.fromHtml(test_info));
        test_result_tv.setText(Html.fromHtml(test_result));

        vpn_address_tv.setText(Html.fromHtml(vpn_info));
        vpn_result_tv.setText(Html.fromHtml(vpn_result));
    }

    private void specialConnect(List<String> list){
        for (String url : list) {
            // Seeds every address with the connecting text so each one shows a line before any
            // result arrives.
            probe_infos.put(url, getResources().getString(R.string.notification_connecting));
        }
        showResult();
        SPVPNTool.probeConnectivity(list, new SPMessageCallbackEx() {
            @Override
            public void onMessageCallback(String url, final String result) {
                // Drops results arriving after the activity has started finishing, so a closing
                // screen's views are not updated.
                if (isFinishing()) return;
                // A callback with an empty address is ignored; a repeated address overwrites its
                // earlier result.
                if (!TextUtils.isEmpty(url)) {
                    probe_infos.put(url, result);
                    showResult();
                }
            }
        });
    }
    private class InternetAddressAT extends AsyncTask<String, String, SPMsgRspEmpty> {
        @Override
        protected void onPreExecute() {
            internet_address_tv.setText(getResources().getString(R.string.wan_ip)+" "+getResources().getString(R.string.detecting));
        }

        @Override
        protected SPMsgRspEmpty doInBackground(String... params) {
            // Runs the native tools_probe_ipinfo command with an empty JSON argument off the UI
            // thread.
            return SPLibBridge.exeCmdEx("tools_probe_ipinfo", new JSONObject());
        }

        @Override
        protected void onPostExecute(SPMsgRspEmpty msgrsp) {
            if (isFinishing()) return;

            JSONObject json = msgrsp.json;
            // An _errcode of the string "0" counts as success; missing fields come back empty from
            // optString and print as blanks.
            if (json.opt("_errcode").equals("0")) {
                mLog.i("internet address: " + json.toString());
                String carrier = json.optString("carrier");
                String location = json.optString("location");
                String ip = json.optString("public_ip");
                internet_address_tv.setText(getResources().getString(R.string.wan_ip) + " " + ip + " " + location + " " + carrier);
            } else {
                mLog.e("reslove internet address error.");
                internet_address_tv.setText(getResources().getString(R.string.wan_ip) + " " + getResources().getString(R.string.detect_fail));

            }
        }
    }
}
