/*
 * Turns a recorded device test report into a purely descriptive derived JSON block: per-phase
 * runtime configuration keys, preview callback intervals, sampled camera/microphone/ASR parallel
 * evidence, fixed-window resource, photo and event trends, and one timeline on the native clock.
 * derive is the entry point and walks the phases once. Within each phase the camera intervals feed
 * the parallel evidence, and both feed the trend windows. Configuration keys gathered from the
 * scan_only and scan_with_real_asr phases are then compared to decide comparability.
 * completePhotoTiming separately fills derived durations into one photo's timing object in place,
 * and appendSummary renders a derived block as a short text summary.
 */
package com.sollaren.doctorpad.selection;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Derives non-pass/fail measurements from existing native primitive records. Immutable run
 * declarations live once in identity; phase rows report only what was observed or absent.
 */
public final class SelectionObservability {
    /**
     * Clock name written into the timeline output; it is only a label, and no code here reads the
     * clock.
     */
    private static final String NATIVE_CLOCK = "android.os.SystemClock.elapsedRealtime";
    /**
     * Window length used when the configured observabilityWindowMs is absent or outside 1000 to
     * 3,600,000 ms.
     */
    private static final double DEFAULT_WINDOW_MS = 30000.0;
    /**
     * Pipeline id published by capturePipeline; configuration() also requires it, so a sample only
     * gets a confirmed configuration key when the recorded identity declares exactly this id.
     */
    private static final String PIPELINE = "uvc-nv21-full-frame-jpeg92-v1";
    /**
     * Static utility; it is never instantiated.
     */
    private SelectionObservability() {}

    /**
     * Returns a fixed build-declared description of the capture path: pipeline id, backend and
     * version, JPEG quality 92, full-frame crop, deskew and enhancement switched off, and an
     * unavailable marker for hidden sensor processing. configuration() checks
     * identity.capturePipeline.value for a record of this shape (id, backend, backendVersion,
     * numeric jpegQuality, crop text, Boolean deskew and enhancement). Renaming or retyping these
     * fields therefore changes which samples count as confirmed.
     */
    public static JSONObject capturePipeline() {
        return DeviceSnapshot.object("status","build_declared","source","UvcCameraDevice.snapshot/encodePhoto",
            "value",DeviceSnapshot.object("id",PIPELINE,"backend","AndroidUSBCamera","backendVersion","2.3.4-low-level",
                "previewPath","UVC -> native preview surface; valid NV21 callback counter",
                "photoPath","next validated NV21 preview callback -> YuvImage.compressToJpeg -> local save",
                "jpegQuality",92,"crop","full_frame","deskew",false,"enhancement",false,"photoResolution","same dimensions as the accepted preview callback",
                "hiddenSensorOrDriverProcessing",DeviceSnapshot.unavailable("No runtime API for sensor/ISP/internal driver settings")),
            "reason","Application settings from this APK source; runtime backend/mode must match. A standalone Eloam SDK needs a new configuration declaration and a fresh real-device run.");
    }

    /**
     * Builds the whole derived block from a report; a missing section becomes null or an empty
     * array through child/array, so a sparse report still yields output. Phase rows in the output
     * keep the input phase order.
     */
    public static JSONObject derive(JSONObject report) {
        JSONObject config = child(report,"config");
        // number() returns null when the field is missing, non-numeric, non-finite, or wrapped in
        // a metric whose status is not measured.
        Double requestedWindow = number(config,"observabilityWindowMs");
        // Out-of-range requests fall back to the default. For example, 500 gives 30000, and
        // windowConfigReason below is set because 500 differs from 30000. A request of 60000 is
        // kept.
        double windowMs = requestedWindow != null && requestedWindow >= 1000 && requestedWindow <= 3_600_000
                ? requestedWindow : DEFAULT_WINDOW_MS;
        Double requestedReference = number(config,"resourceSampleIntervalMs");
        // The resource cadence reference is only used to flag gaps and to compute expected sample
        // counts. Values below 1000, such as 200, fall back to 5000.
        double referenceMs = requestedReference != null && requestedReference >= 1000 ? requestedReference : 5000;
        JSONObject identity = child(report,"identity");
        JSONArray phases = array(report,"phases");
        JSONArray derivedPhases = new JSONArray();
        List<String> scanConfigurations = new ArrayList<>();
        List<String> scanAndAsrConfigurations = new ArrayList<>();
        List<String> scanPhotos = new ArrayList<>();
        List<String> comparisonPhotos = new ArrayList<>();
        // objects() skips array entries that are not JSON objects, so malformed phase rows are
        // silently left out of derivedPhases.
        for (JSONObject phase : objects(phases)) {
            String name = phase.optString("name","unknown");
            List<String> modes = configurations(phase, identity);
            List<String> photos = photoConfigurations(report, name);
            // Only these two phase names feed the comparison, and their lists keep every
            // observation, including null placeholders for unconfirmed ones.
            if ("scan_only".equals(name)) { scanConfigurations.addAll(modes); scanPhotos.addAll(photos); }
            if ("scan_with_real_asr".equals(name)) { scanAndAsrConfigurations.addAll(modes); comparisonPhotos.addAll(photos); }
            JSONArray intervals = cameraIntervals(phase, identity);
            // Camera intervals must be computed first: parallelEvidence matches ASR brackets
            // against them by exact endpoints, and trends bins both.
            JSONObject parallel = parallelEvidence(phase, intervals, referenceMs);
            // The row is appended to derivedPhases before its data exists; the data is attached
            // afterwards to the same object that the array holds.
            JSONObject derived = phaseCopy(derivedPhases, name);
            DeviceSnapshot.put(derived, "data", DeviceSnapshot.object(
                    "configuration", configurationSummary(modes),
                    "cameraIntervals", intervals,
                    "parallelEvidence", parallel,
                    "trends", trends(report, phase, intervals, parallel, windowMs, referenceMs)));
        }
        // The saved-JPEG comparison only runs when the preview comparison found no problem;
        // otherwise it reuses the preview problem, so both report not_comparable with the same
        // reason.
        String preview = ObservationMath.comparisonProblem(scanConfigurations, scanAndAsrConfigurations);
        String savedJpeg = preview != null ? preview
                : ObservationMath.comparisonProblem(scanPhotos, comparisonPhotos);
        // windowSource is "config" whenever any number was supplied, even when it was rejected;
        // windowConfigReason is what marks a rejected request.
        return DeviceSnapshot.object("schemaVersion", 1,
            "derivation","Observed records only; no acceptance/ranking",
            "windowMs",windowMs,
            "windowSource",requestedWindow == null ? "adjustable_default" : "config",
            "windowConfigReason",requestedWindow != null && requestedWindow != windowMs
                    ? "Invalid requested window; using the recorded 30000 ms default" : null,
            "resourceCadenceReferenceMs",referenceMs,
            "runtimeConfiguration", DeviceSnapshot.object(
                    "driver", child(identity,"sdk"),
                    "processBitness", identity == null || !identity.has("processBitness")
                            ? DeviceSnapshot.unavailable("Process bitness not recorded") : identity.opt("processBitness"),
                    "pipeline", identity == null || !identity.has("capturePipeline")
                            ? DeviceSnapshot.unavailable("Processing configuration not recorded") : identity.opt("capturePipeline"),
                    "scope","Build declaration plus per-phase runtime mode/load evidence; never label this a standalone Eloam SDK"),
            "comparison", DeviceSnapshot.object(
                    "preview", comparison(preview),
                    "savedJpeg", comparison(savedJpeg),
                    "scope","Only observed application/driver settings. Native accepted format is not independent wire-format measurement. Hidden ISP controls, illumination and paper placement remain unconfirmed.",
                    "parallelQualification","Comparable settings do not establish full transcription activity; inspect sampled evidence below."),
            "phases",derivedPhases,
            "timeline",timeline(report),
            "unobserved",DeviceSnapshot.object(
                "displayFps",DeviceSnapshot.metric("not_implemented",null,"No display-layer instrumentation"),
                "uiJank",DeviceSnapshot.metric("not_implemented",null,"Not instrumented in this iteration"),
                "automaticImageSharpness",DeviceSnapshot.metric("not_implemented",null,"Review original JPEGs manually"),
                "exactContinuousParallelOverlapMs",DeviceSnapshot.unavailable("Sparse counters and microphone snapshots cannot establish continuous overlap"),
                "webViewRendererProcessResources",DeviceSnapshot.unavailable("Process readings cover Android host only")));
    }

