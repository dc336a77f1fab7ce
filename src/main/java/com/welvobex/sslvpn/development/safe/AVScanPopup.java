/*
 * Modal dialog for a virus scan. show() builds it with a progress bar, updateProgress() feeds it,
 * and switchToClean() swaps in a threat list with Clean and Quit buttons. Removals arrive through
 * the static receiver or an SPAppReceiver listener; both call the static cleanApp, which marks
 * entries on the popup held in _instance. Entries are the caller's VirusInfo objects, changed in
 * place. On dismissal, the AntivirusListener receives the time and whether any threat remains.
 */
package com.welvobex.sslvpn.development.safe;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvobex.secmobi.safe.VirusInfo;
import com.secure.comm.app.SPAppReceiver;
import com.secure.comm.utils.SPViewUtil;

import java.io.File;
import java.util.List;

public class AVScanPopup implements View.OnClickListener, DialogInterface.OnDismissListener
{
    /**
     * Handles only package-removed broadcasts, forwarding the package name to cleanApp; other
     * actions are ignored.
     */
    public static class AVBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                String pkg = intent.getDataString();
                // Keeps everything after the first colon, so package:com.example.app gives
                // com.example.app; a string with no colon is used as it is.
                int colon = pkg.indexOf(":");
                if(colon != -1)
                    pkg = pkg.substring(colon+1);
                Log.d("qvs", "卸载了:" + pkg);
                cleanApp(pkg);
            }
        }
    }
    
    /**
     * Points at the popup last shown and is cleared in onDismiss. Only that popup reacts to
     * removals, and a second show() replaces the first.
     */
    private static AVScanPopup _instance;
    
    private AlertDialog mDialog;
    private View mRootView;
    private ProgressBar mProgressBar;
    private TextView mTextFile;
    private ListView mVirusList;
    private Button   mBtnClean, mBtnQuit;
    private VirusListAdapter mVirusAdapter;
    private List<VirusInfo> mVirusInfos;
    private SPAppReceiver.OnAppChangedListener mAppListener;
    private AVScanTaskLite.AntivirusListener mListener;
    
    public AVScanPopup(
            List<VirusInfo> infos,
            AVScanTaskLite.AntivirusListener listener)
    {
        // The list is kept by reference, so cleaned flags set here are visible to the caller.
        mVirusInfos = infos;
        mListener = listener;
        mAppListener = null;
    }
    public AVScanPopup show(Context context)
    {
        _instance = this;
        
        // Views and dialog are built only on the first show; later calls reuse them and show the
        // dialog again.
        if(mDialog == null) {
            mRootView = View.inflate(context, com.esg360.vpnclient.R.layout.popup_antivirus_scan, null);
            
            mProgressBar = (ProgressBar) mRootView.findViewById(com.esg360.vpnclient.R.id.progress_av_scan);
            mTextFile  = (TextView) mRootView.findViewById(com.esg360.vpnclient.R.id.txt_av_filepath);
            mVirusList = (ListView) mRootView.findViewById(com.esg360.vpnclient.R.id.listview_av_virus);
            mVirusAdapter = new VirusListAdapter();
            mVirusList.setAdapter(mVirusAdapter);
            mBtnClean = (Button) mRootView.findViewById(com.esg360.vpnclient.R.id.btn_av_cleanall);
            mBtnClean.setOnClickListener(this);
            mBtnQuit  = (Button) mRootView.findViewById(com.esg360.vpnclient.R.id.btn_av_quit);
            mBtnQuit.setOnClickListener(this);
            
            mVirusList.setVisibility(View.GONE);
            mBtnClean.setVisibility(View.GONE);
            mBtnQuit.setVisibility(View.GONE);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("扫描病毒中");
            builder.setView(mRootView);
            // Not cancelable, so the back key does not close it; it closes through Quit or
            // dismiss().
            builder.setCancelable(false);
            
            mDialog = builder.create();
            mDialog.setOnDismissListener(this);
        }

        mDialog.show();
        return this;
    }
    public void dismiss()
    {
        if(mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Exception ex) {}
        }
    }
    public AVScanPopup updateProgress(int value, Object text)
    {
        // Needs show() to have created mDialog first. Updates are dropped while the dialog is
        // hidden, and null text shows as an empty line.
        if(mDialog.isShowing()) {
            mProgressBar.setProgress(value);
            mTextFile.setText((text == null) ? "" : text.toString());
        }
        return this;
    }
    public AVScanPopup switchToClean()
    {
        // 同时监听应用卸载,如果卸载成功,动态设置为clean
        if(mAppListener == null) {
            mAppListener = new SPAppReceiver.OnAppChangedListener() {
                @Override
                public void onAppChanged(int action, String appName) {
                    cleanApp(appName);
                }
                @Override
                public int getAction() {
                    return 4; // 0x4 = uninstall
                }
            };
            SPAppReceiver.addListener(mAppListener);
        }
        
        mDialog.show();
        // The title carries the list size, so three entries give a count of 3.
        mDialog.setTitle("发现 " + mVirusInfos.size() + " 个威胁");
        
        mProgressBar.setVisibility(View.GONE);
        mTextFile.setVisibility(View.GONE);
        mVirusList.setVisibility(View.VISIBLE);
        mBtnQuit.setVisibility(View.VISIBLE);
        mBtnClean.setVisibility(View.VISIBLE);
        
        ViewGroup.LayoutParams lp = mRootView.getLayoutParams();
        // Sets the content to half the screen height, so a screen 1920 pixels tall gives 960.
        lp.height = SPViewUtil.screenSize(mRootView.getContext()).y / 2;
        mRootView.setLayoutParams(lp);
        
        mVirusAdapter.notifyDataSetChanged();
        return this;
    }
    public void onClick(View v)
    {
        if(v.getId() == com.esg360.vpnclient.R.id.btn_av_cleanall) {
            // Each installed app gets its own uninstall screen and is marked cleaned only later,
            // when cleanApp sees its removal. A loose APK file is deleted and marked at once if it
            // is gone afterwards.
            for(VirusInfo vi : mVirusInfos) {
                if(vi.installed) {
                    uninstallApp(vi.pkgname);
                } else {
                    if(delApkFile(vi.apkpath)) {
                        vi.cleaned = true;
                        mVirusAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if(v.getId() == com.esg360.vpnclient.R.id.btn_av_quit){
            dismiss();
        }
    }
    /**
     * _instance and the listener are cleared first so late removals stop updating this popup. The
     * result is sent with the time in epoch seconds and whether threats are left (the listeners
     * report that as "antivirus"); an empty list counts as all cleaned.
     */
    public void onDismiss(DialogInterface dialog)
    {
        Log.d("qvs", "dismiss popup");
        _instance = null;
        
        if(mAppListener != null) {
            SPAppReceiver.removeListener(mAppListener);
            mAppListener = null;
        }
        if(mListener != null) {
            // Whole seconds since the epoch; integer division drops the fraction.
            int now = (int)(System.currentTimeMillis() / 1000);
            boolean allCleaned = true;
            for (VirusInfo vi : mVirusInfos) {
                if(!vi.cleaned) {
                    allCleaned = false;
                    break;
                }
            }
            mListener.onScanResult(now, !allCleaned);
        }
    }
    
    private boolean delApkFile(String filePath)
    {
        // The result comes from a fresh exists() check, not from delete()'s return value, so a
        // path that never existed also counts as deleted.
        File file = new File(filePath);
        if(file.exists()) {
            file.delete();
        }
        return !file.exists();
    }
    private void uninstallApp(String pkg)
    {
        try {
            // ACTION_DELETE with a package: URI opens the system uninstall screen. If starting it
            // throws, the error is logged and the entry stays uncleaned.
            Uri packageUri = Uri.fromParts("package", pkg, null);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            mRootView.getContext().startActivity(uninstallIntent);
        } catch (Exception e) {
            Log.i("qvs", "", e);
        }
    }
    public static void cleanApp(String pkg)
    {
        // Does nothing when no popup is current, as after onDismiss has cleared _instance.
        if(_instance == null) return;
        
        // Only installed entries can match, by exact package name. The loop stops at the first
        // match, so a second entry for the same package stays unmarked.
        for(VirusInfo vi : _instance.mVirusInfos) {
            if(vi.installed && pkg.equals(vi.pkgname)) {
                vi.cleaned = true;
                _instance.mVirusAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
    
    private class VirusListAdapter extends BaseAdapter
    {
        /**
         * Reads mVirusInfos directly, so calling notifyDataSetChanged after a flag changes is
         * enough to redraw the rows.
         */
        public int getCount() {
            return mVirusInfos.size();
        }
        public VirusInfo getItem(int position) {
            return mVirusInfos.get(position);
        }
        public long getItemId(int position) {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            VirusItemViewHolder holder;
            // A recycled row already carries its holder as a tag from attach, so the view lookups
            // are skipped.
            if (convertView == null) {
                convertView = View.inflate(mRootView.getContext(), com.esg360.vpnclient.R.layout.item_antivirus_virus, null);
                holder = new VirusItemViewHolder();
                holder.attach(convertView);
            } else {
                holder = (VirusItemViewHolder) convertView.getTag();
            }
            
            VirusInfo vi = mVirusInfos.get(position);
            
            if(vi.icon != null) {
                holder.icon.setImageDrawable(vi.icon);
            } else {
                holder.icon.setImageResource(com.esg360.vpnclient.R.drawable.ic_apkfile);
            }
            // The title falls back from app name to package name to APK path, so an APK with
            // neither name shows its path.
            if(!TextUtils.isEmpty(vi.appname)) {
                holder.title.setText(vi.appname);
            } else if(!TextUtils.isEmpty(vi.pkgname)) {
                holder.title.setText(vi.pkgname);
            } else {
                holder.title.setText(vi.apkpath);
            }
            holder.content.setText(vi.content);
            holder.flag.setVisibility(vi.cleaned ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
    
    private class VirusItemViewHolder
    {
        public ImageView icon;
        public TextView title;
        public TextView content;
        public View flag;
        
        public void attach(View item)
        {
            icon = (ImageView) item.findViewById(com.esg360.vpnclient.R.id.img_virus_icon);
            title = (TextView) item.findViewById(com.esg360.vpnclient.R.id.txt_virus_title);
            content = (TextView) item.findViewById(com.esg360.vpnclient.R.id.txt_virus_content);
            flag = item.findViewById(com.esg360.vpnclient.R.id.view_virus_flag);
            // Stores the holder on the row so getView can reuse it when the row is recycled.
            item.setTag(this);
        }
    }
}
