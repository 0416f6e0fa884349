/*
 * Starts the link service under Robolectric, connects a WindowsPeer to ADB port 27185 and checks
 * that texts pass both ways. It then connects a second peer and checks that the first peer's
 * session ends while the active route stays "adb". DirectorySyncLinux lets the message store sync
 * its directory.
 */
package cn.seldanex.link;

import static cn.seldanex.link.LinkHarness.await;
import static cn.seldanex.link.LinkHarness.awaitPeer;
import static org.junit.Assert.assertEquals;

import cn.seldanex.windows.WindowsPeer;
import com.sollaren.doctorpad.testing.DirectorySyncLinux;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectorySyncLinux.class)
public class AdbRouteTest {
    private ServiceController<LinkService> service;
    private final List<WindowsPeer> peers = new ArrayList<>();

    /**
     * Peers are closed first. LinkHarness.stop then destroys the service and waits until port
     * 27185 can be bound again, so the next test can listen on it.
     */
    @After public void stop() throws Exception {
        for (WindowsPeer peer : peers) peer.close();
        LinkHarness.stop(service);
    }

    /**
     * The peer is recorded before it connects, so stop() closes it even if a later assertion
     * fails.
     */
    private WindowsPeer connect() throws Exception {
        WindowsPeer peer = new WindowsPeer();
        peers.add(peer);
        peer.connectAdb(27185);
        return peer;
    }

    @Test public void textsFlowBothWaysAndANewPeerRetiresTheOld() throws Exception {
        service = LinkHarness.start();
        LinkService link = service.get();
        WindowsPeer first = connect();
        awaitPeer(link, first);
        // The peer reports the tablet store's identity as the side it is connected to.
        assertEquals(link.core.store.identity, first.connectedTo());
        LinkHarness.exchangeTexts(link, first);

        WindowsPeer second = connect();
        awaitPeer(link, second);
        // A null connectedTo on the first peer means its session was ended.
        await("first retired", () -> first.connectedTo() == null);
        assertEquals("adb", link.active);
    }
}