    /**
     * Creates the output row for one phase and adds it to the array at once, which keeps output
     * order equal to input phase order.
     */
    private static JSONObject phaseCopy(JSONArray derivedPhases, String name) {
        JSONObject value = DeviceSnapshot.object("name", name);
        derivedPhases.put(value);
        return value;
    }

    /**
     * A null problem means the two phases' observations matched; any non-null string becomes the
     * reason in a not_comparable result.
     */
    private static JSONObject comparison(String problem) {
        return DeviceSnapshot.object("status", problem == null ? "comparable_observed_conditions" : "not_comparable",
                "reason", problem == null
                        ? "Stable matching runtime mode, driver and declared application processing; no ranking/pass verdict"
                        : problem);
    }

    /**
     * Collects one configuration key per camera sample, per camera segment and for the final
     * snapshot; null entries stand for observations that could not be confirmed.
     */
    private static List<String> configurations(JSONObject phase, JSONObject identity) {
        List<String> values = new ArrayList<>();
        for (String key : new String[]{"cameraSamples","cameraSegments"}) {
            JSONArray samples = array(phase, key);
            for (int i = 0; i < samples.length(); i++) values.add(configuration(samples.optJSONObject(i), identity));
        }
        if (phase.has("finalCameraSnapshot")) values.add(configuration(child(phase,"finalCameraSnapshot"),identity));
        // A phase with no camera observations still yields one null entry, so its summary shows
        // one unconfirmed observation instead of zero observations.
        if (values.isEmpty()) values.add(null);
        return values;
    }

    /**
     * LinkedHashSet keeps distinct keys in first-seen order. observationCount includes the nulls,
     * and unconfirmedCount counts only the nulls.
     */
    private static JSONObject configurationSummary(List<String> values) {
        Set<String> observed = new LinkedHashSet<>(); int missing = 0;
        for (String value : values) { if (value == null) missing++; else observed.add(value); }
        return DeviceSnapshot.object("observedConfigurationKeys",new JSONArray(observed),
            "observationCount",values.size(),"unconfirmedCount",missing,
            "reason",missing > 0 ? "Missing/unsupported runtime backend, processing declaration, load result or confirmed actual mode" : null,
            "basis","Actual native accepted mode corroborated by callback length; application processing is build-declared");
    }

    /**
     * Returns a pipe-joined key only when every runtime and declared field is present and
     * consistent; otherwise it returns null. The backend and backendVersion must equal the
     * declared ones, the driver must be loaded, the actual mode must be the
     * callback-length-confirmed NV21 status with positive size, and the declared processing
     * switches must have the right types.
     */
    private static String configuration(JSONObject sample, JSONObject identity) {
        JSONObject pipeline = child(child(identity,"capturePipeline"),"value");
        JSONObject actual = child(sample,"actualMode");
        if (sample == null || pipeline == null || actual == null
                || !PIPELINE.equals(pipeline.optString("id"))
                || !pipeline.optString("backend").equals(sample.optString("backend"))
                || !pipeline.optString("backendVersion").equals(sample.optString("backendVersion"))
                || !"loaded".equals(sample.optString("driverLoadState"))
                || !"native_accepted_callback_length_matches".equals(actual.optString("status"))
                || number(actual,"width") == null || number(actual,"height") == null
                || number(actual,"width") <= 0 || number(actual,"height") <= 0
                || text(actual,"format") == null || !"NV21".equals(actual.optString("callbackOutputFormat"))
                || text(sample,"driverVersion") == null
                || text(sample,"photoFormat") == null
                || number(pipeline,"jpegQuality") == null || text(pipeline,"crop") == null
                || !(pipeline.opt("deskew") instanceof Boolean) || !(pipeline.opt("enhancement") instanceof Boolean)) return null;
        // Widths and heights come from number() as Doubles, so a 640 by 480 mode appears as
        // 640.0x480.0 inside the key. Two samples therefore match only when every field's text,
        // including that formatting, is identical.
        return sample.optString("backend")+"|"+sample.optString("backendVersion")+"|"+sample.optString("driverVersion")
                +"|"+number(actual,"width")+"x"+number(actual,"height")+"|"+actual.optString("format")
                +"|"+actual.optString("callbackOutputFormat")
                +"|"+sample.optString("photoFormat")+"|"+pipeline.optString("id")+"|quality="+pipeline.opt("jpegQuality")
                +"|crop="+pipeline.opt("crop")+"|deskew="+pipeline.opt("deskew")
                +"|enhance="+pipeline.opt("enhancement");
    }

    /**
     * Builds one entry per measured photo of the named phase. An entry is null when the driver
     * configuration is unconfirmed or the decoded JPEG does not match the preview mode.
     */
    private static List<String> photoConfigurations(JSONObject report, String phase) {
        List<String> values = new ArrayList<>();
        for (JSONObject photo : objects(array(report,"photos"))) {
            // Photos that are failed, skipped or belong to another phase add nothing, so they do
            // not even appear as unconfirmed.
            if (!phase.equals(photo.optString("phase")) || !"measured".equals(photo.optString("status"))) continue;
            JSONObject actualJpeg = child(child(photo,"actualJpeg"),"value");
            JSONObject actualJpegMetric = child(photo,"actualJpeg");
            String configuration = configuration(child(photo,"driverMetrics"), child(report,"identity"));
            JSONObject mode = child(child(photo,"driverMetrics"),"actualMode");
            Double width = number(actualJpeg,"width"), height = number(actualJpeg,"height");
            // The decoded JPEG must be measured, decoded, JPEG, and sized exactly like the
            // accepted preview mode. Double.equals compares exact values: 1920.0x1080.0 against a
            // 1920.0x1080.0 mode passes, while any differing dimension gives null. A passing entry
            // appends "|decodedJPEG=WxH" to the configuration key.
            values.add(configuration == null || actualJpegMetric == null
                            || !"measured".equals(actualJpegMetric.optString("status"))
                            || actualJpeg == null || !actualJpeg.optBoolean("decoded")
                            || width == null || height == null
                            || width <= 0 || height <= 0 || !width.equals(number(mode,"width"))
                            || !height.equals(number(mode,"height")) || !"JPEG".equals(actualJpeg.optString("format")) ? null
                            : configuration + "|decodedJPEG="+width+"x"+height);
        }
        return values;
    }

