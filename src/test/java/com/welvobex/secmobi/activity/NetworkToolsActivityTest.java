/*
 * Drives the network tools screen that the address screen's menu opens before login. Each test
 * runs it once with no gateway entered, then calls driver.connect on the same address screen and
 * opens a fresh tools screen, so what the tools show depends on that call order. openTools clicks
 * the menu and builds the started tools activity. check then opens the connectivity check from it
 * and waits until no result field still holds an ellipsis before it asserts on the probe rows.
 */
package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.sslvpn.ConnectiveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppDriver;

/** The network tools reached from the address screen's menu, before login. */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolsActivityTest {

    /**
     * The public sites the connectivity check is expected to list; check asserts each one appears
     * in the address column as the visit label, a space, the site and a trailing slash.
     */
    private static final String[] SITES = { "https://www.so.com", "https://www.taobao.com", "https://www.baidu.com", "http://www.qq.com" };

    /**
     * Built fresh in setUp and stopped in tearDown, so every test starts from its own app and
     * gateway.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    @Test
    public void connectivityCheckListsEachProbeWithItsResult() {
        VpnAddrActivity address = driver.launch();
        ConnectiveActivity before = check(openTools(address));
        assertEquals("", text(before, R.id.vpn_address_tv)); // no gateway typed yet: only the public sites
        // With no gateway known, the address probe's row ends with the detect-fail text instead of
        // an address.
        assertTrue(text(before, R.id.iaddress_tv).endsWith(string(R.string.detect_fail)));

        // Connecting fills the address screen's fields, so the next tools screen has a gateway to
        // probe.
        driver.connect(address);
        ConnectiveActivity after = check(openTools(address));
        assertEquals(string(R.string.visit) + " ssl://127.0.0.1:" + driver.gateway.getPort(), text(after, R.id.vpn_address_tv));
        // A reached gateway reports a round-trip time in milliseconds rather than a fail label.
        assertTrue(text(after, R.id.vpn_result_tv).endsWith(" ms"));
        assertTrue(text(after, R.id.iaddress_tv).contains("127.0.0.1"));
    }

    @Test
    public void logUploadReachesTheGatewayAndSharingOffersTheLogFile() {
        VpnAddrActivity address = driver.launch();
        NetworkToolsActivity tools = openTools(address);
        tools.findViewById(R.id.linear_log_upload).performClick(); // no gateway known yet
        // The upload runs off the main thread, so the test idles up to 30 seconds for the toast;
        // String.valueOf stops a missing toast from failing the check before one is shown.
        assertTrue(AppDriver.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("日志上传失败"), 30));

        driver.connect(address);
        NetworkToolsActivity connected = openTools(address);
        connected.findViewById(R.id.linear_log_upload).performClick();
        // Success is seen on the gateway side, where its request log gains the upload line.
        assertTrue(AppDriver.idleUntil(() -> driver.gateway.getLog().toString().contains("log upload from"), 30));

        connected.findViewById(R.id.linear_log_share).performClick();
        // A one-slot array lets the lambda store the intent it found, since a lambda can capture
        // only effectively final locals.
        final Intent[] chooser = new Intent[1];
        assertTrue(AppDriver.idleUntil(() -> (chooser[0] = shadowOf(connected).getNextStartedActivity()) != null, 30));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's stream is the
        // log file served through the app's file provider.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.esg360.vpnclient.fileProvider", log.getAuthority());
        // The file name carries the gateway host, so the shared log is the one written while
        // connected to 127.0.0.1.
        assertTrue(log.getLastPathSegment().startsWith("vpn-android-127.0.0.1-"));
    }

    private static NetworkToolsActivity openTools(VpnAddrActivity address) {
        address.findViewById(R.id.img_menu).performClick();
        // Waits up to 5 seconds for the tools activity to be started; the intent is null if none
        // came, which the next line rejects.
        Intent intent = AppDriver.nextStarted(address, NetworkToolsActivity.class, 5);
        assertNotNull(intent);
        // Defaulting to true makes the assertion fail when the extra is absent, so the flag must
        // be present and false.
        assertFalse(intent.getBooleanExtra("islogin", true));
        return AppDriver.build(NetworkToolsActivity.class, intent);
    }

    /** Opens the connectivity check and waits until every probe has its result. */
    private static ConnectiveActivity check(NetworkToolsActivity tools) {
        tools.findViewById(R.id.linear_chekc_network).performClick();
        ConnectiveActivity check = AppDriver.build(ConnectiveActivity.class, AppDriver.nextStarted(tools, ConnectiveActivity.class, 5));
        // Probes fill their rows asynchronously and show an ellipsis while pending; the wait ends
        // only when none of the three result columns holds one.
        assertTrue(AppDriver.idleUntil(() -> !(text(check, R.id.test_result_tv) + text(check, R.id.vpn_result_tv)
                + text(check, R.id.iaddress_tv)).contains("…"), 30));
        String sites = text(check, R.id.test_address_tv);
        for (String site : SITES) assertTrue(sites, sites.contains(string(R.string.visit) + " " + site + "/"));
        assertEquals(String.join("\n", string(R.string.fail), string(R.string.fail), string(R.string.fail), string(R.string.fail)),
                text(check, R.id.test_result_tv)); // pointed at this machine, where nothing answers on 80 or 443
        return check;
    }

    /**
     * Reads the text of the TextView with that id; a missing view or a view of another type fails
     * with an exception.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
