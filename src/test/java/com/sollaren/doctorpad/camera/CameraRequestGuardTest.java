/*
 * Runs CameraRequestGuard through one long sequence whose steps depend on the state the earlier
 * ones leave. It covers refusal while backgrounded, a malformed id, one capture at a time and
 * one-shot permission results. It also covers ids that are never reused within a generation,
 * revoke issuing a new generation and a closed guard refusing everything.
 */
package com.sollaren.doctorpad.camera;

import static org.junit.Assert.*;

import org.junit.Test;

public class CameraRequestGuardTest {
    @Test public void oneCaptureAtATimeWithFreshIdsInTheCurrentGeneration() {
        CameraRequestGuard guard = new CameraRequestGuard();
        long token = guard.generation();
        // A new guard starts in the background, so the first capture is refused.
        assertEquals("backgrounded", guard.beginCapture("a", token));
        guard.foreground();
        // An id with spaces is a protocol error.
        assertEquals("protocol_error", guard.beginCapture("no spaces", token));
        assertNull(guard.beginCapture("a", token));
        assertTrue(guard.awaitPermission("a", token));
        assertEquals("busy", guard.beginCapture("b", token));
        assertEquals("a", guard.takePermissionResult().callId);
        assertNull(guard.takePermissionResult());
        guard.clearCapture();
        // "a" was already used in this generation, so it stays refused even after the capture is
        // cleared.
        assertEquals("protocol_error", guard.beginCapture("a", token));

        // Going to the background ends the call, and its permission result is dropped.
        assertNull(guard.beginCapture("c", token));
        assertTrue(guard.awaitPermission("c", token));
        // background returns the id of the call it ended.
        assertEquals("c", guard.background());
        guard.foreground();
        assertNull(guard.takePermissionResult());

        // Revoke disowns the old token and frees the ids; at most 128 ids per generation.
        guard.revoke();
        assertEquals("protocol_error", guard.beginCapture("d", token));
        token = guard.generation();
        // The new generation takes 128 fresh ids. Then "a", fresh here because revoke freed the
        // old ids, is refused because the cap is reached.
        for (int i = 0; i < 128; i++) {
            assertNull(guard.beginCapture("id" + i, token));
            guard.clearCapture();
        }
        assertEquals("protocol_error", guard.beginCapture("a", token));

        // Once closed, foreground has no effect and captures are refused even with the current
        // token.
        guard.close();
        guard.foreground();
        assertFalse(guard.isForeground());
        assertEquals("protocol_error", guard.beginCapture("e", guard.generation()));
    }
}