    /**
     * Pairs each camera sample with the previous non-null one and reports the frame counter delta
     * and callback rate for that bracket. The first sample has no predecessor, so it always
     * produces an interval with a missing-time reason.
     */
    private static JSONArray cameraIntervals(JSONObject phase, JSONObject identity) {
        JSONArray result = new JSONArray();
        JSONArray samples = array(phase,"cameraSamples"); JSONObject previous = null;
        for (int i=0;i<samples.length();i++) { JSONObject sample = samples.optJSONObject(i); if (sample == null) continue;
            Double from = number(previous,"sampleElapsedMs"), to = number(sample,"sampleElapsedMs");
            Double startCount = number(previous,"previewFrameCount"), endCount = number(sample,"previewFrameCount");
            Double startFrameTime = number(previous,"observationEndElapsedMs"), endFrameTime = number(sample,"observationEndElapsedMs");
            String startEpoch = cameraEpoch(previous, identity), endEpoch = cameraEpoch(sample, identity);
            // The epochs carry the observation start time plus the configuration key, so a restart
            // or mode change between two samples gives differing epochs for counterProblem to
            // judge.
            String reason = ObservationMath.counterProblem(startCount,endCount,startFrameTime,endFrameTime,startEpoch,endEpoch);
            // This check runs after counterProblem and replaces its reason, so a bad or
            // non-increasing sample time is the reason reported even when the counters were also
            // invalid.
            if (from == null || to == null || to <= from) reason = "missing_or_non_increasing_native_sample_time";
            Double delta = reason == null ? endCount - startCount : null;
            // The rate divides by the counter observation times, not the sample times. For
            // example, 300 frames between counter ends at 10000 and 20000 ms give 300*1000/10000 =
            // 30 callback/s.
            result.put(DeviceSnapshot.object("sampleStartElapsedMs",from,"sampleEndElapsedMs",to,
                    "counterStartElapsedMs",startFrameTime,"counterEndElapsedMs",endFrameTime,
                    "frameDelta",observation(delta,reason,"frame"),
                    "callbackFps",observation(delta == null ? null : delta * 1000 / (endFrameTime - startFrameTime),reason,"callback/s"),
                    "sampledNoValidFrameMs",observation(number(sample,"noValidFrameMs"),"Missing callback-gap snapshot","ms"),
                    "reason",reason,"basis","Adjacent cumulative valid NV21 counters, same native observation epoch and configuration; not display FPS or USB loss"));
            // previous advances even when this interval was invalid, so one bad sample spoils at
            // most the intervals on either side of it.
            previous = sample;
        }
        return result;
    }

    /**
     * Returns null when the configuration is unconfirmed or the observation start is missing;
     * counterProblem then receives a null epoch for that end.
     */
    private static String cameraEpoch(JSONObject sample, JSONObject identity) {
        String configuration = configuration(sample, identity), start = number(sample,"observationStartElapsedMs") == null
                ? null : number(sample,"observationStartElapsedMs").toString();
        return configuration == null || start == null ? null : start + "|" + configuration;
    }

