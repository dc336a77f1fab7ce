/*
 * Covers app-wide background pieces. The main page schedules a KeepaliveService job only while it
 * lives, and the job relaunches VpnAddrActivity with a restart flag only when GlobalApp.isRunning
 * is false. VpnExceptionHandler writes an uncaught thread exception and its cause to a file on
 * external storage, and Language.initLocale applies the saved language to resources. Each test
 * uses its own AppDriver, which is stopped afterwards.
 */
package com.welvobex.secmobi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.VpnAddrActivity;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.secmobi.utils.VpnExceptionHandler;
import com.welvobex.sslvpn.development.activity.VersionActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class KeepaliveServiceTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    private static List<JobInfo> pendingJobs() {
        // Lists every job still pending in the application's JobScheduler.
        return ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs();
    }

    @Test
    public void mainPageSchedulesTheJobWhileItLives() {
        // The main page is built from the login intent through an ActivityController, so the test
        // can walk it through pause, stop and destroy.
        ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class,
                driver.loginIntent(driver.connect(driver.launch()), "alice", "Alice2024")).setup();
        List<JobInfo> jobs = pendingJobs();
        // Exactly one pending job must exist, and it must target KeepaliveService.
        assertEquals(1, jobs.size());
        assertEquals(KeepaliveService.class.getName(), jobs.get(0).getService().getClassName());
        main.pause().stop().destroy();
        // Destroying the page must cancel the job.
        assertTrue(pendingJobs().isEmpty());
    }

    @Test
    public void jobRelaunchesTheAppOnlyWhenItIsNotRunning() {
        KeepaliveService service = Robolectric.buildService(KeepaliveService.class).create().get();
        // The static GlobalApp.isRunning flag alone decides whether the job starts anything;
        // onStartJob is called with null job parameters.
        GlobalApp.isRunning = true;
        service.onStartJob(null);
        // While the app is running, no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        GlobalApp.isRunning = false;
        service.onStartJob(null);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VpnAddrActivity.class.getName(), restart.getComponent().getClassName());
        // The relaunch intent carries the boolean extra "restart" set to true.
        assertTrue(restart.getBooleanExtra("restart", false));
    }

    @Test
    public void aCrashOnAnAppThreadIsWrittenToTheLogWithItsCause() throws Exception {
        // The handler writes to external storage, so the storage is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VpnExceptionHandler.getInstance().setDefault(); // as GlobalApp installs it
        Thread crash = new Thread(() -> {
            // The exception is never caught on this thread, so it reaches the default handler
            // together with its IOException cause.
            throw new IllegalStateException("worker failed", new IOException("disk gone"));
        });
        crash.start();
        // The handler runs on the crashing thread before it ends, so after join the file has been
        // written.
        crash.join();
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "vpn_esg_error.txt").toPath()));
        // The log must contain the application id, the message, and the cause's type and message.
        assertTrue(log, log.contains("APPLICATION_ID com.esg360.vpnclient") && log.contains("worker failed")
                && log.contains("IOException: disk gone"));
    }

    @Test
    public void theSavedLanguageGivesItsResources() {
        Context app = RuntimeEnvironment.getApplication();
        // Saves "zh" under language_key in the package's language preferences; commit writes
        // synchronously, so initLocale reads the new value.
        app.getSharedPreferences(app.getPackageName() + ".language_db", Context.MODE_PRIVATE).edit()
                .putString("language_key", "zh").commit();
        Language.initLocale(app); // as GlobalApp does at the start
        // The activity is created after the locale is set, so its resources resolve to the saved
        // language.
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).create().get();
        assertEquals("已审核", screen.getString(R.string.cert_status_pass));
    }
}
