/*
 * Pins the pure arithmetic behind the round report and the upload schedule, with no shared state
 * between tests. The first test covers percentile ranks and duration summaries in ReportMath. The
 * second covers the counter subtraction and the order in which ObservationMath names a problem.
 * The third covers how PreviewCadence times updates within one phase, and the fourth covers
 * SelectionReportSync's retry delays, owner rule, revision limits and acknowledgement matching.
 */
package com.sollaren.doctorpad.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The arithmetic the round's report and the upload schedule rest on. */
public class SelectionMathTest {
    @Test
    public void reportMathTakesTheNearestRank() {
        // The values go in from 20 down to 1, so percentile has to rank them itself rather than
        // trust the input order.
        List<Double> twenty = new ArrayList<>();
        for (int i = 20; i >= 1; i--) twenty.add((double) i);
        // Nearest rank for 0.95 of 20 values is ceil(19.0) = 19, which selects 19.0; a fraction of
        // 0 selects the smallest value, 1.0.
        assertEquals(19.0, ReportMath.percentile(twenty, 0.95), 0);
        assertEquals(1.0, ReportMath.percentile(twenty, 0), 0);
        // Five unsorted values: p50 takes rank ceil(2.5) = 3, giving 3.0, and p95 takes rank
        // ceil(4.75) = 5, giving 5.0.
        ReportMath.Summary summary = ReportMath.summarizeDurations(Arrays.asList(5.0, 1.0, 3.0, 2.0, 4.0));
        assertEquals(List.of(5, 3.0, 5.0, 1.0, 5.0),
            List.of(summary.sampleCount, summary.p50Ms, summary.p95Ms, summary.minMs, summary.maxMs));
        // An empty list yields a summary with a null p50 rather than an exception.
        assertNull(ReportMath.summarizeDurations(List.of()).p50Ms);
        // A single negative duration rejects the whole list, as does a fraction above 1 in the
        // next line.
        assertThrows(IllegalArgumentException.class, () -> ReportMath.summarizeDurations(List.of(1.0, -1.0)));
        assertThrows(IllegalArgumentException.class, () -> ReportMath.percentile(twenty, 1.5));
    }

    @Test
    public void observationMathRefusesCountersItCannotSubtract() {
        // With matching epochs and time rising from 0 to 5, the delta is 150 − 120 = 30.
        assertEquals(30.0, ObservationMath.delta(120.0, 150.0, 0.0, 5.0, "a", "a"), 0);
        // A null counter is reported before anything else, even though the first epoch is also
        // null here.
        assertEquals("missing_or_invalid_counter", ObservationMath.counterProblem(null, 1.0, 0.0, 5.0, null, "b"));
        assertEquals("unknown_counter_epoch", ObservationMath.counterProblem(1.0, 2.0, 0.0, 5.0, null, "a"));
        // The times are equal here, yet the epoch change is what gets reported, so the epoch check
        // comes before the time check.
        assertEquals("counter_epoch_changed", ObservationMath.counterProblem(1.0, 2.0, 5.0, 5.0, "a", "b"));
        assertEquals("missing_or_non_increasing_monotonic_time", ObservationMath.counterProblem(1.0, 2.0, 5.0, 5.0, "a", "a"));
        // Valid epochs and time, but the counter falls from 2 to 1.
        assertEquals("counter_decreased_or_reset", ObservationMath.counterProblem(2.0, 1.0, 0.0, 5.0, "a", "a"));
        // An end before the start gives null rather than a negative span.
        assertNull(ObservationMath.elapsed(5.0, 4.0));
        // The first list holds scan_only configurations and the second the other phase's; an empty
        // second list is reported as missing.
        assertEquals("missing_phase_configuration", ObservationMath.comparisonProblem(Arrays.asList("x"), Arrays.asList()));
        assertEquals("actual_configuration_unconfirmed", ObservationMath.comparisonProblem(Arrays.asList("x"), Arrays.asList("x", null)));
        // Two distinct values within the first list are reported ahead of any comparison with the
        // second list.
        assertEquals("configuration_changed_within_scan_only", ObservationMath.comparisonProblem(Arrays.asList("x", "y"), Arrays.asList("x")));
        assertEquals("phase_configurations_differ", ObservationMath.comparisonProblem(Arrays.asList("x"), Arrays.asList("y")));
        // Repeats of one identical value count as a single configuration, so there is no problem.
        assertNull(ObservationMath.comparisonProblem(Arrays.asList("x", "x"), Arrays.asList("x")));
        // Changing only the fourth argument from 1.0 to 0.0 flips the result.
        assertTrue(ObservationMath.sampledParallelEvidence(30.0, true, 10.0, 1.0, true));
        assertFalse(ObservationMath.sampledParallelEvidence(30.0, true, 10.0, 0.0, true));
    }