    /**
     * Builds sampled evidence from consecutive ASR snapshots inside the phase's measurement span.
     * Each adjacent pair is one bracket, checked for a changed source snapshot, microphone capture
     * at both ends, a running service, audio and transcript counter growth, and camera frames in
     * the identical bracket.
     */
    private static JSONObject parallelEvidence(JSONObject phase, JSONArray cameraIntervals, double resourceReferenceMs) {
        JSONArray samples = array(phase,"asrSamples");
        JSONArray intervals = new JSONArray();
        Double phaseStart = number(phase,"measurementStartedElapsedMs"), duration = number(phase,"actualObservationMs");
        // The phase end is start plus a non-negative duration. Without a duration it is the latest
        // camera or ASR sample time, and without a start the sample list stays empty.
        double phaseEnd = phaseStart == null ? 0 : duration == null ? latestSample(phase, phaseStart)
                : phaseStart + Math.max(0, duration);
        // The end bound is inclusive here, so a sample taken exactly at the phase end still
        // counts.
        List<JSONObject> asrSamples = phaseStart == null ? new ArrayList<>()
                : rowsIn(samples, "sampleElapsedMs", null, phaseStart, phaseEnd, true);
        int fresh=0, microphone=0, active=0, responses=0, scanActive=0, fourWay=0;
        Set<String> microphoneSources=new LinkedHashSet<>();
        for (JSONObject sample : asrSamples) {
            String source = text(child(sample,"microphone"),"source");
            if (source != null) microphoneSources.add(source);
        }
        // Starts at index 1 because each bracket needs the previous sample; one sample yields zero
        // intervals.
        for (int i=1;i<asrSamples.size();i++) {
            JSONObject previous=asrSamples.get(i-1), sample=asrSamples.get(i);
            Double from=number(previous,"sampleElapsedMs"), to=number(sample,"sampleElapsedMs");
            String startEpoch=text(previous,"startedAt"), endEpoch=text(sample,"startedAt");
            Double sent=ObservationMath.delta(number(previous,"audioSamplesSent"),number(sample,"audioSamplesSent"),from,to,startEpoch,endEpoch);
            Double responseDelta=ObservationMath.delta(number(previous,"validatedTranscriptCount"),number(sample,"validatedTranscriptCount"),from,to,startEpoch,endEpoch);
            // A camera interval only matches when both bracket endpoints have exactly the same
            // sample times as the ASR pair, which in practice means both were recorded in the same
            // sampling pass.
            JSONObject camera=matchingCameraInterval(cameraIntervals,from,to);
            Double frames=number(camera,"frameDelta");
            boolean firstMicrophone=microphoneActive(previous), secondMicrophone=microphoneActive(sample);
            boolean captureQualified = firstMicrophone && secondMicrophone, microphoneObserved = microphoneKnown(previous) && microphoneKnown(sample);
            // Equal or missing updatedAt labels at both ends mean the web snapshot may not have
            // been refreshed, so the bracket is not counted as fresh.
            boolean sourceFresh = text(previous,"updatedAt") != null && text(sample,"updatedAt") != null
                    && !text(previous,"updatedAt").equals(text(sample,"updatedAt"));
            boolean serviceActive = previous.optBoolean("serverSessionStartObserved") && sample.optBoolean("serverSessionStartObserved")
                    && "running".equals(previous.optString("status")) && "running".equals(sample.optString("status"));
            // Four-way evidence also needs a fresh source and a running service at both ends; the
            // remaining frame, microphone, audio and transcript conditions are judged by
            // ObservationMath.sampledParallelEvidence.
            boolean sampledFourWayEvidence = sourceFresh && serviceActive
                    && ObservationMath.sampledParallelEvidence(frames,captureQualified,sent,responseDelta,camera != null);
            // Each counter counts brackets, not events: a bracket with 5000 audio samples sent
            // adds 1 to active.
            if (sourceFresh) fresh++; if(captureQualified)microphone++; if(sent!=null&&sent>0)active++; if(responseDelta!=null&&responseDelta>0)responses++; if(frames!=null&&frames>0)scanActive++; if(sampledFourWayEvidence)fourWay++;
            intervals.put(DeviceSnapshot.object("startElapsedMs",from,"endElapsedMs",to,"sourceSnapshotChanged",sourceFresh,"microphoneCapturingAtBothSamples",microphoneObserved ? DeviceSnapshot.measured(captureQualified) : DeviceSnapshot.unavailable("Missing microphone state/mute snapshot at an endpoint"),"serviceRunningAtBothSamples",serviceActive,"audioSamplesSentDelta",observation(sent,"Missing counter, ASR epoch/reset or native sample time","audio sample"),"validatedTranscriptDelta",observation(responseDelta,"Missing counter, ASR epoch/reset or native sample time","validated final segment"),"audioSendRejectedDelta",asrCounter(previous,sample,"audioSendRejectedCount",from,to),"transcriptErrorDelta",asrCounter(previous,sample,"transcriptErrorCount",from,to),"microphoneEndedDelta",asrCounter(previous,sample,"microphoneEndedEvents",from,to),"scanFrameDeltaInSameSamplingBracket",observation(frames,"No matching valid camera sampling bracket","frame"),"fourWaySampledActivity",sampledFourWayEvidence,"reason",sampledFourWayEvidence ? "Four activities observed in the same native sampling bracket; not proof of continuous simultaneity" : "No complete sampled evidence in this bracket; silence, batching, stale samples or missing observations may explain it"));
        }
        // Only the scan_with_real_asr phase gets a real status; other phases report not_applicable
        // even when they contain ASR samples.
        String status = !"scan_with_real_asr".equals(phase.optString("name")) ? "not_applicable"
                : intervals.length()==0 ? "unavailable" : "sampled_evidence_only";
        return DeviceSnapshot.object("status",status,
                "sampleCount",asrSamples.size(),"outsideMeasurementOrUntimedSampleCount",samples.length()-asrSamples.size(),
                "intervalCount",intervals.length(),"changedSourceSnapshotIntervals",fresh,
                "microphoneActiveEndpointIntervals",microphone,"audioSendActiveIntervals",active,"asrResponseActiveIntervals",responses,"scanActiveMatchingIntervals",scanActive,"fourWayEvidenceIntervals",fourWay,
                "microphoneSources",new JSONArray(microphoneSources),
                "intervals",intervals,"nativeSampleCoverage",phaseCoverage(phase,new JSONArray(asrSamples),resourceReferenceMs),
                "exactContinuousOverlapMs",DeviceSnapshot.unavailable("Sparse sampled counters do not establish precise or continuous overlap"),
                "timingBasis","Native times bound snapshot observations. Web Date.now-derived elapsedMs is not subtracted or aligned to native time. ASR processing/network/bridge latency can predate receipt.",
                "interpretation","Historical fullChainObserved/fullChainCurrentlyRunning is not sustained ASR evidence. No new transcript is not automatically an ASR failure; local recording alone is insufficient.");
    }

    /**
     * Capture counts only when the status is capturing and muted is explicitly false; a missing
     * muted field is treated as not capturing.
     */
    private static boolean microphoneActive(JSONObject sample) {
        JSONObject microphone = child(sample,"microphone");
        return microphone != null && "capturing".equals(microphone.optString("status"))
                && Boolean.FALSE.equals(microphone.opt("muted"));
    }

    /**
     * Distinguishes a known inactive microphone from a missing snapshot. The status must be
     * non-empty text and muted must be a Boolean; a null microphone fails on the first check.
     */
    private static boolean microphoneKnown(JSONObject sample) {
        JSONObject microphone = child(sample,"microphone");
        return text(microphone,"status") != null && microphone.opt("muted") instanceof Boolean;
    }

    /**
     * Computes a delta only for a valid counter pair within the same ASR startedAt epoch;
     * otherwise the unavailable reason comes from counterProblem.
     */
    private static JSONObject asrCounter(JSONObject previous, JSONObject sample, String key, Double from, Double to) {
        String problem=ObservationMath.counterProblem(number(previous,key),number(sample,key),from,to,
                text(previous,"startedAt"),text(sample,"startedAt"));
        return observation(problem==null?number(sample,key)-number(previous,key):null,problem,"event");
    }

    /**
     * Measures sampling gaps over the same phase span that parallelEvidence uses, so its coverage
     * matches the samples that evidence kept.
     */
    private static JSONObject phaseCoverage(JSONObject phase, JSONArray samples, double cadence) {
        Double start=number(phase,"measurementStartedElapsedMs"),duration=number(phase,"actualObservationMs");
        if(start==null) return DeviceSnapshot.unavailable("No native phase start");
        double end=duration==null?latestSample(phase,start):start+Math.max(0,duration);
        JSONObject result=coverage(objects(samples),"sampleElapsedMs",start,end,cadence);
        DeviceSnapshot.put(result,"meaning","Native snapshot sampling only; not continuous activity or source-event timing");
        return result;
    }

    /**
     * Exact Double equality is intended here, because both values are copied from sampleElapsedMs
     * fields rather than computed.
     */
    private static JSONObject matchingCameraInterval(JSONArray intervals, Double from, Double to) {
        if(from==null||to==null) return null;
        for(int i=0;i<intervals.length();i++){JSONObject interval=intervals.optJSONObject(i);if(from.equals(number(interval,"sampleStartElapsedMs"))&&to.equals(number(interval,"sampleEndElapsedMs")))return interval;}
        return null;
    }

