/*
 * Runs the UVC streaming bridge through a Robolectric host whose page talks to it over a message
 * channel. The first test lists devices and starts a session behind the USB prompt. It then
 * follows the session through acknowledged frame pacing, resizing, suspend and resume, stop, and
 * an unplug. The second feeds hand-made buffers to check that short frames are dropped and long
 * ones cut. The third opens the diagnostics dialog from the tools button and checks its report,
 * refresh and copy. The bridge sends no further frame until the page acknowledges the last one.
 */
package com.sollaren.doctorpad.media;

import static com.sollaren.doctorpad.camera.CameraHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.UVCCamera;
import com.sollaren.doctorpad.R;
import com.sollaren.doctorpad.camera.CameraHost;
import com.sollaren.doctorpad.testing.JpegYuvImage;
import com.sollaren.doctorpad.testing.PageShadow;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, JpegYuvImage.class, CameraHost.UsbPrompt.class})
public class UvcCameraTest {
    private CameraHost host;
    private RoboWebMessagePort page;

    // Camera permission is held before each host starts, so no test here goes through the runtime
    // permission prompt.
    @Before public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // Ending the lifecycle and draining the looper stops a live stream with each test.
    @After public void tearDown() { host.controller.pause().stop().destroy(); idle(); }

    // The given members follow the version field. The result is the page's latest message, not
    // necessarily the reply to this call.
    private JSONObject call(String json) {
        send(page, "{\"version\":1," + json + "}");
        return last(page);
    }

    /** Waits for the next frame message after the given count of messages. */
    private JSONObject frameAfter(int count) {
        // Messages before index count are skipped so an older frame cannot end the wait. The first
        // frame after them is returned, not the newest.
        await(() -> received(page).stream().skip(count).anyMatch(m -> "frame".equals(m.optString("type"))));
        return received(page).stream().skip(count).filter(m -> "frame".equals(m.optString("type"))).findFirst().get();
    }

