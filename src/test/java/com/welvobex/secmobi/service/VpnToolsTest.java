package com.welvobex.secmobi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnToolsTest {

    @Test
    public void encodedSecretsDecodeBackAndShortTextStaysPlain() {
        String secret = "p@ssw0rd-for-the-gateway";
        String stored = VpnTools.encode(secret);
        assertNotEquals(secret, stored);
        assertEquals(secret, VpnTools.decode(stored));
        assertEquals("", VpnTools.encode(""));
        assertEquals("short", VpnTools.decode("short"));
    }
}