    /**
     * Cuts the phase into consecutive fixed windows and summarises resources, preview rates,
     * photos, events and parallel brackets in each. Interval-type rows are placed by their end
     * time, and point rows by their own timestamp.
     */
    private static JSONObject trends(JSONObject report, JSONObject phase, JSONArray cameraIntervals, JSONObject parallel, double windowMs, double referenceMs) {
        JSONArray windows=new JSONArray();
        Double start=number(phase,"measurementStartedElapsedMs"),duration=number(phase,"actualObservationMs");
        if(start==null) return DeviceSnapshot.object("status","unavailable","reason","Phase monotonic start is missing","windows",windows);
        // Unlike phaseCoverage, a negative duration here falls back to the latest sample instead
        // of being clamped to zero.
        double end=duration!=null&&duration>=0?start+duration:latestSample(phase,start);
        String phaseName=phase.optString("name","unknown");
        // For example, a 95000 ms phase with 30000 ms windows gives ceil(3.17) = 4 windows: three
        // full ones and a final one from 90000 to 95000. At most 2000 windows are built, and the
        // truncated flag records the cap.
        int count=Math.max(1,(int)Math.ceil((end-start)/windowMs)),max=Math.min(count,2000);
        for(int index=0;index<max;index++){
            // Windows are half-open, and only the last one includes the phase end. When the count
            // was capped, no built window has that index, so a row at the exact end is not
            // counted.
            double from=start+index*windowMs,to=Math.min(end,from+windowMs);boolean includeEnd=index==count-1;
            List<JSONObject> resources=rowsIn(array(report,"resources"),"elapsedRealtimeMs",phaseName,from,to,includeEnd);
            List<JSONObject> cameras=rowsIn(cameraIntervals,"sampleEndElapsedMs",null,from,to,includeEnd);
            List<JSONObject> photos=rowsInPhotos(array(report,"photos"),phaseName,from,to,includeEnd);
            List<JSONObject> events=rowsIn(array(report,"events"),"elapsedMs",phaseName,from,to,includeEnd);
            List<JSONObject> parallelRows=rowsIn(array(parallel,"intervals"),"endElapsedMs",null,from,to,includeEnd);
            List<Double> photoDurations=new ArrayList<>();int failedPhotos=0,skippedPhotos=0,successfulPhotos=0,errors=0,disconnects=0,fourWay=0;
            // Only measured photos contribute durations, and only non-negative ones; a success
            // without a usable duration shows up in missingSuccessfulDurationCount.
            for(JSONObject photo:photos){if("measured".equals(photo.optString("status"))){successfulPhotos++;Double value=number(photo,"durationMs");if(value!=null&&value>=0)photoDurations.add(value);}else if("failed".equals(photo.optString("status")))failedPhotos++;else if("skipped".equals(photo.optString("status")))skippedPhotos++;}
            // isError matches substrings, so an event type containing "disconnect" counts both as
            // an error and as a disconnect.
            for(JSONObject event:events){String type=event.optString("type");if(isError(type))errors++;if(type.contains("disconnect"))disconnects++;}
            for(JSONObject interval:parallelRows)if(interval.optBoolean("fourWaySampledActivity"))fourWay++;
            int crossIntervals=0;
            // Counts intervals that end in this window but began in an earlier one, so their rates
            // partly describe earlier time.
            for(JSONObject interval:cameras){Double s=number(interval,"sampleStartElapsedMs");if(s!=null&&s<from)crossIntervals++;}
            ReportMath.Summary latency=ReportMath.summarizeDurations(photoDurations);
            // cadenceReferenceSampleCount is the number of samples expected at the reference
            // cadence; a 30000 ms window with a 5000 ms reference expects 6.
            windows.put(DeviceSnapshot.object("startElapsedMs",from,"endElapsedMs",to,"fromPhaseStartMs",from-start,
                "resourceSampleCount",resources.size(),"cadenceReferenceSampleCount",(int)Math.ceil((to-from)/referenceMs),"resourceCadence",coverage(resources,"elapsedRealtimeMs",from,to,referenceMs),
                "resources",DeviceSnapshot.object("systemAvailableRamBytes",stats(resources,"ram.value.availableBytes","byte"),"photoStorageAvailableBytes",stats(resources,"photoStorage.value.availableBytes","byte"),"processPssBytes",stats(resources,"process.pssBytes","byte"),"javaHeapUsedBytes",stats(resources,"process.javaHeapUsedBytes","byte"),"nativeHeapAllocatedBytes",stats(resources,"process.nativeHeapAllocatedBytes","byte"),"processCpuPercentOfOneCore",cpuStats(report,phaseName,from,to,includeEnd),"batteryTemperatureC",stats(resources,"battery.value.temperatureC","C; battery, not CPU"),"batteryLevelPercent",stats(resources,"battery.value.levelPercent","%"),"thermalStatus",stats(resources,"thermalStatus.value.androidStatus","Android severity enum"),"samplerDurationMs",stats(resources,"collectionDurationMs","ms")),
                "preview",DeviceSnapshot.object("intervalsEndingInWindow",cameras.size(),"crossWindowIntervalCount",crossIntervals,"callbackFps",stats(cameras,"callbackFps","callback/s"),"sampledNoValidFrameMs",stats(cameras,"sampledNoValidFrameMs","ms"),"basis","Statistics of adjacent-sample rates ending in this window; not exact window frame totals"),
                "photos",DeviceSnapshot.object("recordCount",photos.size(),"succeeded",successfulPhotos,"failed",failedPhotos,"skipped",skippedPhotos,"otherStatusCount",photos.size()-successfulPhotos-failedPhotos-skippedPhotos,"durationSampleCount",latency.sampleCount,"missingSuccessfulDurationCount",successfulPhotos-latency.sampleCount,"p50Ms",observation(latency.p50Ms,"No successful timed JPEG in this window","ms"),"p95Ms",observation(latency.p95Ms,"No successful timed JPEG in this window","ms"),"assignment","By native trigger time; total includes all time until saved/fsynced/full decode"),
                "events",DeviceSnapshot.object("recordedNativeErrorCount",errors,"recordedDisconnectCount",disconnects,"basis","Only recorded native controller events; ASR source errors are first-observed in timeline"),
                "parallel",DeviceSnapshot.object("sampledIntervals",parallelRows.size(),"fourWayEvidenceIntervals",fourWay,"audioSendRejectedDelta",sumObserved(parallelRows,"audioSendRejectedDelta"),"transcriptErrorDelta",sumObserved(parallelRows,"transcriptErrorDelta"),"microphoneEndedDelta",sumObserved(parallelRows,"microphoneEndedDelta"),"exactOverlapMs",DeviceSnapshot.unavailable("Sparse observations, no exact overlap duration"))));
        }
        return DeviceSnapshot.object("status","derived","windowMs",windowMs,"windows",windows,
            "windowCountBeforeLimit",count,"truncated",count>max,
            "windowBounds","[start,end), final window includes end; sample intervals are assigned to their ending window",
            "missingness","n=0 yields null/unavailable. Missing field counts are per received record, not guessed zero readings. Cadence gaps are descriptive, not acceptance thresholds.");
    }

    /**
     * Returns the later of the fallback and every camera or ASR sample time in the phase. Missing
     * times are skipped, so with no samples the fallback start is returned and the span is zero.
     */
    private static double latestSample(JSONObject phase, double fallback) {
        double latest=fallback;
        for(String key:new String[]{"cameraSamples","asrSamples"})for(JSONObject row:objects(array(phase,key))){Double time=number(row,"sampleElapsedMs");if(time!=null)latest=Math.max(latest,time);}
        return latest;
    }

