/*
 * Checks the order UvcSizeSelector.order gives a camera's modes for a requested size.
 */
package com.sollaren.doctorpad.media;

import static org.junit.Assert.assertEquals;

import com.sollaren.doctorpad.media.UvcSizeSelector.Mode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class UvcSizeSelectorTest {
    /**
     * Each mode is rendered as width x height / format, and the modes are joined by spaces so one
     * string compares the whole order.
     */
    private static String order(List<Mode> modes, int width, int height) {
        return UvcSizeSelector.order(modes, width, height).stream()
            .map(mode -> mode.width + "x" + mode.height + "/" + mode.format).collect(Collectors.joining(" "));
    }

    @Test public void ordersByAreaAndShapeDroppingModesOutOfRange() {
        // 5000x480, 640x0 and 800x600/2 appear in no result. Among equal sizes, format 1 comes
        // before format 0. For 800x600 the 640x480 modes lead the larger ones.
        List<Mode> modes = Arrays.asList(new Mode(640, 480, 0), new Mode(1920, 1080, 1),
            new Mode(1280, 720, 0), new Mode(1280, 720, 1), new Mode(640, 480, 1),
            new Mode(5000, 480, 1), new Mode(640, 0, 1), new Mode(800, 600, 2));
        assertEquals("1280x720/1 1280x720/0 1920x1080/1 640x480/1 640x480/0", order(modes, 1280, 720));
        assertEquals("640x480/1 640x480/0 1280x720/1 1280x720/0 1920x1080/1", order(modes, 800, 600));
        // A request of nothing is clamped to 1x1, so the smallest mode comes first.
        assertEquals("640x480/1", order(modes, 0, 0).split(" ")[0]);
    }
}
