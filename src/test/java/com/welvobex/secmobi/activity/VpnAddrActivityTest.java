package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.esg360.vpnclient.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnAddrActivityTest {

    @Test
    public void launcherShowsTheAddressScreenAfterTheSplash() {
        VpnAddrActivity activity = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.findViewById(R.id.portal_ip).isShown());
        assertTrue(activity.findViewById(R.id.portal_port).isShown());
        assertTrue(activity.findViewById(R.id.portal_connect_button).isShown());
    }
}
