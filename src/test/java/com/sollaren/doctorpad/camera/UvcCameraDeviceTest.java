/*
 * Opens UvcCameraDevice directly against a plugged camera and checks how it handles modes. A
 * requested size opens only when the camera lists it in the requested format, and an odd width is
 * refused before anything is opened. Frames whose byte length differs from the mode's are counted
 * as mismatched. open() wires a listener that stores the last outcome, then blocks until one
 * arrives.
 */
package com.sollaren.doctorpad.camera;

import static com.sollaren.doctorpad.camera.CameraHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;

import com.serenegiant.usb.IFrameCallback;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UvcCameraDeviceTest {
    /**
     * Holds the last listener callback: ready, disconnected or an error code, and null while
     * waiting.
     */
    private String outcome;

    private UvcCameraDevice open(int width, int height, String format) {
        UvcCameraDevice device = new UvcCameraDevice(Robolectric.setupActivity(Activity.class),
            new UvcCameraDevice.Listener() {
                @Override public void onReady(JSONObject diagnostics) { outcome = "ready"; }
                @Override public void onDisconnected() { outcome = "disconnected"; }
                @Override public void onError(String code) { outcome = code; }
            }, width, height, format);
        // Cleared before start so that a value left by an earlier open() cannot end the wait at
        // once.
        outcome = null;
        device.start(new SurfaceTexture(0));
        await(() -> outcome != null);
        return device;
    }

    @Test public void exactModeIsOpenedOnlyAsAdvertisedAndFramesOnlyAtItsLength() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        plug(2, true);
        UvcCameraDevice odd = open(641, 480, "MJPEG");
        assertEquals("unsupported_mode", outcome);
        assertEquals("not_attempted", odd.snapshot().getString("openState"));
        // Advertised in another format or not at all: refused after reading the modes, no fallback.
        for (String mode : new String[] {"1280x720 YUYV", "800x600 MJPEG"}) {
            // Splitting on x or space turns 1280x720 YUYV into width 1280, height 720 and format
            // YUYV.
            String[] parts = mode.split("[x ]");
            UvcCameraDevice refused = open(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]);
            assertEquals(mode, "unsupported_mode", outcome);
            assertEquals(5, refused.snapshot().getJSONArray("availableModes").length());
            assertEquals(0, refused.snapshot().getInt("previewFrameCount"));
            refused.close();
        }

        // The format is still accepted with a leading space and in lower case, and the reported
        // mode reads 320x240 YUYV.
        UvcCameraDevice device = open(320, 240, " yuyv");
        assertEquals("ready", outcome);
        JSONObject mode = device.snapshot().getJSONObject("actualMode");
        assertEquals("320x240 YUYV", mode.getInt("width") + "x" + mode.getInt("height") + " " + mode.getString("format"));
        IFrameCallback frames = (IFrameCallback) field(field(device, "camera"), "callback");
        // Neither 76800 nor 153600 bytes equals 320×240×3/2 = 115200, the NV21 length for this
        // mode, so both frames count as mismatched.
        frames.onFrame(ByteBuffer.allocateDirect(320 * 240));
        frames.onFrame(ByteBuffer.allocateDirect(320 * 240 * 2));
        assertEquals(2, device.snapshot().getLong("mismatchedFrameBytesCount"));
        device.close();
        odd.close();
        idle();
    }
}
