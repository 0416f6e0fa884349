package cn.seldanex.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.seldanex.windows.WindowsPeer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Starts LinkService as the host does and waits, with a deadline, on its real threads. */
public final class LinkHarness {
    private LinkHarness() {}

    /** Creates the service; waits until its route threads run (core exists) unless startup failed. */
    public static ServiceController<LinkService> start() throws InterruptedException {
        ServiceController<LinkService> service = Robolectric.buildService(LinkService.class).create();
        LinkService created = service.get();
        // Only an instance that became current starts its threads. After a failed startup, core
        // stays null and waiting would just time out.
        if (LinkService.current == created) await("core opened", () -> created.core != null);
        return service;
    }

    /**
     * Destroys the service, then waits until port 27185 is free: a server socket closed while its
     * accept is blocked lets the port go only when that thread wakes. A startup error is cleared,
     * as a new process would, since the statics outlive the test.
     */
    public static void stop(ServiceController<LinkService> service) throws InterruptedException {
        if (service == null) return;
        service.destroy();
        // The startup error is static, so it would otherwise leak into the next test's service.
        LinkService.startupError = "";
        await("port 27185 released", () -> {
            // Binding succeeds only once the port is free. try-with-resources then releases the
            // probe at once.
            try (ServerSocket probe = new ServerSocket(27185, 1, InetAddress.getByName("127.0.0.1"))) {
                return true;
            } catch (IOException taken) {
                return false;
            }
        });
    }

    /** Waits until both ends have exchanged hellos and the core runs a session with the peer. */
    public static void awaitPeer(LinkService link, WindowsPeer peer) throws InterruptedException {
        // Both sides must agree: the core's session peer and the peer's own connection.
        await("session with the peer",
            () -> peer.identity.equals(link.core.connectedPeer()) && peer.connectedTo() != null);
    }

    /** A text from the PC is stored and receipted; one from the tablet reaches the PC and is confirmed. */
    public static void exchangeTexts(LinkService link, WindowsPeer peer) throws IOException, InterruptedException {
        Core core = link.core;
        // send returns the message id that status lookups use.
        String in = peer.send("来自电脑");
        await("receipt from the tablet", () -> peer.confirmed(in));
        assertEquals("received", core.store.status(peer.identity, in));
        String out = core.send("来自平板");
        await("receipt from the PC", () -> "confirmed".equals(core.store.status(peer.identity, out)));
        assertTrue(peer.received().contains("来自平板"));
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 40 s on the monotonic clock.
        long end = System.nanoTime() + 40_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            // Runs posted main-thread work each round, since some conditions change only there.
            // The sleep gives the background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Clicks the connection screen's button whose label is exactly the text. */
    public static void click(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Text matching finds labels that merely contain the text, hence the exact comparison
        // below.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // The cast holds because only text views match FIND_VIEWS_WITH_TEXT.
            if (label.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The connection screen's status text, its first view. */
    public static String status(Activity screen) {
        // Relies on the layout content → scroll → container → status view. Any reordering breaks
        // this lookup.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getText().toString();
    }
}
