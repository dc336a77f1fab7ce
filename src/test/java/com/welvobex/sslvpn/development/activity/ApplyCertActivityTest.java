/*
 * Drives the certificate self-service screen opened from the login screen. It lists the .p12 and
 * .pfx files in the external storage root, deletes one, and hands a chosen path back to the login
 * screen. It also submits applications to the gateway, lists them with their status, deletes
 * records, validates the form, downloads issued certificates as PKCS12 files and refuses pending
 * ones. Each test calls open(), which mounts storage, starts the driver and follows the login
 * screen's button; dialogs are driven through ShadowDialog, and the main looper is idled after
 * each press. A system property can point the gateway at a different data file and is cleared in
 * tearDown.
 */
package com.welvobex.sslvpn.development.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.activity.LoginActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.AppDriver;

/** Certificate self-service, opened from the login screen's certificate button. */
@RunWith(RobolectricTestRunner.class)
public class ApplyCertActivityTest {
    /**
     * Stays null until open() runs, which is why tearDown checks it before stopping.
     */
    private AppDriver driver;
    private LoginActivity login;
    /**
     * The storage root; certificate files are written and expected here.
     */
    private final File root = Environment.getExternalStorageDirectory();

    @After
    public void tearDown() throws Exception {
        // Cleared so a changed gateway data file does not carry over into the next test.
        System.clearProperty("standin.gateway.data");
        if (driver != null) driver.stop();
    }

    private ApplyCertActivity open() throws Exception {
        // Storage is mounted before the screen opens, so its file list can read the root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver = new AppDriver();
        login = driver.connect(driver.launch());
        login.findViewById(R.id.login_applyCertButton).performClick();
        Intent next = AppDriver.nextStarted(login, ApplyCertActivity.class, 5);
        assertNotNull(next);
        return AppDriver.build(ApplyCertActivity.class, next);
    }

    /**
     * Polls up to the limit of 30 until the list exists and its adapter holds exactly the given
     * number of rows, counting a missing adapter as zero, and then returns the list.
     */
    private static ListView list(ApplyCertActivity a, int id, int rows) {
        assertTrue("list of " + rows, AppDriver.idleUntil(() -> {
            ListView list = a.findViewById(id);
            return list != null && (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) == rows;
        }, 30));
        return a.findViewById(id);
    }

    private static String text(ListView list, int row, int id) {
        // Builds the row view fresh through the adapter with no view to reuse, then reads one
        // TextView from it.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int row) {
        // Clicks a row with its built view, passing the position as both the position and the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Presses a button of the dialog shown last. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the work the button posted, so the next dialog or list change is visible to
        // the following step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Messages of every alert shown so far. */
    private static List<String> alerts() {
        // Collects messages from every AlertDialog shown during the test and skips those without a
        // message, so an alert still counts after later dialogs cover it.
        List<String> out = new ArrayList<String>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null)
                out.add(shadowOf((AlertDialog) d).getMessage().toString());
        return out;
    }

    private static boolean alerted(String text) {
        // Matches on a substring, so an alert with extra text around the expected message also
        // passes.
        for (String s : alerts())
            if (s.contains(text)) return true;
        return false;
    }

    private static void apply(ApplyCertActivity a, String... form) {
        // Opens the application form before the fields are filled.
        a.findViewById(R.id.text_apply).performClick();
        // The ids follow the order of the form arguments; missing trailing fields are set to
        // empty. For example, four arguments fill name, email, password and confirmation and clear
        // the fields from country to department.
        int[] ids = { R.id.cert_apply_name, R.id.cert_apply_email, R.id.cert_apply_passwd, R.id.cert_apply_confirm_passwd,
                R.id.cert_apply_countries, R.id.cert_apply_provinces, R.id.cert_apply_city, R.id.cert_apply_company,
                R.id.cert_apply_department };
        for (int i = 0; i < ids.length; i++)
            ((EditText) a.findViewById(ids[i])).setText(i < form.length ? form[i] : "");
        a.findViewById(R.id.cert_apply_confirm).performClick();
    }

