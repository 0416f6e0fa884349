/*
 * Implements a frame channel over a directory that both sides poll. Each side publishes a hello
 * beacon containing its id, its session and a digest. The constructor writes its own beacon,
 * purges packets from this id's earlier sessions, and waits up to 15 s for the other side's
 * beacon. Frames travel as .pkt envelopes holding sender, receiver, both sessions, a digest and
 * the encoded frame. read polls once a second, consumes the first matching envelope in name order
 * by deleting it, and fails once the peer's beacon shows a different id or session. Kind-1 frames
 * never cross the folder: read builds one itself as its first result, and write drops them.
 */
package cn.seldanex.link;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** 基于共享文件夹的帧通道：双方以 hello 公告交换身份，以 .pkt 信封收发帧。 */
public final class Mailbox implements FrameChannel {
    /**
     * The first four bytes of every beacon.
     */
    private static final byte[] SIGNET = {'A', '2', 'H', '1'};
    private static final int ENVELOPE = 0x41324631;
    /**
     * 4 signet bytes + 16 id + 16 session + 32 digest, the layout parseBeacon slices.
     */
    private static final int BEACON_BYTES = 68;
    public static final int MAX = 16777345;

    /**
     * Directory operations the mailbox needs; entries carry a size, so read can skip files before
     * reading them.
     */
    public interface Folder {
        List<Entry> list() throws IOException;
        byte[] read(String name, int maximum) throws IOException;
        void write(String name, byte[] value) throws IOException;
        void delete(String name) throws IOException;
    }

    public static final class Entry {
        public final String name;
        public final long size;
        public Entry(String name, long size) { this.name = name; this.size = size; }
    }

    public static final class Envelope {
        String sender;
        String receiver;
        String sendSession;
        String receiveSession;
        Wire.Frame frame;
    }

    private final Folder folder;
    private final String id;
    private final String session;
    private final String peer;
    private final String peerSession;
    private final String peerName;
    /**
     * Makes read return a locally built kind-1 frame once, before any polling.
     */
    private boolean first = true;
    /**
     * Leading field of outgoing packet names; it increases on each write, so name order follows
     * send order for this Mailbox.
     */
    private long sequence;
    private volatile boolean closed;
    /**
     * Read deadline in ms; a value of zero or less disables the deadline in read.
     */
    private volatile int timeout = 45_000;

