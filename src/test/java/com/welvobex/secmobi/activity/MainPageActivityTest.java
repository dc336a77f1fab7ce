/*
 * Robolectric tests of the main page's session handling: heartbeat, logout, device binding, a
 * single sign-on link and loading the user's data. Each test logs in through AppDriver and waits
 * for the service tiles. It then changes what sits behind the gateway port, either by stopping the
 * gateway and starting another one on the same port (possibly with edited data) or by binding a
 * plain socket there. Finally it checks the dialogs, finishing state and gateway log that follow.
 * dialogSaying matches dialogs by their exact message.
 */
package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.frag.ServiceListFragmentTest;
import com.welvobex.sslvpn.development.tool.XmlOperate;

import gateway.StandInGateway;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {
    private AppDriver driver;
    /**
     * The gateway started in place of the driver's one, if any; tearDown stops it apart from the
     * driver.
     */
    private StandInGateway restarted;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
        if (restarted != null) restarted.stop();
    }

    /** The gateway restarts on the same port and so forgets every session. */
    private void restartGateway() throws Exception {
        // Reusing the port means the page's next request reaches the new gateway with nothing
        // changed on the client side.
        int port = driver.gateway.getPort();
        driver.gateway.stop();
        restarted = StandInGateway.start(port);
    }

    private boolean servicesShown(MainPageActivity main) {
        return ServiceListFragmentTest.tiles(main).contains("Office");
    }

    private static AlertDialog dialogSaying(String text, int seconds) {
        // Unlike LoginActivityTest.alertShowing, the message must equal the text exactly, and the
        // test fails if no such dialog shows within the given wait.
        final AlertDialog[] found = new AlertDialog[1];
        AppDriver.idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).equals(text)) found[0] = d;
            return found[0] != null;
        }, seconds);
        assertNotNull("no dialog: " + text, found[0]);
        return found[0];
    }

    @Test
    public void heartbeatEndsTheSessionWhenTheGatewayForgetsIt() throws Exception {
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        assertTrue(AppDriver.idleUntil(() -> servicesShown(main), 30));
        // a few heartbeats pass while the session is known
        AppDriver.idleUntil(() -> false, 2);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        restartGateway();
        // The next heartbeat reaches the restarted gateway, and the page shows msg_logout.
        AlertDialog logout = dialogSaying(main.getString(R.string.msg_logout), 20);
        ServiceListFragmentTest.press(logout, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void signOnTunnelServiceOpensTheGatewaysFormWhichTheLogNeverShows() {
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "wendy", "Wendy2024");
        assertTrue(AppDriver.idleUntil(() -> ServiceListFragmentTest.tiles(main).contains("Wiki tunnel"), 30));
        ServiceListFragmentTest.tap(main, "Wiki tunnel", false);
        String sso = ServiceListFragmentTest.nextView(main).getDataString();
        // The link targets safe_submit.php with id=3 and carries a pass parameter.
        assertTrue(sso, sso.contains("/safe_submit.php?id=3&") && sso.contains("&pass="));
        // No log line may contain the link's tail from "&user=" onward.
        for (ShadowLog.LogItem line : ShadowLog.getLogs())
            assertFalse(line.msg, line.msg.contains(sso.substring(sso.indexOf("&user="))));
    }

    @Test
    public void heartbeatAnsweredAfterThePageClosedStartsNoOther() throws Exception {
        Intent next = driver.loginIntent(driver.connect(driver.launch()), "alice", "Alice2024");
        ActivityController<MainPageActivity> page = Robolectric.buildActivity(MainPageActivity.class, next).setup();
        MainPageActivity main = page.get();
        assertTrue(AppDriver.idleUntil(() -> servicesShown(main), 30));
        int port = driver.gateway.getPort();
        driver.gateway.stop();
        // in its place a gateway that takes the next heartbeat and answers it only after the page closed
        final ServerSocket[] bound = new ServerSocket[1];
        assertTrue(AppDriver.idleUntil(() -> { // the port is free once the stopped gateway's accept has ended
            try {
                // Bound to loopback only, with a backlog of 50.
                bound[0] = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
            }
            return bound[0] != null;
        }, 5));
        try (ServerSocket slow = bound[0]) {
            // accept gives up after 100 ms, so each poll returns to idleUntil; the IOException is
            // ignored and the next poll tries again.
            slow.setSoTimeout(100);
            final Socket[] heartbeat = new Socket[1];
            assertTrue(AppDriver.idleUntil(() -> {
                try {
                    Socket link = slow.accept();
                    // The first byte is awaited for at most 1 s.
                    link.setSoTimeout(1000);
                    if (link.getInputStream().read() == 0xFE) heartbeat[0] = link; // a gateway message, not a web request
                    else link.close();
                } catch (IOException e) {
                }
                return heartbeat[0] != null;
            }, 30));
            // The page is destroyed while the heartbeat still waits, and closing the socket
            // afterwards makes it fail only after the page has closed.
            page.pause().stop().destroy();
            heartbeat[0].close();
        }
        AppDriver.idleUntil(() -> false, 2);
        assertFalse(main.handler.hasMessages(2345)); // MSG_HEARTBEAT_START: no next heartbeat
    }

    @Test
    public void logoutAsksFirstThenEndsTheSessionOnTheGateway() {
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        assertTrue(AppDriver.idleUntil(() -> servicesShown(main), 30));
        // Back asks is_logout_app first: the negative button keeps the page, and the positive one
        // finishes it and logs out on the gateway.
        main.onBackPressed();
        ServiceListFragmentTest.press(dialogSaying(main.getString(R.string.is_logout_app), 1), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ServiceListFragmentTest.press(dialogSaying(main.getString(R.string.is_logout_app), 1), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertTrue(AppDriver.idleUntil(() -> driver.gateway.getLog().contains("[gateway] logout of alice"), 10));
    }

    @Test
    public void servicesShowWithoutAHostListOrDesktopGroups() throws Exception {
        // The gateway data file is read relative to the working directory.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gateway/gateway-data.json")), "UTF-8"));
        data.remove("iphosts"); // the user data then has no iphost_list
        data.put("rdp_groups", new JSONArray()); // while alice has remote desktops
        // TemporaryFolder deletes this copy after the test.
        File file = tmp.newFile("gateway-data.json");
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        int port = driver.gateway.getPort();
        driver.gateway.stop();
        // The new gateway serves the edited copy on the old port.
        restarted = StandInGateway.start(port, file);
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        assertTrue(AppDriver.idleUntil(() -> servicesShown(main), 30));
    }

    @Test
    public void deviceIsBoundWhenTheGatewayAsks() {
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "ivan", "Ivan2024");
        // The gateway asks for binding, and the negative button of host_bind_msg leads to the bind
        // logged below.
        AlertDialog bind = dialogSaying(main.getString(R.string.host_bind_msg), 30);
        ServiceListFragmentTest.press(bind, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppDriver.idleUntil(() -> servicesShown(main)
                && driver.gateway.getLog().toString().contains("host bound for ivan"), 30));
    }

    @Test
    public void refusedUserDataShowsTheGatewaysReasonAndLogsOut() throws Exception {
        // The login intent is taken before the restart, so the page opens with a session the new
        // gateway does not know.
        Intent next = driver.loginIntent(driver.connect(driver.launch()), "alice", "Alice2024");
        restartGateway();
        MainPageActivity main = AppDriver.build(MainPageActivity.class, next);
        // The expected reason is read through XmlOperate with this key and must equal the dialog's
        // message exactly.
        String reason = XmlOperate.getXmlData(main, 0x02000404).toString();
        ServiceListFragmentTest.press(dialogSaying(reason, 30), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
