package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.LoginActivity;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.NetworkToolsActivity;
import com.welvobex.secmobi.activity.TwoDimensionCodeActivity;
import com.welvobex.secmobi.activity.VpnAddrActivity;
import com.welvobex.secmobi.download.DownloadDB;
import com.welvobex.secmobi.download.SPDownloadManager;
import com.welvobex.secmobi.download.SPDownloadWorker;
import com.welvobex.secmobi.frag.AppStoreFragment;
import com.welvobex.secmobi.model.AppStoreService;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.sslvpn.development.services.DBHelper;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.tool.Notice;
import com.welvobex.sslvpn.development.tool.PublicData;

import com.secure.comm.utils.SPFileUtil;
import com.secure.sportal.sdk.vpn.SPNCService;

import gateway.StandInGateway;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Drives the app from its start the way a user does: address screen, connect, login. */
public class AppDriver {
    public final StandInGateway gateway;

    public AppDriver() throws Exception {
        this(null);
    }

    /** With the gateway's data (and the files it serves beside it) from the given file; null = the default data. */
    public AppDriver(File data) throws Exception {
        freshProcess();
        gateway = data == null ? StandInGateway.start(0) : StandInGateway.start(0, data);
    }

    /** Waits for the AsyncTasks queued so far and delivers what they posted back. */
    public static void finishAsyncTasks() throws Exception {
        FutureTask<Object> drained = new FutureTask<Object>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same JVM; a real start is a
     * new process. Clears the process-wide state the app keeps between screens.
     */
    public static void freshProcess() throws Exception {
        finishAsyncTasks(); // background work that a previous run queued ends before the state it reads goes away
        PublicData.portal = null;
        PublicData.userData = null;
        PublicData.userDataRsp = null;
        PublicData.loginInfo = null;
        PublicData.trustLoginInfo = null;
        PublicData.isNeedRefresh = true;
        PublicData.ssoInjectScript = "";
        GlobalApp.login_data = new GlobalApp.LoginData();
        GlobalApp.alias_ip = "";
        Field sharePath = NetworkToolsActivity.class.getDeclaredField("LOG_SHARE_PATH"); // the sdcard of this run
        sharePath.setAccessible(true);
        sharePath.set(null, SPFileUtil.getSdCardPath() + "/");
        Field fileRoots = FileProvider.class.getDeclaredField("sCache"); // paths of the former run's storage
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
        // the app's crash handler ends the process (System.exit); here that would end every later test too
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        if (!(System.getSecurityManager() instanceof NoExit)) System.setSecurityManager(new NoExit());
        com.secure.comm.utils.SPDeviceUtil.getDeviceInfo(null).clear();
        ((GlobalApp) RuntimeEnvironment.getApplication()).setRuntimeData(null, null);
        new DBHelper(RuntimeEnvironment.getApplication()).exitCloseDB();
        Field db = LoginInfoDB.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        AppStoreFragment.storeList = null;
        PublicData.appLauncherList = null;
        PublicData.appItemList = null;
        PublicData.needReloadLocalApp = false;
        PublicData.appSourceDirMap = null;
        PublicData.updateCacheList = null;
        PublicData.unInstallCacheList = null;
        PublicData.installCacheList = null;
        PublicData.quickLanuchCacheList = new ArrayList<String>();
        SPDownloadWorker.terminal();
        // cached singletons; MqttService's "mqttDB" preferences; the local broadcasts' manager keeps its context;
        // the keep-alive scheduler, the tunnel's state and the hardware key's unlocked PIN
        for (Object[] f : new Object[][] { { SPDownloadWorker.class, "_instance" }, { DownloadDB.class, "sHelper" },
                { SPDownloadManager.class, "_notify" }, { com.welvobex.secmobi.model.MqttService.class, "statusPrefs" },
                { com.welvobex.secmobi.model.MqttService.class, "statusEditor" },
                { android.support.v4.content.LocalBroadcastManager.class, "mInstance" },
                { Notice.class, "notificationManager" }, { VpnTools.class, "jobScheduler" },
                { SPNCService.class, "sState" }, { com.secure.sportal.sdk.SPVPNTool.class, "unlockedPin" } }) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == int.class ? (Object) 0 : null);
        }
        GlobalApp.DisconnectAll();
        TwoDimensionCodeActivity.TwoDimensionCodeBtimap = null;
    }

    /** The app ends its process with System.exit; in the test JVM that becomes an exception where it is called. */
    static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement e : new Throwable().getStackTrace())
                if (e.getClassName().startsWith("org.apache.maven.surefire")) return; // the test runner's own end
            throw new SecurityException("the app ended its process (System.exit(" + status + "))");
        }
    }

    /**
     * Plays the system's part for the services the app started: creates one service of the class,
     * hands it each intent started for it and returns it; intents for other classes stay queued.
     */
    public static <T extends Service> T runStartedServices(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<Intent>();
        ServiceController<T> service = null;
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName())) {
                others.add(i);
                continue;
            }
            if (service == null) service = Robolectric.buildService(cls, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        for (Intent other : others) app.startService(other);
        return service == null ? null : service.get();
    }

    /** A copy of the gateway's default data in dir, with a third store app (travel.apk) added. */
    public static File storeData(File dir) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gateway/gateway-data.json")), "UTF-8"));
        data.getJSONArray("apps").put(new JSONObject().put("pkgname", "com.example.travel").put("title", "Travel")
                .put("version", "3.2").put("mtime", 1710000000L).put("comment", "Trip booking.").put("filesize", 2621440)
                .put("file", "travel.apk").put("downloads", 7).put("pubtime", "2024-03-09").put("launchers", new JSONArray()));
        File file = new File(dir, "gateway-data.json");
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        return file;
    }

    /** A small APK (zip) whose entries carry the given packaging time (epoch seconds). */
    public static File apk(File dir, String name, long mtime) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(mtime * 1000);
            zip.putNextEntry(entry);
            zip.write(("manifest of " + name).getBytes("UTF-8"));
            zip.closeEntry();
        }
        return file;
    }

    public void stop() throws Exception {
        gateway.stop();
        // answers still on their way (icon loads, retries) land now, while this run's state is there
        idleUntil(() -> false, 2);
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or the time is over. */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }

    public static <T extends Activity> T build(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity of the given class that the given one started, waiting for it. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> cls, int seconds) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }, seconds);
        return next[0];
    }

    public VpnAddrActivity launch() {
        VpnAddrActivity activity = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** Types the gateway's address and presses connect; returns the login screen it opens. */
    public LoginActivity connect(VpnAddrActivity activity) {
        ((EditText) activity.findViewById(R.id.portal_ip)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.portal_port)).setText(String.valueOf(gateway.getPort()));
        activity.findViewById(R.id.portal_connect_button).performClick();
        Intent next = nextStarted(activity, LoginActivity.class, 30);
        if (next == null) throw new AssertionError("connect opened no screen");
        return build(LoginActivity.class, next);
    }

    /** Types the user and password on the login screen and presses login; returns the main page. */
    public MainPageActivity login(LoginActivity activity, String user, String password) {
        Intent next = loginIntent(activity, user, password);
        ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class, next).create();
        runStartedServices(AppStoreService.class); // the package-event service it starts, before its pages show
        return main.start().postCreate(null).resume().visible().get();
    }

    /** Like login, but returns the intent the login screen started the main page with. */
    public Intent loginIntent(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        Intent next = nextStarted(activity, MainPageActivity.class, 30);
        if (next == null) throw new AssertionError("login opened no main page");
        return next;
    }
}