    /**
     * The digest covers the signet and both ids, the first 36 bytes, and is appended last.
     */
    public static byte[] beacon(String senderId, String sessionId) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(SIGNET);
        buffer.write(Wire.id(senderId));
        buffer.write(Wire.id(sessionId));
        byte[] fields = buffer.toByteArray();
        buffer.write(Wire.digest(fields));
        return buffer.toByteArray();
    }

    public static String[] parseBeacon(byte[] value) throws IOException {
        // A beacon that is still being written fails the length or digest test; callers treat that
        // failure as "not yet" and poll again.
        if (value.length != BEACON_BYTES || value[0] != SIGNET[0]
            || value[1] != SIGNET[1] || value[2] != SIGNET[2] || value[3] != SIGNET[3]
            || !Arrays.equals(Wire.digest(Arrays.copyOf(value, BEACON_BYTES - 32)),
                Arrays.copyOfRange(value, BEACON_BYTES - 32, BEACON_BYTES))) {
            throw new IOException("信箱公告尚未完整提交");
        }
        String sender = Wire.hex(Arrays.copyOfRange(value, 4, 20));
        String sessionValue = Wire.hex(Arrays.copyOfRange(value, 20, 36));
        if (sender.equals("00000000000000000000000000000000")
            || sessionValue.equals("00000000000000000000000000000000")) {
            throw new IOException("空信箱身份");
        }
        return new String[] {sender, sessionValue};
    }

    /**
     * Layout: a 4-byte marker, four 16-byte ids and a 4-byte payload length (a 72-byte prefix),
     * then a 32-byte digest over the prefix plus the payload, then the payload itself.
     */
    public static byte[] encode(String sender, String receiver, String sendSession,
        String receiveSession, Wire.Frame message) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        Wire.write(payload, message);
        ByteArrayOutputStream controlBytes = new ByteArrayOutputStream();
        DataOutputStream control = new DataOutputStream(controlBytes);
        control.writeInt(ENVELOPE);
        control.write(Wire.id(sender));
        control.write(Wire.id(receiver));
        control.write(Wire.id(sendSession));
        control.write(Wire.id(receiveSession));
        control.writeInt(payload.size());
        byte[] prefix = controlBytes.toByteArray();
        ByteArrayOutputStream forHash = new ByteArrayOutputStream();
        forHash.write(prefix); forHash.write(payload.toByteArray());
        byte[] digest = Wire.digest(forHash.toByteArray());
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(prefix); result.write(digest); result.write(payload.toByteArray());
        return result.toByteArray();
    }

    /**
     * Reverses encode. With a 72-byte prefix and a 32-byte digest, payloadLength must equal the
     * total minus 104; a partly written file fails that check.
     */
    public static Envelope decode(byte[] encoded) throws IOException {
        if (encoded.length < 33 + 32 + 64 || encoded.length > MAX) {
            throw new IOException("信封长度错误");
        }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
        if (input.readInt() != ENVELOPE) throw new IOException("信封格式错误");
        Envelope result = new Envelope();
        byte[] value = new byte[16];
        input.readFully(value); result.sender = Wire.hex(value);
        input.readFully(value); result.receiver = Wire.hex(value);
        input.readFully(value); result.sendSession = Wire.hex(value);
        input.readFully(value); result.receiveSession = Wire.hex(value);
        int payloadLength = input.readInt();
        if (payloadLength != encoded.length - (4 + 16 * 4 + 4 + 32))
            throw new IOException("信封未完整提交");
        byte[] digest = new byte[32]; input.readFully(digest);
        ByteArrayOutputStream forHash = new ByteArrayOutputStream();
        forHash.write(encoded, 0, 4 + 16 * 4 + 4);
        // Rebuilds the hashed bytes as the prefix plus the payload, skipping the stored digest.
        forHash.write(encoded, 4 + 16 * 4 + 4 + 32, encoded.length - (4 + 16 * 4 + 4 + 32));
        if (!Arrays.equals(digest, Wire.digest(forHash.toByteArray()))) throw new IOException("信封摘要错误");
        result.frame = Wire.read(input);
        // On a ByteArrayInputStream, available is the exact remaining count, so any bytes after
        // the frame are rejected.
        if (input.available() != 0) throw new IOException("信封有多余内容");
        return result;
    }

    public Mailbox(Folder folder, String id, String session, String self) throws IOException {
        this.folder = folder;
        this.id = id;
        this.session = session;
        // Reads the opposite side's hello: with self "android" the peer file is
        // "a2w-windows.hello", and with any other self value it is "a2w-android.hello".
        peerName = "a2w-" + (self.equals("android") ? "windows" : "android") + ".hello";
        folder.write("a2w-" + self + ".hello", beacon(id, session));
        List<Entry> entries = folder.list();
        if (entries.size() > 2048) throw new IOException("信箱文件过多，请备份清理");
        for (Entry entry : entries) {
            if (!isPacket(entry.name)) continue;
            Envelope old;
            try { old = decode(folder.read(entry.name, MAX)); }
            catch (IOException invalid) { continue; }
            // Deletes packets this id sent or received under a different session; packets for the
            // current session and files that fail to decode stay.
            if ((old.sender.equals(id) && !old.sendSession.equals(session))
                || (old.receiver.equals(id) && !old.receiveSession.equals(session))) {
                folder.delete(entry.name);
            }
        }
        String[] remote = null;
        long deadline = System.nanoTime() + 15_000_000_000L;
        // Polls once a second through pause; a beacon carrying this side's own id is ignored and
        // polling continues.
        while (System.nanoTime() < deadline) {
            try {
                String[] value = parseBeacon(folder.read(peerName, BEACON_BYTES));
                if (!value[0].equals(id)) { remote = value; break; }
            } catch (IOException waiting) { }
            pause();
        }
        if (remote == null) throw new IOException("等待 Windows 打开 MTP 应用并找到同一文件夹");
        peer = remote[0];
        peerSession = remote[1];
    }

    private static boolean isPacket(String name) {
        return name.matches("a2w-[0-9a-f]{32}\\.pkt");
    }

    private void pause() throws IOException {
        if (closed) throw new IOException("信箱已关闭");
        try { Thread.sleep(1_000); } catch (InterruptedException cancelled) {
            Thread.currentThread().interrupt();
            throw new IOException("信箱已停止", cancelled);
        }
    }

    @Override public void setReadTimeout(int milliseconds) { timeout = milliseconds; }

    @Override public Wire.Frame read() throws IOException {
        if (first) {
            first = false;
            // The first read returns a kind-1 frame built from the peer id and a fixed text,
            // without touching the folder.
            return new Wire.Frame(1, Wire.id(peer), Wire.utf8("Android2Win/1"));
        }
        // The deadline is fixed per call; with the default 45 000 ms it lies 45 s ahead.
        long deadline = System.nanoTime() + timeout * 1_000_000L;
        while (!closed) {
            if (timeout > 0 && System.nanoTime() > deadline) {
                throw new SocketTimeoutException("等待 MTP 对端超时");
            }
            String[] remote = null;
            // A missing or half-written beacon is ignored; only a complete beacon with a different
            // id or session ends the channel.
            try { remote = parseBeacon(folder.read(peerName, BEACON_BYTES)); }
            catch (IOException waiting) { }
            if (remote != null && (!remote[0].equals(peer) || !remote[1].equals(peerSession))) {
                throw new IOException("对端信箱已重启，重新连接");
            }
            List<Entry> entries = folder.list();
            if (entries.size() > 2048) throw new IOException("信箱文件过多，请备份清理");
            // Packet names lead with the sender's sequence, so name order is send order.
            entries.sort(Comparator.comparing(entry -> entry.name));
            for (Entry entry : entries) {
                // The size bounds match decode's own length check, so files that cannot decode are
                // skipped without being read.
                if (!isPacket(entry.name) || entry.size < 33 + 32 + 64 || entry.size > MAX) continue;
                Envelope envelope;
                try { envelope = decode(folder.read(entry.name, MAX)); }
                catch (IOException invalid) { continue; }
                // Only envelopes from this peer session to this session are consumed. Deleting
                // before returning keeps the next poll from returning the same frame again.
                if (envelope.receiver.equals(id) && envelope.sender.equals(peer)
                    && envelope.sendSession.equals(peerSession)
                    && envelope.receiveSession.equals(session)
                    && envelope.frame.kind != 1) {
                    folder.delete(entry.name);
                    return envelope.frame;
                }
                // 其他信封保留，不删除。
            }
            pause();
        }
        throw new IOException("信箱已关闭");
    }

    @Override public void write(Wire.Frame frame) throws IOException {
        if (closed) throw new IOException("信箱已关闭");
        // Kind-1 frames are dropped, just as read never takes one from the folder.
        if (frame.kind != 1) {
            // The sequence fills 16 hex digits, so names sort in send order; for example, sequence
            // 10 yields "a2w-000000000000000a" followed by part of a fresh id and ".pkt".
            folder.write("a2w-" + String.format("%016x", sequence++) + Wire.newId().substring(16) + ".pkt", encode(id, peer, session, peerSession, frame));
        }
    }

    @Override public void close() throws IOException {
        // Set first so that pause and the read loop stop at their next check; the folder is closed
        // only when it is Closeable.
        closed = true;
        if (folder instanceof Closeable) ((Closeable) folder).close();
    }
}
