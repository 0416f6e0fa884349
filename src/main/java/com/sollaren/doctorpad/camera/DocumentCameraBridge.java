/*
 * Gives the page loaded from one pinned origin a message channel for taking document photos with
 * an external camera. attach creates a channel, keeps one end and posts the other to the page with
 * the handshake string. JSON requests arriving on the kept end go through receive, which answers
 * getState, starts a capture through the guard, the permission check and UvcCameraDialog, or
 * cancels one. A finished JPEG is sent as base64 photoChunk messages followed by a photo summary.
 * Every callback carries the generation token read at attach, and revoke, background or close
 * invalidate the token or the call, so stale callbacks post nothing.
 */
package com.sollaren.doctorpad.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.sollaren.doctorpad.usb.BridgeOrigin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes JPEG capture from an attached UVC camera to the page at the
 * expected origin over a WebMessage channel, sending the photo in chunks.
 */
public final class DocumentCameraBridge implements AutoCloseable {
  public static final String HANDSHAKE = "sollaren.document-camera.v1";
  public static final int REQUEST_CAMERA = 1003;
  /**
   * Largest JPEG accepted, 10 MiB; a larger photo ends the call with too_large.
   */
  private static final int MAX_BYTES = 10 * 1024 * 1024;
  /**
   * Raw bytes per chunk; 48 KiB encodes to exactly 65,536 base64 characters with NO_WRAP.
   */
  private static final int CHUNK_BYTES = 48 * 1024;

  private final Activity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final CameraRequestGuard requests = new CameraRequestGuard();
  private final String expectedOrigin;
  private WebMessagePort port;
  private WebView owner;
  private String document;
  private UvcCameraDialog dialog;
  private Runnable captureTimeout;

  public DocumentCameraBridge(Activity activity, String pinnedOrigin) {
    if (!BridgeOrigin.allows(pinnedOrigin, pinnedOrigin)) {
      throw new IllegalArgumentException("Invalid camera origin");
    }
    this.activity = activity;
    this.expectedOrigin = pinnedOrigin;
  }

