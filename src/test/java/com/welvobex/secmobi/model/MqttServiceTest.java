package com.welvobex.secmobi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.esg360.vpnclient.R;
import com.secure.comm.utils.SPDeviceUtil;
import com.welvobex.secmobi.activity.VpnAddrActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppDriver;

/**
 * Remote commands: the gateway publishes a command on the device's MQTT topic (Debian's mosquitto
 * broker on 127.0.0.1:1883, reached through the gateway's port), the native client hands it to
 * DMJni.JavaCallback and MqttService acts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {
    private AppDriver driver;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Robolectric makes System.loadLibrary a no-op; load the library into the app's class
        // loader as Android's loader would (java.library.path: target/native, see the pom).
        Runtime.getRuntime().loadLibrary("deviceManager");
        driver = new AppDriver();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        MqttService.setStatus(app, MqttService.STATUS_STOP); // the worker leaves its loop
        Thread.sleep(2500);
        driver.stop();
    }

    /** Starts the service the way Android would from the intent the app sent; waits until it listens. */
    private void runService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !MqttService.class.getName().equals(intent.getComponent().getClassName())) {
        }
        assertNotNull("nothing started MqttService", intent);
        Robolectric.buildService(MqttService.class, intent).create().startCommand(0, 1);
        assertTrue(AppDriver.idleUntil(() -> app.getSharedPreferences("mqttDB", Context.MODE_PRIVATE)
                .getInt("Status", 0) == MqttService.STATUS_LOOP, 15));
    }

    /** Connects with "save gateway" ticked: the service reads the saved gateway. */
    private void connect(VpnAddrActivity addr) {
        ((CheckBox) addr.findViewById(R.id.save_gatway)).setChecked(true);
        driver.connect(addr);
    }

    private void command(int action, int toast) throws Exception {
        ShadowToast.reset();
        driver.gateway.deviceCommand(SPDeviceUtil.getDeviceInfo(app).get("devid"), action);
        String text = app.getString(toast);
        assertTrue("no toast " + text, AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    @Test
    public void gatewayCommandsReachTheDevice() throws Exception {
        connect(driver.launch()); // the login screen starts the MQTT service
        runService();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceManagerReceiver.class);

        command(1, R.string.mqtt_eraseWorkspace);
        command(4, R.string.mqtt_dm_disable); // no device administrator: no factory reset
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());

        shadowOf(dpm).setActiveAdmin(admin);
        command(4, R.string.mqtt_recovery);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        command(2, R.string.mqtt_removeDM);
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void exitArmsTheRestartAlarmAndTheRestartCancelsIt() throws Exception {
        connect(driver.launch());
        runService();
        // what VpnAddrActivity.onDestroy does before the process exits (System.exit)
        MqttService.stop(app, true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        Thread.sleep(2500); // the worker leaves its loop after its 2 s pause

        alarms.fireAlarm(alarm); // AlarmReceiver asks for the service again
        runService();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void exitDuringTheStartRequestEndsTheWorkerAndKeepsTheAlarm() throws Exception {
        connect(driver.launch());
        Robolectric.buildService(MqttService.class).create().startCommand(0, 1);
        MqttService.stop(app, true); // while the worker still waits for its START request
        Thread.sleep(2500);
        assertEquals(MqttService.STATUS_STOP, app.getSharedPreferences("mqttDB", Context.MODE_PRIVATE).getInt("Status", 0));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
