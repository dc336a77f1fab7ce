package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.esg360.vpnclient.R;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welvobex.sslvpn.development.activity.HistoryActivity;
import com.welvobex.sslvpn.development.model.GetPortal;

import gateway.StandInGateway;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class VpnAddrActivityTest {

    /**
     * Each test gets a fresh folder, so every extra gateway has its own data file and any APK
     * beside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppDriver driver;
    /**
     * Extra gateways started through start; tearDown stops each one after the driver.
     */
    private final List<StandInGateway> gateways = new ArrayList<StandInGateway>();

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
        for (StandInGateway gateway : gateways) gateway.stop();
    }

    @Test
    public void launcherShowsTheAddressScreenAfterTheSplash() {
        // Built directly rather than through the driver. Idling the main looper for three seconds
        // lets the delayed work after the splash run before the address fields are checked.
        VpnAddrActivity activity = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.findViewById(R.id.portal_ip).isShown());
        assertTrue(activity.findViewById(R.id.portal_port).isShown());
        assertTrue(activity.findViewById(R.id.portal_connect_button).isShown());
    }

    @Test
    public void startGoesStraightToTheMainPageWhileASessionIsLive() {
        VpnAddrActivity first = driver.launch();
        // Before any login the notification shows the offline text; notificationText reads only
        // the first notification.
        assertEquals(string(R.string.notification_offline), notificationText());
        LoginActivity login = driver.connect(first);
        ((EditText) login.findViewById(R.id.login_user)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("Alice2024");
        login.findViewById(R.id.login_button).performClick();
        // The check comes right after the click, so the connecting text is already set before the
        // main page is started.
        assertEquals(string(R.string.notification_connecting), notificationText());
        // the main page keeps the session in the app
        ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class,
                AppDriver.nextStarted(login, MainPageActivity.class, 30)).create();

        // A second launch while the main page exists skips the address screen: it starts the main
        // page and finishes itself.
        VpnAddrActivity again = driver.launch();
        assertNotNull(AppDriver.nextStarted(again, MainPageActivity.class, 5));
        assertTrue(again.isFinishing());
        main.destroy();
    }

    @Test
    public void connectOpensLoginWithThePortalsAuthServers() {
        VpnAddrActivity activity = driver.launch();
        // A numeric address and a host name must both reach the same gateway; each pass checks
        // that the login intent carries the typed host unchanged.
        for (String host : new String[] { "127.0.0.1", "localhost" }) {
            connect(activity, host, port(driver.gateway));
            Intent login = AppDriver.nextStarted(activity, LoginActivity.class, 30);
            assertNotNull(host, login);
            assertEquals(host, login.getStringExtra("host"));
            // The portal object crosses to login as a Serializable extra, and the stub gateway's
            // data lists nine auth servers.
            assertEquals(9, ((GetPortal) login.getSerializableExtra("portal")).getAuthsvr_count());
            assertNotNull(AppDriver.build(LoginActivity.class, login));
        }
        // The version file was fetched with a 200 status, so the version check runs before login.
        assertTrue(driver.gateway.getLog().toString().contains("sslvpn-version.xml -> 200"));
    }

    @Test
    public void connectRefusesEmptyOrBadFieldsAndReportsAnUnreachableGateway() throws Exception {
        VpnAddrActivity activity = driver.launch();
        // Validation cases in order: a port containing a letter, an empty port, and 123456, which
        // is above the 65535 port limit. The empty field gets its own message; the other two get
        // the address-format one.
        connect(activity, "127.0.0.1", "80a");
        assertEquals(string(R.string.portal_ip_msg), dialogMessage());
        connect(activity, "127.0.0.1", "");
        assertEquals(string(R.string.addrs_null), dialogMessage());
        connect(activity, "127.0.0.1", "123456");
        assertEquals(string(R.string.portal_ip_msg), dialogMessage());
        // A port that was just free has no listener, so the request fails and the connect-error
        // dialog appears after the attempt.
        connect(activity, "127.0.0.1", String.valueOf(freePort()));
        assertTrue(AppDriver.idleUntil(() -> string(R.string.connect_err).equals(dialogMessage()), 30));
    }

    @Test
    public void gatewayRefusalsShowTheirMessageAndOfferLogUpload() throws Exception {
        // Setting portal_result to this code in the stub data makes the gateway refuse; the
        // expected message is whatever XmlOperate.getXmlData maps the code to.
        JSONObject refusing = data().put("portal_result", 0x02000405);
        StandInGateway refuser = start(refusing, tmp.newFolder());
        VpnAddrActivity activity = driver.launch();
        connect(activity, "127.0.0.1", port(refuser));
        assertTrue(AppDriver.idleUntil(() -> XmlOperate.getXmlData(activity, 0x02000405).toString().equals(dialogMessage()), 30));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal dialog's negative button offers log upload, and clicking it sends the log to
        // the refusing gateway.
        assertEquals(string(R.string.log_upload), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppDriver.idleUntil(() -> refuser.getLog().toString().contains("log upload from"), 30));

        // An empty auth_servers array is a separate refusal with the server-list-empty message.
        StandInGateway empty = start(data().put("auth_servers", new JSONArray()), tmp.newFolder());
        connect(activity, "127.0.0.1", port(empty));
        assertTrue(AppDriver.idleUntil(() -> string(R.string.server_list_null).equals(dialogMessage()), 30));
    }

    @Test
    public void aNewerOptionalVersionAsksFirstAndLaterGoesOnToLogin() throws Exception {
        // newerVersion raises the stub's client version, so the app finds a newer version and asks
        // about it.
        StandInGateway newer = start(newerVersion(), tmp.newFolder());
        VpnAddrActivity activity = driver.launch();
        connect(activity, "127.0.0.1", port(newer));
        AlertDialog ask = awaitUpgradeQuestion();
        // The positive button skips the upgrade and goes on to login; the download test uses the
        // negative one instead.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(AppDriver.nextStarted(activity, LoginActivity.class, 30));
    }

    @Test
    public void upgradeDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        // Mounted external storage and the write permission are needed for the app to save the
        // download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = tmp.newFolder();
        StandInGateway newer = start(newerVersion(), dir);
        // The process-wide TLS factory and host verifier are captured before any request, so the
        // end can check by identity that neither was replaced.
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
        VpnAddrActivity activity = driver.launch();

        connect(activity, "127.0.0.1", port(newer));
        awaitUpgradeQuestion().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // On the first pass there is no APK in the gateway folder, so the download fails and the
        // expected error dialog shows.
        assertTrue("no APK on the gateway", AppDriver.idleUntil(() -> dialogMessage().contains("服务器版本异常"), 30));

        // 50000 bytes in a repeating pattern, where byte i is i*7 cut to 8 bits (i = 40 gives 280,
        // stored as 24), so a byte-for-byte compare catches truncation or mixed-up data.
        byte[] apk = new byte[50000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 7);
        // Written next to the data file, which is where the gateway serves it from.
        Files.write(new File(dir, "Security.apk").toPath(), apk);
        connect(activity, "127.0.0.1", port(newer));
        awaitUpgradeQuestion().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        final Intent[] install = new Intent[1];
        // Other activities may be started first, so each one is taken off the queue and only an
        // install-package intent ends the wait.
        assertTrue(AppDriver.idleUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction())) install[0] = next;
            return install[0] != null;
        }, 30));
        assertEquals("com.esg360.vpnclient.fileProvider", install[0].getData().getAuthority());
        // The app saves the download under updateApkFile in external storage, and its bytes must
        // match what the gateway served.
        File saved = new File(Environment.getExternalStorageDirectory(), "updateApkFile/Security.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The screen finishes itself once the installer is started.
        assertTrue(activity.isFinishing());
        // the version check and the download leave the process's certificate and host checks as they were
        assertSame(tls, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void aSavedGatewayIsListedPickedAndAutoConnectedAndLoggedInAtTheNextStart() {
        VpnAddrActivity first = driver.launch();
        // Ticking both boxes before connecting stores the gateway and marks it for auto-connect at
        // the next launch.
        first.findViewById(R.id.save_gatway).performClick();
        first.findViewById(R.id.auto_connect_vpn).performClick();
        LoginActivity login = driver.connect(first);
        ((EditText) login.findViewById(R.id.login_user)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("Alice2024");
        login.findViewById(R.id.login_button).performClick();
        assertNotNull(AppDriver.nextStarted(login, MainPageActivity.class, 30));

        VpnAddrActivity second = driver.launch();
        // Nothing is typed at the second launch; the saved gateway alone starts login.
        Intent reconnected = AppDriver.nextStarted(second, LoginActivity.class, 30);
        assertNotNull("auto-connect", reconnected);
        AppDriver.build(LoginActivity.class, reconnected);
        // the login screen logs in again with the saved password (alice's first session is still open)
        assertTrue("auto-login", AppDriver.idleUntil(() -> driver.gateway.getLog().toString().contains("already online"), 30));
        ListView inline = second.findViewById(R.id.list_history_vpnaddr);
        assertEquals(3, inline.getCount()); // header, the gateway, footer
        setFields(second, "", "");
        inline.performItemClick(null, 0, 0); // the header and footer strips are no entries
        inline.performItemClick(null, 2, 2);
        assertFields(second, "", "");
        // Row 1 is the saved entry, and picking it fills both fields with its host and port.
        inline.performItemClick(null, 1, 1);
        assertFields(second, "127.0.0.1", port(driver.gateway));

        setFields(second, "", "");
        // The select button opens the full history list, which has no header or footer, so its
        // only row is position 0.
        second.findViewById(R.id.btn_select).performClick();
        Intent request = AppDriver.nextStarted(second, HistoryActivity.class, 5);
        HistoryActivity history = AppDriver.build(HistoryActivity.class, request);
        ListView list = history.findViewById(R.id.history_list);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        // Robolectric does not pass results back on its own, so the history's result code and
        // intent are delivered to the address screen by hand.
        shadowOf(second).receiveResult(request, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertFields(second, "127.0.0.1", port(driver.gateway));
    }

    @Test
    public void thePortalsAliasesAreSavedAndAnAliasConnectsToItsGateway() throws Exception {
        // A second gateway serves an alias that points at the driver's gateway, so connecting
        // through the alias shows the client looked it up rather than reusing the typed address.
        JSONObject alias = new JSONObject().put("vpninfo_ip", "127.0.0.1:" + port(driver.gateway)).put("vpninfo_name", "office");
        StandInGateway naming = start(data().put("vpninfo_list", new JSONArray().put(alias)), tmp.newFolder());
        VpnAddrActivity first = driver.launch();
        connect(first, "127.0.0.1", port(naming)); // the save box stays unchecked: only the alias is kept
        assertNotNull(AppDriver.nextStarted(first, LoginActivity.class, 30));
        // The condition never holds, so the call only gives pending work one second before the
        // next launch; its result is ignored.
        AppDriver.idleUntil(() -> false, 1);

        VpnAddrActivity second = driver.launch();
        ListView inline = second.findViewById(R.id.list_history_vpnaddr);
        assertEquals(3, inline.getCount());
        // The list shows the alias as host@name.
        assertEquals("127.0.0.1@office", ((HashMap<?, ?>) inline.getItemAtPosition(1)).get("ip"));
        inline.performItemClick(null, 1, 1);
        // Picking it puts the alias name in the host field, not the address.
        assertFields(second, "office", port(driver.gateway));
        second.findViewById(R.id.portal_connect_button).performClick();
        assertNotNull(AppDriver.nextStarted(second, LoginActivity.class, 30));
        // Connecting by alias records the host@name pair in GlobalApp.alias_ip.
        assertEquals("127.0.0.1@office", GlobalApp.alias_ip);
        assertTrue(driver.gateway.getLog().toString().contains("sslvpn-version.xml"));

        // An unknown alias fails the same way as an unreachable address, with the connect-error
        // dialog.
        connect(second, "lab", port(driver.gateway)); // no such alias
        assertTrue(AppDriver.idleUntil(() -> string(R.string.connect_err).equals(dialogMessage()), 30));
    }

    @Test
    public void aScannedGatewayCodeFillsTheFieldsAndConnects() throws Exception {
        VpnAddrActivity activity = driver.launch();
        // The scanner needs the camera permission to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String address = "ip=127.0.0.1,port=" + port(driver.gateway);
        while (address.length() % 3 != 0) address += ","; // no Base64 padding: "v=" stays the last one
        scan(activity, "https://gateway.example/mobile?v=" + Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8)));
        assertNotNull(AppDriver.nextStarted(activity, LoginActivity.class, 30));
        // The decoded host fills the address field before login starts.
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.portal_ip)).getText().toString().trim());

        scan(activity, "https://gateway.example/mobile");
        // A code with no v parameter gets the toast and no login.
        assertEquals("二维码内容不含地址信息", ShadowToast.getTextOfLatestToast());
        // an address without its port, and a code that is not Base64, say the same
        String noPort = Base64.getEncoder().encodeToString("ip=127.0.0.1".getBytes(StandardCharsets.UTF_8));
        for (String code : new String[] { noPort, "@@@@" }) {
            // Counting toasts shows that each bad code raised a new toast, so the check does not
            // pass on an earlier one seen again.
            int toasts = ShadowToast.shownToastCount();
            scan(activity, "https://gateway.example/mobile?v=" + code);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("二维码内容不含地址信息", ShadowToast.getTextOfLatestToast());
        }
    }

    private void scan(VpnAddrActivity activity, String text) throws Exception {
        // Encodes the text as a 300x300 QR matrix and draws it black on white into a PNG in the
        // app's external files folder, where the test expects the capture activity to read it.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ImageIO.write(image, "png", new File(activity.getExternalFilesDir(null), "qrcode.png"));
        activity.findViewById(R.id.qrcode_image).performClick();
        Intent request = AppDriver.nextStarted(activity, CaptureActivity.class, 5);
        CaptureActivity capture = AppDriver.build(CaptureActivity.class, request);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The capture result is delivered back by hand, as with the history list.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    }

    private AlertDialog awaitUpgradeQuestion() {
        // The upgrade question is recognised by its message text, then checked by its title.
        assertTrue(AppDriver.idleUntil(() -> "A new client version is available.".equals(dialogMessage()), 30));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.upgrade_dialog_title), shadowOf(ask).getTitle().toString());
        return ask;
    }

    private static void connect(VpnAddrActivity activity, String host, String port) {
        setFields(activity, host, port);
        activity.findViewById(R.id.portal_connect_button).performClick();
    }

    private static void setFields(VpnAddrActivity activity, String host, String port) {
        ((EditText) activity.findViewById(R.id.portal_ip)).setText(host);
        ((EditText) activity.findViewById(R.id.portal_port)).setText(port);
    }

    private static void assertFields(VpnAddrActivity activity, String host, String port) {
        assertEquals(host, ((EditText) activity.findViewById(R.id.portal_ip)).getText().toString());
        assertEquals(port, ((EditText) activity.findViewById(R.id.portal_port)).getText().toString());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog exists or the latest one is closed, so polls can
        // compare strings without null checks.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Null when nothing has been posted; otherwise the text of the first notification.
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String port(StandInGateway gateway) {
        return String.valueOf(gateway.getPort());
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static JSONObject data() throws Exception {
        // Reads a fresh copy of the stub gateway data from the working directory on each call, so
        // edits made in one test never reach another.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gateway/gateway-data.json")), StandardCharsets.UTF_8));
    }

    private static JSONObject newerVersion() throws Exception {
        JSONObject data = data();
        // Only the client version fields change; the rest of the stub data stays as it is.
        data.getJSONObject("client_version").put("versionCode", 759).put("versionName", "000759");
        return data;
    }

    /** A gateway whose data file (and any APK beside it) is in the given folder. */
    private StandInGateway start(JSONObject data, File dir) throws Exception {
        File file = new File(dir, "gateway-data.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Started with port 0; the tests learn its port only through getPort.
        StandInGateway gateway = StandInGateway.start(0, file);
        // Recorded so that tearDown stops it even when the test fails.
        gateways.add(gateway);
        return gateway;
    }
}
