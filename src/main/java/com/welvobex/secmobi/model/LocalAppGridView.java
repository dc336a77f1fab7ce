/*
 * Builds a grid of local apps and tracks which ones the user has checked. The constructor attaches
 * a LocalAppAdapter and starts a thread that runs getLocalApp. getLocalApp reads apps from
 * PublicData.appItemList or, when that is null, from the installed non-system packages, and fills
 * loaded_app_list and appCheckStatus from the boolean flags in sharep. The thread then posts
 * THREAD_RETURN to handler, which on the UI thread copies the apps into local_app_list and
 * refreshes the grid. In selection-only mode the grid shows checked apps plus an add/delete tile
 * that opens LocalAppChoiceActivity; otherwise tapping a tile toggles its package in
 * appCheckStatus, which getAppListMap exposes.
 */
package com.welvobex.secmobi.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.activity.LocalAppChoiceActivity;
import com.welvobex.sslvpn.development.tool.PublicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalAppGridView {

    private static final String LOG = "LocalAppGridview";

    /**
     * Message code the loader thread sends to handler; any other what value is only logged.
     */
    public static final int THREAD_RETURN = 12345678;

    /**
     * Keys are the package names of checked apps and every value is true, because setCheckStatus
     * removes unchecked packages instead of storing false. It is written by getLocalApp on the
     * loader thread and by tile clicks on the UI thread.
     */
    private HashMap<String, Boolean> appCheckStatus = null;

    /**
     * When apps are listed from the package manager, any package whose name contains this text is
     * left out of the grid.
     */
    private static final String WANGSHEN = "com.welvobex.sslvpn";

    /**
     * One grid entry. getLocalApp sets is_checked, but the adapter reads the check mark from
     * appCheckStatus instead.
     */
    class AppItem {
        public String app_name = "";
        public String pkg_name = "";
        public String version_name = "";
        public int version_code = 0;
        public Drawable icon = null;
        public boolean is_checked = false;

    }

    /**
     * Backing list of the adapter; it is changed only in handleMessage on the UI thread.
     */
    private List<AppItem> local_app_list = null;
    // filled by the loader thread, handed to local_app_list on the UI thread
    private final List<AppItem> loaded_app_list = new ArrayList<AppItem>();

    private boolean showSelectAppsOnly = false;
    private GridView gridView;
    private Context context;
    private SharedPreferences sharep;
    LocalAppAdapter adapter = null;
    LinearLayout tip = null;

    public LocalAppGridView(LinearLayout text, GridView gridView, Context context,
                            SharedPreferences sharep, boolean showSelectApps) {
        this.gridView = gridView;
        this.context = context;
        this.sharep = sharep;
        this.showSelectAppsOnly = showSelectApps;
        this.tip = text;

        // In selection-only mode the tip stays hidden until handleMessage finds that no app was
        // checked.
        if (showSelectAppsOnly) {
            text.setVisibility(View.INVISIBLE);
        }
        // A new instance always starts with this field null, so each instance gets its own empty
        // list and map.
        if (local_app_list == null) {
            local_app_list = new ArrayList<AppItem>();
            appCheckStatus = new HashMap<String, Boolean>();
        }

        adapter = new LocalAppAdapter();
        gridView.setAdapter(adapter);

        // The list was just created empty, so this branch is always taken and each construction
        // starts a new load.
        if (local_app_list.isEmpty()) { // choice reload local app!
            Log.d(LOG, "reload localApp gridview");
            new Thread(new Runnable() {
                public void run() {
                    // This runs off the UI thread and fills loaded_app_list; the adapter's list
                    // takes the apps, and announces the change, once the handler message arrives.
                    getLocalApp();
                    Message message = handler.obtainMessage();
                    message.what = THREAD_RETURN;
                    message.obj = null;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            Log.d(LOG, "load localApp gridview in cache");
        }
    }

    public HashMap<String, Boolean> getAppListMap() {
        return appCheckStatus;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case THREAD_RETURN:
                    Log.d(LOG, "get local app success");
                    // The copy is made here, on the UI thread, so the adapter never reads a list
                    // the loader thread is still filling.
                    local_app_list.addAll(loaded_app_list);
                    // only the "add or delete" item is left, show the tip
                    if (adapter.getCount() == 1 && showSelectAppsOnly) {
                        tip.setVisibility(View.VISIBLE);
                    }

                    // Must follow addAll; without it the grid keeps showing the earlier count.
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    Log.d(LOG, "wrong return value" + msg.what);
                    break;
            }
        }
    };

    public class LocalAppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return local_app_list.size();
        }

        @Override
        public Object getItem(int position) {
            return local_app_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so ids cannot tell items apart.
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vhd = null;
            LinearLayout convertLinearLayout = null;
            // A view is inflated only when there is no recycled one; the ViewHolder stored in its
            // tag caches the child views.
            if (convertView == null) {
                convertLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                        R.layout.local_app_icon, null);
                vhd = new ViewHolder();
                vhd.img = (ImageView) convertLinearLayout
                        .findViewById(R.id.icon_pic);
                vhd.txt = (TextView) convertLinearLayout
                        .findViewById(R.id.icon_name);

                vhd.select = (ImageView) convertLinearLayout
                        .findViewById(R.id.icon_quick_lanuch);

                convertLinearLayout.setTag(vhd);
                convertView = convertLinearLayout;
            } else {
                vhd = (ViewHolder) convertView.getTag();
            }

            // Refreshed on every bind, because a recycled holder may still carry the package of an
            // earlier position.
            vhd.pkgName = local_app_list.get(position).pkg_name;
            vhd.txt.setText(local_app_list.get(position).app_name);
            // In this mode the check mark is hidden and a tap either opens the chooser or launches
            // the app.
            if (showSelectAppsOnly) {
                vhd.select.setVisibility(View.INVISIBLE);

                // version_name "default_img_item" marks the add/delete entry created in
                // getLocalApp.
                if (local_app_list.get(position).version_name == "default_img_item") {
                    vhd.img.setImageResource(R.drawable.icon_add_modify);
                    vhd.img.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent it = new Intent(context, LocalAppChoiceActivity.class);
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(it);
                        }
                    });
                } else {
                    vhd.img.setImageDrawable(local_app_list.get(position).icon);
                    // The listener reads the package from the tag, so it launches the app
                    // currently bound to this view.
                    vhd.img.setTag(local_app_list.get(position).pkg_name);
                    vhd.img.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String pkgName = (String) v.getTag();
                            AppLauncher.openApp(context, pkgName);
                        }
                    });
                }

            } else {
                vhd.img.setImageDrawable(local_app_list.get(position).icon);
                // The check mark comes from appCheckStatus rather than is_checked, so toggles made
                // earlier in this instance survive view recycling.
                if (appCheckStatus.containsKey(local_app_list.get(position).pkg_name)) {
                    vhd.select.setSelected(true);
                } else {
                    vhd.select.setSelected(false);
                }

                // The icon and the check mark both carry the holder as their tag, so a tap on
                // either flips the same mark and updates appCheckStatus under the holder's current
                // pkgName.
                vhd.img.setTag(vhd);
                vhd.img.setOnClickListener(new Button.OnClickListener() {
                    private ImageView icon;
                    private ViewHolder vhd;

                    @Override
                    public void onClick(View v) {
                        vhd = (ViewHolder) v.getTag();
                        icon = vhd.select;
                        if (icon.isSelected()) {
                            icon.setSelected(false);
                        } else {
                            icon.setSelected(true);
                        }
                        setCheckStatus(vhd.pkgName, icon.isSelected());
                        Log.d(LOG, vhd.pkgName + " selected status:" + icon.isSelected());
                    }
                });

                vhd.select.setTag(vhd);
                vhd.select.setOnClickListener(new Button.OnClickListener() {
                    private ImageView icon;
                    private ViewHolder vhd;

                    @Override
                    public void onClick(View v) {
                        vhd = (ViewHolder) v.getTag();
                        icon = vhd.select;
                        if (icon.isSelected()) {
                            icon.setSelected(false);
                        } else {
                            icon.setSelected(true);
                        }
                        setCheckStatus(vhd.pkgName, icon.isSelected());
                        Log.d(LOG, vhd.pkgName + " selected status:" + icon.isSelected());
                    }
                });
            }

            return convertView;
        }
    }

    private void getLocalApp() {
        // The flag is cleared before the reload, so one request leads to one call to
        // AppStoreThread.getLocalAppInfos ahead of reading PublicData.appItemList.
        if (PublicData.needReloadLocalApp) {
            Log.d(LOG, "needReloadLocalApp");
            PublicData.needReloadLocalApp = false;
            AppStoreThread.getLocalAppInfos(context);
        }
        if (PublicData.appItemList != null) {
            Log.d(LOG, "getLoaclApp from " + "PublicData");
            for (int i = 0; i < PublicData.appItemList.size(); i++) {
                LocalAppItem localApp = PublicData.appItemList.get(i);
                AppItem it_app = new AppItem();
                it_app.app_name = localApp.getAppName();
                it_app.pkg_name = localApp.getPkgName();
                it_app.version_name = localApp.getVersion();
                it_app.version_code = localApp.getVersionCode();
                it_app.icon = localApp.getIcon();

                // An app whose key in sharep is missing or false is skipped in selection-only
                // mode; a checked app is also added to appCheckStatus. With prefs {"a": true} and
                // apps a and b, selection-only mode lists a and then the add/delete tile, while
                // full mode lists both apps with a marked.
                if (!sharep.getBoolean(it_app.pkg_name, false)) {
                    if (showSelectAppsOnly) {
                        continue;
                    }
                } else {
                    it_app.is_checked = true;
                    setCheckStatus(it_app.pkg_name, it_app.is_checked);
                    Log.d(LOG, "load selected app : " + it_app.pkg_name);
                }
                loaded_app_list.add(it_app);
            }
        } else {
            Log.d(LOG, "getLoaclApp by getInstalledPackages");
            List<PackageInfo> package_list = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < package_list.size(); i++) {
                PackageInfo package_it = package_list.get(i);
                // Keeps only apps that do not carry FLAG_SYSTEM.
                if ((package_it.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    AppItem it_app = new AppItem();
                    it_app.app_name = package_it.applicationInfo.loadLabel(
                            context.getPackageManager()).toString();
                    it_app.pkg_name = package_it.packageName;
                    it_app.version_name = package_it.versionName;
                    it_app.version_code = package_it.versionCode;
                    it_app.icon = package_it.applicationInfo.loadIcon(context.getPackageManager());

                    if (it_app.pkg_name.contains(WANGSHEN)) {
                        continue;
                    }

                    if (!sharep.getBoolean(it_app.pkg_name, false)) {
                        if (showSelectAppsOnly) {
                            continue;
                        }
                    } else {
                        it_app.is_checked = true;
                        setCheckStatus(it_app.pkg_name, it_app.is_checked);
                        Log.d(LOG, "load selected app : " + it_app.pkg_name);
                    }
                    loaded_app_list.add(it_app);
                }
            }
        }

        // The add/delete entry is appended last, so it ends the grid. A count of 1 in
        // handleMessage therefore means no app was checked.
        if (showSelectAppsOnly) {
            // add a choice
            AppItem it_app = new AppItem();
            it_app.app_name = context.getResources().getString(R.string.add_or_del);
            it_app.pkg_name = context.getResources().getString(R.string.add_or_del);
            it_app.version_name = "default_img_item";
            loaded_app_list.add(it_app);
        }
    }

    /**
     * Caches one tile's child views. pkgName is the package bound to the tile, which the click
     * listeners read at tap time.
     */
    static class ViewHolder {
        // view item_linearLayout
        public ImageView img;
        public TextView txt;
        public ImageView select;
        public String pkgName;
    }

    /**
     * Keeps appCheckStatus holding only checked packages. Checking a package that is already
     * present, or unchecking one that is absent, changes nothing, so no duplicate or false entry
     * can appear.
     */
    private void setCheckStatus(String pkgName, boolean isCheck) {
        if (appCheckStatus.containsKey(pkgName)) {
            if (!isCheck)
                appCheckStatus.remove(pkgName);
        } else {
            if (isCheck)
                appCheckStatus.put(pkgName, true);
        }
    }
}
