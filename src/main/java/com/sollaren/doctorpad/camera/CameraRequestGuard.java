/*
 * Keeps the state that decides whether a camera request from the page may proceed: a generation
 * token that each revoke or close bumps, a foreground flag, at most one active call and at most
 * one pending permission request. The bridge calls beginCapture, then awaitPermission when
 * permission is missing, and takePermissionResult when the system answers. background, revoke and
 * close drop the active call, so later checks against it fail.
 */
package com.sollaren.doctorpad.camera;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the capture call, pending permission request and generation token
 * for the document camera bridge.
 */
public final class CameraRequestGuard implements AutoCloseable {
  /**
   * Call ids accepted in this generation. An id can start only one capture, and once 128 ids are
   * stored every new capture is rejected until revoke clears the set.
   */
  private final Set<String> usedCalls = new HashSet<>();
  private PermissionRequest permission;
  private String activeCall;
  private long generation;
  /**
   * Starts false, so every capture is refused as backgrounded until foreground() is called.
   */
  private boolean foreground;
  private boolean closed;

  public long generation() { return generation; }
  public boolean isClosed() { return closed; }
  public boolean isForeground() { return foreground; }
  public String activeCall() { return activeCall; }
  public boolean isCurrent(long token) { return !closed && generation == token; }
  public boolean isActive(String callId, long token) {
    return isCurrent(token) && callId != null && callId.equals(activeCall);
  }

  /** Returns null when accepted, otherwise an error code. */
  public String beginCapture(String callId, long token) {
    // Checks run in this order, so a stale token reports protocol_error even while busy, and a
    // busy guard answers busy before the id is validated or recorded.
    if (!isCurrent(token)) return "protocol_error";
    if (!foreground) return "backgrounded";
    if (permission != null || activeCall != null) return "busy";
    if (callId == null || !callId.matches("[A-Za-z0-9_-]{1,128}")
        || usedCalls.size() >= 128 || !usedCalls.add(callId)) return "protocol_error";
    activeCall = callId;
    return null;
  }

  public boolean awaitPermission(String callId, long token) {
    if (!isActive(callId, token) || permission != null) return false;
    permission = new PermissionRequest(callId, token);
    return true;
  }

  /**
   * Consumes the pending request whatever the outcome. It is returned only if the app is in the
   * foreground and the same call is still active in the same generation, so a result arriving
   * after background or revoke yields null.
   */
  public PermissionRequest takePermissionResult() {
    PermissionRequest pending = permission;
    permission = null;
    return pending != null && foreground && isActive(pending.callId, pending.generation)
        ? pending
        : null;
  }

  public void clearCapture() { activeCall = null; }

  /** Returns the interrupted call after clearing it. */
  public String background() {
    foreground = false;
    String interrupted = activeCall;
    clearCapture();
    return interrupted;
  }

  public void foreground() { if (!closed) foreground = true; }
  /**
   * Bumping the generation invalidates every token handed out earlier, so callbacks holding an old
   * token fail isCurrent.
   */
  public void revoke() { generation++; clearCapture(); usedCalls.clear(); }
  /**
   * After close, foreground() no longer sets the flag and isCurrent is false for every token.
   */
  @Override public void close() { revoke(); foreground = false; closed = true; }

  public static final class PermissionRequest {
    public final String callId;
    public final long generation;
    private PermissionRequest(String callId, long generation) {
      this.callId = callId;
      this.generation = generation;
    }
  }
}
