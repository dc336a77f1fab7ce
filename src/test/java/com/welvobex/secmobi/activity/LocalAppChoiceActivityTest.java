/*
 * Robolectric tests of the main page's quick-launch grid and the local-app choice screen that its
 * trailing add tile opens. setUp registers two packages with the shadow package manager, logs in
 * through AppDriver and waits for the service tiles, so each test starts on a loaded main page.
 * Helpers read grid labels by building every adapter view afresh, tap icons by label, and run a
 * whole choice round trip: open the screen, toggle apps, save, then pause and resume the main page
 * so its grid is built again. The tests check that chosen apps are added, removed and launched,
 * and that a toggled mark survives a redraw.
 */
package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.frag.ServiceListFragmentTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LocalAppChoiceActivityTest {
    private AppDriver driver;
    private MainPageActivity main;
    private ActivityController<MainPageActivity> controller;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // Both packages exist before the main page is built, so the choice screen lists them when
        // it loads.
        install("com.example.corpmail", "Corp Mail");
        install("com.example.notes", "Notes");
        controller = Robolectric.buildActivity(MainPageActivity.class,
                driver.loginIntent(driver.connect(driver.launch()), "alice", "Alice2024")).setup();
        main = controller.get();
        // setUp fails here unless the Office tile appears in time, so no test runs against a
        // half-loaded page.
        assertTrue(AppDriver.idleUntil(() -> ServiceListFragmentTest.tiles(main).contains("Office"), 30));
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    /**
     * Only the package name, a version and a non-localized label are set; that label is the text
     * names() and tapIcon() match on.
     */
    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Each position gets a new view built with no convertView, so the list shows the adapter's
     * data rather than what the GridView happens to have laid out; an empty adapter gives an empty
     * list.
     */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.icon_name)).getText().toString());
        return names;
    }

    /** Taps the icon of the named app in the grid. */
    private static void tapIcon(GridView grid, String name) {
        int i = names(grid).indexOf(name);
        // indexOf gives -1 for an absent label, which fails here with the labels that are present.
        assertTrue(name + " not in " + names(grid), i >= 0);
        // The click works only because the adapter attaches the icon's listener inside getView,
        // even for a view built with no convertView.
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.icon_pic).performClick();
    }

    /** The quick-launch grid on the home tab's second page, once loaded with its add tile last. */
    private GridView quickLaunch() {
        GridView grid = main.findViewById(R.id.selected_app_gView);
        // At least one entry means the add tile has been loaded.
        assertTrue(AppDriver.idleUntil(() -> grid.getAdapter().getCount() > 0, 10));
        return grid;
    }

    /** Opens the choice screen from the add tile, toggles the named apps and saves. */
    private void choose(String... apps) {
        GridView grid = quickLaunch();
        // The last position is the add tile, which starts LocalAppChoiceActivity.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.icon_pic).performClick();
        Intent next = AppDriver.nextStarted(main, LocalAppChoiceActivity.class, 5);
        assertNotNull(next);
        LocalAppChoiceActivity choice = AppDriver.build(LocalAppChoiceActivity.class, next);
        GridView all = choice.findViewById(R.id.local_app_gView);
        // The Notes entry serves as the sign that the installed-app list has finished loading.
        assertTrue(AppDriver.idleUntil(() -> names(all).contains("Notes"), 10));
        // Each tap toggles, so naming an app that is already chosen removes it.
        for (String app : apps) tapIcon(all, app);
        choice.findViewById(R.id.img_title_right).performClick();
        assertTrue(choice.isFinishing());
        // back on the main page: the grid is rebuilt on resume
        controller.pause().resume();
    }

    @Test
    public void chosenAppsAreAddedRemovedAndOpened() {
        // Before any choice is made, the grid holds only the add tile.
        assertEquals(1, quickLaunch().getAdapter().getCount()); // the add tile alone
        choose("Corp Mail", "Notes");
        GridView grid = quickLaunch();
        // Three entries: the two chosen apps plus the add tile.
        assertTrue(AppDriver.idleUntil(() -> names(grid).size() == 3, 5));
        assertTrue(names(grid).containsAll(List.of("Corp Mail", "Notes")));
        tapIcon(grid, "Corp Mail");
        // Tapping a chosen icon starts an activity whose component belongs to that app's package.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.corpmail", open.getComponent().getPackageName());
        // Toggling the same app a second time removes it from the quick-launch set.
        choose("Corp Mail");
        GridView after = quickLaunch();
        // Two entries: Notes plus the add tile.
        assertTrue(AppDriver.idleUntil(() -> names(after).size() == 2, 5));
        assertFalse(names(after).contains("Corp Mail"));
        assertTrue(names(after).contains("Notes"));
    }

    @Test
    public void toggledMarkIsDrawnAgainAsRecorded() {
        GridView grid = quickLaunch();
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.icon_pic).performClick();
        LocalAppChoiceActivity choice = AppDriver.build(LocalAppChoiceActivity.class, AppDriver.nextStarted(main, LocalAppChoiceActivity.class, 5));
        GridView all = choice.findViewById(R.id.local_app_gView);
        assertTrue(AppDriver.idleUntil(() -> names(all).contains("Notes"), 10));
        tapIcon(all, "Notes");
        // scrolled off and back: the icon is drawn again
        View notes = all.getAdapter().getView(names(all).indexOf("Notes"), null, all);
        assertTrue(notes.findViewById(R.id.icon_quick_lanuch).isSelected());
    }
}
