/*
 * Accumulates timing for texture update callbacks between a start and a stop, then reports an
 * average rate, interval statistics and the longest stretch without an update as an ordered map of
 * named fields. start clears every counter and sets the observation origin, onUpdate folds each
 * callback's gap into the totals, and stop freezes the end time. snapshot can be called at any
 * point; while still running it treats the given time as the end. All times are caller-supplied
 * nanosecond readings that are expected to come from one monotonic clock.
 */
package com.sollaren.doctorpad.selection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cumulative preview callback cadence model.
 *
 * <p>The owner of the TextureView calls {@link #onUpdate(long)} from its
 * {@code onSurfaceTextureUpdated} callback. The counter never resets except explicitly;
 * disconnected or inactive time remains inside the observation denominator.</p>
 */
public final class PreviewCadence {
    /**
     * The four timestamps use -1 to mean unset, so every check relies on real readings being
     * nonnegative.
     */
    private long startedNs = -1L;
    private long stoppedNs = -1L;
    private long firstNs = -1L;
    private long lastNs = -1L;
    /**
     * longestGapNs also counts the gap from start to the first update, while intervalTotalNs and
     * intervalMaxNs count only gaps between consecutive updates.
     */
    private long longestGapNs;
    private long intervalTotalNs;
    private long intervalMaxNs;
    private long updates;

    public void reset() {
        startedNs = stoppedNs = firstNs = lastNs = -1L;
        longestGapNs = intervalTotalNs = intervalMaxNs = updates = 0L;
    }

    public void start(long nowNs) {
        reset();
        startedNs = nowNs;
    }

    public void onUpdate(long nowNs) {
        // Callbacks before start, after stop, or with time running backwards are dropped, so no
        // gap is ever negative.
        if (startedNs < 0 || stoppedNs >= 0 || nowNs < startedNs || nowNs < lastNs) return;
        // Example: with a start at 100 and a first update at 150, the gap of 50 reaches only
        // longestGapNs. A next update at 180 then adds 30 to the interval total and max.
        long boundary = lastNs < 0 ? startedNs : lastNs;
        long gap = nowNs - boundary;
        longestGapNs = Math.max(longestGapNs, gap);
        if (lastNs >= 0) {
            intervalTotalNs += gap;
            intervalMaxNs = Math.max(intervalMaxNs, gap);
        } else {
            firstNs = nowNs;
        }
        lastNs = nowNs;
        updates++;
    }

    public void stop(long nowNs) {
        if (startedNs >= 0 && stoppedNs < 0) {
            // Clamping keeps the stop at or after both the start and the last counted update, so
            // the observation duration stays nonnegative.
            stoppedNs = Math.max(Math.max(startedNs, lastNs), nowNs);
        }
    }

    public Map<String, Object> snapshot(long nowNs) {
        boolean started = startedNs >= 0;
        // While running, the end is the latest of start, last update and now. Example: 30 updates
        // over 1.5e9 ns of observation give a rate of 20.0 Hz.
        long effectiveStop = stoppedNs >= 0 ? stoppedNs : Math.max(Math.max(startedNs, lastNs), nowNs);
        long observationNs = started ? effectiveStop - startedNs : 0L;
        boolean available = started && updates > 0 && observationNs > 0;
        String reason = !started
            ? "Observation has not started"
            : updates == 0 ? "No TextureView updates observed; frequency is unknown, not zero"
            : observationNs == 0 ? "Observation duration is zero" : null;
        Map<String, Object> rate = fields(
            "status", available ? "measured" : "unavailable",
            "value", available ? updates * 1_000_000_000.0 / observationNs : null,
            "reason", reason
        );

        // n updates give n-1 intervals, and zero updates gives 0 rather than -1.
        long intervalSamples = Math.max(0, updates - 1);
        // longestNoUpdateMs also counts the trailing stretch from the last update, or from start,
        // to the end, so a stall at the end shows up without a later callback.
        return fields(
            "source", "TextureView.SurfaceTextureListener.onSurfaceTextureUpdated",
            "meaning", "Texture update callbacks / full phase duration, including disconnected time; not SDK callback FPS, unique camera frames, or screen presentation FPS",
            "sampling", "Cumulative phase snapshots; do not sum sample counts",
            "rateHz", rate,
            "updateCount", started ? updates : null,
            "observationMs", started ? observationNs / 1_000_000.0 : null,
            "firstUpdateMs", firstNs < 0 ? null : (firstNs - startedNs) / 1_000_000.0,
            "intervalSampleCount", started ? intervalSamples : null,
            "meanIntervalMs", intervalSamples == 0 ? null : intervalTotalNs / (intervalSamples * 1_000_000.0),
            "maxIntervalMs", intervalSamples == 0 ? null : intervalMaxNs / 1_000_000.0,
            "intervalReason", intervalSamples == 0 ? "Fewer than two texture updates observed" : null,
            "longestNoUpdateMs", !started ? null :
                Math.max(longestGapNs, effectiveStop - (lastNs < 0 ? startedNs : lastNs)) / 1_000_000.0
        );
    }

    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Expects alternating key/value arguments with String keys. The LinkedHashMap keeps them
        // in argument order.
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
