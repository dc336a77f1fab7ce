package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.frag.AppStoreFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {
    /**
     * Set inside the test, so tearDown skips it when the test failed before creating it.
     */
    private AppDriver driver;

    @After
    public void tearDown() throws Exception {
        if (driver != null) driver.stop();
    }

    private static String text(AppDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** Taps the store row and returns the detail screen once the user's comment has been asked for. */
    private static AppDetailActivity open(MainPageActivity main, int position) throws Exception {
        ListView list = main.findViewById(R.id.app_store_view);
        // Clicks the row's child at that position, with the position as id, then builds the screen
        // from the intent the click started.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent next = AppDriver.nextStarted(main, AppDetailActivity.class, 5);
        AppDetailActivity detail = AppDriver.build(AppDetailActivity.class, next);
        AppDriver.finishAsyncTasks();
        return detail;
    }

    @Test
    public void detailShowsTheAppAndStoresARatedComment() throws Exception {
        driver = new AppDriver();
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        // storeList is a static field filled asynchronously, so the test polls until it holds both
        // apps before switching tabs.
        assertTrue(AppDriver.idleUntil(() -> AppStoreFragment.storeList != null
                && AppStoreFragment.storeList.getAppstore().size() == 2, 30));
        main.findViewById(R.id.main_btn_tab_appstore).performClick();
        // A condition that is never true just idles for one period, letting the tab switch settle.
        AppDriver.idleUntil(() -> false, 1);

        AppDetailActivity detail = open(main, 0);
        assertEquals("Corp Mail", text(detail, R.id.app_store_name));
        assertEquals("Corporate mail client.", text(detail, R.id.app_store_description).trim());
        assertEquals("5.0M/2.1.0", text(detail, R.id.app_store_version));
        assertTrue(text(detail, R.id.appstore_publish_time).endsWith("2023-11-14"));
        EditText content = detail.findViewById(R.id.review_content);
        RatingBar stars = detail.findViewById(R.id.scoreRatingBar);
        assertTrue(content.isEnabled()); // no comment yet

        content.setText("Too short");
        stars.setRating(4);
        detail.findViewById(R.id.appstore_btn_layout).performClick();
        // A nine-character comment must raise the minimum-length alert; the null check turns a
        // missing dialog into a plain assertion failure instead of an exception.
        assertEquals(detail.getString(R.string.appstore_content_rule_min),
                ShadowAlertDialog.getLatestAlertDialog() == null ? null
                        : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        content.setText("Reads the corporate mail well.");
        detail.findViewById(R.id.appstore_btn_layout).performClick();
        // The form is disabled right after a valid post, before the gateway log is polled for the
        // text.
        assertFalse(content.isEnabled());
        assertTrue(AppDriver.idleUntil(() -> driver.gateway.getLog().toString()
                .contains("comment on app 0 by alice: Reads the corporate mail well."), 10));

        // Reopening the first app must show the saved text and 4-star rating from the gateway,
        // with the form read-only and the button marked reviewed.
        AppDetailActivity again = open(main, 0); // shown from the gateway, read-only
        assertEquals("Reads the corporate mail well.", ((EditText) again.findViewById(R.id.review_content)).getText().toString());
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.scoreRatingBar)).getRating(), 0f);
        assertFalse(again.findViewById(R.id.review_content).isEnabled());
        assertEquals(again.getString(R.string.btn_reviewed), text(again, R.id.appstore_btn_review));

        // Position 1 is the Notes app, whose form must be empty and open.
        AppDetailActivity notes = open(main, 1); // the comment belongs to the other app
        assertEquals("Notes", text(notes, R.id.app_store_name));
        assertEquals("", ((EditText) notes.findViewById(R.id.review_content)).getText().toString());
        assertTrue(notes.findViewById(R.id.review_content).isEnabled());

        driver.gateway.stop(); // a post that fails opens the form again and says so
        ((EditText) notes.findViewById(R.id.review_content)).setText("Keeps the notes in order.");
        ((RatingBar) notes.findViewById(R.id.scoreRatingBar)).setRating(3);
        notes.findViewById(R.id.appstore_btn_layout).performClick();
        AppDriver.finishAsyncTasks();
        // After the failed post the form is enabled again, the button reads review again, and the
        // alert shows the fail string.
        assertTrue(notes.findViewById(R.id.review_content).isEnabled());
        assertEquals(notes.getString(R.string.btn_review), text(notes, R.id.appstore_btn_review));
        assertEquals(notes.getString(R.string.fail),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
