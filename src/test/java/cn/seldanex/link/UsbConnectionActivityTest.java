/*
 * Robolectric tests of UsbConnectionActivity together with LinkService, using the AccessoryLink
 * shadows in place of the USB system and a WindowsPeer for the computer side. LinkHarness starts
 * and stops the service, and status reads the screen's text. The tests cover a taken ADB port
 * being reported, with reconnect starting the service again. They cover the saved mode being reset
 * to "auto", each route's status, and the chosen mode refusing other routes. They also cover one
 * accessory permission request per attach.
 */
package cn.seldanex.link;

import static cn.seldanex.link.LinkHarness.await;
import static cn.seldanex.link.LinkHarness.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.os.Looper;

import cn.seldanex.windows.WindowsPeer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccessoryLink.Usb.class, AccessoryLink.Descriptors.class})
public class UsbConnectionActivityTest {
    private final WindowsPeer peer = new WindowsPeer();
    private ServiceController<LinkService> service;
    private ActivityController<UsbConnectionActivity> screen;

    // Closes the peer first, then ends the screen and service. AccessoryLink.reset clears the
    // static attached and requested state so it does not carry into the next test.
    @After public void stop() throws Exception {
        peer.close();
        if (screen != null) screen.pause().stop().destroy();
        LinkHarness.stop(service);
        AccessoryLink.reset();
    }

    private String status() { return LinkHarness.status(screen.get()); }

    // Advances the main looper by one second of virtual time, running delayed work posted in that
    // span.
    private static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    @Test public void takenPortIsShownAndReconnectStartsTheServiceAgain() throws Exception {
        try (ServerSocket taken = new ServerSocket(27185, 1, InetAddress.getByName("127.0.0.1"))) {
            service = LinkHarness.start();
            screen = Robolectric.buildActivity(UsbConnectionActivity.class).setup();
            assertTrue(status().contains("USB 端口 27185 已被占用"));
        }
        // Clears the record so the next started service can only come from the reconnect click.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        click(screen.get(), "重新连接");
        assertEquals(LinkService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test public void showsEachRouteAndTheChosenModeRefusesTheOthers() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
            .getSharedPreferences("connection", Context.MODE_PRIVATE);
        // An unknown saved mode ("usb3") is replaced with "auto" once the service starts.
        settings.edit().putString("mode", "usb3").commit();
        service = LinkHarness.start();
        assertEquals("auto", settings.getString("mode", null));
        screen = Robolectric.buildActivity(UsbConnectionActivity.class).setup();
        // Ticks until all three route lines (ADB, MTP and AOA) show on the screen.
        await("every route reported", () -> {
            tick();
            return status().contains("ADB：本机接收就绪") && status().contains("MTP：首次请选择 Documents")
                && status().contains("AOA：等待 Windows 切换到 AOA");
        });

        click(screen.get(), "MTP");
        assertEquals("mtp", settings.getString("mode", null));
        assertTrue(status().startsWith("连接方式：mtp"));
        // Under mode "mtp", an ADB connection to 27185 is refused and the peer records a failure.
        peer.connectAdb(27185);
        await("adb refused", () -> peer.failure() != null);
        // Back on "auto", the same ADB connection must reach the service.
        click(screen.get(), "自动");
        peer.connectAdb(27185);
        LinkHarness.awaitPeer(service.get(), peer);
    }

    @Test public void asksAccessoryPermissionOncePerAttach() throws Exception {
        service = LinkHarness.start();
        UsbAccessory accessory = new UsbAccessory("SeldaNex", "UnifiedTextLink", "Windows", "1", "", "A");
        AccessoryLink.attached = new UsbAccessory[] {accessory};
        // The host's part: the resumed screen gets the window focus, as on a device.
        screen = Robolectric.buildActivity(UsbConnectionActivity.class).setup().windowFocusChanged(true);
        // Three ticks while attached give one request, not three; detaching for a tick and
        // attaching again gives a second request, so the count follows attaches.
        for (int i = 0; i < 3; i++) tick();
        assertEquals(1, AccessoryLink.requested.size());
        AccessoryLink.attached = null;
        tick();
        AccessoryLink.attached = new UsbAccessory[] {accessory};
        for (int i = 0; i < 3; i++) tick();
        assertEquals(2, AccessoryLink.requested.size());
    }
}
