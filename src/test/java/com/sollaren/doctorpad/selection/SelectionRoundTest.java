/*
 * Drives whole selection rounds through the dialog under Robolectric, using the shared Host
 * helper. The page, YUV camera images and dialogs are shadowed. Each test gets a fresh Host before
 * it runs and closes it afterwards. A typical run sets up the camera and audio, opens the dialog,
 * starts a round with a name, a per-phase duration and a third count, answers the clinical hold
 * and the permission request, plays the ASR page over its message port, and then reads report.json
 * and summary.txt from the round's directory.
 */
package com.sollaren.doctorpad.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebMessage;

import com.sollaren.doctorpad.testing.JpegYuvImage;
import com.sollaren.doctorpad.testing.PageShadow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 10: a full selection round from the native tools, with its report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PageShadow.class, JpegYuvImage.class})
public class SelectionRoundTest {
    // Replaced for every test, so no dialog, page or round state carries over between tests.
    private Host host;

    @Before
    public void open() {
        host = new Host();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void roundRunsBothPhasesAndWritesItsReport() throws Exception {
        // The camera is set up first; the last test leaves it out and its round fails with
        // no_device.
        host.camera();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Audio volume, a built-in speaker output and a local Chinese voice are all in place
        // before the dialog opens.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        shadowOf(audio).setOutputDevices(
            List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        ShadowTextToSpeech.addVoice(new Voice("zh-CN-local", Locale.SIMPLIFIED_CHINESE, 400, 200, false, Set.of()));
        host.open();
        host.start("平板 A", "10", "2");
        // True means the page answers with a clinical hold; the scan test passes false and gets
        // clinical_hold_not_supported.
        host.hold(true);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Camera and microphone are requested together in one request.
        assertEquals(List.of(both), List.of(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        Host.grant(both);
        // Robolectric does not deliver permission results itself, so the grant is recorded and the
        // result is passed to the activity by hand.
        host.activity.onRequestPermissionsResult(DeviceSelectionDialog.REQUEST_PERMISSIONS, both,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Phase scan_with_real_asr loads the ASR page; the test plays that page.
        PageShadow asrPage = Shadow.extract(host.asr());
        // Keeps answering the hold until the ASR page has opened the named port, which only
        // happens once the ASR phase has started.
        Host.until(() -> asrPage.port("sollaren.selection-asr.v1") != null, () -> host.hold(true));
        RoboWebMessagePort port = asrPage.port("sollaren.selection-asr.v1");
        // The page announces readiness with the integration version; the app's first reply,
        // checked below, is a start message.
        port.postMessage(new WebMessage("{\"type\":\"ready\",\"version\":1,\"integrationVersion\":\"selection-asr.v1\"}"));
        Host.idle();
        // The round's directory name is its roundId, and exactly one round exists at this point.
        String roundId = Host.rounds()[0].getName();
        assertEquals("start", new JSONObject(port.getReceivedMessages().get(0)).getString("type"));
        // The snapshot must carry the same roundId both at the top level and inside the nested
        // object.
        String snapshot = new JSONObject().put("version", 1).put("type", "snapshot").put("roundId", roundId)
            .put("snapshot", new JSONObject().put("roundId", roundId).put("integrationVersion", "selection-asr.v1")
                .put("status", "running").put("fullChainObserved", true)).toString();
        port.postMessage(new WebMessage(snapshot));
        Host.idle();
        // Completing text-to-speech initialisation lets the speech stimulus run, which is why
        // completedCount ends above zero.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Waits for the result dialog, whose title begins with 观察结果, resending the hold and the
        // snapshot on each pass so the round can finish.
        Host.until(() -> Host.title().startsWith("观察结果"), () -> {
            host.hold(true);
            port.postMessage(new WebMessage(snapshot));
        });

        File round = Host.rounds()[0];
        JSONObject report = Host.report(round);
        assertEquals("completed", report.getString("status"));
        assertEquals("ready", report.getJSONObject("clinicalMicrophonePreflight").getString("status"));
        // The resolved mode's width is 1920.
        assertEquals(1920, report.getJSONObject("config").getJSONObject("resolvedMode").getInt("width"));
        JSONArray phases = report.getJSONArray("phases");
        assertEquals("scan_only", phases.getJSONObject(0).getString("name"));
        JSONObject asrPhase = phases.getJSONObject(1);
        assertEquals("scan_with_real_asr", asrPhase.getString("name"));
        assertEquals("measured", asrPhase.getJSONObject("parallelAssessment").getString("status"));
        assertTrue(asrPhase.getJSONObject("speechStimulusAtObservationEnd").getInt("completedCount") > 0);
        JSONArray photos = report.getJSONArray("photos");
        // Four photos: the third start argument is 2, and there are two phases.
        assertEquals(4, photos.length());
        for (int i = 0; i < 4; i++) {
            JSONObject photo = photos.getJSONObject(i);
            // Each recorded byte count must equal the size of the file actually on disk.
            assertEquals(new File(round, photo.getString("file")).length(),
                photo.getJSONObject("actualJpeg").getJSONObject("value").getLong("bytes"));
        }
        assertTrue(report.getJSONArray("resources").length() > 2);
        assertTrue(report.getJSONArray("events").toString().contains("capture_mode_selected"));
        assertEquals(2, report.getJSONObject("interpretation").getJSONObject("observability").getJSONArray("phases").length());
        assertTrue(Files.readString(new File(round, "summary.txt").toPath()).contains("平板 A"));

        // The result's upload line follows the sync state every second.
        Host.until(() -> Host.shows(ShadowAlertDialog.getLatestAlertDialog(), "后台同步：待上传，请登录"),
            () -> host.page.answer("b.identity()", "{\"version\":1,\"status\":\"login_required\"}"));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        result.dismiss();
        Host.text(result, "后台同步").setText("-");
        // After dismissal the overwritten text survives two seconds, so the per-second refresh
        // stops once the dialog is gone.
        Host.step(2_000);
        assertTrue(Host.shows(result, "-"));
    }

    @Test
    public void startRefusesABadNameOrRange() {
        host.open();
        // The cases are a blank name, a name with a tab, durations of 9 and 7201 (the valid runs
        // above use 10), a count of 0, and a non-numeric duration.
        for (String[] bad : new String[][] {{" ", "10", "2"}, {"平板\tA", "10", "2"}, {"平板 A", "9", "2"},
                {"平板 A", "7201", "2"}, {"平板 A", "10", "0"}, {"平板 A", "x", "2"}}) {
            host.start(bad[0], bad[1], bad[2]);
            // A refused start leaves the start button enabled.
            assertTrue(Host.text(host.dialog, "一键开始").isEnabled());
            // Finding the expected message is itself the check: the duration message when the name
            // is valid, otherwise the name-required message.
            Host.text(host.dialog, bad[0].equals("平板 A") ? "每阶段时长" : "设备名称为必填项");
        }
        // None of the refused starts created a round directory.
        assertEquals(0, Host.rounds().length);
    }

    @Test
    public void scanGoesOnWithoutTheHoldAndStopsOnRequest() throws Exception {
        host.camera();
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.open();
        // The page has no hold: the scan runs, the ASR phase records ASR as unavailable; stop keeps it.
        host.start("平板 A", "10", "1");
        // Without a hold the scan phase still runs, and the ASR phase records ASR as unavailable.
        host.hold(false);
        Host.until(() -> host.latest().contains("asr_unavailable"), () -> {});
        // Stopping keeps the partial report and ends it as user_stopped.
        host.click("停止并保留");
        JSONObject report = new JSONObject(host.latest());
        assertEquals("user_stopped", report.getString("endReason"));
        assertEquals("clinical_hold_not_supported", report.getJSONObject("clinicalMicrophonePreflight").getString("reason"));
        assertEquals("clinical_microphone_release_unconfirmed",
            report.getJSONArray("phases").getJSONObject(1).getJSONObject("asrAtObservationEnd").getString("reason"));
        // A hold lost when the portal page changes; then the app goes to the background.
        host.start("平板 A", "10", "2");
        host.hold(true);
        // Re-answers the hold until a phase has actually started.
        Host.until(() -> host.latest().contains("phase_started"), () -> host.hold(true));
        // Leaving the portal page drops the hold, and the report records clinical_audio_hold_lost.
        host.web.loadUrl("https://portal.example/next");
        Host.until(() -> host.latest().contains("photo-0002"), () -> {});
        // Pausing the activity mid-round marks the report interrupted with activity_backgrounded.
        host.controller.pause();
        report = new JSONObject(host.latest());
        assertEquals("interrupted", report.getString("status"));
        assertEquals("activity_backgrounded", report.getString("endReason"));
        assertTrue(report.getJSONArray("events").toString().contains("clinical_audio_hold_lost"));
        // Resumes the activity so it is in a normal state for teardown.
        host.controller.resume();
    }

    @Test
    public void roundFailsWithoutCameraPermissionOrCamera() throws Exception {
        host.open();
        host.start("平板 A", "10", "1");
        host.hold(false);
        // Only the camera is denied here, and that alone ends the round with
        // camera_permission_denied.
        host.activity.onRequestPermissionsResult(DeviceSelectionDialog.REQUEST_PERMISSIONS,
            new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("camera_permission_denied", new JSONObject(host.latest()).getString("endReason"));
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.start("平板 A", "10", "1");
        host.hold(false);
        // With permissions granted but no camera set up, the round ends with no_device.
        Host.until(() -> host.latest().contains("\"no_device\""), () -> {});
        JSONObject report = new JSONObject(host.latest());
        assertEquals("failed", report.getString("status"));
        // The failure is recorded both on the round and on its first phase.
        assertEquals("failed", report.getJSONArray("phases").getJSONObject(0).getString("status"));
    }
}
