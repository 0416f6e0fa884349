package cn.seldanex.link;

import java.io.IOException;
import java.io.InputStream;

/**
 * The accessory descriptor must be read in whole USB packets; this asks the source for 16 KiB at a
 * time and serves smaller reads, single bytes included, from what it holds.
 */
final class UsbPacketInput extends InputStream {
    private static final int PACKET = 16384;
    private final InputStream source;
    private final byte[] buffer = new byte[PACKET];
    private int position;
    private int limit;

    UsbPacketInput(InputStream source) { this.source = source; }

    private boolean fill() throws IOException {
        while (position >= limit) {
            int read = source.read(buffer, 0, PACKET);
            if (read < 0) return false;
            position = 0;
            limit = read;
        }
        return true;
    }

    @Override public int read() throws IOException {
        return fill() ? buffer[position++] & 0xff : -1;
    }

    @Override public int read(byte[] target, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (!fill()) return -1;
        int count = Math.min(length, limit - position);
        System.arraycopy(buffer, position, target, offset, count);
        position += count;
        return count;
    }

    @Override public int available() { return limit - position; }

    @Override public void close() throws IOException { source.close(); }
}
