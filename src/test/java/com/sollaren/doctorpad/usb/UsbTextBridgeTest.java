/*
 * Runs the USB text bridge end to end under Robolectric, with the test playing the page. A page
 * load is reported to the main activity's web view, the test takes the page's end of the message
 * port, and it posts JSON requests on that port and reads the app's replies and state messages. A
 * WindowsPeer plays the PC over the ADB route, so a text can be checked at the PC and its
 * confirmation seen in the state.
 */
package com.sollaren.doctorpad.usb;

import static cn.seldanex.link.LinkHarness.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import cn.seldanex.link.LinkHarness;
import cn.seldanex.link.LinkService;
import cn.seldanex.windows.WindowsPeer;
import com.sollaren.doctorpad.MainActivity;
import com.sollaren.doctorpad.R;
import com.sollaren.doctorpad.testing.DirectorySyncLinux;
import com.sollaren.doctorpad.testing.PageShadow;

import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DirectorySyncLinux.class, PageShadow.class})
public class UsbTextBridgeTest {
    private static final String SEND = "{\"version\":1,\"type\":\"send\",\"callId\":\"%s\","
        + "\"requestId\":\"%s\",\"peerId\":\"%s\",\"text\":\"病历摘要\"}";
    private final WindowsPeer peer = new WindowsPeer();
    private ServiceController<LinkService> service;
    private ActivityController<MainActivity> activity;
    private RoboWebMessagePort page;

    @After public void stop() throws Exception {
        peer.close();
        if (activity != null) activity.destroy();
        LinkHarness.stop(service);
    }

    /** The latest message to the page answering callId, or the latest state poll when null. */
    private JSONObject latest(String callId) {
        List<String> received = page.getReceivedMessages();
        try {
            for (int i = received.size() - 1; i >= 0; i--) {
                JSONObject message = new JSONObject(received.get(i));
                if (callId == null ? !message.has("callId") : callId.equals(message.optString("callId")))
                    return message;
            }
        } catch (JSONException e) { throw new AssertionError(e); }
        return null;
    }

    private JSONObject call(String request, String callId) throws InterruptedException {
        // Requests are posted from the page's end of the port, and the reply is matched only by
        // callId.
        page.postMessage(new WebMessage(request));
        await("reply to " + callId, () -> latest(callId) != null);
        return latest(callId);
    }

    /** Lets the 500 ms state polls run until the latest one contains the fragment. */
    private void awaitState(String fragment) throws InterruptedException {
        await("state with " + fragment, () -> {
            // Each check moves the main looper's clock on by 500 ms, so the next scheduled poll
            // runs before the latest state is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            JSONObject state = latest(null);
            return state != null && state.toString().contains(fragment);
        });
    }

    @Test public void pageSendsTextAndSeesItConfirmed() throws Exception {
        service = LinkHarness.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) ((ViewGroup) activity.get().findViewById(R.id.webview_container)).getChildAt(0);
        PageShadow shadow = Shadow.extract(web);
        // The load is reported by hand, started then finished, and port() then picks the page's
        // end from the last message posted with the handshake as its data.
        shadow.getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadow.getWebViewClient().onPageFinished(web, web.getUrl());
        page = shadow.port(UsbTextBridge.HANDSHAKE);

        // Before the peer connects, a send is refused with not_connected. A getState whose version
        // is the string "1" rather than a number gets invalid_request.
        assertEquals("not_connected", call(String.format(SEND, "c1", "r1", peer.identity), "c1").getString("code"));
        assertEquals("invalid_request",
            call("{\"version\":\"1\",\"type\":\"getState\",\"callId\":\"c2\"}", "c2").getString("code"));
        awaitState("\"connected\":false");

        // The peer dials the app's loopback port as adb forwarding would, and the state names the
        // peer once the hellos are exchanged.
        peer.connectAdb(27185);
        awaitState("\"peerId\":\"" + peer.identity + "\"");
        // The send is answered with a transfer reply; the PC's receipt of the text later turns
        // that transfer's status to confirmed.
        assertEquals("transfer", call(String.format(SEND, "c3", "r2", peer.identity), "c3").getString("type"));
        await("text at the PC", () -> peer.received().contains("病历摘要"));
        awaitState("\"status\":\"confirmed\"");
        JSONObject state = call("{\"version\":1,\"type\":\"getState\",\"callId\":\"c4\"}", "c4");
        assertEquals("r2", state.getJSONArray("transfers").getJSONObject(0).getString("requestId"));
        assertEquals("confirmed", state.getJSONArray("transfers").getJSONObject(0).getString("status"));
    }
}
