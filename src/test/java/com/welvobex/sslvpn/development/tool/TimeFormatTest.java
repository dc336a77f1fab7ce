package com.welvobex.sslvpn.development.tool;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void laterStampsSortAfterEarlierOnesAsText() {
        String now = TimeFormat.GetDateTime();
        String current = TimeFormat.GetDateTime(2);
        String alias = TimeFormat.GetDateTime();
        assertTrue(now.compareTo(current) < 0);
        assertTrue(alias.compareTo(current) < 0);
        assertTrue(now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
