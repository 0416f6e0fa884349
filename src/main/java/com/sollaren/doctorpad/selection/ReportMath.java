/*
 * Computes nearest-rank percentiles and min/max summaries over lists of finite, nonnegative
 * durations. Input is validated and copied before sorting, so the caller's list is never
 * reordered. summarizeDurations sorts once for min and max, then hands the sorted copy to
 * percentile for the median and 95th percentile.
 */
package com.sollaren.doctorpad.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Deterministic report primitives. */
public final class ReportMath {
    private ReportMath() {}

    /** Returns the nearest-rank percentile, or null for an empty set. */
    public static Double percentile(List<Double> observations, double p) {
        if (!Double.isFinite(p) || p < 0 || p > 1) throw new IllegalArgumentException("Percentile must be in [0, 1]");
        // A single invalid sample rejects the whole call, even if p is valid.
        List<Double> sorted = validatedCopy(observations);
        if (sorted.isEmpty()) return null;
        Collections.sort(sorted);
        // The rank is ceil(n*p), but never below 1. Example: with 20 samples and p=0.95 the rank
        // is 19, which is the 19th smallest value. With p=0 the rank is 1, which picks the
        // smallest.
        int rank = Math.max(1, (int) Math.ceil(sorted.size() * p));
        return sorted.get(rank - 1);
    }

    public static final class Summary {
        public final int sampleCount;
        public final Double p50Ms;
        public final Double p95Ms;
        public final Double minMs;
        public final Double maxMs;

        private Summary(int sampleCount, Double p50Ms, Double p95Ms, Double minMs, Double maxMs) {
            this.sampleCount = sampleCount;
            this.p50Ms = p50Ms;
            this.p95Ms = p95Ms;
            this.minMs = minMs;
            this.maxMs = maxMs;
        }
    }

    public static Summary summarizeDurations(List<Double> observations) {
        List<Double> sorted = validatedCopy(observations);
        Collections.sort(sorted);
        // Empty input gives a count of zero with every statistic null, instead of throwing.
        if (sorted.isEmpty()) return new Summary(0, null, null, null, null);
        return new Summary(
            sorted.size(),
            percentile(sorted, 0.50),
            percentile(sorted, 0.95),
            sorted.get(0),
            sorted.get(sorted.size() - 1)
        );
    }

    private static List<Double> validatedCopy(List<Double> observations) {
        if (observations == null) throw new IllegalArgumentException("Samples are required");
        List<Double> values = new ArrayList<>(observations.size());
        for (Double value : observations) {
            // A null, NaN, infinite or negative entry throws, so callers never get a partial
            // summary.
            if (value == null || !Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Duration samples must be finite and nonnegative");
            values.add(value);
        }
        return values;
    }
}
