/*
 * Tests Wire's framing and text helpers. It checks a two-frame round trip through a byte stream.
 * It checks that bad magic, an oversized length and a truncated frame are refused. It also checks
 * strict UTF-8, hex id and digest handling.
 */
package cn.seldanex.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class WireTest {
    private static byte[] encode(Wire.Frame frame) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Wire.write(out, frame);
        return out.toByteArray();
    }

    @Test public void roundTripReadsExactlyOneFrame() throws IOException {
        byte[] id = Wire.id(Wire.newId());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Wire.write(out, new Wire.Frame(2, id, Wire.utf8("你好")));
        Wire.write(out, new Wire.Frame(4, id, new byte[0]));
        // Each frame takes a fixed 25 bytes plus its payload: "你好" is 6 bytes in UTF-8 (3 per
        // character) and the empty payload adds nothing.
        assertEquals(25 + 6 + 25, out.size());
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        Wire.Frame first = Wire.read(in);
        assertEquals(2, first.kind);
        assertArrayEquals(id, first.id);
        assertEquals("你好", Wire.text(first.payload));
        assertEquals(4, Wire.read(in).kind);
        // Reading past the last whole frame throws EOFException rather than returning a frame.
        assertThrows(EOFException.class, () -> Wire.read(in));
    }

    @Test public void badMagicOversizeAndTruncationAreRefused() throws IOException {
        byte[] good = encode(new Wire.Frame(2, new byte[16], new byte[] {1, 2, 3}));
        byte[] badMagic = good.clone();
        // Flipping the low bit of the first byte is enough to break the magic.
        badMagic[0] ^= 1;
        assertThrows(IOException.class, () -> Wire.read(new ByteArrayInputStream(badMagic)));
        byte[] oversize = good.clone();
        // Writes 16777217 (2^24 + 1) over bytes 21–24, the four just before the 3-byte payload,
        // big-endian as ByteBuffer writes by default; the reader refuses it.
        ByteBuffer.wrap(oversize).putInt(21, 16777217);
        assertThrows(IOException.class, () -> Wire.read(new ByteArrayInputStream(oversize)));
        // Dropping the last payload byte must give EOFException, which sets a short stream apart
        // from malformed data.
        byte[] truncated = Arrays.copyOf(good, good.length - 1);
        assertThrows(EOFException.class, () -> Wire.read(new ByteArrayInputStream(truncated)));
    }

    @Test public void textIsStrict() {
        // A lone high surrogate cannot be encoded, 0xc3 opens a two-byte UTF-8 sequence with no
        // continuation byte, and "xyz" is not hex; each throws. The digest of empty input is still
        // 32 bytes.
        assertThrows(IOException.class, () -> Wire.utf8("\ud800"));
        assertThrows(IOException.class, () -> Wire.text(new byte[] {(byte) 0xc3}));
        assertThrows(IOException.class, () -> Wire.id("xyz"));
        assertEquals(32, Wire.digest(new byte[0]).length);
    }
}
