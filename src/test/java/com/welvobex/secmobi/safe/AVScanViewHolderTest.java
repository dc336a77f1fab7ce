/*
 * Exercises the antivirus panel of the home tab after login. It covers quick scans before and
 * after a virus-database update from the gateway, the uninstall request raised for the flagged
 * package, the return to a safe result once that package is removed, update failure when the
 * gateway is down, and stopping a full scan. setUp resets the static AVScanStatus, binds the scan
 * engine's service, installs one flagged and one harmless package, logs in and opens the panel.
 * The helpers then poll the views through AppDriver.idleUntil.
 */
package com.welvobex.secmobi.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.qihoo.security.services.DeepScanService;
import com.secure.comm.app.SPAppReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppDriver;

/** The antivirus panel of the home tab: quick and full scan, stop, the virus-database update. */
@RunWith(RobolectricTestRunner.class)
public class AVScanViewHolderTest {
    private AppDriver driver;
    private Application app;
    /**
     * The main page after login; every view lookup in the tests goes through it.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        app = RuntimeEnvironment.getApplication();
        // AVScanStatus is static and outlives a single test, so the running flag and virus list
        // are reset first; otherwise a previous test's scan would leak into this one.
        AVScanStatus.running.set(false);
        AVScanStatus.instance().viruses.clear();
        // The update's broadcasts are sent with a permission the app is granted at install.
        shadowOf(app).grantPermissions("com.qihoo.antivirus.update.permission.qvs_sdk");
        // Registered before login so that the panel's bind to the engine finds the service.
        engineInstalled(app);
        install(app, "com.example.fakebank"); // risk class 800 in the gateway's signature list
        install(app, "com.example.notes"); // risk class 1: not a threat
        main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        // The scan button appears only after the home tab is built, so the test waits before
        // clicking it.
        AppDriver.idleUntil(() -> main.findViewById(R.id.avscan_btn_scan) != null, 10);
        main.findViewById(R.id.avscan_btn_scan).performClick(); // opens the panel
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    /** Android binds the engine's service in the app's process; here its binder is handed over. */
    public static void engineInstalled(Application app) {
        // Maps the engine's component to the binder that a freshly created DeepScanService returns
        // from onBind, so bindService for that component receives it directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeepScanService.class),
                Robolectric.buildService(DeepScanService.class).create().get().onBind(null));
    }

    /**
     * Public and static so other tests can reuse it. It registers a minimal PackageInfo with only
     * a package name and an APK path under /data/app in the shadow package manager.
     */
    public static void install(Application app, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private String text(int id) {
        // Reads a TextView of the main page as a plain string.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a scan button, then waits up to the limit of 20 until the running flag is cleared and
     * the result line contains "Result".
     */
    private void scan(int button) {
        main.findViewById(button).performClick();
        assertTrue(AppDriver.idleUntil(() -> !AVScanStatus.running.get() && text(R.id.scan_result).contains("Result"), 20));
    }

    /**
     * Drains the started-activity queue until it finds an ACTION_DELETE intent and returns null
     * once the queue is empty. Skipped intents are consumed, so a second call sees only requests
     * that come later.
     */
    private Intent uninstallRequest() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null && !Intent.ACTION_DELETE.equals(i.getAction())) {
        }
        return i;
    }

    @Test
    public void virusDatabaseUpdateFeedsTheNextQuickScan() {
        // The first scan runs before any signatures are loaded, so it must end with the OK text
        // and raise no uninstall request.
        scan(R.id.scan_quick_linear); // no signatures yet
        assertTrue(text(R.id.scan_result).endsWith(app.getString(R.string.av_ok)));
        assertNull(uninstallRequest());

        main.findViewById(R.id.av_upgrade_linear).performClick();
        // The version label must end with the version the gateway serves.
        assertTrue(AppDriver.idleUntil(() -> text(R.id.av_db_version).endsWith("2026.12.01"), 20));
        assertTrue(ShadowToast.showedToast("已更新到：2026.12.01"));

        // After the update, the scan must report a failure and ask for exactly one uninstall.
        scan(R.id.scan_quick_linear);
        assertTrue(text(R.id.scan_result).endsWith(app.getString(R.string.av_fail)));
        Intent uninstall = uninstallRequest(); // the threat, not the harmless app
        assertEquals(Uri.parse("package:com.example.fakebank"), uninstall.getData());
        // A second drain finds nothing, which confirms that the harmless package was not flagged.
        assertNull(uninstallRequest());

        // the user confirms the uninstall; the system tells the app's package receiver
        new SPAppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.fakebank")));
        // The removal broadcast must set issafe before the next scan can show OK.
        AppDriver.idleUntil(() -> AVScanStatus.instance().issafe, 5);
        main.findViewById(R.id.scan_quick_linear).performClick();
        main.findViewById(R.id.scan_quick_linear).performClick(); // started and stopped: the display is refreshed
        assertTrue(AppDriver.idleUntil(() -> text(R.id.scan_result).endsWith(app.getString(R.string.av_ok)), 10));
    }

    @Test
    public void updateFailsWhenTheGatewayIsDown() throws Exception {
        // The gateway is stopped first, so the update request cannot reach it.
        driver.stop();
        main.findViewById(R.id.av_upgrade_linear).performClick();
        assertTrue(AppDriver.idleUntil(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()), 20));
        // After the failed update, the version label keeps the default text.
        assertEquals(app.getString(R.string.av_version), text(R.id.av_db_version));
    }

    @Test
    public void fullScanCanBeStopped() {
        main.findViewById(R.id.scan_all_linear).performClick();
        // The running flag is set as soon as the click is handled, without waiting.
        assertTrue(AVScanStatus.running.get());
        assertEquals(app.getString(R.string.av_stop_scan), text(R.id.scan_all_status));
        main.findViewById(R.id.scan_all_linear).performClick();
        // A condition that is never true makes idleUntil idle for its whole limit of 2, which
        // gives the stop time to take effect.
        AppDriver.idleUntil(() -> false, 2);
        assertFalse(AVScanStatus.running.get());
        assertEquals(app.getString(R.string.av_scan_all), text(R.id.scan_all_status));
        assertEquals("", AVScanStatus.instance().scantime); // no result from a stopped scan
    }
}
