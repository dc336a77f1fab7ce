package com.welvobex.sslvpn.development.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.esg360.vpnclient.R;
import com.secure.comm.app.SPAppReceiver;
import com.welvobex.secmobi.activity.LoginActivity;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.model.AppStoreService;
import com.welvobex.secmobi.safe.AVScanViewHolderTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppDriver;

/** The scan the portal or the login asks for ("antivirus": 1) and what it reports to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class AVScanTaskLiteTest {
    private AppDriver driver;
    private Application app;
    private LoginActivity login;
    private AlertDialog popup;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        app = RuntimeEnvironment.getApplication();
        // the device updated its virus database before: the gateway's list is in the engine's directory
        File db = new File(app.getFileStreamPath("ave"), "signatures.txt");
        db.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/gateway/signatures.txt"), db.toPath());
        AVScanViewHolderTest.engineInstalled(app);
        AVScanViewHolderTest.install(app, "com.example.notes"); // risk class 1: not a threat
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    /** rita's login asks for a scan, which finds the threat and offers its removal. */
    private void threatFoundAtLogin() {
        AVScanViewHolderTest.install(app, "com.example.fakebank");
        login = driver.connect(driver.launch());
        ((EditText) login.findViewById(R.id.login_user)).setText("rita");
        ((EditText) login.findViewById(R.id.login_password)).setText("Rita2024");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_av_quit) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_av_quit).isShown(), 30));
        popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现 1 个威胁", ((ShadowAlertDialog) shadowOf(popup)).getTitle().toString());
        assertEquals(1, ((ListView) popup.findViewById(R.id.listview_av_virus)).getAdapter().getCount());

        popup.findViewById(R.id.btn_av_cleanall).performClick(); // the uninstall screen for the threat
        Intent uninstall = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.fakebank"), uninstall.getData());
    }

    /** Quit the popup: the main page opens and its user-data request carries the scan result. */
    private void quitAndExpectReport(String antivirus) {
        popup.findViewById(R.id.btn_av_quit).performClick();
        Intent next = AppDriver.nextStarted(login, MainPageActivity.class, 30);
        Robolectric.buildActivity(MainPageActivity.class, next).create();
        AppDriver.runStartedServices(AppStoreService.class);
        String line = "[gateway] antivirus " + antivirus + " from rita";
        assertTrue(line, AppDriver.idleUntil(() -> driver.gateway.getLog().contains(line), 30));
    }

    @Test
    public void threatLeftIsReportedToTheGateway() {
        threatFoundAtLogin();
        quitAndExpectReport("1");
    }

    @Test
    public void threatUninstalledDuringTheCleanupCountsAsClean() {
        threatFoundAtLogin();
        // the user confirms the uninstall; the system tells the app's package receiver
        new SPAppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.fakebank")));
        ListView list = popup.findViewById(R.id.listview_av_virus);
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.view_virus_flag).getVisibility());
        quitAndExpectReport("0");
    }

    @Test
    public void portalAsksForTheScanOfACleanDevice() throws Exception {
        driver.stop(); // a gateway whose portal and logins ask every device for a scan
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gateway/gateway-data.json")), "UTF-8"));
        File file = File.createTempFile("gateway-data", ".json");
        Files.write(file.toPath(), data.put("antivirus", 1).toString().getBytes("UTF-8"));
        System.setProperty("standin.gateway.data", file.getPath());
        try {
            driver = new AppDriver();
        } finally {
            System.clearProperty("standin.gateway.data");
            file.delete();
        }
        // nothing found: each scan popup closes by itself and the flow goes on
        driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        assertEquals(2, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.progress_av_scan) != null).count());
        assertTrue(AppDriver.idleUntil(() -> driver.gateway.getLog().contains("[gateway] antivirus 0 from alice"), 30));
    }
}
