/*
 * Checks that logging in makes the main page ask the system to activate the app's device
 * administrator. It also checks three outcomes: accepting applies the logged-in user's gateway
 * policy to DevicePolicyManager, refusing shows a tip and logs the user out, and a user whose
 * policy has device management off loses an admin that is already active. Each test drives the app
 * through AppDriver (launch, connect, login) against the gateway and reads the results from the
 * DevicePolicyManager shadow.
 */
package com.welvobex.secmobi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.activity.MainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppDriver;

/** Device administrator and the gateway's device policy (paul's policy: dm on, no camera, complex 8, lock 60 s). */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerControlTest {
    private AppDriver driver;
    /**
     * Looked up again in setUp, so each test reads the shadow of its own Robolectric application.
     */
    private DevicePolicyManager dpm;
    /**
     * The component the app must name in its activation request; adminRequest compares it with the
     * request's EXTRA_DEVICE_ADMIN.
     */
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        Context app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, DeviceManagerReceiver.class);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the driver and its gateway after every test, so the next test starts from a fresh
        // launch.
        driver.stop();
    }

    private MainPageActivity login(String user, String password) {
        // The chain runs launch, then connect on the login screen, then login with the given
        // credentials, and returns the main page that opens.
        return driver.login(driver.connect(driver.launch()), user, password);
    }

    /** The system's "activate device administrator?" screen the main page asks for. */
    private ShadowActivity.IntentForResult adminRequest(MainPageActivity main) {
        // A one-element array lets the lambda below store the last intent it popped, because a
        // lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next started-for-result intent off the queue, so any request that is
        // not ACTION_ADD_DEVICE_ADMIN is consumed and dropped; polling ends at the limit of 20.
        AppDriver.idleUntil(() -> (request[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(request[0].intent.getAction()), 20);
        // This assertion fails when no request came before the limit.
        assertNotNull(request[0]);
        assertEquals(admin, request[0].intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        return request[0];
    }

    @Test
    public void activatedAdminGetsTheUsersPolicies() {
        MainPageActivity main = login("paul", "Paul2024");
        ShadowActivity.IntentForResult request = adminRequest(main);
        // The result code alone does not activate the admin in the shadow, so the test marks it
        // active before the OK result is delivered.
        shadowOf(dpm).setActiveAdmin(admin); // the user activates it
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);

        // Expected policy: camera off, complex password of at least 8 characters with at least 1
        // letter, and a maximum time to lock of 60000 ms, which is 60 s.
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, dpm.getPasswordQuality(admin));
        assertEquals(8, dpm.getPasswordMinimumLength(admin));
        assertEquals(1, dpm.getPasswordMinimumLetters(admin));
        assertEquals(60000, dpm.getMaximumTimeToLock(admin));
    }

    @Test
    public void refusingTheAdminLogsOut() {
        MainPageActivity main = login("paul", "Paul2024");
        // A canceled result stands for the user declining activation.
        shadowOf(main).receiveResult(adminRequest(main).intent, Activity.RESULT_CANCELED, null);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.DeviceStartTip), shadowOf(tip).getMessage().toString());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the tip must finish the main page.
        assertTrue(AppDriver.idleUntil(main::isFinishing, 5));
        // The logout reaches the gateway asynchronously, so the test polls the gateway log with a
        // longer limit than the finish check.
        assertTrue(AppDriver.idleUntil(() -> driver.gateway.getLog().contains("[gateway] logout of paul"), 20));
    }

    @Test
    public void policyOffRemovesTheAdmin() {
        shadowOf(dpm).setActiveAdmin(admin); // still active from an earlier session
        login("alice", "Alice2024");
        // After this login the app itself must deactivate the admin; the test polls because that
        // happens after the login completes.
        assertTrue(AppDriver.idleUntil(() -> !dpm.isAdminActive(admin), 20));
    }
}
