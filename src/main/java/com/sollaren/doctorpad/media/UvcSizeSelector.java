/*
 * Filters UVC capture modes down to sizes within 4096x3072 in format 0 or 1, then sorts them best
 * match first against a requested size clamped to the same limits. A mode's score is its
 * log-distance from the requested area plus twice its log-distance from the requested aspect
 * ratio, and format 1 wins ties.
 */
package com.sollaren.doctorpad.media;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Orders supported UVC modes by closeness to the requested size, preferring format 1 on ties. */
public final class UvcSizeSelector {
    private UvcSizeSelector() {}

    public static final class Mode {
        public final int width;
        public final int height;
        public final int format;

        public Mode(int width, int height, int format) {
            this.width = width; this.height = height; this.format = format;
        }
    }

    /**
     * Returns a new list and leaves the input unchanged. Clamping raises a zero or negative
     * request to 1, so score never divides by zero, and modes outside the limits are dropped
     * rather than ranked.
     */
    public static List<Mode> order(List<Mode> supported, int requestedWidth, int requestedHeight) {
        int targetWidth = Math.max(1, Math.min(4096, requestedWidth));
        int targetHeight = Math.max(1, Math.min(3072, requestedHeight));
        List<Mode> ordered = new ArrayList<>();
        for (Mode mode : supported) {
            if (mode.width > 0 && mode.height > 0 && mode.width <= 4096
                && mode.height <= 3072 && (mode.format == 0 || mode.format == 1)) {
                ordered.add(mode);
            }
        }
        ordered.sort(Comparator
            .comparingDouble((Mode mode) -> score(mode, targetWidth, targetHeight))
            .thenComparingInt(mode -> mode.format == 1 ? 0 : 1));
        return ordered;
    }

    /**
     * Lower is better, and an exact match scores 0. For a 1280x720 request, 1920x1080 scores |ln
     * 2.25| + 0 ≈ 0.81, while 640x480 scores |ln(1/3)| + 2·|ln 0.75| ≈ 1.10 + 0.58 = 1.67, so
     * 1920x1080 ranks first.
     */
    private static double score(Mode mode, int requestedWidth, int requestedHeight) {
        double modeArea = (double) mode.width * mode.height;
        double requestArea = (double) requestedWidth * requestedHeight;
        double modeRatio = (double) mode.width / mode.height;
        double requestRatio = (double) requestedWidth / requestedHeight;
        return Math.abs(Math.log(modeArea / requestArea))
            + 2.0 * Math.abs(Math.log(modeRatio / requestRatio));
    }
}
