/*
 * Starts MainActivity under Robolectric and gives the selection tests handles on its web page, its
 * selection dialog and its saved rounds. PageShadow captures the page's scripts. answer() and
 * reply() answer each one once by fragment, tracking in answered the newest script already
 * answered. open() must run before start(), asr() or click(), since they use the dialog it stores.
 * The main looper moves only when idle(), step() or until() drive it.
 */
package com.sollaren.doctorpad.selection;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sollaren.doctorpad.BuildConfig;
import com.sollaren.doctorpad.MainActivity;
import com.sollaren.doctorpad.R;
import com.sollaren.doctorpad.testing.PageShadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The host's part for the selection tests: the app as MainActivity starts it, and the page. */
final class Host {
    /**
     * This fragment marks the page's hold scripts, and hold() answers by it.
     */
    static final String HOLD = "JSON.stringify(h.";
    /**
     * setup() takes the activity through create, start and resume before the fields below read it,
     * so their order matters.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * The page's WebView is the first child of the container.
     */
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
    final PageShadow page = Shadow.extract(web);
    /**
     * Set by open() and read by most helpers below; null until then.
     */
    Dialog dialog;
    /**
     * Maps each fragment to the index in page.scripts of the newest script already answered; a
     * missing key means none.
     */
    private final Map<String, Integer> answered = new HashMap<>();

    Host() {
        // Load callbacks are fired before the start URL loads, then idle() runs what loading
        // posted.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(BuildConfig.START_URL);
        idle();
    }

    /** Opens the selection dialog as the tools button's list does. */
    Dialog open() {
        View tools = activity.findViewById(R.id.usb_connection);
        // Forced visible so the click works without the page first asking to show the tools.
        tools.setVisibility(View.VISIBLE);
        tools.performClick();
        idle();
        // Item 2 of the tools list opens the selection dialog, whose embedded WebView then gets
        // successful load callbacks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        dialog = ShadowDialog.getLatestDialog();
        shadowOf(asr()).performSuccessfulPageLoadClientCallbacks();
        return dialog;
    }

    WebView asr() {
        return all(dialog.getWindow().getDecorView(), WebView.class).get(0);
    }

    /** Fills the round's settings and presses start, with the preview surface the host never makes. */
    void start(String name, String seconds, String photos) {
        View root = dialog.getWindow().getDecorView();
        TextureView preview = all(root, TextureView.class).get(0);
        // A surface is set only when the preview has none, so a second start keeps the first.
        if (!preview.isAvailable()) preview.setSurfaceTexture(new SurfaceTexture(0));
        List<EditText> edits = all(root, EditText.class);
        // The three edit fields are taken in layout order: name, seconds, photo count.
        edits.get(0).setText(name);
        edits.get(1).setText(seconds);
        edits.get(2).setText(photos);
        click("一键开始");
    }

    static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when there is no alert dialog or the latest one is hidden.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : "";
    }

    void close() {
        controller.pause().stop().destroy();
        idle();
    }

    void camera() {
        // A video-class USB device, added with access already granted.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2b16, 0x6689,
            UsbConstants.USB_CLASS_VIDEO, 0, 0, "Cam", "Doc", "1.0", new UsbConfiguration[0], "s1",
            false, false, false, false, true).build(new IUsbSerialReader.Default());
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The views of a root of the given type, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first: the root comes before its children, and each subtree follows child order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        return found;
    }

    static TextView text(Dialog dialog, String label) {
        for (TextView view : all(dialog.getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().startsWith(label)) return view;
        // Fails the test when no text view starts with the label, instead of returning null.
        throw new AssertionError("no view " + label);
    }

    static boolean shows(Dialog dialog, String label) {
        return all(dialog.getWindow().getDecorView(), TextView.class).stream()
            .anyMatch(view -> view.getText().toString().startsWith(label));
    }

    void click(String label) {
        text(dialog, label).performClick();
        idle();
    }

    /** Answers the clinical page's hold calls not answered yet, as a page that holds its audio. */
    void hold(boolean ready) {
        // When ready, the status goes back as a quoted JSON string, as from a script ending in
        // JSON.stringify; otherwise the answer is null.
        answer(HOLD, ready ? JSONObject.quote("{\"version\":1,\"status\":\"ready\",\"safetyConfirmed\":true,"
            + "\"liveAudioTracks\":0,\"pendingPermissions\":0}") : "null");
    }

    /** Answers the page's newest script with the fragment if not answered yet. */
    boolean answer(String fragment, String value) {
        // Finds the last script containing the fragment. If scripts 3 and 7 match and 3 was
        // answered, 7 is answered and recorded; a later call with no newer match returns false and
        // answers nothing.
        int last = -1;
        for (int i = 0; i < page.scripts.size(); i++) if (page.scripts.get(i).contains(fragment)) last = i;
        if (last <= answered.getOrDefault(fragment, -1)) return false;
        answered.put(fragment, last);
        page.answer(fragment, value);
        return true;
    }

    /** Waits for a new page script with the fragment and answers it. */
    void reply(String fragment, String value) throws InterruptedException {
        // The clock keeps stepping until answer() succeeds, so the script may arrive on a later
        // turn.
        until(() -> answer(fragment, value), () -> {});
    }

    long count(String fragment) {
        return page.scripts.stream().filter(script -> script.contains(fragment)).count();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the host's clock on; a short real pause lets the camera stand-in's thread deliver. */
    static void step(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The real sleep is a fifth of the step, capped at 20 ms: step(100) sleeps 20 ms, step(50)
        // sleeps 10 ms.
        Thread.sleep(Math.min(ms / 5, 20));
    }

    static void until(BooleanSupplier done, Runnable each) throws InterruptedException {
        // The deadline is 60 s of real time. done is checked first on each turn, so each and step
        // run only while it is false.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            each.run();
            step(100);
        }
    }

    /** An earlier finished round with one photo, saved through the app's own report. */
    SelectionReport finished(String name) throws Exception {
        // Built straight through SelectionReport with an empty first object and only a device
        // name, without the dialog.
        SelectionReport round = new SelectionReport(activity, new JSONObject(), new JSONObject().put("deviceName", name));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64×48 bitmap compressed at quality 90 gives the one photo's JPEG bytes.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        round.data().getJSONArray("photos").put(
            round.savePhoto(jpeg.toByteArray(), 1, SystemClock.elapsedRealtimeNanos(), null, "scan_only"));
        round.data().put("status", "completed");
        // checkpoint() writes the round out so history and latest() can find it.
        round.checkpoint();
        return round;
    }

    /** report.json of the newest round. */
    String latest() {
        try {
            // The first entry of SelectionReport.list is taken as the newest. Any failure becomes
            // an AssertionError.
            String id = SelectionReport.list(activity).get(0).getString("roundId");
            return Files.readString(new File(SelectionReport.load(activity, id).directory(), "report.json").toPath());
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    static File[] rounds() {
        File[] rounds = new File(RuntimeEnvironment.getApplication().getFilesDir(), "selection-tests").listFiles();
        // listFiles gives null when the folder does not exist, and that becomes an empty array.
        return rounds == null ? new File[0] : rounds;
    }

    static JSONObject report(File round) throws Exception {
        return new JSONObject(Files.readString(new File(round, "report.json").toPath()));
    }
}
