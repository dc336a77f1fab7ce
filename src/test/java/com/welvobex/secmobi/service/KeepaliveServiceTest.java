package com.welvobex.secmobi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.VpnAddrActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        return ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs();
    }

    @Test
    public void mainPageSchedulesTheJobWhileItLives() {
        ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class,
                driver.loginIntent(driver.connect(driver.launch()), "alice", "Alice2024")).setup();
        List<JobInfo> jobs = pendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(KeepaliveService.class.getName(), jobs.get(0).getService().getClassName());
        main.pause().stop().destroy();
        assertTrue(pendingJobs().isEmpty());
    }

    @Test
    public void jobRelaunchesTheAppOnlyWhenItIsNotRunning() {
        KeepaliveService service = Robolectric.buildService(KeepaliveService.class).create().get();
        GlobalApp.isRunning = true;
        service.onStartJob(null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        GlobalApp.isRunning = false;
        service.onStartJob(null);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VpnAddrActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("restart", false));
    }
}
