/*
 * Plain JUnit checks with no Robolectric. UsbPacketInput must ask its source only for 16384-byte
 * packets, even when callers read one byte or 25 bytes at a time. UsbRoutePolicy must keep the
 * listed routes and map unknown or disallowed modes to "auto".
 */
package cn.seldanex.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class LinkRulesTest {
    @Test public void packetInputOnlyAsksForWholePackets() throws IOException {
        // 40000 bytes is two full packets (32768) plus 7232, so the last source read is short. The
        // byte cast makes the values cycle every 256.
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        List<Integer> asked = new ArrayList<>();
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        InputStream source = new InputStream() {
            // Any single-byte read of the source fails the test, so UsbPacketInput must fetch in
            // bulk.
            @Override public int read() { throw new UnsupportedOperationException("single byte"); }
            @Override public int read(byte[] b, int offset, int length) {
                asked.add(length);
                return bytes.read(b, offset, length);
            }
        };
        UsbPacketInput input = new UsbPacketInput(source);
        byte[] copy = new byte[data.length];
        // One single-byte read comes first, then reads of at most 25 bytes until all 40000 are
        // copied.
        copy[0] = (byte) input.read();
        int at = 1;
        while (at < copy.length) at += input.read(copy, at, Math.min(25, copy.length - at));
        assertArrayEquals(data, copy);
        // Once the data runs out, read() reports end of stream as -1.
        assertEquals(-1, input.read());
        assertTrue(asked.stream().allMatch(length -> length == 16384));
    }

    @Test public void routePolicyKeepsAllowedRoutesAndModes() {
        // The space after the comma is dropped: "adb, mtp" yields "adb" and "mtp".
        UsbRoutePolicy policy = new UsbRoutePolicy("adb, mtp");
        assertEquals(Arrays.asList("adb", "mtp"), policy.routes());
        assertTrue(policy.allows("mtp"));
        assertFalse(policy.allows("aoa"));
        assertEquals("mtp", policy.normalizeMode("mtp"));
        // A route that is not allowed ("aoa"), an unknown name ("usb") and null all become "auto".
        assertEquals("auto", policy.normalizeMode("aoa"));
        assertEquals("auto", policy.normalizeMode("usb"));
        assertEquals("auto", policy.normalizeMode(null));
    }
}