    /**
     * Derives CPU percentages from consecutive resource rows of one phase as CPU-time delta times
     * 100 divided by elapsed delta. For example, 500 ms of CPU over 1000 ms gives 50, and two busy
     * cores give 200. Pairs are formed across the whole phase before the window filter, so the
     * first row in a window pairs with the last row before it.
     */
    private static JSONObject cpuStats(JSONObject report, String phase, double from, double to, boolean includeEnd) {
        List<JSONObject> rates=new ArrayList<>(); JSONObject previous=null;
        for(JSONObject resource:objects(array(report,"resources"))){
            if(!phase.equals(resource.optString("phase")))continue;
            JSONObject cpu=child(child(resource,"process"),"cpuTimeMs");
            Double start=number(previous,"sampleElapsedMs"),end=number(cpu,"sampleElapsedMs"),endCpu=number(resource,"process.cpuTimeMs"),startCpu=number(previous,"value");
            // The phase name is passed as both epochs, so only counter and time validity can make
            // a pair invalid.
            String problem=ObservationMath.counterProblem(startCpu,endCpu,start,end,phase,phase);Double time=number(resource,"elapsedRealtimeMs");
            if(inside(time,from,to,includeEnd))rates.add(DeviceSnapshot.object("cpu",observation(problem==null?(endCpu-startCpu)*100/(end-start):null,problem,"% of one logical core; may exceed 100; host process only")));
            // previous keeps the cpuTimeMs object itself, because its sampleElapsedMs and value
            // become the start of the next pair.
            previous=cpu;
        }
        return stats(rates,"cpu","% of one logical core; delta process CPU / native elapsed time");
    }

    /**
     * Reports the largest span with no sample, counting the gaps from the window start to the
     * first sample and from the last sample to the window end. For example, samples at 4000, 9000
     * and 26000 in a 0 to 30000 window give gaps of 4000, 5000, 17000 and 4000. The largest,
     * 17000, exceeds twice a 5000 cadence. With no samples the whole window is the gap.
     */
    private static JSONObject coverage(List<JSONObject> rows, String key, double from, double to, double referenceMs) {
        List<Double> times=new ArrayList<>();for(JSONObject row:rows){Double time=number(row,key);if(time!=null)times.add(time);}Collections.sort(times);
        double previous=from,largest=0;for(double time:times){largest=Math.max(largest,time-previous);previous=time;}largest=Math.max(largest,to-previous);
        return DeviceSnapshot.object("maxUnsampledSpanIncludingEdgesMs",largest,"hasGapLongerThanTwoCadences",largest>2*referenceMs,
                "reason",times.isEmpty()?"No timestamped sample in window":"Sparse sampling; resource peaks between samples are unobserved");
    }

    /**
     * Photos are placed by trigger time, converted from nanoseconds to milliseconds so it compares
     * with the window bounds.
     */
    private static List<JSONObject> rowsInPhotos(JSONArray rows, String phase, double from, double to, boolean includeEnd) {
        List<JSONObject> result=new ArrayList<>();for(JSONObject row:objects(rows)){Double trigger=number(row,"triggerElapsedNanos");if(phase.equals(row.optString("phase"))&&trigger!=null&&inside(trigger/1_000_000,from,to,includeEnd))result.add(row);}return result;
    }
    /**
     * A null phase disables the phase filter; derived rows such as camera intervals carry no phase
     * field.
     */
    private static List<JSONObject> rowsIn(JSONArray rows, String key, String phase, double from, double to, boolean includeEnd) {
        List<JSONObject> result=new ArrayList<>();for(JSONObject row:objects(rows)){if(phase!=null&&!phase.equals(row.optString("phase")))continue;Double value=number(row,key);if(inside(value,from,to,includeEnd))result.add(row);}return result;
    }
    /**
     * Rejects null values and applies the half-open rule, with the end only admitted when
     * includeEnd is set.
     */
    private static boolean inside(Double value,double from,double to,boolean includeEnd){return value!=null&&value>=from&&(value<to||(includeEnd&&value==to));}

    /**
     * first and last follow the row order given, not time order, and min/max/mean are null instead
     * of zero when no value is usable.
     */
    private static JSONObject stats(List<JSONObject> rows, String key, String unit) {
        List<Double> values=new ArrayList<>();for(JSONObject row:rows){Double value=number(row,key);if(value!=null)values.add(value);}
        double sum=0;for(double value:values)sum+=value;
        return DeviceSnapshot.object("status",values.isEmpty()?"unavailable":"measured","unit",unit,"sampleCount",values.size(),
                "missingRecordCount",rows.size()-values.size(),"min",values.isEmpty()?null:Collections.min(values),
                "max",values.isEmpty()?null:Collections.max(values),"mean",values.isEmpty()?null:sum/values.size(),
                "first",values.isEmpty()?null:values.get(0),"last",values.isEmpty()?null:values.get(values.size()-1),
                "reason",values.isEmpty()?"No valid observed values; not zero. See source records for unavailable/failed/skipped reasons.":null);
    }
    /**
     * The sum is null when no interval had a valid delta, so a window with only broken brackets
     * reads unavailable instead of zero.
     */
    private static JSONObject sumObserved(List<JSONObject> rows, String key) {
        int count=0;double sum=0;for(JSONObject row:rows){Double value=number(row,key);if(value!=null){sum+=value;count++;}}
        JSONObject result=observation(count==0?null:sum,"No valid adjacent-sample counter deltas","event");
        DeviceSnapshot.put(result,"sampleCount",count);DeviceSnapshot.put(result,"missingIntervalCount",rows.size()-count);DeviceSnapshot.put(result,"meaning","Sum of valid deltas ending in this window; partial when intervals are missing");
        return result;
    }