    @Test
    public void localCertificateFilesArePickedForTheLoginAndDeleted() throws Exception {
        // Of these three files only the .p12 and .pfx are expected in the list, so it shows 2
        // rows.
        Files.write(new File(root, "alice.p12").toPath(), new byte[] { 1 });
        Files.write(new File(root, "bob.pfx").toPath(), new byte[] { 2 });
        Files.write(new File(root, "notes.txt").toPath(), new byte[] { 3 });
        ApplyCertActivity a = open();
        ListView files = list(a, R.id.cert_sdcard_listview, 2);
        // The test does not assume a row order and looks up which row holds bob.pfx.
        int bob = text(files, 0, R.id.certFileNameText).equals("bob.pfx") ? 0 : 1;

        // long press -> delete -> confirm: the file goes and the list shows the other one
        files.getOnItemLongClickListener().onItemLongClick(files, null, bob, bob);
        // The neutral button chooses delete in the first dialog, and the negative button confirms
        // it in the second.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(new File(root, "bob.pfx").exists());
        assertTrue(alerted(a.getString(R.string.cert_delete_cert_file_succese)));
        files = list(a, R.id.cert_sdcard_listview, 1);

        // a tap hands the path back to the login screen
        click(files, 0);
        // A tap on a file row finishes the screen with a result.
        assertTrue(a.isFinishing());
        // The screen's result is handed to the login screen by hand, paired with the request the
        // login screen started.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals(new File(root, "alice.p12").getPath(),
                ((TextView) login.findViewById(R.id.login_cert_path)).getText().toString());
    }

    @Test
    public void applicationsAreStoredListedWithTheGatewayStatusAndDeleted() throws Exception {
        ApplyCertActivity a = open();
        // A fully filled form; the 9 arguments fill all 9 fields in order.
        apply(a, "Grace Hopper", "grace-m.hopper@navy.example", "Secret2024", "Secret2024", "US", "VA", "Arlington",
                "Navy", "R&D");
        ListView rows = list(a, R.id.cert_download_listview, 1);
        assertTrue(alerted(a.getString(R.string.cert_apply_cert_succese)));
        assertEquals("Grace Hopper", text(rows, 0, R.id.certNameText));
        assertEquals(a.getString(R.string.cert_status_pass), text(rows, 0, R.id.certStatusText));
        // An approved application shows the pass text in colour #239AD8.
        assertEquals(Color.parseColor("#239AD8"), ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.certStatusText)).getCurrentTextColor());
        String license = text(rows, 0, R.id.certLicenseText);
        // The licence number shown in the row must match the one the gateway logged for this
        // application.
        assertTrue(driver.gateway.getLog().toString().contains("certificate application " + license + " for Grace Hopper"));

        // the form was emptied; a second application with only the required fields
        assertEquals("", ((EditText) a.findViewById(R.id.cert_apply_name)).getText().toString());
        // Only the four required fields are filled; apply clears the rest.
        apply(a, "grace", "g@example.org", "Password99", "Password99");
        rows = list(a, R.id.cert_download_listview, 2);
        // The newer application is listed at row 0, so row 1 below is the first one.
        assertEquals("grace", text(rows, 0, R.id.certNameText));

        // row -> delete record -> confirm: the record goes, the list is refreshed
        click(rows, 1);
        // As with files, the neutral button chooses delete and the negative button confirms it.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_NEGATIVE);
        rows = list(a, R.id.cert_download_listview, 1);
        assertEquals("grace", text(rows, 0, R.id.certNameText));
        assertTrue(alerted(a.getString(R.string.delete_cert_recode_success)));
    }

    @Test
    public void formErrorsAreShownAndNothingIsSent() throws Exception {
        ApplyCertActivity a = open();
        // Each form breaks one rule, and its message is at the same index of messages: empty name,
        // empty email, an address such as grace@example, a short password, a mismatched
        // confirmation, and the country C1.
        String[][] forms = {
                { "", "g@example.org", "Password99", "Password99" },
                { "grace", "", "Password99", "Password99" },
                { "grace", "grace@example", "Password99", "Password99" },
                { "grace", "g@example.org", "short", "short" },
                { "grace", "g@example.org", "Password99", "Password98" },
                { "grace", "g@example.org", "Password99", "Password99", "C1" } };
        int[] messages = { R.string.cert_apply_name_null, R.string.cert_apply_email_null,
                R.string.cert_apply_email_format_error, R.string.cert_apply_passwd_error,
                R.string.cert_apply_confirmPasswd_error, R.string.cert_apply_countries_error };
        for (int i = 0; i < forms.length; i++) {
            apply(a, forms[i]);
            // Only the latest dialog is read, so each round checks the alert raised by its own
            // submission.
            assertEquals(a.getString(messages[i]), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        }
        // None of the invalid forms reached the gateway.
        assertFalse(driver.gateway.getLog().toString().contains("certificate application"));
    }

    @Test
    public void issuedCertificateIsDownloadedIntoStorageAndOpensWithItsPassword() throws Exception {
        ApplyCertActivity a = open();
        apply(a, "grace", "grace@example.org", "Password99", "Password99", "CN");
        ListView rows = list(a, R.id.cert_download_listview, 1);

        // row -> download -> confirm -> the file is saved in the storage root and listed on the first page
        click(rows, 0);
        // The first negative press chooses download, and the confirmation names the file after the
        // applicant followed by a question mark.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.is_download_cert_path) + "grace?",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // The downloaded file appears in the file list, which shows the storage root.
        ListView files = list(a, R.id.cert_sdcard_listview, 1);
        assertTrue(alerted(a.getString(R.string.cert_download_cert_success)));
        File p12 = new File(root, "grace.p12");
        assertEquals(p12.getPath(), text(files, 0, R.id.certPathText));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            // The file must open as PKCS12 with the password given in the application.
            store.load(in, "Password99".toCharArray());
        }
        // The certificate is stored under the alias "user" and carries the applicant's name as CN.
        X509Certificate cert = (X509Certificate) store.getCertificate("user");
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=grace"));

        // a second download asks before it overwrites the file
        a.findViewById(R.id.text_download).performClick();
        rows = list(a, R.id.cert_download_listview, 1);
        click(rows, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        // The overwrite prompt appears after the download completes, so the test waits for its
        // message prefix.
        AppDriver.idleUntil(() -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .startsWith(a.getString(R.string.is_repeat_cert_file)), 30);
        // Replacing the file with 3 bytes makes a length above 3 after confirming proof that the
        // download overwrote it.
        Files.write(p12.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppDriver.idleUntil(() -> p12.length() > 3, 30));
    }

    @Test
    public void pendingApplicationIsListedAsPendingAndCannotBeDownloaded() throws Exception {
        // A temporary copy of the gateway data with automatic approval turned off; the system
        // property below points the gateway at it.
        File data = File.createTempFile("gateway", ".json");
        Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/gateway/gateway-data.json").toPath()),
                StandardCharsets.UTF_8).replace("\"cert_auto_approve\": true", "\"cert_auto_approve\": false")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.gateway.data", data.getPath());
        ApplyCertActivity a = open();
        apply(a, "grace", "grace@example.org", "Password99", "Password99");
        ListView rows = list(a, R.id.cert_download_listview, 1);
        // Without approval the row shows the not-passed status.
        assertEquals(a.getString(R.string.cert_status_no_pass), text(rows, 0, R.id.certStatusText));

        click(rows, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        // The gateway's refusal must appear as an alert, and no file is written.
        assertTrue(AppDriver.idleUntil(() -> alerted("Certificate not issued yet"), 30));
        assertFalse(new File(root, "grace.p12").exists());
    }
}
