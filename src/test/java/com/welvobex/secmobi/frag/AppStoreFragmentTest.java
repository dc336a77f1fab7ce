/*
 * Robolectric tests of the app store tab. The gateway's store data from AppDriver.storeData lists
 * three apps, and each row's button text depends on whether the package manager has the app and
 * how its APK time compares with the gateway's. install() puts packages into the shadow package
 * manager with an APK of a given time. loginAndOpenStore then logs in, waits for the static
 * AppStoreFragment.storeList to hold three apps and for the chosen row to show its expected
 * button. Two tests hold background AsyncTasks on a PausedExecutorService to order the list's
 * arrival against the opening of the tab or the gateway's shutdown.
 */
package com.welvobex.secmobi.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.secure.comm.app.SPAppReceiver;
import com.secure.sportal.service.SPIntentService;
import com.welvobex.secmobi.activity.LoginActivity;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.download.UserDownListActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class AppStoreFragmentTest {
    /**
     * Holds the generated APKs and the store data; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppDriver driver;

    @After
    public void tearDown() throws Exception {
        // driver is only created inside each test, so a test that fails before that point leaves
        // it null.
        if (driver != null) driver.stop();
    }

    /** Installs a package as the system would, from an APK with the given packaging time. */
    private void install(String pkg, long mtime) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A new folder per call lets the same package be installed twice with different times, as
        // the update test does when the new version replaces the old one.
        info.applicationInfo.sourceDir = AppDriver.apk(tmp.newFolder(), "base.apk", mtime).getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Logs in, opens the store tab and waits until the row shows the button (the install status is in). */
    private MainPageActivity loginAndOpenStore(String title, String button) throws Exception {
        driver = new AppDriver(AppDriver.storeData(tmp.getRoot()));
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        // storeList is static on the fragment, so it can be awaited before the tab is ever opened;
        // three is the number of apps in the store data.
        assertTrue(AppDriver.idleUntil(() -> AppStoreFragment.storeList != null
                && AppStoreFragment.storeList.getAppstore().size() == 3, 30));
        main.findViewById(R.id.main_btn_tab_appstore).performClick();
        // getChildCount counts only laid-out rows, so waiting for three also means every row is on
        // screen for row() to search.
        assertTrue(AppDriver.idleUntil(() -> ((ListView) main.findViewById(R.id.app_store_view)).getChildCount() == 3
                && button.equals(text(row(main, title), R.id.appstore_btn_text)), 20));
        return main;
    }

    /**
     * Searches the laid-out children for the row whose name text equals title; a row that is not
     * laid out fails the same way as one that does not exist.
     */
    private static View row(MainPageActivity main, String title) {
        ListView list = main.findViewById(R.id.app_store_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.app_store_name)).getText()))
                return list.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storeTabListsTheGatewaysAppsWithInstallStatusAndRedDot() throws Exception {
        install("com.example.corpmail", 1700000000L); // same as the gateway's: current
        install("com.example.notes", 1680000000L);    // older than the gateway's 1690000000: update
        MainPageActivity main = loginAndOpenStore("Notes", "Update");
        // The icon is polled because the drawable becomes a BitmapDrawable only after the
        // gateway's image arrives, which can be after the row is shown.
        assertTrue(AppDriver.idleUntil(() -> ((ImageView) row(main, "Travel").findViewById(R.id.app_store_icon))
                .getDrawable() instanceof BitmapDrawable, 20)); // the gateway's icon
        assertEquals("大小/版本: 5.0M/2.1.0", text(row(main, "Corp Mail"), R.id.app_store_version));
        assertEquals("Downloads: 12", text(row(main, "Corp Mail"), R.id.app_store_description));
        assertEquals("Open", text(row(main, "Corp Mail"), R.id.appstore_btn_text));
        assertEquals("Update", text(row(main, "Notes"), R.id.appstore_btn_text));
        assertEquals("大小/版本: 2.5M/3.2", text(row(main, "Travel"), R.id.app_store_version));
        assertEquals("Download", text(row(main, "Travel"), R.id.appstore_btn_text));
        // The red dot shows because not every app is current here: Notes offers an update and
        // Travel a download.
        assertEquals(View.VISIBLE, main.findViewById(R.id.appstore_red_pot).getVisibility());
    }

    @Test
    public void storeTabOpenedBeforeTheListArrivesShowsItWhenItComes() throws Exception {
        driver = new AppDriver(AppDriver.storeData(tmp.getRoot()));
        LoginActivity login = driver.connect(driver.launch());
        PausedExecutorService held = new PausedExecutorService(); // background tasks wait: no store list yet
        ShadowPausedAsyncTask.overrideExecutor(held);
        MainPageActivity main;
        // The executor override is undone in finally, before held.runAll, so it never leaks into
        // later tasks or other tests even when an assert fails.
        try {
            main = driver.login(login, "alice", "Alice2024");
            // storeList already exists here, but the task that fills it is still held in the
            // paused executor, so opening the tab now shows the empty state.
            assertTrue(AppDriver.idleUntil(() -> AppStoreFragment.storeList != null && held.hasQueuedTasks(), 30));
            main.findViewById(R.id.main_btn_tab_appstore).performClick();
            // A condition that is never true simply idles for the whole limit, letting the tab
            // settle before its views are checked.
            AppDriver.idleUntil(() -> false, 1);
            assertEquals(View.VISIBLE, main.findViewById(R.id.appstore_empty_view).getVisibility());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        // Releasing the held tasks lets the list arrive while the tab is already open; the list
        // view must then replace the empty view without reopening the tab.
        held.runAll();
        assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.app_store_view).getVisibility() == View.VISIBLE
                && ((ListView) main.findViewById(R.id.app_store_view)).getChildCount() == 3, 20));
        assertEquals(View.GONE, main.findViewById(R.id.appstore_empty_view).getVisibility());
        // With no package installed, every row ends on Download once its status is known.
        assertTrue(AppDriver.idleUntil(() -> "Download".equals(text(row(main, "Notes"), R.id.appstore_btn_text)), 5));
    }

    @Test
    public void storeListTheGatewayNoLongerAnswersLeavesTheStoreEmpty() throws Exception {
        driver = new AppDriver(AppDriver.storeData(tmp.getRoot()));
        LoginActivity login = driver.connect(driver.launch());
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        MainPageActivity main;
        try {
            main = driver.login(login, "alice", "Alice2024");
            assertTrue(AppDriver.idleUntil(() -> AppStoreFragment.storeList != null && held.hasQueuedTasks(), 30));
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        driver.stop(); // the gateway is gone before the store list is asked for
        // The held store request now runs against a stopped gateway.
        held.runAll();
        main.findViewById(R.id.main_btn_tab_appstore).performClick();
        AppDriver.idleUntil(() -> false, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.appstore_empty_view).getVisibility());
        // The failed request leaves the static list empty rather than null, and the opened tab
        // shows the empty view.
        assertEquals(0, AppStoreFragment.storeList.getAppstore().size());
    }

    @Test
    public void installedAppOpensAndUninstalls() throws Exception {
        install("com.example.corpmail", 1700000000L);
        install("com.example.notes", 1690000000L);
        install("com.example.travel", 1710000000L);
        MainPageActivity main = loginAndOpenStore("Travel", "Open");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.appstore_red_pot).getVisibility()); // all current

        // The button of an installed, current app starts its launch activity; the test reads the
        // class name from the intent's component.
        row(main, "Corp Mail").findViewById(R.id.appstore_btn_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.corpmail.MainActivity", open.getComponent().getClassName());

        // The row's slider asks the system to uninstall with ACTION_DELETE and a package: URI
        // naming the app.
        row(main, "Corp Mail").findViewById(R.id.appstore_slider).performClick();
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.corpmail", delete.getDataString());
        // the system removes it and tells the app's manifest receiver
        shadowOf(main.getPackageManager()).removePackage("com.example.corpmail");
        // The receiver is called by hand with the broadcast the system would send; the row must
        // then go back to Download and the red dot reappear.
        new SPAppReceiver().onReceive(main.getApplicationContext(),
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.corpmail")));
        assertTrue(AppDriver.idleUntil(() -> "Download".equals(text(row(main, "Corp Mail"), R.id.appstore_btn_text)), 10));
        assertEquals(View.VISIBLE, main.findViewById(R.id.appstore_red_pot).getVisibility());
    }

    @Test
    public void downloadAndUpdateFetchTheApksAndHandTheirInstallToTheSystem() throws Exception {
        // Expected file contents: AppDriver.apk output with the names and times the gateway's
        // versions use, compared with the downloads below.
        byte[] notes = Files.readAllBytes(AppDriver.apk(tmp.getRoot(), "notes.apk", 1690000000L).toPath());
        byte[] travel = Files.readAllBytes(AppDriver.apk(tmp.getRoot(), "travel.apk", 1710000000L).toPath());
        install("com.example.notes", 1680000000L); // outdated
        MainPageActivity main = loginAndOpenStore("Notes", "Update");
        row(main, "Notes").findViewById(R.id.appstore_btn_layout).performClick();
        row(main, "Travel").findViewById(R.id.appstore_btn_layout).performClick();
        // Both rows switch to Downloading at once, before any idling, and both downloads run side
        // by side.
        assertEquals("Downloading", text(row(main, "Notes"), R.id.appstore_btn_text));
        assertEquals("Downloading", text(row(main, "Travel"), R.id.appstore_btn_text));
        // "Downloading" leads to the download list
        row(main, "Notes").findViewById(R.id.appstore_btn_layout).performClick();
        assertEquals(UserDownListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The downloaded files are expected in SecWorldDownloads under external storage.
        File downloads = new File(Environment.getExternalStorageDirectory(), "SecWorldDownloads");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(AppDriver.idleUntil(() -> {
            // Each poll first runs any SPIntentService started since the last poll, then checks
            // both file sizes and that the notification with id 121 carries the completed title.
            AppDriver.runStartedServices(SPIntentService.class);
            Notification last = notifications.getNotification(121);
            return new File(downloads, "travel.apk").length() == travel.length
                    && new File(downloads, "notes.apk").length() == notes.length
                    && last != null && "下载完成".equals(last.extras.getString(Notification.EXTRA_TITLE));
        }, 60));
        // Only Notes is compared byte for byte; Travel is checked by length in the loop above.
        assertTrue(Arrays.equals(notes, Files.readAllBytes(new File(downloads, "notes.apk").toPath())));

        // back on the store the buttons offer the install
        main.findViewById(R.id.main_btn_tab_home).performClick();
        main.findViewById(R.id.main_btn_tab_appstore).performClick();
        AppDriver.idleUntil(() -> false, 1);
        assertEquals("Install", text(row(main, "Travel"), R.id.appstore_btn_text));
        row(main, "Travel").findViewById(R.id.appstore_btn_layout).performClick();
        // Install hands the file to the system installer as a content URI from the app's file
        // provider, with the APK MIME type and a read grant flag so the installer may open it.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.esg360.vpnclient.fileProvider/external/SecWorldDownloads/travel.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals("Install", text(row(main, "Notes"), R.id.appstore_btn_text));
        row(main, "Notes").findViewById(R.id.appstore_btn_layout).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/SecWorldDownloads/notes.apk"));
        // the system replaces the package with the new one and tells the app's manifest receiver
        install("com.example.notes", 1690000000L);
        new SPAppReceiver().onReceive(main.getApplicationContext(),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.notes")));
        assertTrue(AppDriver.idleUntil(() -> "Open".equals(text(row(main, "Notes"), R.id.appstore_btn_text)), 10));
        assertFalse(new File(downloads, "notes.apk").exists()); // the installed download is removed
    }
}
