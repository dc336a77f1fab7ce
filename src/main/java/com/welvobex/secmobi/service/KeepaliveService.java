/*
 * Job run by the scheduler that VpnTools sets up. When GlobalApp.isRunning is false, it starts
 * VpnAddrActivity in a new task with the extra restart=true. Returning false from both callbacks
 * tells the system that the work is finished and the job should not be rescheduled.
 */
package com.welvobex.secmobi.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.VpnAddrActivity;

@TargetApi(21)
public class KeepaliveService extends JobService {
    private static final String LOG = "KeepaliveService";

    public KeepaliveService() {

    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(LOG, "onStartJob");

        if(!GlobalApp.isRunning) { 
            Log.e(LOG, "secmobi has been killed, restart it");
            Intent intent = new Intent(KeepaliveService.this.getApplicationContext(), VpnAddrActivity.class);
            intent.putExtra("restart", true);
            // Needed because the activity is started from a service context, not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(LOG, "onStopJob");
        return false;
    }
}
