/*
 * Robolectric tests of the login screen against the gateway that AppDriver runs: one test for each
 * authentication method, plus failure and session paths. Each test launches the address screen,
 * connects to reach LoginActivity, drives its views and dialogs, and polls the main looper through
 * AppDriver.idleUntil until a dialog, a started activity or a gateway log line appears. When the
 * flow leaves the login screen for another activity (method list, certificate file picker, token
 * app, kit screen), the test builds that activity from the started intent, acts on it, and passes
 * its result back with receiveResult, as the platform would on return. Helpers read the newest
 * alert, press its buttons and pull one-time codes out of the gateway log.
 */
package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bjca.BjcaActivity;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.secure.comm.net.SPHttpClient;
import com.secure.sportal.gateway.GatewayLink;
import com.secure.sportal.sdk.SPSecIDActivity;
import com.welvobex.sslvpn.development.action.ApplyUserCert;
import com.welvobex.sslvpn.development.activity.ApplyCertActivity;
import com.welvobex.sslvpn.development.model.UserCertApplyInfo;
import com.welvobex.sslvpn.development.services.CertsDB;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A new AppDriver for each test, stopped in tearDown.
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

    /**
     * The id is looked up from the root view, so any view of the window can serve as screen; an id
     * that is not an EditText throws ClassCastException.
     */
    static void type(View screen, int id, String text) {
        ((EditText) screen.getRootView().findViewById(id)).setText(text);
    }

    /** The message of the newest dialog once it shows the given text (null if none does in time). */
    static String alertShowing(String text) {
        // The one-element array lets the lambda keep the last message it saw. The method returns
        // that message only if it contains the text, so another message, or no dialog within the
        // wait, gives null.
        final String[] seen = new String[1];
        AppDriver.idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d == null || !d.isShowing()) return false;
            seen[0] = String.valueOf(shadowOf(d).getMessage());
            return seen[0].contains(text);
        }, 20);
        return seen[0] != null && seen[0].contains(text) ? seen[0] : null;
    }

    static void press(int button) {
        // Idling the main looper after the click runs the button's handler and anything it posts
        // before the test goes on; if no dialog was ever shown, this throws NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The code the gateway last "sent" to that user by SMS or mail (its log), waiting for it. */
    String sentCode(String user) {
        // Every poll scans the whole log, so when several lines match, the last one wins, which is
        // the newest code; null comes back if none appears. Only exactly six digits after "code
        // for <user> to …: " count, so a line ending ": 482913" gives "482913".
        final String[] code = new String[1];
        AppDriver.idleUntil(() -> {
            Pattern p = Pattern.compile("code for " + user + " to .*: (\\d{6})");
            for (String line : driver.gateway.getLog()) {
                Matcher m = p.matcher(line);
                if (m.find()) code[0] = m.group(1);
            }
            return code[0] != null;
        }, 20);
        return code[0];
    }

    void clickLogin(LoginActivity login) {
        login.findViewById(R.id.login_button).performClick();
    }

    /** Types user and password (switching from the QR view to the password form first) and presses login. */
    static void typeAndLogin(LoginActivity login, String user, String password) {
        // A hidden login button means the QR view is up, and qr_switch flips to the password form.
        if (!login.findViewById(R.id.login_button).isShown()) login.findViewById(R.id.qr_switch).performClick();
        type(login.getWindow().getDecorView(), R.id.login_user, user);
        type(login.getWindow().getDecorView(), R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Picks the authentication method of that name in the inline list (below its header row). */
    static void choose(LoginActivity login, String name) {
        // Items are matched through their toString, so the first item whose text contains
        // "login_auth_name=<name>" is chosen, and null items such as a header are skipped. The
        // position is passed as both position and id, and no match throws AssertionError.
        ListView list = login.findViewById(R.id.list_login_type);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && item.toString().contains("login_auth_name=" + name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no method " + name);
    }

    static String text(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    static boolean shown(LoginActivity login, int id) {
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean mainPageOpened(LoginActivity login) {
        // Waits up to 30 for the login screen to start MainPageActivity; a null intent means it
        // never did.
        return AppDriver.nextStarted(login, MainPageActivity.class, 30) != null;
    }

    @Test
    public void passwordLoginOpensTheMainPage() {
        LoginActivity login = driver.connect(driver.launch());
        typeAndLogin(login, "alice", "Alice2024");
        // The user field is still on screen just after the click, before the main page has been
        // started.
        assertTrue(login.findViewById(R.id.login_user).isShown());
        assertFalse(login.findViewById(R.id.save_pasword).isShown()); // the address screen's boxes are the ones saved
        assertTrue(mainPageOpened(login));
    }

    @Test
    public void choosingAMethodShowsItsFieldsAndTheSavedUser() throws Exception {
        VpnAddrActivity start = driver.launch();
        start.findViewById(R.id.save_gatway).performClick(); // keeps the gateway and the password
        LoginActivity login = driver.connect(start);
        ListView methods = login.findViewById(R.id.list_login_type);
        int last = methods.getAdapter().getCount() - 1; // the header and footer rows hold no method
        // Clicking the header row and then the footer row must leave the screen able to pick a
        // method next.
        methods.performItemClick(methods.getAdapter().getView(0, null, methods), 0, 0);
        methods.performItemClick(methods.getAdapter().getView(last, null, methods), last, last);
        choose(login, "Certificate");
        assertTrue(shown(login, R.id.linear_cert_path));
        assertFalse(shown(login, R.id.linear_user));
        login.findViewById(R.id.btn_select_login_auth).performClick(); // the same list on its own screen
        Intent pick = AppDriver.nextStarted(login, com.welvobex.sslvpn.development.activity.HistoryActivity.class, 5);
        com.welvobex.sslvpn.development.activity.HistoryActivity history =
                AppDriver.build(com.welvobex.sslvpn.development.activity.HistoryActivity.class, pick);
        ListView list = history.findViewById(R.id.history_list);
        ListView inline = login.findViewById(R.id.list_login_type); // every method of the portal, as inline
        // The separate method list has exactly two rows fewer than the inline one, that is,
        // without its header and footer.
        assertEquals(inline.getAdapter().getCount() - 2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // Local
        // Hands the list screen's result back to the login screen as if it had returned.
        shadowOf(login).receiveResult(pick, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        // Choosing Local swaps the certificate path row for the user row.
        assertTrue(shown(login, R.id.linear_user));
        assertFalse(shown(login, R.id.linear_cert_path));
        typeAndLogin(login, "alice", "Alice2024");
        assertTrue(mainPageOpened(login));

        AppDriver.freshProcess(); // the next start fills in what the last login saved
        login = driver.connect(driver.launch());
        assertEquals("alice", text(login, R.id.login_user));
        assertEquals("Alice2024", text(login, R.id.login_password));
        // Switching to another method empties the user field that the start filled in.
        choose(login, "Directory");
        assertEquals("", text(login, R.id.login_user));
    }

    /** A certificate the gateway issues to the user through its apply and download messages, as a PKCS#12 file. */
    File issuedCertificate(String user, String password, File file) throws Exception {
        // Every other string field of the apply form is set to empty through its setter by
        // reflection, and a missing setter throws NoSuchMethodException. Then name, password and a
        // 30-day term are set.
        UserCertApplyInfo apply = new UserCertApplyInfo();
        for (String field : new String[] { "Countries", "Provinces", "City", "Company", "Department", "Email", "Data" })
            UserCertApplyInfo.class.getMethod("set" + field, String.class).invoke(apply, "");
        apply.setName(user);
        apply.setPasswd(password);
        apply.setDays(30);
        // The apply message goes over a gateway socket, and the returned info carries the license
        // number that the download URL passes as sn.
        apply = new ApplyUserCert().userCertApply(GatewayLink.createSocket("127.0.0.1", driver.gateway.getPort()), apply);
        HttpURLConnection c = SPHttpClient.open("https://127.0.0.1:" + driver.gateway.getPort() + "/d.php?sn=" + apply.getCertLicense());
        // The response body is written over any file already at that path.
        Files.copy(c.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** The SecID token app is on the device. */
    static void installTokenApp() {
        // Only a package name is registered with the shadow package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.esg360.id";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Answers the token app's first-use dialog with the account and hands its result back to the login screen. */
    static void tokenApp(LoginActivity login, String user, String secret, boolean approveQr) {
        // Takes the intent the login screen started last, so call this right after the action that
        // opens the token app.
        Intent call = shadowOf(login).getNextStartedActivity();
        SPSecIDActivity app = AppDriver.build(SPSecIDActivity.class, call);
        // The first-use dialog's view is a LinearLayout whose first two children are the account
        // and secret fields.
        LinearLayout account = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) account.getChildAt(0)).setText(user);
        ((EditText) account.getChildAt(1)).setText(secret);
        press(DialogInterface.BUTTON_POSITIVE);
        // In the QR flow, a second dialog names the user, and its positive button approves the
        // login.
        if (approveQr) {
            assertNotNull(alertShowing(user));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // The result is read only after the token activity has finished.
        AppDriver.idleUntil(app::isFinishing, 20);
        shadowOf(login).receiveResult(call, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
    }

    @Test
    public void certificateLoginWithAFileFromStorage() throws Exception {
        // Marks external storage as mounted so the certificate can be written there and listed by
        // the file picker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        issuedCertificate("grace", "GraceCert1", new File(Environment.getExternalStorageDirectory(), "grace.p12"));
        LoginActivity login = driver.connect(driver.launch());
        choose(login, "Certificate");
        login.findViewById(R.id.login_cert_path).performClick();
        Intent pick = AppDriver.nextStarted(login, ApplyCertActivity.class, 5);
        ApplyCertActivity files = AppDriver.build(ApplyCertActivity.class, pick);
        ListView list = files.findViewById(R.id.cert_sdcard_listview);
        // Waits for the picker to set its adapter and fill it with at least one file.
        AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(login).receiveResult(pick, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        String path = text(login, R.id.login_cert_path);
        assertTrue(path.endsWith("grace.p12"));

        // The path field now holds the picked file.
        clickLogin(login); // asks the certificate's password
        EditText pass = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.cert_passwd);
        pass.setText("not-it");
        // In this password dialog the negative button is the one that submits.
        press(DialogInterface.BUTTON_NEGATIVE);
        // A wrong certificate password brings up the screen's error message.
        assertNotNull(alertShowing("证书或密码错误"));
        press(DialogInterface.BUTTON_POSITIVE); // close
        clickLogin(login);
        pass = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.cert_passwd);
        pass.setText("GraceCert1");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mainPageOpened(login));
        // The password that worked is stored in CertsDB under the certificate's file path.
        assertEquals("GraceCert1", new CertsDB(login).findByFilename(path).getPassword());
    }

    @Test
    public void tokenFromTheSecIdAppAfterThePassword() {
        installTokenApp();
        LoginActivity login = driver.connect(driver.launch());
        choose(login, "SecID");
        type(login.getWindow().getDecorView(), R.id.login_user, "tom");
        type(login.getWindow().getDecorView(), R.id.login_password, "Tom2024x");
        // This button calls the token app, whose code is appended to the typed password, as the
        // next check shows.
        login.findViewById(R.id.secid_pass_img).performClick();
        // An account secret the gateway does not accept yields a code that fails the login.
        tokenApp(login, "tom", "not-toms-secret", false);
        // For example, "Tom2024x" followed by six digits such as "Tom2024x123456".
        assertTrue(text(login, R.id.login_password).matches("Tom2024x\\d{6}"));
        clickLogin(login);
        assertNotNull(alertShowing("Wrong user name or password"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Puts back the bare password, since the previous token code was appended to it.
        type(login.getWindow().getDecorView(), R.id.login_password, "Tom2024x");
        // The "secid" preferences are emptied before the token app is asked a second time, now
        // with the right secret.
        login.getSharedPreferences("secid", 0).edit().clear().commit();
        login.findViewById(R.id.secid_pass_img).performClick();
        tokenApp(login, "tom", "tom-token-secret", false);
        clickLogin(login);
        assertTrue(mainPageOpened(login));
    }

    @Test
    public void qrLoginApprovedInTheSecIdApp() {
        installTokenApp();
        LoginActivity login = driver.connect(driver.launch());
        choose(login, "QR");
        // The QR method shows the bottom view with the quick-login image.
        assertTrue(shown(login, R.id.login_view_bottom));
        login.findViewById(R.id.quick_login_img).performClick();
        // Waits until the QR request has started the token app.
        AppDriver.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 20);
        tokenApp(login, "tom", "tom-token-secret", true);
        assertTrue(mainPageOpened(login));
        // The gateway log shows that the token app's user approved the QR login.
        assertTrue(driver.gateway.getLog().toString().contains("authorized by tom"));
    }

    @Test
    public void hardwareKeySignsTheLogin() throws Exception {
        // The certificate is written to tfcard.p12, and its password equals the PIN that is
        // accepted later.
        issuedCertificate("karl", "123456", new File(Environment.getExternalStorageDirectory(), "tfcard.p12"));
        LoginActivity login = driver.connect(driver.launch());
        choose(login, "Hardware key");
        clickLogin(login);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("654321");
        press(DialogInterface.BUTTON_POSITIVE);
        // A wrong PIN brings up its own error message, and the dialog is asked for again.
        assertNotNull(alertShowing("PIN 码错误"));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("123456");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mainPageOpened(login));
        assertTrue(driver.gateway.getLog().toString().contains("login of karl"));
        choose(login, "Hardware key"); // the card the login unlocked shows its certificate
        TextView info = login.findViewById(R.id.login_key_cert_info_text);
        assertTrue(info.getText().toString(), AppDriver.idleUntil(() -> info.getText().toString().contains("karl"), 10));
    }

    @Test
    public void bjcaCertificateSignsTheLogin() {
        VpnAddrActivity start = driver.launch();
        // The OEM name is set after launch but before connect, so the login screen is built with
        // it.
        GlobalApp.OEM_NAME = "bjca"; // the BJCA build
        LoginActivity login = driver.connect(start);
        choose(login, "BJCA"); // no kit certificate yet: its screen issues one
        Intent register = AppDriver.nextStarted(login, BjcaActivity.class, 5);
        BjcaActivity kit = AppDriver.build(BjcaActivity.class, register);
        ViewGroup form = kit.findViewById(android.R.id.content);
        // The form is the first child of the content view; its child at index 1 takes the user
        // name and the one at index 2 issues the certificate.
        form = (ViewGroup) form.getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("bella");
        form.getChildAt(2).performClick();
        shadowOf(login).receiveResult(register, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
        // The kit's result fills in the user field.
        assertEquals("bella", text(login, R.id.login_user));
        clickLogin(login);
        // Logging in starts the kit screen a second time, this time to sign.
        Intent sign = AppDriver.nextStarted(login, BjcaActivity.class, 10);
        kit = AppDriver.build(BjcaActivity.class, sign);
        form = (ViewGroup) ((ViewGroup) kit.findViewById(android.R.id.content)).getChildAt(0);
        // In the signing form, the child at index 1 is clicked to confirm.
        form.getChildAt(1).performClick();
        shadowOf(login).receiveResult(sign, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
        assertTrue(mainPageOpened(login));
        assertTrue(driver.gateway.getLog().toString().contains("login of bella"));
    }

    @Test
    public void wrongPasswordShowsTheGatewaysErrorAndEmptyFieldsTheCodesMessage() {
        LoginActivity login = driver.connect(driver.launch());
        choose(login, "Directory");
        type(login.getWindow().getDecorView(), R.id.login_user, "lena");
        type(login.getWindow().getDecorView(), R.id.login_password, "");
        clickLogin(login);
        // An empty password is answered with the app's own login_passwd_is_null message, while a
        // wrong one shows the gateway's text.
        assertNotNull(alertShowing(login.getString(R.string.login_passwd_is_null)));
        type(login.getWindow().getDecorView(), R.id.login_password, "wrong-one");
        clickLogin(login);
        assertNotNull(alertShowing("Wrong user name or password"));
        // Neither failure starts any activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void alreadyOnlineAsksNewOrOldSession() {
        LoginActivity login = driver.connect(driver.launch());
        type(login.getWindow().getDecorView(), R.id.login_user, "henry");
        type(login.getWindow().getDecorView(), R.id.login_password, "Henry2024");
        clickLogin(login);
        // This user is already online, so the screen asks whether to start a new session.
        assertNotNull(alertShowing(login.getString(R.string.loginChioce_alert_msg)));
        press(DialogInterface.BUTTON_NEGATIVE); // keep the old session: stays here
        // Nothing opens within the short wait of 2.
        assertNull(AppDriver.nextStarted(login, MainPageActivity.class, 2));
        clickLogin(login);
        assertNotNull(alertShowing(login.getString(R.string.loginChioce_alert_msg)));
        press(DialogInterface.BUTTON_POSITIVE);
        // Choosing a new session opens the main page, and the gateway ends the old session.
        assertNotNull(AppDriver.nextStarted(login, MainPageActivity.class, 20));
        assertTrue(driver.gateway.getLog().toString().contains("session of henry ended by a new login"));
    }

    @Test
    public void smsCodeAsSecondFactor() {
        LoginActivity login = driver.connect(driver.launch());
        type(login.getWindow().getDecorView(), R.id.login_user, "bob");
        type(login.getWindow().getDecorView(), R.id.login_password, "Bob2024x");
        clickLogin(login);
        String code = sentCode("bob"); // sent by itself: the gateway gave the phone
        assertNotNull(code);
        // The phone field is filled with the number the gateway supplied.
        assertEquals("13800000002", ((EditText) login.findViewById(R.id.login_phone_number)).getText().toString());
        // Picks a code that always differs from the sent one: "000000", or "111111" if "000000"
        // was sent.
        type(login.getWindow().getDecorView(), R.id.login_random_number, code.equals("000000") ? "111111" : "000000");
        clickLogin(login);
        assertNotNull(alertShowing("Wrong verification code"));
        type(login.getWindow().getDecorView(), R.id.login_random_number, code);
        clickLogin(login);
        assertNotNull(AppDriver.nextStarted(login, MainPageActivity.class, 20));
    }

    @Test
    public void mailCodeAsSecondFactorChecksTheAddress() {
        LoginActivity login = driver.connect(driver.launch());
        type(login.getWindow().getDecorView(), R.id.login_user, "carol");
        type(login.getWindow().getDecorView(), R.id.login_password, "Carol2024");
        clickLogin(login);
        String first = sentCode("carol");
        assertNotNull(first);
        // For this user the same field takes a mail address, and text that is not one makes the
        // send button show error_email_invaild.
        type(login.getWindow().getDecorView(), R.id.login_phone_number, "carol at corp");
        login.findViewById(R.id.login_sendsms_Button).performClick();
        assertNotNull(alertShowing(login.getString(R.string.error_email_invaild)));
        // The code from the first send is still accepted after the refused resend.
        type(login.getWindow().getDecorView(), R.id.login_random_number, first);
        clickLogin(login);
        assertNotNull(AppDriver.nextStarted(login, MainPageActivity.class, 20));
    }

    @Test
    public void smsCodeAsTheMainMethodLogsInWithThePhoneTypedAndTheCodeSentToIt() {
        LoginActivity login = driver.connect(driver.launch());
        choose(login, "SMS");
        // With an empty phone field, the send button shows phonenumber_is_null.
        type(login.getWindow().getDecorView(), R.id.login_phone_number, "");
        login.findViewById(R.id.login_sendsms_Button).performClick();
        assertNotNull(alertShowing(login.getString(R.string.phonenumber_is_null)));
        // The number may contain spaces; its code is logged under the user that the gateway
        // matches to that phone.
        type(login.getWindow().getDecorView(), R.id.login_phone_number, "138 0000 0010");
        login.findViewById(R.id.login_sendsms_Button).performClick();
        String code = sentCode("sam");
        // The same trick as for the second factor gives a code that always differs from the one
        // sent.
        type(login.getWindow().getDecorView(), R.id.login_random_number, code.equals("000000") ? "111111" : "000000");
        clickLogin(login);
        assertNotNull(alertShowing("Wrong verification code"));
        press(DialogInterface.BUTTON_POSITIVE);
        type(login.getWindow().getDecorView(), R.id.login_random_number, code);
        clickLogin(login);
        assertTrue(mainPageOpened(login));
        assertTrue(driver.gateway.getLog().toString().contains("login of sam on SMS login"));
    }

    @Test
    public void otpCodeAloneLogsInTheUserWhoseTokenGivesIt() {
        installTokenApp();
        LoginActivity login = driver.connect(driver.launch());
        choose(login, "OTP");
        // A six-digit code typed without the token app is refused.
        type(login.getWindow().getDecorView(), R.id.login_command, "000000");
        clickLogin(login);
        assertNotNull(alertShowing("Wrong verification code"));
        press(DialogInterface.BUTTON_POSITIVE);
        type(login.getWindow().getDecorView(), R.id.login_command, "");
        // totp_quick_get asks the token app for a code, which fills login_command.
        login.findViewById(R.id.totp_quick_get).performClick();
        tokenApp(login, "olga", "olga-token-secret", false);
        // The field holds only the six-digit code, with no user name typed anywhere.
        assertTrue(text(login, R.id.login_command).matches("\\d{6}"));
        clickLogin(login);
        assertTrue(mainPageOpened(login));
        // The gateway identified the user from the code alone.
        assertTrue(driver.gateway.getLog().toString().contains("login of olga on Token code"));
    }

    @Test
    public void administratorApprovalWaitsThenOpensTheMainPage() {
        LoginActivity login = driver.connect(driver.launch());
        typeAndLogin(login, "dave", "Dave2024");
        assertNotNull(alertShowing("")); // the waiting dialog
        assertTrue(mainPageOpened(login));
        // Polling sees the approval, and the main page opens.
        assertTrue(driver.gateway.getLog().toString().contains("administrator approved the login of dave"));
        // the 180 s timeout no longer fires after the approval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails only if the newest dialog is showing and its message contains the timeout text.
        assertFalse(d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains("超时"));
    }

    @Test
    public void approvalWaitCanBeCancelledOrTimeOutAndBeAskedAgain() {
        LoginActivity login = driver.connect(driver.launch());
        type(login.getWindow().getDecorView(), R.id.login_user, "dave");
        type(login.getWindow().getDecorView(), R.id.login_password, "Dave2024");
        clickLogin(login);
        // Waits until the gateway has logged the approval request before looking for the waiting
        // dialog.
        AppDriver.idleUntil(() -> driver.gateway.getLog().toString().contains("approval requested for dave"), 20);
        assertNotNull(alertShowing(""));
        press(DialogInterface.BUTTON_NEGATIVE); // cancel: no more polling
        // After cancelling, no main page opens within 6.
        assertNull(AppDriver.nextStarted(login, MainPageActivity.class, 6));
        clickLogin(login);
        // More than two pieces means the request text appears at least twice, once per click,
        // provided other text follows its last occurrence.
        AppDriver.idleUntil(() -> driver.gateway.getLog().toString().split("approval requested for dave").length > 2, 20);
        // Moves the main looper clock 181 s ahead, one second past the 180 s wait, so the timeout
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertNotNull(alertShowing("等待管理员审批超时！"));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the timeout, a new attempt is approved and opens the main page.
        clickLogin(login);
        assertNotNull(AppDriver.nextStarted(login, MainPageActivity.class, 30));
    }

    @Test
    public void dingTalkLinkWithoutAReadableUrlStillOpensTheLoginScreen() {
        for (String url : new String[] { "", "&url=@@@@" }) { // no url, or one that is not Base64
            // Deep link that carries a code and the gateway address, with each of the url variants
            // appended.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dingtalk-login://open?code=c1&gateway=127.0.0.1:"
                    + driver.gateway.getPort() + url));
            // Only create runs before the OEM name is set, so start and resume see it.
            ActivityController<VpnAddrActivity> start = Robolectric.buildActivity(VpnAddrActivity.class, link).create();
            GlobalApp.OEM_NAME = "dingding"; // as read from the resources of the build that the DingTalk app opens
            start.start().resume().visible();
            // Even without a usable url, the address screen goes on to start LoginActivity.
            Intent next = AppDriver.nextStarted(start.get(), LoginActivity.class, 30);
            assertNotNull(next);
            assertFalse(AppDriver.build(LoginActivity.class, next).isFinishing()); // the login screen stays open
        }
    }

    @Test
    public void backBetweenStepsLogsOut() {
        VpnAddrActivity start = driver.launch();
        LoginActivity login = driver.connect(start);
        type(login.getWindow().getDecorView(), R.id.login_user, "bob");
        type(login.getWindow().getDecorView(), R.id.login_password, "Bob2024x");
        clickLogin(login);
        // A sent code shows that the screen has reached its second step.
        assertNotNull(sentCode("bob"));
        // Back during the second step logs the user out on the gateway and finishes the screen.
        login.findViewById(R.id.back).performClick();
        assertTrue(AppDriver.idleUntil(() -> driver.gateway.getLog().toString().contains("logout of bob"), 20));
        assertTrue(login.isFinishing());
    }
}
