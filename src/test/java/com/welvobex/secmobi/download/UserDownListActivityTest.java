/*
 * Follows one app-store download through its states on the download list. The gateway first lacks
 * the file, so the task retries, is paused, then fails on resume. Once the APK is placed beside
 * the store data it completes, opens the installer and is deleted. The driver runs a gateway on
 * store data in a temporary folder, and the test logs in, opens the store tab and starts the
 * download from the second store row. Robolectric does not run started services on its own, so
 * downloadUntil runs SPIntentService's started work on each poll, and the row and notification 121
 * are read back after each step.
 */
package com.welvobex.secmobi.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.secure.sportal.service.SPIntentService;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.frag.AppStoreFragment;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class UserDownListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created inside the test because it needs the store data folder; tearDown checks for null in
     * case construction failed.
     */
    private AppDriver driver;

    @After
    public void tearDown() throws Exception {
        if (driver != null) driver.stop();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String title(NotificationManager nm) {
        // The download notification uses id 121; the result is null when none with that id is
        // posted.
        Notification shown = shadowOf(nm).getNotification(121);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Runs the download service the app starts, as the system would, until the condition holds. */
    private static boolean downloadUntil(BooleanSupplier condition, int seconds) {
        return AppDriver.idleUntil(() -> {
            AppDriver.runStartedServices(SPIntentService.class);
            return condition.getAsBoolean();
        }, seconds);
    }

    @Test
    public void refusedDownloadPausesFailsAndResumesOnceTheGatewayHasTheFile() throws Exception {
        driver = new AppDriver(AppDriver.storeData(tmp.getRoot())); // no notes.apk beside the data
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        // The store list is filled off the main thread, and all three entries must arrive before
        // the tab is opened.
        assertTrue(AppDriver.idleUntil(() -> AppStoreFragment.storeList != null
                && AppStoreFragment.storeList.getAppstore().size() == 3, 30));
        main.findViewById(R.id.main_btn_tab_appstore).performClick();
        // Only gives the store tab a second to lay out its rows; the result is ignored.
        AppDriver.idleUntil(() -> false, 1);
        ListView store = main.findViewById(R.id.app_store_view);
        // Row 1 is Notes, as the next line checks, and its button changes meaning with the
        // download state.
        View notesButton = store.getChildAt(1).findViewById(R.id.appstore_btn_layout);
        assertEquals("Notes", text(store.getChildAt(1), R.id.app_store_name));
        notesButton.performClick(); // Download
        notesButton.performClick(); // Downloading: the download list
        Intent next = AppDriver.nextStarted(main, UserDownListActivity.class, 5);
        UserDownListActivity list = AppDriver.build(UserDownListActivity.class, next);
        ListView rows = list.findViewById(R.id.downlist_list);

        // the gateway refuses it; the task retries meanwhile and can be paused
        assertTrue(downloadUntil(() -> rows.getChildCount() == 1 && list.getString(R.string.scr_down_pause).equals(text(rows.getChildAt(0), R.id.down_item_action)), 10));
        assertEquals("notes.apk", text(rows.getChildAt(0), R.id.down_item_name));
        // Clicking the action now pauses, and the state column should read paused within five
        // seconds.
        rows.getChildAt(0).findViewById(R.id.down_item_action).performClick();
        assertTrue(AppDriver.idleUntil(() -> list.getString(R.string.scr_down_paused).equals(text(rows.getChildAt(0), R.id.down_item_state)), 5));
        AppDriver.idleUntil(() -> false, 2); // the stopped task ends
        // Still paused after the task ends, so the task's ending does not overwrite the paused
        // state.
        assertEquals(list.getString(R.string.scr_down_paused), text(rows.getChildAt(0), R.id.down_item_state));

        rows.getChildAt(0).findViewById(R.id.down_item_action).performClick(); // Resume: refused again
        // The notification manager lets the test read the notification title alongside the row.
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // the row and the notification are told one after the other
        assertTrue(downloadUntil(() -> list.getString(R.string.scr_down_failed).equals(text(rows.getChildAt(0), R.id.down_item_state))
                && "下载失败".equals(title(nm)), 15));

        File apk = AppDriver.apk(tmp.getRoot(), "notes.apk", 1690000000L); // now the gateway has it
        // This resume must now complete: the row reaches the done state and the notification title
        // changes to match.
        rows.getChildAt(0).findViewById(R.id.down_item_action).performClick();
        assertTrue(downloadUntil(() -> list.getString(R.string.scr_down_done).equals(text(rows.getChildAt(0), R.id.down_item_state))
                && "下载完成".equals(title(nm)), 15));
        // The row's item id is the download's database id, used here to find where the file was
        // saved.
        DownItem item = new DownloadDB(list).queryDownById((int) rows.getAdapter().getItemId(0));
        // A length equal to the served APK's shows the whole file arrived.
        assertEquals(apk.length(), new File(item.path_local).length());

        rows.getChildAt(0).findViewById(R.id.down_item_action).performClick(); // Open: the install
        // Open on a finished APK starts the installer with a file-provider URI for the file in the
        // downloads folder.
        Intent install = shadowOf(list).getNextStartedActivity();
        assertNotNull(install);
        assertEquals("content://com.esg360.vpnclient.fileProvider/external/SecWorldDownloads/notes.apk", install.getDataString());
        rows.getChildAt(0).findViewById(R.id.down_item_delete).performClick();
        // Delete removes both the row and the saved file.
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(!new File(item.path_local).exists());
    }
}
