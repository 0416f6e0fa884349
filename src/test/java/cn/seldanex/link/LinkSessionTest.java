/*
 * Most tests start the link service with the shadowed UsbManager and descriptor layer. They
 * connect WindowsPeer instances over ADB port 27185 or the accessory socket, then assert on the
 * core, its message store and the connection screen. The mailbox test runs without the service. It
 * builds a Mailbox directly over a temporary folder and checks which packet files survive.
 */
package cn.seldanex.link;

import static cn.seldanex.link.LinkHarness.await;
import static cn.seldanex.link.LinkHarness.awaitPeer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import cn.seldanex.windows.PlainFolder;
import cn.seldanex.windows.WindowsPeer;
import com.sollaren.doctorpad.testing.DirectorySyncLinux;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The rules the routes rest on: route switching, restart, retry, storage failure, mailbox leftovers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccessoryLink.Usb.class, AccessoryLink.Descriptors.class})
public class LinkSessionTest {
    // Gives the mailbox test a fresh folder, deleted after each test.
    @Rule public final TemporaryFolder temporary = new TemporaryFolder();
    private final List<WindowsPeer> peers = new ArrayList<>();
    private ServiceController<LinkService> service;
    private ActivityController<UsbConnectionActivity> screen;

    // Order: peers close, then the screen is torn down, then the service stops and port 27185 is
    // freed. AccessoryLink's static state is reset last.
    @After public void stop() throws Exception {
        for (WindowsPeer peer : peers) peer.close();
        if (screen != null) screen.pause().stop().destroy();
        LinkHarness.stop(service);
        AccessoryLink.reset();
    }

    // Returns only once the core runs a session with this peer. The service must already be
    // started.
    private WindowsPeer adbPeer() throws Exception {
        WindowsPeer peer = new WindowsPeer();
        peers.add(peer);
        peer.connectAdb(27185);
        awaitPeer(service.get(), peer);
        return peer;
    }

