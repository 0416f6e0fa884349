/*
 * Drives the document-camera bridge end to end through a Robolectric host. The test sends
 * versioned JSON requests over a message port, answers the system camera-permission prompt, works
 * the capture dialog's views and reads back what the page received. The first test follows a
 * granted capture from the state query through the chunked photo and its reassembly, then a cancel
 * and a reused call id. The second walks the failure codes, ending with a page of another origin.
 * Each test must call start() first, since tearDown() and the helpers use the host and port it
 * sets.
 */
package com.sollaren.doctorpad.camera;

import static com.sollaren.doctorpad.camera.CameraHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import com.sollaren.doctorpad.testing.JpegYuvImage;
import com.sollaren.doctorpad.testing.PageShadow;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, JpegYuvImage.class, UsbPrompt.class})
public class DocumentCameraTest {
    private CameraHost host;
    private RoboWebMessagePort page;

    // Ending the activity's lifecycle closes any open dialog or camera work with the test, and
    // idle() runs what those callbacks posted to the main looper.
    @After public void tearDown() { host.controller.pause().stop().destroy(); idle(); }

    private void start() {
        host = new CameraHost();
        // Every request and reply of the test goes through this port, opened under the bridge's
        // handshake name.
        page = host.port(DocumentCameraBridge.HANDSHAKE);
    }

    // targetCallId is always c2 and only a cancel reads it, so the cancel x1 near the end of the
    // first test aims at capture c2. The returned message is whatever the page received last,
    // which is an older message when the bridge sends nothing new.
    private JSONObject ask(String type, String callId) {
        send(page, "{\"version\":1,\"type\":\"" + type + "\",\"callId\":\"" + callId + "\",\"targetCallId\":\"c2\"}");
        return last(page);
    }

