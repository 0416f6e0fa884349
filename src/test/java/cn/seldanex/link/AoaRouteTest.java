/*
 * Drives the AOA route through the AccessoryLink shadows. The test attaches an accessory and
 * grants permission, and the service opens it. The PC end that openAccessory queues in pcEnds then
 * carries a WindowsPeer's streams. After texts are exchanged, a second accessory is listed beside
 * the first and the peer closes. The service must then report more than one match and open no
 * further accessory.
 */
package cn.seldanex.link;

import static cn.seldanex.link.LinkHarness.await;
import static cn.seldanex.link.LinkHarness.awaitPeer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import cn.seldanex.windows.WindowsPeer;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccessoryLink.Usb.class, AccessoryLink.Descriptors.class})
public class AoaRouteTest {
    private final WindowsPeer peer = new WindowsPeer();
    private ServiceController<LinkService> service;

    // reset runs after the service is gone. It closes any socket ends still open and clears the
    // static attached list and the permission records, which would otherwise carry into the next
    // test.
    @After public void stop() throws Exception {
        peer.close();
        LinkHarness.stop(service);
        AccessoryLink.reset();
    }

    // Every accessory built here has the same fields except its serial, so "A" and "B" differ only
    // by serial.
    private static UsbAccessory accessory(String serial) {
        return new UsbAccessory("SeldaNex", "UnifiedTextLink", "Windows", "1", "", serial);
    }

    @Test public void permittedAccessoryCarriesTextsAndTwoMatchesAreRefused() throws Exception {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbAccessory accessory = accessory("A");
        // The shadowed getAccessoryList returns exactly this array.
        AccessoryLink.attached = new UsbAccessory[] {accessory};
        shadowOf(usb).grantPermission(accessory);
        service = LinkHarness.start();
        // Each openAccessory call adds one PC end. poll waits up to 30 seconds for it and returns
        // null if none arrives.
        Socket pc = AccessoryLink.pcEnds.poll(30, TimeUnit.SECONDS);
        peer.connectStreams(pc.getInputStream(), pc.getOutputStream());
        LinkService link = service.get();
        awaitPeer(link, peer);
        assertEquals("aoa", link.active);
        LinkHarness.exchangeTexts(link, peer);

        // The list now holds two accessories. Closing the peer ends the session, so the service
        // looks at the list again.
        AccessoryLink.attached = new UsbAccessory[] {accessory, accessory("B")};
        peer.close();
        await("two accessories refused", () -> link.description().contains("AOA：发现多个匹配配件"));
        // The first PC end was already polled out, so an empty queue means no second accessory was
        // opened.
        assertTrue(AccessoryLink.pcEnds.isEmpty());
    }
}
