/*
 * Shared checks for deciding whether paired counter samples and phase configurations can be
 * compared. Each check returns a problem code or null, and delta gives a number only when
 * counterProblem finds nothing. Null and non-finite values count as missing throughout, so helpers
 * answer null, false or a code instead of a guess.
 */
package com.sollaren.doctorpad.selection;

import java.util.List;
import java.util.Objects;

/** Dependency-free arithmetic shared by fail-closed selection evidence. */
public final class ObservationMath {
    private ObservationMath() {
    }

    public static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * Needs finite values, a non-negative start and end at or after start; for example 10.0 to
     * 12.5 gives 2.5. Zero is allowed here, but counterProblem rejects it.
     */
    public static Double elapsed(Double start, Double end) {
        return finite(start) && finite(end) && start >= 0 && end >= start
                ? end - start : null;
    }

    /**
     * Checks run in a fixed order and the first failure wins: invalid counters, unknown or changed
     * epoch, no positive elapsed time, then a decrease.
     */
    public static String counterProblem(Double before, Double after,
                                        Double start, Double end,
                                        String previousEpoch, String epoch) {
        if (!finite(before) || !finite(after) || before < 0 || after < 0) {
            return "missing_or_invalid_counter";
        }
        if (previousEpoch == null || epoch == null) return "unknown_counter_epoch";
        if (!previousEpoch.equals(epoch)) return "counter_epoch_changed";
        Double elapsed = elapsed(start, end);
        if (elapsed == null || elapsed <= 0) {
            return "missing_or_non_increasing_monotonic_time";
        }
        if (after < before) return "counter_decreased_or_reset";
        return null;
    }

    /**
     * For example before 100, after 160, time 0 to 5 and the same epoch give 60.
     */
    public static Double delta(Double before, Double after,
                               Double start, Double end,
                               String previousEpoch, String epoch) {
        String problem = counterProblem(before, after, start, end, previousEpoch, epoch);
        return problem == null ? after - before : null;
    }

    /**
     * Both lists must be non-null and non-empty, contain no null, hold a single fingerprint each,
     * and agree with each other.
     */
    public static String comparisonProblem(List<String> scanFingerprints,
                                           List<String> parallelFingerprints) {
        if (scanFingerprints.isEmpty() || parallelFingerprints.isEmpty()) {
            return "missing_phase_configuration";
        }
        if (scanFingerprints.contains(null)
                || parallelFingerprints.contains(null)) {
            return "actual_configuration_unconfirmed";
        }
        String scan = scanFingerprints.get(0);
        for (String fingerprint : scanFingerprints) {
            if (!Objects.equals(scan, fingerprint)) {
                return "configuration_changed_within_scan_only";
            }
        }
        String parallel = parallelFingerprints.get(0);
        for (String fingerprint : parallelFingerprints) {
            if (!Objects.equals(parallel, fingerprint)) {
                return "configuration_changed_within_parallel_phase";
            }
        }
        return scan.equals(parallel) ? null : "phase_configurations_differ";
    }

    /**
     * True only when both flags are set and all three counts are finite and above zero.
     */
    public static boolean sampledParallelEvidence(Double frames,
                                                  boolean microphoneAtBothSamples,
                                                  Double sent,
                                                  Double transcripts,
                                                  boolean sameNativeSamplingInterval) {
        return sameNativeSamplingInterval && microphoneAtBothSamples
                && positive(frames) && positive(sent)
                && positive(transcripts);
    }

    private static boolean positive(Double value) {
        return finite(value) && value > 0;
    }
}
