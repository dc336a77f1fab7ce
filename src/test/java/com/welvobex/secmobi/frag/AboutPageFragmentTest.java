/*
 * Robolectric tests of the entries on the main page's other tab, each run after a login through
 * AppDriver. setUp waits until the service grid, read through ServiceListFragmentTest.tiles, lists
 * Office, so the main page has its data. It then taps the tab and waits for its exit row to exist,
 * and tearDown stops the driver. The tests check that entries start their screens and store
 * settings, that the QR code page encodes this gateway's address, and that the auto-login switch
 * flips the stored login record and back.
 */
package com.welvobex.secmobi.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.NetworkToolsActivity;
import com.welvobex.secmobi.activity.TwoDimensionCodeActivity;
import com.welvobex.secmobi.download.UserDownListActivity;
import com.welvobex.sslvpn.development.activity.RDPLocalSetting;
import com.welvobex.sslvpn.development.activity.VersionActivity;
import com.welvobex.sslvpn.development.services.LoginInfoDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class AboutPageFragmentTest {
    private AppDriver driver;
    private MainPageActivity main;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        // Office in the grid shows that the login has finished and the service list has arrived
        // before the tab is switched; 30 is the limit passed to idleUntil.
        assertTrue(AppDriver.idleUntil(() -> ServiceListFragmentTest.tiles(main).contains("Office"), 30));
        main.findViewById(R.id.main_btn_tab_other).performClick();
        // No assert on this wait: if exit_linear never appears, a test fails later when it clicks
        // that view.
        AppDriver.idleUntil(() -> main.findViewById(R.id.exit_linear) != null, 5);
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    /**
     * Clicks the entry, takes the next intent started for cls within the limit and builds that
     * activity from it, so the caller can look into the opened screen; the assert message names
     * the class when no such intent came.
     */
    private <T extends Activity> T open(int entry, Class<T> cls) {
        main.findViewById(entry).performClick();
        Intent next = AppDriver.nextStarted(main, cls, 5);
        assertNotNull(cls.getSimpleName(), next);
        return AppDriver.build(cls, next);
    }

    @Test
    public void entriesOpenTheirScreens() {
        // The logout row shows the logout label, a space, then the user name in double quotes.
        assertEquals(main.getString(R.string.user_logout) + " \"alice\"",
                ((TextView) main.findViewById(R.id.logout_tv)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.gesture_edit).getVisibility()); // no gesture policy
        // remote-desktop resolution, read when a session starts
        RDPLocalSetting rdp = open(R.id.rdp_setting, RDPLocalSetting.class);
        ((RadioButton) rdp.findViewById(R.id.rdp_res_land)).performClick();
        // The radio click is saved at once in the named shared preferences file under
        // bookmark.resolution, so it can be read back through the main activity's context.
        assertEquals("fitscreen_land", main.getSharedPreferences("com.welvobex.sslvpn_preferences", Context.MODE_PRIVATE)
                .getString("bookmark.resolution", null));
        VersionActivity version = open(R.id.more_about, VersionActivity.class);
        // Only containment is checked, so any version text holding 758 passes.
        assertTrue(((TextView) version.findViewById(R.id.version_text)).getText().toString().contains("758"));
        assertNotNull(open(R.id.setting_linear_rdp_location_setting, UserDownListActivity.class));
        assertNotNull(open(R.id.linear_diagnosis, NetworkToolsActivity.class));
        // exit asks before logging out
        main.findViewById(R.id.exit_linear).performClick();
        // Only the dialog's message is compared; no button is pressed, so the test ends with the
        // question still open.
        assertEquals(main.getString(R.string.is_logout_app),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void qrCodePageShowsThisGatewayForAnotherPhone() throws Exception {
        open(R.id.dimension_code_linear, TwoDimensionCodeActivity.class);
        // The QR page leaves its bitmap in this static field; its pixels go into a ZXing luminance
        // source, binarizer and reader to get back the encoded text.
        Bitmap qr = TwoDimensionCodeActivity.TwoDimensionCodeBtimap;
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The payload is everything after the last v= in the text, e.g. a text ending in v=XYZ
        // gives XYZ, which must Base64-decode to the IP and the gateway's current port.
        String v = text.substring(text.lastIndexOf("v=") + 2);
        assertEquals("ip=127.0.0.1,port=" + driver.gateway.getPort(), new String(Base64.decode(v, Base64.DEFAULT)));
    }

    @Test
    public void autoLoginSwitchIsKeptForThisGateway() {
        LoginInfoDB db = LoginInfoDB.getInstance(main);
        int port = driver.gateway.getPort();
        // The stored record for this host and port (the 1 is a further lookup argument passed as
        // is) holds the auto-connect flag, which the test expects to be 0 or 1.
        int before = db.findByHostAndPort("127.0.0.1", port, 1).get_auto_connect();
        main.findViewById(R.id.setting_linear_autologin).performClick();
        // Each click flips the flag, so 1 - before is the flipped value (0 becomes 1, 1 becomes
        // 0), and the second click must restore the original.
        assertEquals(1 - before, db.findByHostAndPort("127.0.0.1", port, 1).get_auto_connect());
        main.findViewById(R.id.setting_linear_autologin).performClick();
        assertEquals(before, db.findByHostAndPort("127.0.0.1", port, 1).get_auto_connect());
    }
}
