/*
 * Lists the user's NC-type network services in a ListView. onCreate wires the back button and
 * calls initDatas, which copies matching entries from PublicData.userDataRsp into DiagnosisData
 * objects and only then attaches the adapter; DiagnosisAdapter reads the datas list and builds one
 * multi-line text per row. When the user data or its service list is missing, no adapter is
 * attached and the list stays empty.
 */
package com.welvobex.sslvpn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.tool.PublicData;

import java.util.ArrayList;
import java.util.List;

public class DiagnosisActivity extends Activity {
    private final static String LOG = "DiagnosisActivity";
    private ImageView back_img = null;
    private List<ServiceExt> service_list = null;
    private List<DiagnosisData> datas = null;
    private ListView debug_listview = null;
    private DiagnosisAdapter adapter = null;

    /**
     * Adapter over the datas list, which initDatas fills before setAdapter, so getCount sees the
     * final size.
     */
    class DiagnosisAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Reuses a recycled row and its cached TextView when one is given, otherwise inflates
            // the row and stores a new holder as its tag.
            if (convertView == null) {
                convertView = View.inflate(DiagnosisActivity.this,R.layout.item_diagnosis,null);
                holder = new ViewHolder();
                holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DiagnosisData item = datas.get(position);
            // Each row is the service name followed by lines headed by localized labels for type,
            // address, address range and ports.
            holder.tv_info.setText(item.service_name + "\n" +
                    getResources().getString(R.string.service_type)+": "+item.access_type + "\n" +
                    getResources().getString(R.string.service_addrs)+": "+item.service_name + "\n" +
                    getResources().getString(R.string.service_paddrs)+": "+item.ip_range + "\n" +
                    getResources().getString(R.string.service_port)+"："+item.port_range);
            return convertView;
        }
    }

    /**
     * Holds the row's TextView so getView skips the lookup for recycled rows.
     */
    static class ViewHolder {
        TextView tv_info=null;
    }

    /**
     * Row data; every field except service_name starts as empty text.
     */
    class DiagnosisData {
        String service_name;
        String access_type = "";
        String ip_range = "";
        String port_range = "";
        boolean hide = false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Language.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        back_img = (ImageView)findViewById(R.id.dimension_back);
        debug_listview = (ListView)findViewById(R.id.debug_listview);
        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initDatas();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG,"onResume");
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG,"onStop!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initDatas() {
        datas = new ArrayList<>();
        adapter = new DiagnosisAdapter();

        // Returns before setting the adapter, so the ListView has none and shows nothing.
        if(PublicData.userDataRsp==null || PublicData.userDataRsp.getService_ext_list()==null){
            Log.e(LOG, "DiagnosisActivity not ready.");
            return;
        }

        service_list = PublicData.userDataRsp.getService_ext_list();
        for(int i=0; i<service_list.size(); i++){
            DiagnosisData data = new DiagnosisData();
            ServiceExt service_data = service_list.get(i);
            int access_type = service_data.getAccess_type();
            // only NC agent services are listed
            if (access_type == 1) {
                data.service_name = service_data.getServer_name();

                // Turns the numeric type into the label shown in the row, falling back to the
                // number itself.
                switch (access_type){
                    case 0:
                        data.access_type = "Proxy";
                        break;
                    case 1:
                        data.access_type = "Nc";
                        break;
                    case 4:
                        data.access_type = "RDP";
                        break;
                    default:
                        data.access_type = String.valueOf(access_type);
                        break;
                }

                data.ip_range = service_data.getIp_list();
                data.port_range = service_data.ports_str;
                data.hide = service_data.getHide();
                datas.add(data);
            }
        }
        // The logged size counts every service, including those filtered out above.
        Log.d(LOG, "service_list size is " + service_list.size());
        debug_listview.setAdapter(adapter);
    }
}
