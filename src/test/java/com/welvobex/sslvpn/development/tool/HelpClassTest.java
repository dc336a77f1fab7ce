/*
 * Encodes fields into one buffer, each write starting at the offset the previous one returned,
 * checks the bytes against hand-built arrays and decodes them back.
 */
package com.welvobex.sslvpn.development.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SAC framing: big-endian u32 length, UTF-8 payload, zero padding to a multiple of 4. */
@RunWith(RobolectricTestRunner.class)
public class HelpClassTest {

    @Test
    public void jsonAndStringFieldsFollowTheWireLayout() throws Exception {
        byte[] buf = new byte[64];
        HelpClass.intToBytes(0x02000202, buf, 0);
        // Length 7 plus four length bytes, starting at offset 8, ends at 19, which is padded to
        // 20.
        int end = HelpClass.setJsonData(buf, 8, new JSONObject("{\"a\":1}"));
        // Four length bytes plus abcd need no padding: 20 + 8 = 28.
        end = HelpClass.setStringData(buf, end, "abcd");
        byte[] expected = {
                0x02, 0x00, 0x02, 0x02, 0, 0, 0, 0,
                0, 0, 0, 7, '{', '"', 'a', '"', ':', '1', '}', 0,
                0, 0, 0, 4, 'a', 'b', 'c', 'd'};
        assertEquals(expected.length, end);
        byte[] head = new byte[end];
        System.arraycopy(buf, 0, head, 0, end);
        assertArrayEquals(expected, head);

        assertEquals(1, HelpClass.getJsonData(buf, 8).getInt("a"));
        HelpData s = HelpClass.getStringData(buf, 20);
        assertEquals("abcd", s.getInfo());
        assertEquals(28, s.getOffset());
    }

    @Test
    public void integersAreBigEndianAndStringsPadToFour() {
        // 0x80 in the top byte sets the sign bit, so the int read back is negative, like the
        // literal.
        byte[] buf = {(byte) 0x80, 0, 0x04, 0x1A, 0, 0, 0, 5, 'h', 'e', 'l', 'l', 'o', 0, 0, 0};
        assertEquals(0x8000041A, HelpClass.bytesToInt(buf, 0));
        HelpData s = HelpClass.getStringData(buf, 4);
        assertEquals("hello", s.getInfo());
        // 4 + 4 length bytes + 5 for hello + 3 padding bytes = 16.
        assertEquals(16, s.getOffset());
    }
}