  public void attach(WebView view, String url) {
    // A channel is made only for a page whose current URL is exactly this url and passes the
    // origin check; after close nothing attaches.
    if (requests.isClosed() || !BridgeOrigin.allows(url, expectedOrigin) || !url.equals(view.getUrl())) return;
    // Attaching the same view and document again while a port is open keeps the existing channel.
    if (owner == view && url.equals(document) && port != null) return;
    // revoke bumps the generation before the token is read, so callbacks from any earlier channel
    // stop matching.
    revoke();
    final long token = requests.generation();
    WebMessagePort[] pair = view.createWebMessageChannel();
    port = pair[0];
    owner = view;
    document = url;
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort source, WebMessage message) {
        // Messages are ignored once the token is stale, the port has been replaced or the view has
        // left the allowed origin.
        if (!current(token) || source != port) return;
        WebMessagePort[] received = message.getPorts();
        // Messages that carry ports are not processed; the transferred ports are closed.
        if (received != null && received.length > 0) {
          for (WebMessagePort extra : received) extra.close();
          return;
        }
        receive(message.getData(), token);
      }
    });
    try {
      view.postWebMessage(new WebMessage(HANDSHAKE, new WebMessagePort[] { pair[1] }),
          Uri.parse(expectedOrigin));
    } catch (RuntimeException ignored) {
      pair[1].close();
      revoke();
    }
  }

  private void receive(String text, long token) {
    // Missing data or requests over 2048 characters are dropped without a reply.
    if (text == null || text.length() > 2048) return;
    try {
      JSONObject request = new JSONObject(text);
      if (request.optInt("version") != 1) return;
      String callId = request.optString("callId");
      // A request without a valid callId gets no reply at all, not even an error.
      if (!validId(callId)) return;
      switch (request.optString("type")) {
        case "getState":
          post(new JSONObject().put("version", 1).put("type", "state").put("callId", callId)
              .put("available", true).put("platform", "android"), token);
          break;
        case "capture": {
          String rejection = requests.beginCapture(callId, token);
          if (rejection != null) {
            error(callId, rejection, token);
            break;
          }
          // If the call is still active after 115 seconds, it ends with timeout; clearCapture
          // removes this callback when the call ends sooner.
          captureTimeout = () -> finishError(callId, "timeout", token);
          main.postDelayed(captureTimeout, 115_000L);
          if (activity.checkSelfPermission(Manifest.permission.CAMERA)
              == PackageManager.PERMISSION_GRANTED) {
            open(callId, token);
          } else if (requests.awaitPermission(callId, token)) {
            activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
          } else {
            finishError(callId, "busy", token);
          }
          break;
        }
        case "cancel":
          // Only the call named by targetCallId is ended, and only while it is the active call.
          if (validId(request.optString("targetCallId"))
              && active(request.optString("targetCallId"), token)) {
            finishError(request.optString("targetCallId"), "cancelled", token);
          }
          break;
        default:
          error(callId, "protocol_error", token);
      }
    } catch (JSONException invalid) {
      String active = requests.activeCall();
      if (active != null) finishError(active, "capture_failed", token);
    } catch (RuntimeException unexpected) {
      String active = requests.activeCall();
      if (active != null) finishError(active, "capture_failed", token);
    }
  }

  /**
   * Consumes the pending permission request; if none is pending or its call is no longer active,
   * the result is dropped.
   */
  public void onCameraPermissionResult(boolean granted) {
    CameraRequestGuard.PermissionRequest pending = requests.takePermissionResult();
    if (pending == null || !active(pending.callId, pending.generation)) return;
    String callId = pending.callId;
    long token = pending.generation;
    if (!granted) {
      finishError(callId, "camera_permission_denied", token);
      return;
    }
    open(callId, token);
  }

  private void open(String callId, long token) {
    // A second open for a call that already has a dialog does nothing.
    if (!active(callId, token) || dialog != null) return;
    if (!requests.isForeground() || activity.isFinishing() || activity.isDestroyed()) {
      finishError(callId, "backgrounded", token);
      return;
    }
    dialog = new UvcCameraDialog(activity, new UvcCameraDialog.Result() {
      @Override public void onPhoto(byte[] jpeg, JSONObject diagnostics) {
        if (!active(callId, token)) return;
        // The dialog is released before replying, so the camera closes whether the photo is sent
        // or rejected.
        dismissDialog();
        if (jpeg == null || jpeg.length == 0) finishError(callId, "capture_failed", token);
        else if (jpeg.length > MAX_BYTES) finishError(callId, "too_large", token);
        else sendPhoto(callId, token, jpeg, diagnostics, 0);
      }

      @Override public void onError(String code) { finishError(callId, code, token); }
    });
    dialog.show();
  }

  /**
   * Sends one chunk per main-looper turn and reschedules itself with offset plus the chunk length;
   * a 100,000-byte JPEG goes out as chunks 0 and 1 of 49,152 bytes and chunk 2 of 1,696 bytes,
   * then a photo message with chunkCount 3.
   */
  private void sendPhoto(String callId, long token, byte[] jpeg, JSONObject diagnostics, int offset) {
    if (!active(callId, token)) return;
    try {
      if (offset < jpeg.length) {
        int length = Math.min(CHUNK_BYTES, jpeg.length - offset);
        boolean sent = post(new JSONObject().put("version", 1).put("type", "photoChunk")
            .put("callId", callId).put("index", offset / CHUNK_BYTES)
            .put("data", Base64.encodeToString(jpeg, offset, length, Base64.NO_WRAP)), token);
        // A failed post has already revoked the channel, so the loop stops here.
        if (!sent) return;
        main.post(() -> sendPhoto(callId, token, jpeg, diagnostics, offset + length));
      } else {
        post(new JSONObject().put("version", 1).put("type", "photo").put("callId", callId)
            .put("mime", "image/jpeg").put("bytes", jpeg.length)
            .put("chunkCount", (jpeg.length + CHUNK_BYTES - 1) / CHUNK_BYTES)
            .put("metrics", diagnostics), token);
        // The call stays active, with its timeout, until the summary is posted; a cancel arriving
        // between chunks clears it and the next step returns without sending.
        clearCapture();
      }
    } catch (JSONException impossible) {
      finishError(callId, "capture_failed", token);
    }
  }

  /**
   * Requires the guard token, an open port and an owner view still on the allowed origin.
   */
  private boolean current(long token) {
    return requests.isCurrent(token) && port != null
        && owner != null && BridgeOrigin.allows(owner.getUrl(), expectedOrigin);
  }

  private boolean active(String callId, long token) {
    return current(token) && requests.isActive(callId, token);
  }

  private boolean post(JSONObject message, long token) {
    if (!current(token)) return false;
    try {
      port.postMessage(new WebMessage(message.toString()));
      return true;
    } catch (RuntimeException disconnected) {
      // A port that throws on post is treated as disconnected and the whole channel is torn down.
      revoke();
      return false;
    }
  }

  private void error(String callId, String code, long token) {
    try {
      post(new JSONObject().put("version", 1).put("type", "error")
          .put("callId", callId).put("code", code), token);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private void finishError(String callId, String code, long token) {
    // Clearing before posting means a second finishError for the same call sends nothing.
    if (!active(callId, token)) return;
    clearCapture();
    error(callId, code, token);
  }

  private void dismissDialog() {
    UvcCameraDialog current = dialog;
    dialog = null;
    if (current != null) current.release();
  }

  private void clearCapture() {
    requests.clearCapture();
    if (captureTimeout != null) main.removeCallbacks(captureTimeout);
    captureTimeout = null;
    dismissDialog();
  }

  public void background() {
    String active = requests.background();
    clearCapture();
    // The backgrounded error uses the current generation, which background does not change, so it
    // still reaches an attached page.
    if (active != null) error(active, "backgrounded", requests.generation());
  }

  public void foreground() { requests.foreground(); }

  public void revoke() {
    requests.revoke();
    clearCapture();
    detachPort();
  }

  private void detachPort() {
    if (port != null) port.close();
    port = null;
    owner = null;
    document = null;
  }

  /**
   * Unlike revoke, this also marks the guard closed for good.
   */
  @Override public void close() { requests.close(); clearCapture(); detachPort(); }

  /**
   * Letters, digits, underscore and hyphen, 1 to 128 characters; a missing key reads as an empty
   * string from optString and fails the pattern.
   */
  private static boolean validId(String value) {
    return value.matches("[A-Za-z0-9_-]{1,128}");
  }
}