    @Test public void streamsPacedFramesThroughStartConfigureSuspendStopAndDetach() throws Exception {
        // Here the test grants USB access itself below before it fires the recorded prompt.
        UsbDevice device = plug(2, false);
        host = new CameraHost();
        page = host.port(UvcCameraBridge.CHANNEL);
        JSONObject devices = call("\"type\":\"devices\",\"id\":\"d1\"");
        assertEquals(1, devices.getJSONArray("devices").length());
        String id = devices.getJSONArray("devices").getJSONObject(0).getString("id");
        // cameraPermission reflects the grant made in grantCamera().
        assertTrue(devices.getBoolean("cameraPermission"));

        // Kept as a string so the restart near the end can reuse it with s2 in place of s1.
        String start = "\"type\":\"start\",\"id\":\"s1\",\"deviceId\":\"" + id + "\",\"width\":1280,\"height\":720";
        call(start);
        // Access is granted before the recorded prompt is fired, so the start can go on to open
        // the camera.
        usb().grantPermission(device);
        UsbPrompt.asked.send();
        JSONObject frame = frameAfter(1);
        // Index 0 holds the devices reply, so index 1 is the start's reply, and frameAfter(1)
        // skips only the devices reply.
        JSONObject started = received(page).get(1);
        assertEquals("s1", started.getString("id"));
        assertEquals(1280, started.getInt("width"));
        assertEquals(720, frame.getInt("height"));
        assertTrue(frame.getString("jpeg").startsWith("/9j/"));
        // Every later request in this session names this id.
        long session = frame.getLong("sessionId");

        // No further frame until the page acknowledges this one.
        int count = received(page).size();
        // Ten steps of 100 ms on the main looper, each with a 20 ms real pause for other threads,
        // make one second of host time in which no new message may arrive.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(count, received(page).size());
        // Acknowledging by session and frame id lets the next frame through, numbered one higher.
        call("\"type\":\"frameAck\",\"sessionId\":" + session + ",\"frameId\":" + frame.getLong("frameId")
            + ",\"renderState\":\"drawn\",\"width\":1280,\"height\":720");
        assertEquals(frame.getLong("frameId") + 1, frameAfter(count).getLong("frameId"));

        // configure changes the size within the same session. Its result is found by id because
        // frames may arrive in between, and it reports 640×480.
        call("\"type\":\"configure\",\"id\":\"c1\",\"sessionId\":" + session + ",\"width\":640,\"height\":480");
        await(() -> received(page).stream().anyMatch(m -> "c1".equals(m.optString("id"))));
        JSONObject configured = received(page).stream().filter(m -> "c1".equals(m.optString("id"))).findFirst().get();
        assertEquals("result", configured.getString("type"));
        assertEquals(640, configured.getInt("width"));
        assertEquals(480, configured.getInt("height"));

        // Pausing reports suspended at once. After resume the first new message is resumed, and
        // streaming continues at the configured 640 width, not the 1280 the session began with.
        host.controller.pause();
        assertEquals("suspended", last(page).getString("type"));
        int suspended = received(page).size();
        host.controller.resume();
        assertEquals("resumed", received(page).get(suspended).getString("type"));
        assertEquals(640, frameAfter(suspended).getInt("width"));

        assertEquals("result", call("\"type\":\"stop\",\"id\":\"t1\",\"sessionId\":" + session).getString("type"));
        // The report's counters are tied to the test's own numbers: a count of 1 beside the single
        // frameAck sent, and the number of frame messages the page received. The trailing comma
        // stops a count of 1 from matching a report that says 12.
        String report = UvcCameraBridge.diagnostics();
        assertTrue(report, report.contains("UVC 开流次数：3"));
        assertTrue(report, report.contains("网页确认=1"));
        long sent = received(page).stream().filter(m -> "frame".equals(m.optString("type"))).count();
        assertTrue(report, report.contains("传入网页=" + sent + "，"));

        // Started again, the session ends with NotFoundError when the camera is unplugged.
        int stopped = received(page).size();
        // A second session, s2, and frameAfter(stopped) waits until it streams again.
        call(start.replace("s1", "s2"));
        frameAfter(stopped);
        // Removing the device and sending the detach broadcast acts out an unplug. The session's
        // last message must be ended, with errorName NotFoundError.
        shadowOf(usb()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertEquals("NotFoundError", last(page).getString("errorName"));
        assertEquals("ended", last(page).getString("type"));
    }

    @Test public void framesShorterThanTheirModeAreNotSentAndLongerOnesAreCut() throws Exception {
        UsbDevice device = plug(2, true);
        host = new CameraHost();
        page = host.port(UvcCameraBridge.CHANNEL);
        // The device id passed is sollaren-uvc: followed by the USB device id.
        call("\"type\":\"start\",\"id\":\"s1\",\"deviceId\":\"sollaren-uvc:" + device.getDeviceId() + "\",\"width\":640,\"height\":480");
        frameAfter(0);
        // The test feeds the frames from here on, as a driver with short or padded buffers would.
        UVCCamera camera = (UVCCamera) field(field(host.activity, "uvcCamera"), "camera");
        IFrameCallback frames = (IFrameCallback) field(camera, "callback");
        // Stopping the preview ends the camera's own frames, so only the buffers below arrive
        // after this idle().
        camera.stopPreview();
        idle();
        JSONObject frame = last(page);
        // Acknowledging the latest frame frees the bridge to send one more.
        call("\"type\":\"frameAck\",\"sessionId\":1,\"frameId\":" + frame.getLong("frameId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 640×480 bytes is 307200, short of the 460800 an NV21 frame of this mode needs
        // (640×480×3/2). Nothing is sent, so the latest message is still the old frame, and the
        // diagnostics log both numbers.
        frames.onFrame(ByteBuffer.allocateDirect(640 * 480));
        idle();
        assertEquals(frame.toString(), last(page).toString());
        assertTrue(UvcCameraBridge.diagnostics(), UvcCameraBridge.diagnostics().contains("Incomplete NV21 frame: 307200/460800"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 614400 bytes is longer than 460800, so the frame is cut and sent under the next frame
        // id.
        frames.onFrame(ByteBuffer.allocateDirect(640 * 480 * 2));
        idle();
        assertEquals(frame.getLong("frameId") + 1, last(page).getLong("frameId"));
    }

    @Test public void diagnosticsDialogFromToolsReportsCopiesAndRefreshes() {
        plug(2, true);
        // An external-facing Camera2 camera with id 5 is registered so the report lists what the
        // system offers beside the USB device.
        CameraCharacteristics external = ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadow.<ShadowCameraCharacteristics>extract(external)
            .set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_EXTERNAL);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("5", external);
        host = new CameraHost();
        // The shell-tools script is answered with null. Then show sent on that channel must make
        // the tools button visible.
        host.page.answer("sollaren.shell-tools.v1", "null");
        idle();
        send(host.port("sollaren.shell-tools.v1"), "show");
        View tools = host.activity.findViewById(R.id.usb_connection);
        assertEquals(View.VISIBLE, tools.getVisibility());
        tools.performClick();
        // Item 1 of the tools list opens the diagnostics dialog, and the report is the text view
        // starting with its heading.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = views(dialog.getWindow().getDecorView(), TextView.class).stream()
            .filter(view -> view.getText().toString().startsWith("Sollaren USB camera diagnostics")).findFirst().get();
        String report = text.getText().toString();
        // These lines must describe the device from plug(2, true) and the camera registered above,
        // and the bridge's own diagnostics must appear in full.
        assertTrue(report, report.contains("数量：1\n- Doc Cam 2 VID=2bdf PID=0282 class=239 interfaces=[14] 视频类接口=true USB访问授权=true"));
        assertTrue(report, report.contains("- cameraId=5 facing=外接"));
        assertTrue(report, report.contains("系统已提供外接摄像头"));
        assertTrue(report, report.contains(UvcCameraBridge.diagnostics()));

        // The neutral button builds a new dialog instead of updating this one. The positive button
        // copies that dialog's report, which must equal the first text since nothing changed in
        // between.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog refreshed = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, refreshed);
        assertTrue(refreshed.isShowing());
        refreshed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