    /** The system prompt pauses the activity while it shows, as on a device. */
    private void answerPermission(int result) {
        // A request made with any other code fails the test here.
        assertEquals(DocumentCameraBridge.REQUEST_CAMERA, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        // Delivering the result between pause and resume mirrors the prompt covering the activity,
        // and idle() then runs what the bridge posted on resuming.
        host.controller.pause();
        host.activity.onRequestPermissionsResult(DocumentCameraBridge.REQUEST_CAMERA,
            new String[] {Manifest.permission.CAMERA}, new int[] {result});
        host.controller.resume();
        idle();
    }

    // An error with code cancelled reads error:cancelled, and a message with neither field reads a
    // bare colon, because optString gives an empty string.
    private static String code(JSONObject error) { return error.optString("type") + ":" + error.optString("code"); }

    @Test public void capturesDocumentPhotoInChunksAfterAskingPermission() throws Exception {
        plug(2, true);
        start();
        JSONObject state = ask("getState", "s1");
        assertEquals("state", state.getString("type"));
        assertTrue(state.getBoolean("available"));

        // Without the camera permission the system asks first; the page hears nothing yet.
        assertEquals("state", ask("capture", "c1").getString("type"));
        // The permission result passed below does not itself grant anything, so the shadow
        // application is granted first to make later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        surface(dialog);
        Button shutter = views(dialog.getWindow().getDecorView(), Button.class).get(0);
        // The shutter must turn enabled before the status text is read and the shutter pressed.
        await(shutter::isEnabled);
        TextView status = views(dialog.getWindow().getDecorView(), TextView.class).get(0);
        // The status line must begin with MJPEG and the 1920×1080 mode, then a further label whose
        // value varies, hence the .+ after it.
        assertTrue(status.getText().toString(), status.getText().toString().matches("MJPEG · 1920×1080 · 预览帧率.+"));
        shutter.performClick();
        await(() -> "photo".equals(last(page).optString("type")));
        assertFalse(dialog.isShowing());

        // The photo message is the last one received, and the loop reassembles every photoChunk
        // before it. Indices must run 0, 1, 2 in order and each chunk decodes to at most 48 KiB.
        // For a 100000-byte JPEG that gives 49152, 49152 and 1696 bytes in three chunks.
        List<JSONObject> messages = received(page);
        JSONObject photo = messages.get(messages.size() - 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        int chunks = 0;
        for (JSONObject message : messages) {
            if (!"photoChunk".equals(message.getString("type"))) continue;
            assertEquals(chunks++, message.getInt("index"));
            byte[] data = Base64.decode(message.getString("data"), Base64.DEFAULT);
            assertTrue(data.length <= 48 * 1024);
            // If the bytes so far plus this chunk stay below the announced total, more data
            // follows, so this chunk must be a full 49152 bytes. Only the final chunk may be
            // short.
            if (jpeg.size() + data.length < photo.getInt("bytes")) assertEquals(48 * 1024, data.length);
            jpeg.write(data);
        }
        byte[] bytes = jpeg.toByteArray();
        assertEquals(photo.getInt("bytes"), bytes.length);
        assertEquals(photo.getInt("chunkCount"), chunks);
        // More than one chunk proves the splitting ran. 0xFF 0xD8 is the JPEG start-of-image
        // marker, and the metrics must agree with the 1920-wide mode and the reassembled length.
        assertTrue(chunks > 1);
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(1920, photo.getJSONObject("metrics").getInt("width"));
        assertEquals(bytes.length, photo.getJSONObject("metrics").getInt("jpegBytes"));

        // With the permission held the dialog opens at once; cancel ends it, a used id is refused.
        ask("capture", "c2");
        // A new dialog that is already showing proves the second capture opened without a
        // permission round trip.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The cancel's targetCallId c2 names the capture it ends; the reply is the cancellation
        // error, and the dialog closes.
        assertEquals("error:cancelled", code(ask("cancel", "x1")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // c1 finished earlier, so reusing its call id is refused as a protocol error instead of
        // starting a capture.
        assertEquals("error:protocol_error", code(ask("capture", "c1")));
    }

    @Test public void failedAndInterruptedCapturesEndWithTheirCodes() throws Exception {
        // No camera is plugged in this test until the USB part below, which is why d2 ends with
        // no_device.
        start();
        ask("capture", "d1");
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("error:camera_permission_denied", code(last(page)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ask("capture", "d2");
        surface(ShadowDialog.getLatestDialog());
        await(() -> code(last(page)).equals("error:no_device"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ask("capture", "d3");
        // While d3's dialog is open a second capture is refused as busy, and d3 keeps running
        // until back is pressed.
        assertEquals("error:busy", code(ask("capture", "d4")));
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertEquals("error:cancelled", code(last(page)));
        // The cancellation answers d3, not the refused d4.
        assertEquals("d3", last(page).optString("callId"));

        ask("capture", "d5");
        // Stopping the activity mid-capture ends it with backgrounded, and restart plus resume
        // bring the host back for the next captures.
        host.controller.pause().stop();
        assertEquals("error:backgrounded", code(last(page)));
        host.controller.restart().resume();

        // Refused at the system's USB prompt, then two cameras at once.
        UsbDevice device = plug(2, false);
        ask("capture", "d6");
        surface(ShadowDialog.getLatestDialog());
        // The recorded prompt is answered with result code 0 and an intent naming the device but
        // carrying no grant extra, which the bridge reports as usb_permission_denied.
        UsbPrompt.asked.send(host.activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device));
        await(() -> code(last(page)).equals("error:usb_permission_denied"));
        // This camera joins the one still plugged, so the next capture finds two and stops with
        // multiple_devices.
        plug(3, true);
        ask("capture", "d7");
        surface(ShadowDialog.getLatestDialog());
        await(() -> code(last(page)).equals("error:multiple_devices"));

        // A page of another origin gets no channel, and the old one answers no more.
        int handshakes = host.page.posted.size();
        host.web.loadUrl("https://elsewhere.example/");
        idle();
        assertEquals(handshakes, host.page.posted.size());
        int replies = page.getReceivedMessages().size();
        ask("getState", "d8");
        assertEquals(replies, page.getReceivedMessages().size());
    }
}