    @Test
    public void previewCadenceCountsTheWholePhase() {
        PreviewCadence cadence = new PreviewCadence();
        // This update comes before start and is not counted.
        cadence.onUpdate(5_000_000L);
        cadence.start(0);
        // The 20 ms update arrives after the 30 ms one and is not counted, so 10, 30 and 60
        // remain. Their intervals are 20 and 30 ms, giving a mean of 25 and a maximum of 30.
        for (long ms : new long[] {10, 30, 20, 60}) cadence.onUpdate(ms * 1_000_000L);
        cadence.stop(100_000_000L);
        // This update comes after stop and is not counted, and the snapshot at 200 ms still
        // measures only the 100 ms from start to stop.
        cadence.onUpdate(110_000_000L);
        Map<String, Object> snapshot = cadence.snapshot(200_000_000L);
        assertEquals(3L, snapshot.get("updateCount"));
        // 3 updates in 100 ms is 30 Hz; the longest gap without an update is 40 ms, from the 60 ms
        // update to the stop at 100 ms.
        assertEquals(30.0, (Double) ((Map<?, ?>) snapshot.get("rateHz")).get("value"), 1e-9);
        assertEquals(List.of(100.0, 10.0, 25.0, 30.0, 40.0), List.of(snapshot.get("observationMs"),
            snapshot.get("firstUpdateMs"), snapshot.get("meanIntervalMs"), snapshot.get("maxIntervalMs"),
            snapshot.get("longestNoUpdateMs")));
        cadence.reset();
        // After reset there is nothing to measure, so the rate is reported as unavailable rather
        // than zero.
        assertEquals("unavailable", ((Map<?, ?>) cadence.snapshot(1).get("rateHz")).get("status"));
    }

    @Test
    public void syncBacksOffAndKeepsTheFirstAccount() {
        // Attempts 0 and 1 wait 30 s. Later attempts double, so attempt 2 waits 60 s and attempt 4
        // waits 240 s. Attempt 5 would be 480 s and is capped at 300 s, like every later attempt.
        assertEquals(List.of(30_000L, 30_000L, 60_000L, 240_000L, 300_000L, 300_000L), List.of(
            SelectionReportSync.retryDelayMs(0), SelectionReportSync.retryDelayMs(1), SelectionReportSync.retryDelayMs(2),
            SelectionReportSync.retryDelayMs(4), SelectionReportSync.retryDelayMs(5), SelectionReportSync.retryDelayMs(100)));
        // With no owner yet, any non-blank account is allowed; once there is an owner, only that
        // same account is.
        assertTrue(SelectionReportSync.ownerAllows(null, "dr-1"));
        assertTrue(SelectionReportSync.ownerAllows("dr-1", "dr-1"));
        assertFalse(SelectionReportSync.ownerAllows("dr-1", "dr-2"));
        // A blank account is refused even when there is no owner.
        assertFalse(SelectionReportSync.ownerAllows(null, " "));
        // Only positive integral numbers pass; 2.5, the string "7" and 0 all map to −1.
        assertEquals(List.of(7L, -1L, -1L, -1L, 9_007_199_254_740_991L), List.of(SelectionReportSync.safeRevision(7),
            SelectionReportSync.safeRevision(2.5), SelectionReportSync.safeRevision("7"), SelectionReportSync.safeRevision(0),
            SelectionReportSync.safeRevision(9_007_199_254_740_991L)));
        // 2^53 − 1, the largest integer a double holds exactly, is accepted, and 2^53 is rejected.
        assertEquals(-1L, SelectionReportSync.safeRevision(9_007_199_254_740_992L));
        // Mismatched revisions, a false final flag and a mismatched second and third argument each
        // fail.
        assertTrue(SelectionReportSync.acknowledgementMatches(1, "q", "q", "r", "r", 3, 3, true));
        assertFalse(SelectionReportSync.acknowledgementMatches(1, "q", "q", "r", "r", 3, 2, true));
        assertFalse(SelectionReportSync.acknowledgementMatches(1, "q", "q", "r", "r", 3, 3, false));
        assertFalse(SelectionReportSync.acknowledgementMatches(1, "q", "p", "r", "r", 3, 3, true));
        // An interrupted round counts as terminal, while a running one does not.
        assertTrue(SelectionReportSync.terminal("interrupted"));
        assertFalse(SelectionReportSync.terminal("running"));
    }
}