    /**
     * Gathers timestamped rows from events, resource samples, photo milestones, phase bounds and
     * camera/ASR snapshots into one list sorted on native elapsed milliseconds.
     * unalignedRecordCount counts sources that had no usable time.
     */
    private static JSONObject timeline(JSONObject report) {
        List<JSONObject> result=new ArrayList<>(); int unaligned=0;
        JSONArray events=array(report,"events"),resources=array(report,"resources"),photos=array(report,"photos"),phases=array(report,"phases");
        for(int i=0;i<events.length();i++){JSONObject source=events.optJSONObject(i);if(!addTimeline(result,report,number(source,"elapsedMs"),text(source,"time"),text(source,"phase"),text(source,"type"),"events/"+i,"native_event"))unaligned++;}
        for(int i=0;i<resources.length();i++){JSONObject source=resources.optJSONObject(i);if(!addTimeline(result,report,number(source,"elapsedRealtimeMs"),text(source,"sampledAt"),text(source,"phase"),"resource_sample","resources/"+i,"native_sample"))unaligned++;}
        for(int i=0;i<photos.length();i++){JSONObject source=photos.optJSONObject(i);if(source==null){unaligned++;continue;}
            // Both photo milestones count as unaligned when missing, and a null photo row counts
            // as one unaligned record.
            for(String key:new String[]{"triggerElapsedNanos","completedElapsedNanos"}){Double nanos=number(source,key);if(!addTimeline(result,report,nanos==null?null:nanos/1_000_000,null,text(source,"phase"),key,"photos/"+i,"native_photo_event"))unaligned++;}
            // Internal timing stages are optional: missing ones are skipped and not counted as
            // unaligned.
            JSONObject timing=child(source,"timing");for(String key:new String[]{"jpegCallbackElapsedNanos","workerStartedElapsedNanos","writeStartedElapsedNanos","writeCompletedElapsedNanos","fsyncStartedElapsedNanos","fsyncCompletedElapsedNanos","decodeStartedElapsedNanos","decodeCompletedElapsedNanos"}){Double nanos=number(timing,key);if(nanos!=null)addTimeline(result,report,nanos/1_000_000,null,text(source,"phase"),key,"photos/"+i+"/timing","native_photo_event");}}
        // Phase starts and camera snapshots count as unaligned when missing; a phase end is only
        // added when both start and duration are valid. For ASR events, addTimeline appends
        // exactly one row on success, so result.get(before) is the row just added and receives the
        // source's own web-clock time.
        for(int i=0;i<phases.length();i++){JSONObject source=phases.optJSONObject(i);if(source==null)continue;String phase=source.optString("name","unknown");Double start=number(source,"measurementStartedElapsedMs"),duration=number(source,"actualObservationMs");
            if(!addTimeline(result,report,start,null,phase,"measurement_start","phases/"+i,"native_phase"))unaligned++;if(start!=null&&duration!=null&&duration>=0)addTimeline(result,report,start+duration,text(source,"endedAt"),phase,"measurement_end","phases/"+i,"native_phase");
            JSONArray cameraSamples=array(source,"cameraSamples");for(int j=0;j<cameraSamples.length();j++)if(!addTimeline(result,report,number(cameraSamples.optJSONObject(j),"sampleElapsedMs"),null,phase,"camera_snapshot","phases/"+i+"/cameraSamples/"+j,"native_sample"))unaligned++;
            // ASR source events are placed at the native time their snapshot was received; duplicates across snapshots are skipped
            Set<String> seen=new HashSet<>();JSONArray asr=array(source,"asrSamples");for(int j=0;j<asr.length();j++){JSONObject sample=asr.optJSONObject(j);if(sample==null)continue;Double received=number(sample,"sampleElapsedMs");if(!addTimeline(result,report,received,null,phase,"asr_snapshot","phases/"+i+"/asrSamples/"+j,"native_sampling_time_of_last_received_web_snapshot"))unaligned++;for(JSONObject event:objects(array(sample,"events"))){String type=text(event,"code"),key=text(sample,"startedAt")+"|"+number(event,"elapsedMs")+"|"+type;if(!seen.add(key))continue;int before=result.size();if(addTimeline(result,report,received,null,phase,type,"phases/"+i+"/asrSamples/"+j+"/events","native_first_observed_time_NOT_source_occurrence")){JSONObject row=result.get(before);DeviceSnapshot.put(row,"sourceElapsedMs",number(event,"elapsedMs"));DeviceSnapshot.put(row,"sourceClock","Web Date.now() - startedAt; wall-derived, not native monotonic");}else unaligned++;}}}
        // List.sort is stable, so rows with equal times, such as several ASR events first seen in
        // the same snapshot, keep their insertion order.
        result.sort(Comparator.comparingDouble(row->row.optDouble("elapsedMs")));
        return DeviceSnapshot.object("clock",NATIVE_CLOCK,"events",new JSONArray(result),"unalignedRecordCount",unaligned,
                "reason","Native elapsedRealtimeNanos is converted to ms. Wall times are readable labels only. Nested camera events use a driver-relative origin not exported by the driver and remain in source snapshots; controller disconnect/recovery events are aligned here. ASR events are first-observed, not exact occurrence times.");
    }

    /**
     * Returns false and adds nothing for a missing or negative time. Otherwise it appends one row
     * and returns true; callers use this to count unaligned sources.
     */
    private static boolean addTimeline(List<JSONObject> result, JSONObject report, Double elapsed, String wallTime, String phase, String type, String sourceRef, String basis) {
        if(elapsed==null||elapsed<0)return false;String estimate=null;
        JSONObject anchor=child(child(report,"interpretation"),"clockAnchor");Double anchorElapsed=number(anchor,"elapsedRealtimeMs");
        // Without a wall label, the readable time is estimated from the report's clock anchor. For
        // example, an anchor elapsed value of 1000 and a row at 3500.4 gives the anchor wall time
        // plus 2500 ms after rounding. An unparsable anchor leaves the estimate null.
        if(wallTime==null&&anchorElapsed!=null&&text(anchor,"wallTime")!=null)try{estimate=Instant.parse(text(anchor,"wallTime")).plusMillis(Math.round(elapsed-anchorElapsed)).toString();}catch(RuntimeException ignored){}
        result.add(DeviceSnapshot.object("elapsedMs",elapsed,"readableTime",wallTime==null?estimate:wallTime,
            "readableTimeBasis",wallTime!=null?"source_wall_label":estimate!=null?"estimate_from_round_anchor":"unavailable",
            "phase",phase,"type",type,"sourceRef",sourceRef,"timeBasis",basis));
        return true;
    }

    /**
     * Adds derived millisecond durations into the photo's timing object in place; a photo without
     * timing is left unchanged. The jpeg callback split is only reported when its timestamp lies
     * between trigger and worker start, inclusive.
     */
    public static void completePhotoTiming(JSONObject photo) {
        JSONObject timing=child(photo,"timing");if(timing==null)return;
        Double trigger=number(photo,"triggerElapsedNanos"),worker=number(timing,"workerStartedElapsedNanos"),jpegCallback=number(timing,"jpegCallbackElapsedNanos");
        boolean hasLifecycleCallback=jpegCallback!=null&&trigger!=null&&worker!=null&&jpegCallback>=trigger&&jpegCallback<=worker;
        DeviceSnapshot.put(timing,"triggerToIoWorkerMs",nanosDuration(trigger,worker,"Includes camera frame wait/processing, main-thread dispatch and IO queue wait; NOT pure SDK capture time"));
        DeviceSnapshot.put(timing,"triggerToJpegCallbackMs",hasLifecycleCallback?nanosDuration(trigger,jpegCallback,"Controller onPhoto entry")
                : DeviceSnapshot.unavailable("Native onPhoto entry timestamp absent/invalid; existing caller does not instrument it"));
        DeviceSnapshot.put(timing,"jpegCallbackToIoWorkerMs",hasLifecycleCallback?nanosDuration(jpegCallback,worker,"IO queue/dispatch wait")
                : DeviceSnapshot.unavailable("Native onPhoto entry timestamp absent/invalid; queue wait cannot be separated"));
        // Each stage reads its Started and Completed nanosecond fields, so write, fsync and decode
        // each need both ends to be measured.
        for(String stage:new String[]{"write","fsync","decode"})
            DeviceSnapshot.put(timing,stage+"Ms",nanosDuration(number(timing,stage+"StartedElapsedNanos"),number(timing,stage+"CompletedElapsedNanos"),
                    stage.equals("decode")?"Saved-file bounds, JPEG markers and full Bitmap decode/recycle"
                            : stage.equals("write")?"FileOutputStream.write + flush; excludes create/open/close"
                            : "FileDescriptor.sync only"));
        DeviceSnapshot.put(timing,"sdkInternalProcessingMs",DeviceSnapshot.unavailable("No SDK-internal processing/encoding start/end instrumentation"));
        JSONObject driver=child(photo,"driverMetrics");
        DeviceSnapshot.put(timing,"driverReportedCaptureMs",observation(number(driver,"captureMs"),"Driver duration absent","ms; driver capture start to post-encoding diagnostics; separate origin, includes queue work"));
        DeviceSnapshot.put(timing,"driverReportedFrameWaitMs",observation(number(driver,"frameWaitMs"),"Driver duration absent","ms; driver's own capture start to NV21 callback; separate origin"));
        DeviceSnapshot.put(timing,"totalBoundary","row.durationMs ends after local file sync and complete decode; failed candidates have no successful total");
    }

