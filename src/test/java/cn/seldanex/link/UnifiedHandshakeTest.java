/*
 * Tests the handshake that opens a frame channel, first against scripted frames and then over a
 * loopback socket with a WindowsPeer. Scripted replays queued frames and records every write, and
 * peerSays queues the peer's single opening frame. The first test checks that await refuses bad
 * opening frames and routes the chosen mode does not allow. It also checks that a claim can only
 * be accepted for its own route. The second test runs Core on the accepted channel and checks that
 * messages go both ways while only one hello frame is written.
 */
package cn.seldanex.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.seldanex.windows.WindowsPeer;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnifiedHandshakeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stands in for a peer: read hands out queued frames in order and throws EOFException once the
     * queue is empty, so a handshake that reads past its scripted frames fails as it would on a
     * closed stream. Timeouts and close do nothing.
     */
    private static final class Scripted implements FrameChannel {
        final ArrayDeque<Wire.Frame> incoming = new ArrayDeque<>();
        final List<Wire.Frame> written = new ArrayList<>();
        @Override public Wire.Frame read() throws IOException {
            if (incoming.isEmpty()) throw new EOFException();
            return incoming.poll();
        }
        @Override public void write(Wire.Frame frame) { written.add(frame); }
        @Override public void setReadTimeout(int milliseconds) { }
        @Override public void close() { }
    }

    /**
     * The opening frame is kind 1 and carries the peer's id, converted by Wire.id, with the
     * protocol string as its UTF-8 payload.
     */
    private static Scripted peerSays(String id, String protocol) throws IOException {
        Scripted channel = new Scripted();
        channel.incoming.add(new Wire.Frame(1, Wire.id(id), Wire.utf8(protocol)));
        return channel;
    }

    @Test public void refusesOwnIdOtherProtocolAndUnselectedRoute() throws IOException {
        String own = Wire.newId();
        // A peer that reports our own id is refused.
        assertThrows(IOException.class, () -> UnifiedHandshake.await(peerSays(own, "Android2Win/1"), "adb", own, "auto"));
        assertThrows(IOException.class, () -> UnifiedHandshake.await(
            peerSays("00000000000000000000000000000000", "Android2Win/1"), "adb", own, "auto"));
        // Here only the protocol string "Android2Win/1" is accepted, so "Android2Win/2" fails the
        // handshake.
        assertThrows(IOException.class, () -> UnifiedHandshake.await(peerSays(Wire.newId(), "Android2Win/2"), "adb", own, "auto"));
        Scripted unselected = peerSays(Wire.newId(), "Android2Win/1");
        // Route "adb" under mode "mtp" is refused, and the next line shows the refusal comes
        // before anything is written back.
        assertThrows(IOException.class, () -> UnifiedHandshake.await(unselected, "adb", own, "mtp"));
        assertTrue(unselected.written.isEmpty());

        Scripted good = peerSays(Wire.newId(), "Android2Win/1");
        // Route and mode agree here, so the first frame written back is our own kind-1 hello
        // carrying our id in hex form.
        UnifiedHandshake.Claim claim = UnifiedHandshake.await(good, "mtp", own, "mtp");
        assertEquals(1, good.written.get(0).kind);
        assertEquals(own, Wire.hex(good.written.get(0).id));
        // The claim was made for "mtp", so accepting it for "adb" throws.
        assertThrows(IOException.class, () -> claim.accept("adb"));
    }

    /**
     * Polls every 20 ms and fails after 10 s (10_000_000_000 ns); nanoTime is used because it is
     * monotonic.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    @Test public void coreRunsOnTheAcceptedChannel() throws Exception {
        Core core = new Core(new MessageStore(folder.getRoot(), directory -> { }));
        AtomicInteger hellos = new AtomicInteger();
        // Port 0 lets the system pick a free port, with a backlog of one and loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             WindowsPeer peer = new WindowsPeer()) {
            // Plays the device side: it accepts one connection, counts each kind-1 frame written
            // through it and runs the handshake with the store's identity in mode "auto". The
            // IOException that ends the session is swallowed so the thread can exit.
            Thread android = new Thread(() -> {
                try {
                    FrameChannel.Stream socket = new FrameChannel.Stream(server.accept());
                    FrameChannel counted = new FrameChannel() {
                        @Override public Wire.Frame read() throws IOException { return socket.read(); }
                        @Override public void write(Wire.Frame frame) throws IOException {
                            if (frame.kind == 1) hellos.incrementAndGet();
                            socket.write(frame);
                        }
                        @Override public void setReadTimeout(int milliseconds) throws IOException {
                            socket.setReadTimeout(milliseconds);
                        }
                        @Override public void close() throws IOException { socket.close(); }
                    };
                    core.run(UnifiedHandshake.await(counted, "adb", core.store.identity, "auto").accept("auto"));
                } catch (IOException ended) { }
            });
            android.start();
            peer.connectAdb(server.getLocalPort());
            // Once Core reports the peer's identity, the handshake has finished on both sides.
            waitFor(() -> peer.identity.equals(core.connectedPeer()));

            String fromPc = peer.send("来自电脑");
            waitFor(() -> peer.confirmed(fromPc));
            MessageStore.Message stored = core.store.get(peer.identity, fromPc);
            assertEquals("in", stored.direction);
            assertEquals("received", stored.status);
            assertEquals("来自电脑", stored.text);

            String toPc = core.send("来自平板");
            waitFor(() -> "confirmed".equals(core.store.status(peer.identity, toPc)));
            assertEquals(List.of("来自平板"), peer.received());
            // Exactly one hello crossed the wire for the whole session, so Core wrote none after
            // the handshake.
            assertEquals(1, hellos.get());
            core.disconnect();
            // The join is bounded so a run loop that does not end cannot hang the test.
            android.join(5_000);
        }
    }
}
