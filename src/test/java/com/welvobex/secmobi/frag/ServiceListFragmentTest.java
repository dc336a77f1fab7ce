/*
 * Robolectric tests of the home tab's service grid after a login through AppDriver: groups and
 * services shown as tiles, search, icons, and what a tap or long press does for web, tunnel and
 * remote-desktop services. setUp waits for the My file share tile, so the service list has
 * arrived, and tearDown stops the driver. The static helpers read the tiles, tap them, press
 * dialog buttons and collect started intents, and AboutPageFragmentTest uses tiles too. Tiles are
 * read and tapped through the GridView's adapter rather than its laid-out children, so entries
 * that are not on screen count as well.
 */
package com.welvobex.secmobi.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.presentation.SessionActivity;
import com.secure.sportal.sdk.vpn.SPNCService;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.ProxyWebActivity;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ServiceListFragmentTest {
    private AppDriver driver;
    private MainPageActivity main;
    /**
     * Set by webUrl to the last opened web page, so a test can reach its WebView afterwards.
     */
    private ProxyWebActivity page;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        assertTrue(AppDriver.idleUntil(() -> tiles(main).contains("My file share"), 30));
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    static GridView grid(Activity main) {
        return main.findViewById(R.id.service_list_gv);
    }

    /** The names on the tiles the service grid shows now. */
    public static List<String> tiles(Activity main) {
        List<String> names = new ArrayList<String>();
        GridView grid = grid(main);
        // A missing grid or adapter gives an empty list instead of an error, so callers can poll
        // this while the main page is still loading.
        if (grid == null || grid.getAdapter() == null) return names;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each tile is made fresh from the adapter without a recycled view, so the names
            // follow the adapter's data, not what is drawn.
            View tile = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) tile.findViewById(R.id.ItemText)).getText().toString());
        }
        return names;
    }

    public static void tap(Activity main, String name, boolean longPress) {
        GridView grid = grid(main);
        int i = tiles(main).indexOf(name);
        // indexOf gives the adapter position of the first tile with this name, used as the item
        // position for the click.
        assertTrue(name + " not shown", i >= 0);
        View tile = grid.getAdapter().getView(i, null, grid);
        // A long press calls the grid's listener directly with a freshly made tile; a plain tap
        // goes through performItemClick, which calls the item click listener.
        if (longPress) grid.getOnItemLongClickListener().onItemLongClick(grid, tile, i, 0);
        else grid.performItemClick(tile, i, 0);
    }

    /** Presses a dialog button; the dialog handles the press on the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String webUrl(String group, String service) {
        // The group tap switches the grid to that group's members so the service tile can be
        // found; the started intent is built into a ProxyWebActivity and its WebView's last loaded
        // URL returned.
        tap(main, group, false);
        tap(main, service, false);
        Intent web = AppDriver.nextStarted(main, ProxyWebActivity.class, 20);
        assertNotNull(web);
        page = AppDriver.build(ProxyWebActivity.class, web);
        return shadowOf((WebView) page.findViewById(R.id.vpn_webview)).getLastLoadedUrl();
    }

    @Test
    public void homeShowsGroupsAndUngroupedServicesAndSearchFilters() {
        List<String> top = tiles(main);
        assertTrue(top.toString(), top.containsAll(List.of("Office", "Engineering", "Build desktop", "My file share")));
        // A service inside a group, such as Mail web, does not show at the top level.
        assertFalse(top.contains("Mail web"));
        tap(main, "Engineering", false);
        // A group's view starts with the return tile, followed by its services in order.
        assertEquals(List.of(main.getString(R.string.title_return), "Intranet tunnel", "Lab desktop"), tiles(main));
        tap(main, main.getString(R.string.title_return), false);
        assertEquals(top, tiles(main));
        ((EditText) main.findViewById(R.id.search_key)).setText("MAIL");
        // Search ignores case and reaches into groups: MAIL finds Mail web from the top level.
        assertEquals(List.of("Mail web"), tiles(main));
        ((EditText) main.findViewById(R.id.search_key)).setText("10.0.3");
        // A search for 10.0.3 finds My file share, whose name does not contain it, so search
        // matches more than names.
        assertEquals(List.of("My file share"), tiles(main));
        ((EditText) main.findViewById(R.id.search_key)).setText("");
        // An empty search brings back the same top-level list.
        assertEquals(top, tiles(main));
    }

    @Test
    public void serviceIconsComeFromTheGatewayAndAreCached() {
        // Robolectric leaves the window's visibility GONE, so the shown tiles' drawees never hear that they show
        GridView grid = grid(main);
        for (int i = 0; i < grid.getChildCount(); i++)
            grid.getChildAt(i).findViewById(R.id.ItemImage).onVisibilityAggregated(true);
        String pic = "/download/mobile/resource/android/pic/";
        // The wait needs 4.png in Fresco's disk cache and the gateway log to show 5.png served
        // with 200; 4.png's own request is then checked in the log.
        Uri icon = Uri.parse("https://127.0.0.1:" + driver.gateway.getPort() + pic + "4.png"); // Build desktop: no icon number
        assertTrue(AppDriver.idleUntil(() -> Fresco.getImagePipeline().isInDiskCacheSync(icon)
                && driver.gateway.getLog().contains("[gateway] HTTPS GET " + pic + "5.png -> 200"), 20));
        assertTrue(driver.gateway.getLog().contains("[gateway] HTTPS GET " + pic + "4.png -> 200"));
    }

    @Test
    public void webServiceOpensThroughTheProxyWithSingleSignOn() {
        String sso = webUrl("Office", "OA portal");
        // A service with single sign-on opens at a URL on the gateway itself, while Mail web opens
        // its own address directly.
        assertTrue(sso, sso.startsWith("https://127.0.0.1:" + driver.gateway.getPort() + "/"));
        tap(main, main.getString(R.string.title_return), false);
        assertEquals("https://mail.corp.example:443/", webUrl("Office", "Mail web"));
        // at the end of the page the sign-on script (fetched from the gateway, trusting its certificate) runs
        WebView view = page.findViewById(R.id.vpn_webview);
        // onPageFinished is called twice: the script may not have arrived by the first call, so
        // the test waits for PublicData to hold it, calls again and checks that the last evaluated
        // JavaScript ends with the doLogin call.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://mail.corp.example:443/");
        assertTrue(AppDriver.idleUntil(() -> !PublicData.ssoInjectScript.isEmpty(), 20));
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://mail.corp.example:443/");
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().endsWith("doLogin();})();"));
    }

    /** The next ACTION_VIEW intent the main page started. */
    public static Intent nextView(Activity main) {
        final Intent[] view = new Intent[1];
        // The one-element array lets the lambda keep what it finds; each poll drains every started
        // intent and keeps the last ACTION_VIEW one, so other starts are skipped, and null comes
        // back if none arrives within the limit.
        AppDriver.idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(main).getNextStartedActivity()) != null)
                if (Intent.ACTION_VIEW.equals(i.getAction())) view[0] = i;
            return view[0] != null;
        }, 10);
        return view[0];
    }

    @Test
    public void tunnelServiceStartsTheTunnelAndOpensTheBrowserOnly() throws Exception {
        // the user grants the VPN consent that the main page asked for
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(consent);
        // Returning RESULT_OK to the consent request and running the started SPNCService brings
        // the tunnel up; the test waits until getTunState reports 2.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        AppDriver.runStartedServices(SPNCService.class);
        assertTrue(AppDriver.idleUntil(() -> SPNCService.getTunState() == 2, 15));
        tap(main, "Engineering", false);
        tap(main, "Intranet tunnel", false);
        Intent browser = nextView(main);
        assertNotNull(browser);
        // The tunnel service opens the browser at its own address and port.
        assertEquals("http://10.0.1.0:80/", browser.getDataString());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog(); // no desktop account dialog
        assertFalse(shown != null && shown.isShowing()
                && main.getString(R.string.rdp_account_input).contentEquals(shadowOf(shown).getTitle()));
    }

    @Test
    public void remoteDesktopAsksForTheAccountOnceAndCanBeDisconnected() {
        GlobalApp app = (GlobalApp) main.getApplication();
        // the gateway's own account
        tap(main, "Build desktop", false);
        Intent started = AppDriver.nextStarted(main, SessionActivity.class, 10);
        assertNotNull(started);
        SessionActivity build = AppDriver.build(SessionActivity.class, started);
        // Once SessionActivity is built, GetWsdpSession(4) holds the Build desktop session with
        // the user name from the gateway.
        assertEquals("builder", app.GetWsdpSession(4).getUser());
        // a user-input account: empty input is refused, then the account is used
        tap(main, "Engineering", false);
        tap(main, "Lab desktop", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Here the negative button confirms; with empty fields it brings up an error while the
        // account dialog stays, so it can be filled and confirmed again.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rdp_account_is_null), shadowOf(error).getMessage().toString());
        press(error, DialogInterface.BUTTON_NEGATIVE);
        ((EditText) dialog.findViewById(R.id.rdp_user)).setText("labuser");
        ((EditText) dialog.findViewById(R.id.rdp_password)).setText("Lab2024");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent session = AppDriver.nextStarted(main, SessionActivity.class, 10);
        // The started session carries the service's address in its UserData extra.
        assertEquals("10.0.2.30", ((UserData) session.getSerializableExtra("userData")).getServiceRDP().getIp_list());
        AppDriver.build(SessionActivity.class, session);
        assertEquals("labuser", app.GetWsdpSession(7).getUser());
        // long press on the running desktop: disconnect (the session events brought the list back to its top)
        tap(main, "Build desktop", true);
        // Confirming the disconnect removes the Build desktop session and finishes its activity;
        // isFinishing is awaited and then asserted.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AppDriver.idleUntil(() -> build.isFinishing(), 5);
        assertNull(app.GetWsdpSession(4));
        assertTrue(build.isFinishing());
    }

    @Test
    public void rememberedDesktopAccountFillsTheDialog() {
        tap(main, "Engineering", false);
        tap(main, "Lab desktop", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.rdp_user)).setText("labuser");
        ((EditText) dialog.findViewById(R.id.rdp_password)).setText("Lab2024");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(AppDriver.nextStarted(main, SessionActivity.class, 10));
        // Lab desktop is tapped directly because the grid is still in the Engineering group; the
        // dialog must come back with the account entered before.
        tap(main, "Lab desktop", false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("labuser", ((EditText) dialog.findViewById(R.id.rdp_user)).getText().toString());
        assertEquals("Lab2024", ((EditText) dialog.findViewById(R.id.rdp_password)).getText().toString());
    }

    @Test
    public void userServiceIsDeletedAndLeavesTheList() {
        tap(main, "My file share", true);
        // Two presses of the negative button go through the long-press menu and then the delete
        // confirmation; the success message appears only after the gateway answers.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppDriver.idleUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals(main.getString(R.string.rdp_service_delete_success)), 10));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(tiles(main).contains("My file share"));
        assertTrue(tiles(main).contains("Build desktop"));
        // The gateway log shows that the delete for service 5 reached it.
        assertTrue(driver.gateway.getLog().contains("[gateway] service 5 deleted for alice"));
    }

    @Test
    public void deleteRefusedByTheGatewayShowsItsReasonAndOffersTheLog() throws Exception {
        int port = driver.gateway.getPort();
        driver.gateway.stop();
        // Reusing the same port keeps the client's gateway address valid, while the new gateway
        // knows none of its sessions, so the delete is refused.
        gateway.StandInGateway restarted = gateway.StandInGateway.start(port); // has forgotten the session
        try {
            tap(main, "My file share", true);
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            // The expected message is the text the app's XmlOperate returns for this code, read
            // from the app rather than written out here.
            String reason = XmlOperate.getXmlData(main, 0x02000404).toString();
            assertTrue(AppDriver.idleUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                    .equals(reason), 10));
            assertTrue(tiles(main).contains("My file share"));
            // the error box offers to send the log to the gateway
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(AppDriver.idleUntil(() -> restarted.getLog().toString().contains("log upload from alice"), 10));
        } finally {
            // The restarted gateway is not the driver's, so the test stops it in finally.
            restarted.stop();
        }
    }

    @Test
    public void gatewayServiceOffersNoDelete() {
        tap(main, "Build desktop", true);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The delete button exists on the menu but is not shown for a service from the gateway.
        assertFalse(menu.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void signOnScriptKeepsItsLines() {
        // the main page fetches it as it starts; its first line is a comment
        assertTrue(AppDriver.idleUntil(() -> !PublicData.ssoInjectScript.isEmpty(), 20));
        // The newline after the first line must survive; without it the code that follows would be
        // part of the line comment.
        assertTrue(PublicData.ssoInjectScript, PublicData.ssoInjectScript.startsWith("// fills the sign-on form\n(function(){"));
    }
}
