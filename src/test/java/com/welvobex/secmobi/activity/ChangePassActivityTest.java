package com.welvobex.secmobi.activity;

import static com.welvobex.secmobi.activity.LoginActivityTest.alertShowing;
import static com.welvobex.secmobi.activity.LoginActivityTest.mainPageOpened;
import static com.welvobex.secmobi.activity.LoginActivityTest.press;
import static com.welvobex.secmobi.activity.LoginActivityTest.type;
import static com.welvobex.secmobi.activity.LoginActivityTest.typeAndLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.model.AppStoreService;
import com.welvobex.sslvpn.development.services.DBHelper;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.services.UpdateManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ChangePassActivityTest {
    private AppDriver driver;

    /**
     * Each test sets driver first, so it is stopped without a null check; clearing
     * standin.gateway.data keeps one test's data file away from the next.
     */
    @After
    public void tearDown() throws Exception {
        driver.stop();
        System.clearProperty("standin.gateway.data");
    }

    /** Logs in as the user and returns the password screen the login opens. */
    private ChangePassActivity loginOpensChangePass(LoginActivity login, String user, String password) {
        typeAndLogin(login, user, password);
        // Waits up to 30 for the login to start ChangePassActivity; a null intent means the login
        // went elsewhere, and the assert fails.
        Intent next = AppDriver.nextStarted(login, ChangePassActivity.class, 30);
        assertNotNull(next);
        return AppDriver.build(ChangePassActivity.class, next);
    }

    /**
     * A null old password skips that field, for the screen that hides it; new and confirm are
     * always typed, then save is clicked.
     */
    private static void submit(ChangePassActivity change, String old, String neu, String confirm) {
        View root = change.getWindow().getDecorView();
        if (old != null) type(root, R.id.old_password, old);
        type(root, R.id.new_password, neu);
        type(root, R.id.confirm_password, confirm);
        change.findViewById(R.id.img_save).performClick();
    }

    @Test
    public void expiredPasswordMustBeChangedBeforeTheLogin() throws Exception {
        driver = new AppDriver();
        LoginActivity login = driver.connect(driver.launch());
        ChangePassActivity change = loginOpensChangePass(login, "erin", "Erin2024");
        // The hint must state the 8-32 range, which the three-character Ab1 below then breaks.
        assertTrue(((TextView) change.findViewById(R.id.passwd_info)).getText().toString().contains("8-32"));
        // The attempts go mismatch, too short, against the gateway policy and finally valid, with
        // each alert checked before the next submit on the same screen.
        submit(change, "Erin2024", "Erin2025x", "Erin2025y");
        assertNotNull(alertShowing(change.getString(R.string.update_password_msg_not_same)));
        submit(change, "Erin2024", "Ab1", "Ab1");
        assertNotNull(alertShowing(change.getString(R.string.update_password_msg_length)));
        submit(change, "Erin2024", "erinerin", "erinerin"); // the gateway's policy wants a digit and a capital
        assertNotNull(alertShowing("The new password does not meet the password policy"));
        submit(change, "Erin2024", "Erin2025x", "Erin2025x");
        assertNotNull(alertShowing(change.getString(R.string.update_password_success)));
        // The negative button on the success alert finishes the screen and leaves the login
        // screen, where the new password is then accepted.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(change.isFinishing());
        typeAndLogin(login, "erin", "Erin2025x");
        assertTrue(mainPageOpened(login));
    }

    @Test
    public void initialPasswordIsReplacedWithoutTheOldOne() throws Exception {
        driver = new AppDriver();
        LoginActivity login = driver.connect(driver.launch());
        ChangePassActivity change = loginOpensChangePass(login, "frank", "Frank2024");
        // Frank's screen hides the old-password row, so submit gets null for it.
        assertEquals(View.GONE, change.findViewById(R.id.layout_oldpasswd).getVisibility());
        submit(change, null, "Frank2025x", "Frank2025x");
        // No alert is checked here: success means the screen finishes itself, polled for up to 20.
        assertTrue(AppDriver.idleUntil(change::isFinishing, 20));
        assertEquals(12376, shadowOf(change).getResultCode());
        typeAndLogin(login, "frank", "Frank2025x");
        assertTrue(mainPageOpened(login));
    }

    @Test
    public void expiringPasswordAsksToChangeOrContinue() throws Exception {
        driver = new AppDriver();
        LoginActivity login = driver.connect(driver.launch());
        typeAndLogin(login, "gina", "Gina2024");
        // The expiry prompt is matched by its literal text, not by a string resource.
        assertNotNull(alertShowing("帐号密码即将过期，是否修改?"));
        press(DialogInterface.BUTTON_NEGATIVE); // carry on with the old one
        assertTrue(mainPageOpened(login));

        // A second launch and connect on the same driver brings the prompt back, and this time it
        // is answered with the positive button.
        login = driver.connect(driver.launch());
        typeAndLogin(login, "gina", "Gina2024");
        assertNotNull(alertShowing("帐号密码即将过期，是否修改?"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent next = AppDriver.nextStarted(login, ChangePassActivity.class, 10);
        ChangePassActivity change = AppDriver.build(ChangePassActivity.class, next);
        submit(change, "Gina2024", "Gina2025x", "Gina2025x");
        assertNotNull(alertShowing(change.getString(R.string.update_password_success)));
        // Checks the gateway log as well, so the change must have reached the gateway and not only
        // been reported by the alert.
        assertTrue(driver.gateway.getLog().toString().contains("password of gina changed"));
    }

    @Test
    public void ownPasswordChangedFromTheMainPageUpdatesTheSavedOne() throws Exception {
        driver = new AppDriver();
        VpnAddrActivity start = driver.launch();
        // Saving the gateway first gives the stored entry that findByField reads at the end.
        start.findViewById(R.id.save_gatway).performClick();
        LoginActivity login = driver.connect(start);
        typeAndLogin(login, "alice", "Alice2024");
        // Only create runs before the service the page started is created by hand; start, resume
        // and visible follow once it exists.
        ActivityController<MainPageActivity> page = Robolectric.buildActivity(MainPageActivity.class,
                AppDriver.nextStarted(login, MainPageActivity.class, 30)).create();
        // Android creates the service the page starts
        Robolectric.buildService(AppStoreService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        MainPageActivity main = page.start().resume().visible().get();
        // Clicking on each poll retries the tab until the change-password row exists, for up to
        // 30.
        AppDriver.idleUntil(() -> { // the "more" tab, once the page has its user data
            main.findViewById(R.id.main_btn_tab_other).performClick();
            return main.findViewById(R.id.setting_linear_change_passwd) != null;
        }, 30);
        main.findViewById(R.id.setting_linear_change_passwd).performClick();
        ChangePassActivity change = AppDriver.build(ChangePassActivity.class,
                AppDriver.nextStarted(main, ChangePassActivity.class, 10));
        assertEquals("alice", ((TextView) change.findViewById(R.id.user_name)).getText().toString());
        // A wrong old password gets the gateway's message, and the positive button clears it so
        // the same screen can submit again.
        submit(change, "Alice2023", "Alice2025x", "Alice2025x");
        assertNotNull(alertShowing("Wrong old password"));
        press(DialogInterface.BUTTON_POSITIVE);
        submit(change, "Alice2024", "Alice2025x", "Alice2025x");
        assertNotNull(alertShowing(change.getString(R.string.update_password_success)));
        assertEquals("Alice2025x", LoginInfoDB.getInstance(change)
                .findByField("127.0.0.1", driver.gateway.getPort(), "Local password", 0, null, 1).getUserpwd());
        // Reads the stored userpwd column directly, then fails on any log line that contains that
        // text; try-with-resources closes the cursor.
        try (Cursor saved = new DBHelper(change).getReadableDatabase().rawQuery("SELECT userpwd FROM loginInfo WHERE servername = ?",
                new String[] { "Local password" })) {
            assertTrue(saved.moveToFirst());
            for (ShadowLog.LogItem line : ShadowLog.getLogs()) // the stored password stays out of the log
                assertFalse(line.msg, line.msg.contains(saved.getString(0)));
        }
        page.pause().stop().destroy();
    }

    @Test
    public void oldGatewayVersionGetsTheBinaryMessage() throws Exception {
        File data = File.createTempFile("gateway-v26", ".json");
        String json = new String(Files.readAllBytes(new File("stubs/gateway/gateway-data.json").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace("\"versionCode\": 758", "\"versionCode\": 26").getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.gateway.data", data.getPath());
        driver = new AppDriver();
        LoginActivity login = driver.connect(driver.launch());
        // sealMask must be true after connecting to the version-26 gateway, and the same change
        // must still end in the success alert.
        assertTrue(UpdateManager.sealMask);
        ChangePassActivity change = loginOpensChangePass(login, "erin", "Erin2024");
        submit(change, "Erin2024", "Erin2025x", "Erin2025x");
        assertNotNull(alertShowing(change.getString(R.string.update_password_success)));
        // Deleted only when every assertion passed, so a failure leaves the temp file behind.
        data.delete();
    }
}