    // An ADB session runs first. The accessory is then granted and listed without restarting the
    // service, so the already running service must notice it and open it.
    @Test public void anAuthenticatedAccessoryPeerTakesOverFromAdb() throws Exception {
        service = LinkHarness.start();
        WindowsPeer adb = adbPeer();
        UsbAccessory accessory = new UsbAccessory("SeldaNex", "TextLink", "Windows", "1", "", "A");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).grantPermission(accessory);
        AccessoryLink.attached = new UsbAccessory[] {accessory};
        // Waits until the service has opened the accessory and its PC end is queued.
        Socket pc = AccessoryLink.pcEnds.poll(30, TimeUnit.SECONDS);
        WindowsPeer aoa = new WindowsPeer();
        peers.add(aoa);
        aoa.connectStreams(pc.getInputStream(), pc.getOutputStream());
        awaitPeer(service.get(), aoa);
        // The accessory session replaces the ADB one: the ADB peer is disconnected and the active
        // route becomes "aoa".
        await("adb retired", () -> adb.connectedTo() == null);
        assertEquals("aoa", service.get().active);
    }

    @Test public void storeSurvivesRestartAndReconnectResendsUnconfirmed() throws Exception {
        service = LinkHarness.start();
        // The first service's store is kept so a message can be written to disk after that service
        // is destroyed.
        MessageStore first = service.get().core.store;
        WindowsPeer peer = adbPeer();
        String in = peer.send("来自电脑");
        await("receipt from the tablet", () -> peer.confirmed(in));
        LinkHarness.stop(service);
        // What the core leaves after five unanswered attempts.
        MessageStore.Message stale = new MessageStore.Message();
        stale.id = Wire.newId(); stale.peer = peer.identity; stale.direction = "out";
        stale.text = "请重发"; stale.status = "unconfirmed"; stale.attempts = 5;
        // The new message goes into the same messages directory that the restarted service opens.
        first.put(stale);

        service = LinkHarness.start();
        Core core = service.get().core;
        // The identity is read back from the directory, so it is the same after the restart.
        assertEquals(first.identity, core.store.identity);
        assertEquals("received", core.store.status(peer.identity, in));
        // DirectorySyncLinux recorded an open of the messages directory, which shows the store
        // synced it.
        assertTrue(DirectorySyncLinux.opened.contains(new File(service.get().getFilesDir(), "messages").getPath()));
        // The restart dropped the old connection, so the peer must see it end before it connects
        // again.
        await("peer back", () -> peer.connectedTo() == null);
        peer.connectAdb(27185);
        awaitPeer(service.get(), peer);
        screen = Robolectric.buildActivity(UsbConnectionActivity.class).setup();
        // Clicking this screen button ends the running session, as the following wait shows.
        LinkHarness.click(screen.get(), "重新连接");
        await("session closed", () -> peer.connectedTo() == null);
        peer.connectAdb(27185);
        // After reconnecting, the stale message (attempts already at 5) is sent again and
        // confirmed. A list of just that text shows the peer received nothing else from the
        // tablet.
        await("resent and confirmed", () -> "confirmed".equals(core.store.status(peer.identity, stale.id)));
        assertEquals(List.of("请重发"), peer.received());
    }

    // A blocked temporary file makes the store's next write fail. After that, sendTo still returns
    // the message as "unconfirmed", later sends throw SendRejected with code "unavailable", the
    // session is dropped, and the screen shows a warning.
    @Test public void failedStoreWriteStopsSendingAndWarnsOnTheScreen() throws Exception {
        service = LinkHarness.start();
        Core core = service.get().core;
        WindowsPeer peer = adbPeer();
        // The next message file cannot be written: a directory holds its temporary name.
        assertTrue(new File(service.get().getFilesDir(), "messages/000000000000.json.tmp").mkdir());
        assertEquals("unconfirmed", core.sendTo(peer.identity, "写不进去").status);
        Core.SendRejected refused = assertThrows(Core.SendRejected.class, () -> core.send("再发"));
        assertEquals("unavailable", refused.code);
        assertNull(core.connectedPeer());
        screen = Robolectric.buildActivity(UsbConnectionActivity.class).setup();
        assertTrue(LinkHarness.status(screen.get()).contains("消息存储状态未确认"));
    }

    // Four packets already sit in the shared folder when the Mailbox is built. names[0] and
    // names[1] pair the tablet's id with the earlier session. names[2] uses another id where
    // names[1] has the tablet's. names[3] uses the current session. Building the Mailbox must
    // delete only the first two and write the tablet's own hello file.
    @Test public void mailboxDropsOnlyItsOwnEarlierSessionsLeftovers() throws Exception {
        File shared = temporary.newFolder();
        PlainFolder folder = new PlainFolder(shared);
        String tablet = Wire.newId(), pc = Wire.newId(), other = Wire.newId();
        String earlier = Wire.newId(), now = Wire.newId(), pcSession = Wire.newId();
        Wire.Frame message = new Wire.Frame(2, Wire.id(Wire.newId()), Wire.utf8("仍有效"));
        folder.write("a2w-windows.hello", Mailbox.beacon(pc, pcSession));
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) names[i] = "a2w-" + Wire.newId() + ".pkt";
        folder.write(names[0], Mailbox.encode(tablet, pc, earlier, pcSession, message));
        folder.write(names[1], Mailbox.encode(pc, tablet, pcSession, earlier, message));
        folder.write(names[2], Mailbox.encode(pc, other, pcSession, earlier, message));
        folder.write(names[3], Mailbox.encode(pc, tablet, pcSession, now, message));

        Mailbox mailbox = new Mailbox(folder, tablet, now, "android");
        Set<String> left = new TreeSet<>(List.of(shared.list()));
        assertEquals(new TreeSet<>(List.of("a2w-android.hello", "a2w-windows.hello", names[2], names[3])), left);
        // The first read yields a frame of kind 1, not the kind-2 message. The second read yields
        // a kept message's text.
        assertEquals(1, mailbox.read().kind);
        assertEquals("仍有效", Wire.text(mailbox.read().payload));
    }
}
