/*
 * Builds a small report by hand and checks what SelectionObservability.derive computes from it:
 * per-interval camera rates, the preview comparison between the two phases, and per-window trends
 * of resources, events and callback rate. The two phases carry identical camera samples except for
 * width, 640 against 1280.
 */
package com.sollaren.doctorpad.selection;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** What SelectionObservability derives from a small report's records. */
public class SelectionObservabilityTest {
    @Test
    public void derivesIntervalsComparisonAndWindows() throws Exception {
        // Resources are sampled at 6, 36 and 66 s, and one camera error occurs at 40 s. The scan
        // phase's observation runs 65 000 ms from its 1 000 ms start.
        JSONObject report = new JSONObject()
            .put("identity", new JSONObject().put("capturePipeline", SelectionObservability.capturePipeline()))
            .put("phases", new JSONArray()
                .put(phase("scan_only", 640).put("actualObservationMs", 65_000))
                .put(phase("scan_with_real_asr", 1280)))
            .put("resources", new JSONArray().put(resource(6_000, 100)).put(resource(36_000, 300)).put(resource(66_000, 500)))
            .put("events", new JSONArray().put(new JSONObject().put("type", "camera_error").put("elapsedMs", 40_000).put("phase", "scan_only")))
            .put("photos", new JSONArray());
        JSONObject derived = SelectionObservability.derive(report);

        JSONObject scan = derived.getJSONArray("phases").getJSONObject(0).getJSONObject("data");
        JSONObject interval = scan.getJSONArray("cameraIntervals").getJSONObject(1);
        // The second interval runs between the samples at 6 000 and 11 000 ms: 250 − 100 = 150
        // frames over 5 000 ms, which is 30 fps.
        assertEquals(150, interval.getJSONObject("frameDelta").getInt("value"));
        assertEquals(30.0, interval.getJSONObject("callbackFps").getDouble("value"), 1e-9);
        // The first interval has no value and carries a reason code instead.
        assertEquals("missing_or_non_increasing_native_sample_time", scan.getJSONArray("cameraIntervals").getJSONObject(0).getString("reason"));
        // The scan_only phase has no parallel evidence to assess.
        assertEquals("not_applicable", scan.getJSONObject("parallelEvidence").getString("status"));
        JSONObject preview = derived.getJSONObject("comparison").getJSONObject("preview");
        // The only difference between the phases' samples is the width, and that is enough to
        // report the configurations as different.
        assertEquals("phase_configurations_differ", preview.getString("reason"));

        JSONArray windows = scan.getJSONObject("trends").getJSONArray("windows");
        // One window is built for each resource sample, and the 40 s error falls in the same
        // window as the 36 s sample.
        assertEquals(3, windows.length());
        assertEquals(100.0, windows.getJSONObject(0).getJSONObject("resources").getJSONObject("systemAvailableRamBytes").getDouble("mean"), 0);
        assertEquals(1, windows.getJSONObject(1).getJSONObject("events").getInt("recordedNativeErrorCount"));
        assertEquals(500.0, windows.getJSONObject(2).getJSONObject("resources").getJSONObject("systemAvailableRamBytes").getDouble("mean"), 0);
        JSONObject fps = windows.getJSONObject(0).getJSONObject("preview").getJSONObject("callbackFps");
        // The first window counts the interval that has no value as a missing record, and its mean
        // is taken only from the 30 fps interval.
        assertEquals(1, fps.getInt("missingRecordCount"));
        assertEquals(30.0, fps.getDouble("mean"), 1e-9);
    }

    /**
     * Each phase gets two camera samples, at 6 000 and 11 000 ms, with frame counts of 100 and
     * 250.
     */
    private static JSONObject phase(String name, int width) throws Exception {
        return new JSONObject().put("name", name).put("measurementStartedElapsedMs", 1_000)
            .put("cameraSamples", new JSONArray().put(camera(6_000, 100, width)).put(camera(11_000, 250, width)));
    }

    /**
     * Every field except the width is fixed, so any comparison difference comes from width alone.
     */
    private static JSONObject camera(double at, long frames, int width) throws Exception {
        return new JSONObject().put("backend", "AndroidUSBCamera").put("backendVersion", "2.3.4-low-level")
            .put("driverVersion", "uvc").put("driverLoadState", "loaded").put("photoFormat", "JPEG")
            .put("actualMode", new JSONObject().put("status", "native_accepted_callback_length_matches")
                .put("width", width).put("height", 480).put("format", "MJPEG").put("callbackOutputFormat", "NV21"))
            .put("previewFrameCount", frames).put("observationStartElapsedMs", 1_000.0)
            .put("observationEndElapsedMs", at).put("sampleElapsedMs", at);
    }

    /**
     * Each resource record is tied to scan_only and carries a measured RAM value, whose available
     * bytes become the window means.
     */
    private static JSONObject resource(double at, long available) throws Exception {
        return new JSONObject().put("phase", "scan_only").put("elapsedRealtimeMs", at)
            .put("ram", DeviceSnapshot.measured(new JSONObject().put("availableBytes", available)));
    }
}
