/*
 * Runs one framed session over a FrameChannel. It exchanges hello frames, stores each incoming
 * message and answers it with a digest receipt, and marks an outgoing message confirmed when a
 * matching receipt arrives. It also retransmits queued outgoing messages and sends pings. Other
 * threads enqueue text through sendTo, which writes a queued record to the MessageStore; run picks
 * that record up later from store.all(). The volatile channel, peer, retryPeer, status and
 * storageUncertain fields are shared between callers and the session thread.
 */
package cn.seldanex.link;

import cn.seldanex.link.MessageStore.Message;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class Core {
    public final MessageStore store;
    public volatile String status = "等待 USB 连接";
    public String connectedStatus = "已连接 · USB 双向通信";
    private final Object connectionLock = new Object();
    private volatile FrameChannel channel;
    private volatile String peer, retryPeer;
    /**
     * Only ever set to true, never cleared, so after a failed store write sendTo rejects,
     * connectedPeer returns null and run refuses to start or continue.
     */
    private volatile boolean storageUncertain;

    public Core(MessageStore store) { this.store = store; }

    /**
     * Unlike connectedPeer, this reads channel without the lock and ignores storageUncertain.
     */
    public boolean connected() { return channel != null; }

    public boolean storageNeedsRecovery() { return storageUncertain; }

    /** Returns a peer identity only when one authenticated stream is current. */
    public String connectedPeer() {
        synchronized (connectionLock) {
            return storageUncertain || channel == null ? null : peer;
        }
    }

    /** Stops the current stream, if still active, without discarding its queue. */
    public void disconnect() {
        FrameChannel current;
        synchronized (connectionLock) {
            current = channel;
            // Clear identity under the same lock so a closing stream is never exposed.
            channel = null;
            peer = null;
        }
        // Closing happens outside the lock, so a slow close does not block sendTo or
        // connectedPeer.
        if (current != null) {
            try { current.close(); } catch (IOException ignored) {}
        }
    }

    /** Outcome of an enqueue attempt, returned after the connection checks. */
    public static final class Enqueued {
        /**
         * status is "queued" when the record was stored, or "unconfirmed" when the store write
         * failed and may or may not have taken effect.
         */
        public final String messageId, peerId, status;
        Enqueued(String messageId, String peerId, String status) {
            this.messageId = messageId; this.peerId = peerId; this.status = status;
        }
    }

    /**
     * Thrown before anything is stored; code is one of "too_large", "unavailable", "not_connected"
     * or "peer_changed".
     */
    public static final class SendRejected extends IOException {
        public final String code;
        SendRejected(String code) { super(code); this.code = code; }
    }

    public String send(String text) throws IOException {
        // If nobody is connected, connectedPeer gives null and sendTo's own checks produce the
        // rejection.
        return sendTo(connectedPeer(), text).messageId;
    }

    public Enqueued sendTo(String expectedPeer, String text) throws IOException {
        return sendTo(expectedPeer, text, () -> true);
    }

    /** Enqueues only when the expected peer is connected and isActive still reports true. */
    public Enqueued sendTo(String expectedPeer, String text, BooleanSupplier isActive)
            throws IOException {
        // The limit counts encoded UTF-8 bytes, not characters: 6,000,000 three-byte characters
        // are 18,000,000 bytes and are rejected.
        if (Wire.utf8(text).length > 16777216) {
            throw new SendRejected("too_large");
        }
        // Checks and the store write share connectionLock, so a handshake or disconnect cannot
        // swap the peer between the check and the write.
        synchronized (connectionLock) {
            if (storageUncertain) throw new SendRejected("unavailable");
            String currentPeer = peer;
            if (channel == null || currentPeer == null) throw new SendRejected("not_connected");
            // A null expectedPeer never matches, so a caller that saw no peer gets peer_changed if
            // a peer connected in the meantime.
            if (!currentPeer.equals(expectedPeer)) throw new SendRejected("peer_changed");
            if (!isActive.getAsBoolean()) throw new SendRejected("unavailable");
            Message message = new Message();
            message.id = Wire.newId(); message.peer = currentPeer;
            message.direction = "out"; message.text = text; message.status = "queued";
            try {
                // The message is only stored here; run's retransmission loop sends it later, since
                // the store is the only handoff.
                store.put(message);
            } catch (IOException | RuntimeException failure) {
                // A storage mutation may have completed before this thread observed failure; never report a false rejection.
                storageUncertain = true;
                status = "消息存储状态未确认，请重新打开应用并核对电脑记录";
                // synchronized is reentrant, so disconnect can take connectionLock again while
                // this thread holds it.
                disconnect();
                return new Enqueued(message.id, currentPeer, "unconfirmed");
            }
            return new Enqueued(message.id, currentPeer, "queued");
        }
    }

    /**
     * Reads peer without the lock; if nobody is connected, retryPeer becomes null and no reset
     * happens.
     */
    public void retry() { retryPeer = peer; }

    public void run(Socket socket) throws IOException {
        run(new FrameChannel.Stream(socket));
    }

    /**
     * Blocks for the life of one session and ends only by throwing; every exit runs the finally
     * block.
     */
    public void run(FrameChannel in) throws IOException {
        SessionIO io = new SessionIO(in);
        // With capacity one, the reader thread blocks in put until the loop takes each frame, so
        // at most one unprocessed frame waits.
        BlockingQueue<ReadResult> inbox = new ArrayBlockingQueue<>(1);
        // Closes the channel once a pending read or write passes its deadline.
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
        Thread reader = null;
        // Deadlines are zero while no call is in progress; polling once a second means a stuck
        // call is closed up to about a second late.
        watchdog.scheduleWithFixedDelay(() -> {
                long writeDeadline = io.writingDeadline;
                long readDeadline = io.readingDeadline;
                long now = System.nanoTime();
                if ((writeDeadline != 0 && now > writeDeadline)
                        || (readDeadline != 0 && now > readDeadline)) {
                    try { in.close(); } catch (IOException ignored) {}
                }
            }, 1, 1, TimeUnit.SECONDS);
        try {
            in.setReadTimeout(10000);
            // Frame kinds: 1 hello, 2 message, 3 receipt, 4 ping, 5 pong.
            io.write(new Wire.Frame(1, Wire.id(store.identity),
                Wire.utf8("Android2Win/1")));
            Wire.Frame hello = io.read(10000);
            String remote = Wire.hex(hello.id);
            // The hello must be kind 1, carry the same protocol text this side sent, and name an
            // identity other than store.identity; otherwise the session ends before anything is
            // published.
            if (hello.kind != 1 || !Wire.text(hello.payload).equals("Android2Win/1") ||
                    remote.equals(store.identity) || remote.equals("00000000000000000000000000000000")) {
                throw new IOException("对端身份或协议不匹配");
            }
            // peer and channel are published together under the lock, so sendTo sees both or
            // neither.
            synchronized (connectionLock) {
                if (storageUncertain) throw new IOException("消息存储状态未确认，接收已暂停");
                peer = remote; channel = in; status = connectedStatus;
            }
            // Frames are read on a separate thread and handed over one at a time.
            in.setReadTimeout(45000);
            Runnable readTask = () -> {
                try {
                    while (true) inbox.put(new ReadResult(io.read(45000), null));
                } catch (IOException failure) {
                    // The failure is handed over as a ReadResult so the session thread rethrows
                    // it; the reader then stops.
                    try { inbox.put(new ReadResult(null, failure)); }
                    catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            };
            reader = new Thread(readTask, "a2w-read");
            reader.setDaemon(true); reader.start();
            long lastPing = System.nanoTime();
            Map<String, Long> lastSend = new HashMap<>();

            while (true) {
                if (storageUncertain) throw new IOException("消息存储状态未确认，接收已暂停");
                ReadResult result;
                try {
                    // Waiting at most 250 ms keeps retries, retransmission and pings running even
                    // when no frame arrives.
                    result = inbox.poll(250, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("通信已停止", interrupted);
                }
                if (result != null) {
                    if (result.error != null) throw result.error;
                    Wire.Frame frame = result.frame;
                    String id = Wire.hex(frame.id);
                    switch (frame.kind) {
                        case 2 -> {
                            String body = Wire.text(frame.payload);
                            Message old = store.get(remote, id);
                            // A repeated id with identical inbound text is a duplicate delivery
                            // and is only acknowledged again; any other clash ends the session.
                            if (old != null) {
                                if (!old.direction.equals("in") || !old.text.equals(body)) {
                                    throw new IOException("消息编号冲突");
                                }
                            } else {
                                Message message = new Message();
                                message.id = id; message.peer = remote; message.direction = "in";
                                message.text = body; message.status = "received"; store.put(message);
                            }
                            // The receipt carries the digest of the raw payload, which the sender
                            // compares against its own stored text.
                            io.write(new Wire.Frame(3, frame.id, Wire.digest(frame.payload)));
                        }
                        case 3 -> {
                            Message message = store.get(remote, id);
                            // Receipts for unknown ids or for inbound messages are ignored.
                            if (message != null && message.direction.equals("out")) {
                                if (!Arrays.equals(Wire.digest(Wire.utf8(message.text)), frame.payload)) {
                                    throw new IOException("回执校验不匹配，消息未确认");
                                }
                                message.status = "confirmed"; store.put(message);
                            }
                        }
                        case 4 -> io.write(new Wire.Frame(5, frame.id, new byte[0]));
                        case 5 -> { }
                        default -> throw new IOException("连接中出现无效消息类型");
                    }
                }

                String cleared = retryPeer;
                // Every unconfirmed outgoing message for that peer, including "unconfirmed" ones,
                // is reset to zero attempts, and its lastSend entry is dropped so the 8-second
                // wait no longer holds it back.
                if (cleared != null) {
                    retryPeer = null;
                    for (Message message : store.all()) {
                        if (message.direction.equals("out") && message.peer.equals(cleared) &&
                                !message.status.equals("confirmed")) {
                            lastSend.remove(message.id); message.attempts = 0;
                            message.lastTry = 0; message.status = "queued"; store.put(message);
                        }
                    }
                }

                // Attempt one durable retransmission per loop, preserving strict local message ordering.
                long sendNow = System.nanoTime();
                // The scan follows store.all() order, and the first pending message sent less than
                // 8 seconds ago stops it. For example, if A was sent at 0 s, B waits until A's
                // retry at 8 s or later; only after 5 attempts is A marked unconfirmed, and then
                // the scan moves on to B. lastSend is local to this run, so after a reconnect the
                // first pending message goes out at once.
                for (Message pending : store.all()) {
                    if (!pending.direction.equals("out") || !pending.peer.equals(remote) ||
                            pending.status.equals("confirmed")) continue;
                    if (pending.status.equals("unconfirmed")) continue;
                    Long lastAttempt = lastSend.get(pending.id);
                    if (lastAttempt != null && sendNow - lastAttempt < 8000000000L) break;
                    if (pending.attempts >= 5) {
                        if (!pending.status.equals("unconfirmed")) {
                            pending.status = "unconfirmed";
                            store.put(pending);
                        }
                        continue;
                    }
                    Message next = store.get(remote, pending.id);
                    if (next == null) throw new IOException("待发送消息记录缺失");
                    // The attempt count and "waiting" status are stored before the write, so a
                    // write that fails still counts as an attempt.
                    next.attempts++; next.lastTry = System.currentTimeMillis();
                    next.status = "waiting"; store.put(next);
                    io.write(new Wire.Frame(2, Wire.id(next.id), Wire.utf8(next.text)));
                    lastSend.put(next.id, System.nanoTime());
                    next.lastTry = System.currentTimeMillis(); store.put(next); break;
                }
                // Ping timing uses the sendNow taken before the scan; a ping goes out once
                // 5,000,000,000 ns have passed.
                if (sendNow - lastPing >= 5000000000L) {
                    io.write(new Wire.Frame(4, Wire.id(Wire.newId()), new byte[0]));
                    lastPing = sendNow;
                }
            }
        } finally {
            try { in.close(); }
            finally {
                synchronized (connectionLock) {
                    // The fields are cleared only if they still refer to this channel, so a newer
                    // session that already replaced them keeps its state.
                    if (channel == in) { channel = null; peer = null; }
                }
                watchdog.shutdownNow();
                // The interrupt wakes the reader if it is blocked in inbox.put.
                if (reader != null) reader.interrupt();
                // Keep the storage warning if one is shown.
                if (!storageUncertain) status = "连接已断开，等待恢复";
            }
        }
    }

    private static final class SessionIO {
        final FrameChannel channel;
        /**
         * Both deadlines are System.nanoTime values, with zero meaning idle; the watchdog reads
         * them from another thread, hence volatile.
         */
        volatile long readingDeadline, writingDeadline;
        SessionIO(FrameChannel channel) { this.channel = channel; }
        void write(Wire.Frame frame) throws IOException {
            // The watchdog closes the channel if a write blocks for more than 30 seconds.
            writingDeadline = System.nanoTime() + 30000000000L;
            try { channel.write(frame); } finally { writingDeadline = 0; }
        }
        Wire.Frame read(int timeoutMillis) throws IOException {
            // The watchdog closes the channel if a read blocks past its timeout.
            readingDeadline = System.nanoTime() + timeoutMillis * 1_000_000L;
            try { channel.setReadTimeout(timeoutMillis); return channel.read(); }
            finally { readingDeadline = 0; }
        }
    }

    private static final class ReadResult {
        Wire.Frame frame;
        IOException error;
        ReadResult(Wire.Frame frame, IOException error) {
            this.frame = frame; this.error = error;
        }
    }
}
