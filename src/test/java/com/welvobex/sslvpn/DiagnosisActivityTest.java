/*
 * Follows the path from the main page's other tab through the network tools screen to the
 * diagnosis list. It checks that the list shows only the tunnel service of the logged-in user, and
 * that the list has no adapter when PublicData.userDataRsp is null. AppDriver.nextStarted picks
 * the next started intent for a given activity class, and AppDriver.build creates that activity,
 * so each hop is taken by hand.
 */
package com.welvobex.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.esg360.vpnclient.R;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.NetworkToolsActivity;
import com.welvobex.secmobi.frag.ServiceListFragmentTest;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisActivityTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Each test creates its own driver, which tearDown stops.
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    @Test
    public void networkToolsAfterLoginListTheTunnelServices() {
        MainPageActivity main = driver.login(driver.connect(driver.launch()), "alice", "Alice2024");
        // The service tiles must include "Office" before the user data counts as loaded, and the
        // diagnosis list is built from that data.
        assertTrue(AppDriver.idleUntil(() -> ServiceListFragmentTest.tiles(main).contains("Office"), 30));
        main.findViewById(R.id.main_btn_tab_other).performClick();
        // The diagnosis entry is found only after the tab switch has built its content, so the
        // test polls for it.
        assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.linear_diagnosis) != null, 5));
        main.findViewById(R.id.linear_diagnosis).performClick();
        NetworkToolsActivity tools = AppDriver.build(NetworkToolsActivity.class,
                AppDriver.nextStarted(main, NetworkToolsActivity.class, 5));
        tools.findViewById(R.id.linear_services_details).performClick();
        Intent next = AppDriver.nextStarted(tools, DiagnosisActivity.class, 5);
        assertNotNull(next);
        ListView list = AppDriver.build(DiagnosisActivity.class, next).findViewById(R.id.debug_listview);
        // only the tunnel (NC) service of the six
        assertEquals(1, list.getAdapter().getCount());
        String row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_info)).getText().toString();
        // The single row must name the service type and its network address.
        assertTrue(row, row.contains("Nc") && row.contains("10.0.1.0"));
    }

    @Test
    public void listStaysEmptyBeforeTheUserDataArrived() {
        // userDataRsp is static state, so this test clears it itself instead of relying on test
        // order.
        PublicData.userDataRsp = null;
        ListView list = AppDriver.build(DiagnosisActivity.class, new Intent()).findViewById(R.id.debug_listview);
        // Without user data the activity sets no adapter at all, rather than an empty one.
        assertNull(list.getAdapter());
    }
}
