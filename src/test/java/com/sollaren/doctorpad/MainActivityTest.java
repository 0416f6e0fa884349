/*
 * Robolectric tests of MainActivity, which hosts the portal in a WebView whose page side is played
 * by PageShadow. open builds the activity and takes the WebView, the first child of the container,
 * together with its shadow. loadPortal reports the load and answers the bridges' scripts. The
 * tests cover the start URL, WebView settings, full screen, the LinkService start and which links
 * leave the app. They also cover the offline overlay, how page media requests map to system
 * permissions, and the four message-port bridges with their revocation. The last test covers the
 * shell tools button.
 */
package com.sollaren.doctorpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.seldanex.link.LinkService;
import cn.seldanex.link.UsbConnectionActivity;
import com.sollaren.doctorpad.testing.PageShadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MainActivityTest {
    /**
     * The four handshake strings; the page must be posted one port for each.
     */
    private static final String[] HANDSHAKES = {"sollaren.usb-text.v1", "sollaren.document-camera.v1",
        "sollaren.uvc-camera.v1", "sollaren.shell-tools.v1"};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private PageShadow page;

    @Before public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
        page = Shadow.extract(web);
    }

    /**
     * Takes the activity to destroyed after every test so no state carries into the next one.
     */
    @After public void close() { controller.pause().stop().destroy(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Only the URL and main-frame flag vary; the rest is a fixed GET with a gesture and no
     * redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Loads the portal as the host reports it and answers the scripts the bridges inject. */
    private void loadPortal() {
        page.loaded();
        page.answer("__sollarenUvcCamera", "null");
        page.answer("__sollarenShellTools", "null");
        // Runs the work the load and answers posted, which is where the bridges offer their ports.
        idle();
    }

    @Test public void opensThePortalAndKeepsOtherLinksOutside() {
        assertEquals(BuildConfig.START_URL, web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(LinkService.class.getName(),
            shadowOf(activity).getNextStartedService().getComponent().getClassName());

        WebViewClient client = page.getWebViewClient();
        // An https main-frame link to the portal host and a subframe to another host stay in the
        // WebView. A plain http main-frame link to the portal host is sent outside as ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://portal.example/visits", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://portal.example/", true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://portal.example/", outside.getDataString());

        // With activity checking on, no activity resolves the view intent, so the link is still
        // taken out of the WebView and the no_browser toast shows.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true)));
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test public void offlineOverlayShowsOnMainFrameFailureAndRetries() {
        View overlay = activity.findViewById(R.id.offline_overlay);
        WebViewClient client = page.getWebViewClient();
        // A failed subresource leaves the overlay hidden. A failed main frame shows it, and retry
        // hides it again with exactly one reload.
        client.onReceivedError(web, request("https://portal.example/logo.png", false), null);
        assertEquals(View.GONE, overlay.getVisibility());
        client.onReceivedError(web, request(BuildConfig.START_URL, true), null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.findViewById(R.id.offline_retry).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, page.getReloadInvocations());
    }

    /**
     * Records what the activity grants or denies; its origin is the bridge origin.
     */
    private static final class Media extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        Media(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(BuildConfig.BRIDGE_ORIGIN); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test public void pageMediaGoesThroughOneSystemPromptAndReportsTheMicrophone() {
        Media call = new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Media waiting = new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        page.getWebChromeClient().onPermissionRequest(call);
        // The second request arrives while the first is pending, yet only one system prompt is
        // shown, asking CAMERA and RECORD_AUDIO in that order.
        page.getWebChromeClient().onPermissionRequest(waiting);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);

        // With CAMERA granted and audio denied, the call gets video alone and the mic_denied
        // toast. The waiting audio-only request then gets its own RECORD_AUDIO prompt, and denying
        // that denies it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, asked,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, call.granted);
        assertEquals(activity.getString(R.string.mic_denied), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(waiting.denied);
    }

    @Test public void everyBridgeReachesTheLoadedPageAndIsRevokedOnTheNextPage() {
        loadPortal();
        List<RoboWebMessagePort> ours = new ArrayList<>();
        for (String handshake : HANDSHAKES) {
            RoboWebMessagePort port = page.port(handshake);
            assertNotNull(handshake, port);
            // posted.size() - 1 - countAfter(handshake) is the index of this handshake's message;
            // for example, with 4 posted and 1 after it, that is index 2. Its target must be the
            // bridge origin.
            assertEquals(Uri.parse(BuildConfig.BRIDGE_ORIGIN), page.targets.get(page.posted.size() - 1 - countAfter(handshake)));
            // Keeps the app's end of each channel to check later that it was closed.
            ours.add(port.getConnectedPort());
        }
        // Starting the next page must close every channel, and the last script run disconnects the
        // camera bridge.
        page.getWebViewClient().onPageStarted(web, "https://portal.example/next", null);
        for (RoboWebMessagePort port : ours) assertTrue(port.isClosed());
        assertTrue(page.scripts.get(page.scripts.size() - 1).contains("__sollarenUvcCamera.disconnect()"));
    }

    /**
     * Scans backwards from the newest posted message and counts messages until one carries
     * handshake as its data. This relies on that message being present, which the assertNotNull in
     * the caller ensures.
     */
    private int countAfter(String handshake) {
        int after = 0;
        for (int i = page.posted.size() - 1; !handshake.equals(page.posted.get(i).getData()); i--) after++;
        return after;
    }

    @Test public void shellToolsShowTheButtonAndOpenEachTool() {
        View tools = activity.findViewById(R.id.usb_connection);
        // The button stays hidden until the page asks for it with "show" on the shell port.
        assertEquals(View.GONE, tools.getVisibility());
        loadPortal();
        RoboWebMessagePort shell = page.port("sollaren.shell-tools.v1");
        shell.postMessage(new WebMessage("show"));
        idle();
        assertEquals(View.VISIBLE, tools.getVisibility());

        tools.performClick();
        // Menu items: 0 opens UsbConnectionActivity, 1 opens the camera diagnostics dialog and 2
        // shows another dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(UsbConnectionActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tools.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(activity.getString(R.string.camera_diagnostics),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tools.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A new page hides the button again and sends "disconnect" to the shell port.
        page.getWebViewClient().onPageStarted(web, "https://portal.example/next", null);
        idle();
        assertEquals(View.GONE, tools.getVisibility());
        assertTrue(shell.getReceivedMessages().contains("disconnect"));
    }
}
