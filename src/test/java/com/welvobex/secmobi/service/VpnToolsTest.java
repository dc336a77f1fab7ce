/*
 * Checks that VpnTools.encode returns an empty string unchanged and that decode returns a short
 * input unchanged.
 */
package com.welvobex.secmobi.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnToolsTest {

    @Test
    public void shortTextStaysPlain() {
        assertEquals("", VpnTools.encode(""));
        assertEquals("short", VpnTools.decode("short"));
    }
}