    /**
     * A start of zero or below counts as missing. The nanosecond delta from
     * ObservationMath.elapsed is divided by 1,000,000, so 2,500,000 ns becomes 2.5 ms.
     */
    private static JSONObject nanosDuration(Double from,Double to,String meaning){
        Double delta=from==null||from<=0?null:ObservationMath.elapsed(from,to);
        JSONObject result=observation(delta==null?null:delta/1_000_000,"Missing or invalid same-clock monotonic endpoints","ms");
        DeviceSnapshot.put(result,"meaning",meaning);
        return result;
    }

    /**
     * Appends a human-readable summary of a derived block: comparison verdicts, each phase's
     * four-way bracket ratio, and per-window means. A null block writes one notice and stops.
     */
    public static void appendSummary(StringBuilder out, JSONObject derived) {
        out.append("\n补充观测（无自动验收/排名）：\n");
        if(derived==null){out.append("此旧报告没有补充观测；不可补成已测。\n");return;}
        JSONObject comparison=child(derived,"comparison");out.append("预览同条件比较：").append(comparisonText(child(comparison,"preview")))
            .append("\n原始 JPEG 同条件比较：").append(comparisonText(child(comparison,"savedJpeg")))
            .append("\n进程 CPU/PSS/heap 仅覆盖 Android 主进程，不包含独立 WebView renderer。\n")
            .append("处理开关来自本 APK 源码声明；隐藏 ISP/驱动处理不可读。以后更换独立 SDK 必须重测。\n");
        for(JSONObject phase:objects(array(derived,"phases"))){JSONObject data=child(phase,"data");
            JSONObject parallel=child(data,"parallelEvidence");
            out.append(phase.optString("name")).append("：四路采样活动证据 ")
                    .append(parallel==null?"未测":parallel.opt("fourWayEvidenceIntervals")).append('/')
                    .append(parallel==null?"未测":parallel.opt("intervalCount")).append(" 个相邻采样区间；不代表连续重叠或全程 ASR 正常。\n");
            JSONArray windows=array(child(data,"trends"),"windows");
            // At most 12 windows per phase are printed; the remainder is referred to the JSON. PSS
            // is divided by 1048576 to show MiB.
            for(int i=0;i<Math.min(windows.length(),12);i++){JSONObject window=windows.optJSONObject(i),resources=child(window,"resources"),preview=child(window,"preview"),photos=child(window,"photos");
                out.append("  +").append(window.opt("fromPhaseStartMs")).append("ms：资源 n=")
                    .append(window.opt("resourceSampleCount"))
                    .append("；PSS mean=").append(statText(child(resources,"processPssBytes"),"mean",1048576)).append(" MiB")
                    .append("；CPU mean=").append(statText(child(resources,"processCpuPercentOfOneCore"),"mean",1))
                    .append("% 单核").append("；回调 FPS mean=").append(statText(child(preview,"callbackFps"),"mean",1))
                    .append("；JPEG P95=").append(metricText(child(photos,"p95Ms"))).append(" ms / n=")
                    .append(photos==null?"未测":photos.opt("durationSampleCount")).append('\n');}
            if(windows.length()>12)out.append("  其余固定窗口见 JSON。\n");}
        out.append("稀疏计数只支持采样证据；没有新 ASR 响应不直接判故障。单调事件轴及分段时延见 JSON。\n");
    }
    /**
     * Prints one decimal with Locale.ROOT so the decimal separator does not follow the device
     * locale.
     */
    private static String metricText(JSONObject metric){Double value=number(metric,"value");return metric==null||!"measured".equals(metric.optString("status"))||value==null?"未测":String.format(java.util.Locale.ROOT,"%.1f",value);}
    private static String comparisonText(JSONObject value){if(value==null)return"未测";return "comparable_observed_conditions".equals(value.optString("status"))?"已核对记录到的档位、驱动与应用处理设置一致（不等于性能通过）":"不可比："+value.optString("reason","配置未确认");}
    /**
     * A null stats object or a missing key prints the not-measured marker instead of a number.
     */
    private static String statText(JSONObject stats, String key, double divisor){Double value=number(stats,key);return value==null?"未测":String.format(java.util.Locale.ROOT,"%.1f",value/divisor);}

    /**
     * NaN and infinite values are reported as unavailable with the given reason, never as
     * measured.
     */
    private static JSONObject observation(Double value, String reason, String unit){JSONObject result=value==null||!Double.isFinite(value)?DeviceSnapshot.unavailable(reason):DeviceSnapshot.measured(value);DeviceSnapshot.put(result,"unit",unit);return result;}
    /**
     * Follows a dot path through nested objects. A "value" segment under an object whose status is
     * not measured stops with null, and a final metric object is unwrapped only when measured. For
     * example, "process.cpuTimeMs" yields the measured value inside that metric.
     */
    private static Double number(JSONObject root, String path) {
        Object cursor=root;for(String key:path.split("\\.")){if(!(cursor instanceof JSONObject))return null;JSONObject object=(JSONObject)cursor;if("value".equals(key)&&object.has("status")&&!"measured".equals(object.optString("status")))return null;cursor=object.opt(key);}
        if(cursor instanceof JSONObject){JSONObject metric=(JSONObject)cursor;if(!"measured".equals(metric.optString("status")))return null;cursor=metric.opt("value");}
        if(!(cursor instanceof Number))return null;double value=((Number)cursor).doubleValue();return Double.isFinite(value)?value:null;
    }
    private static JSONObject child(JSONObject root,String key){return root==null?null:root.optJSONObject(key);}
    private static JSONArray array(JSONObject root,String key){JSONArray result=root==null?null:root.optJSONArray(key);return result==null?new JSONArray():result;}
    /**
     * Empty strings are treated as absent, so empty labels never count as timestamps, epochs or
     * sources.
     */
    private static String text(JSONObject root,String key){Object value=root==null?null:root.opt(key);return value instanceof String&&!((String)value).isEmpty()?(String)value:null;}
    /**
     * Non-object entries and nulls are dropped, so callers never see a null row.
     */
    private static List<JSONObject> objects(JSONArray rows){List<JSONObject> result=new ArrayList<>();for(int i=0;i<rows.length();i++)if(rows.optJSONObject(i)!=null)result.add(rows.optJSONObject(i));return result;}
    /**
     * Substring match, so a type containing "fail" or "timeout" anywhere in the string counts as
     * an error.
     */
    private static boolean isError(String type){return type.matches(".*(error|fail|denied|timeout|disconnect).*");}
}
