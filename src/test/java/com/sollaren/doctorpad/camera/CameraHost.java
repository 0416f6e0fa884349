package com.sollaren.doctorpad.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.sollaren.doctorpad.BuildConfig;
import com.sollaren.doctorpad.MainActivity;
import com.sollaren.doctorpad.R;
import com.sollaren.doctorpad.testing.PageShadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The host's part for the camera tests: USB video devices, the started app and the page's side. */
public final class CameraHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView web;
    public final PageShadow page;

    /**
     * Opens MainActivity, gives the window focus, loads the portal and answers the UVC bridge's
     * handshake.
     */
    public CameraHost() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
        page = Shadow.extract(web);
        // The host never focuses the window; the USB permission prompt waits for focus.
        Shadow.<ShadowViewRootImpl>extract(activity.getWindow().getDecorView().getViewRootImpl())
            .callWindowFocusChanged(true);
        // The host runs the client's page callbacks on the load after this call.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(BuildConfig.START_URL);
        idle();
        // Answered after idle, so the bridge has already sent what it is being answered for.
        page.answer("sollaren.uvc-camera.v1", "null");
        idle();
    }

    /** A UVC device: video class on its one interface, as composite cameras report it. */
    public static UsbDevice plug(int number, boolean granted) {
        // Configuration id 1 named "uvc", with no attributes and a max power of 250.
        UsbConfiguration configuration = new UsbConfiguration(1, "uvc", 0, 250);
        configuration.setInterfaces(new UsbInterface[] {
            new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0)});
        // The device class is MISC, and only its interface says video. For example, number 1 gives
        // path /dev/bus/usb/001/001, product id 0x0281 and serial SN1.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + number, 0x2bdf, 0x0280 + number,
            UsbConstants.USB_CLASS_MISC, 2, 1, "Eloam", "Doc Cam " + number, "1.0",
            new UsbConfiguration[] {configuration}, "SN" + number, false, false, false, false, true)
            .build(new IUsbSerialReader.Default());
        // granted sets whether the app already holds permission for this device.
        shadowOf(usb()).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** The system's USB permission prompt: keeps the app's PendingIntent for the test to answer. */
    @Implements(UsbManager.class)
    public static class UsbPrompt extends ShadowUsbManager {
        /**
         * Static, so it holds the most recent request and keeps it from one test to the next
         * unless cleared.
         */
        public static PendingIntent asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) { asked = intent; }
    }

    public static UsbManager usb() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds; real threads (the camera's) may be involved. */
    public static void await(BooleanSupplier condition) {
        // Gives up after 10 s. Each round idles, moves looper time on by 5 ms and sleeps 10 ms of
        // real time so camera threads can post.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public RoboWebMessagePort port(String handshake) { return page.port(handshake); }

    /** A private field, to reach a frame callback the way a driver holds it. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The views of one kind under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, with a parent before its children.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The host draws no TextureView, so it never makes the surface available: do it as a device would. */
    public static void surface(Dialog dialog) {
        // The first TextureView in the dialog is reported at 1280×720.
        TextureView preview = views(dialog.getWindow().getDecorView(), TextureView.class).get(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        idle();
    }

    public static void send(RoboWebMessagePort port, String json) {
        port.postMessage(new WebMessage(json));
        idle();
    }

    public static List<JSONObject> received(RoboWebMessagePort port) {
        List<JSONObject> messages = new ArrayList<>();
        try {
            // Every received message must be JSON; any other message fails the test.
            for (String text : port.getReceivedMessages()) messages.add(new JSONObject(text));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return messages;
    }

    public static JSONObject last(RoboWebMessagePort port) {
        List<JSONObject> messages = received(port);
        // null when nothing has been received.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
