/*
 * Runs one speech-recognition test round inside an embedded WebView. start() loads a test page
 * with a per-attempt URL, and onPageFinished opens a message channel. The page's "ready" handshake
 * triggers a "start" message, after which validated snapshots from the page replace the local
 * state and reach the listener. A generation counter, raised by start, abortPage and close, makes
 * timers and port callbacks from earlier attempts ignore themselves. Timers cover page load (60
 * s), handshake (8 s), stop confirmation (12 s) and stalled updates, and failures go through
 * fail(), which records a reason and unloads the page.
 */
package com.sollaren.doctorpad.selection;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollaren.doctorpad.BundledWebAssets;
import com.sollaren.doctorpad.usb.BridgeOrigin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SelectionAsrClient implements AutoCloseable {
  /**
   * Receives a fresh copy of the state with native diagnostics attached, each time the round
   * changes.
   */
  public interface Listener { void onUpdate(JSONObject snapshot); }
  private static final String PAGE_PATH = "/device-test-asr.html";
  private static final String CHANNEL = "sollaren.selection-asr.v1";
  /**
   * Must equal "integrationVersion" in the page's ready message and in every snapshot, or the
   * message is rejected or the round fails.
   */
  private static final String PAGE_VERSION = "selection-asr.v1";
  private final Activity activity;
  private final BundledWebAssets assets;
  private final WebView web;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Serves both asset interception and the only origin allowed to request audio capture or receive
   * the channel port.
   */
  private final String origin = "https://asr-demo.example";
  private final String pageSource = "online";

  private WebMessagePort port;
  private Listener listener;
  private Runnable deadline;
  private Runnable pageDeadline;
  private Runnable watchdog;
  private boolean closed;
  private boolean destroyed;
  private boolean pageReady;
  private boolean stopping;
  /**
   * Each lambda and port callback captures the value at creation and does nothing once it no
   * longer matches.
   */
  private long generation;
  private long startElapsedMs;
  private int permissionRequestCount;
  private String roundId;
  /**
   * Exact URL of the live attempt, null when none is live; isDocument compares whole strings, so
   * the query must match too.
   */
  private String document;
  private long lastUpdate;
  private JSONObject state = new JSONObject();
  private JSONObject nativeDiagnostics = new JSONObject();
  private JSONArray permissionEvents = new JSONArray();

  public SelectionAsrClient(Activity activity) {
    this.activity = activity; assets = new BundledWebAssets(activity, origin); web = new WebView(activity);
    WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSupportMultipleWindows(false); s.setMediaPlaybackRequiresUserGesture(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest r) {
        // Requests outside an active, non-stopping round are denied without being logged.
        if (closed || stopping || roundId == null) { r.deny(); return; }
        permissionRequestCount++;
        String denial = null;
        // Checks run in order and only the first failing reason is recorded, so a wrong origin on
        // an inactive document reports "inactive_document".
        if (!currentDocument()) denial = "inactive_document";
        else if (r.getOrigin() == null || !BridgeOrigin.allows(r.getOrigin().toString(), origin)) denial = "untrusted_origin";
        else if (!microphonePermissionGranted()) denial = "android_microphone_permission_denied";
        else if (r.getResources().length != 1 || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r.getResources()[0])) denial = "unsupported_resources";
        // The "requested" entry carries the denial reason, or "audio_capture" when the request
        // will be granted.
        permissionEvent("requested", denial == null ? "audio_capture" : denial);
        if (denial == null) {
          r.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
          permissionEvent("granted", "android_permission_and_trusted_document");
        } else {
          r.deny();
          permissionEvent("denied", denial);
        }
        notifyListener();
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest r) {
        // Cancellations are logged only while a round has a live document.
        if (closed || roundId == null || document == null) return;
        permissionEvent("cancelled", "webview_cancelled_request");
        notifyListener();
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { return assets.intercept(r); }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Returning false lets the WebView load the URL: subframes and the current document pass,
        // while other main-frame navigations are blocked and, during an attempt, end the round.
        if (!r.isForMainFrame() || isDocument(r.getUrl().toString())) return false;
        if (document != null) fail("failed", "test_document_changed", "测试页面发生跳转，已停止听译。");
        return true;
      }
      @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
        // Any page load invalidates the previous message channel.
        revoke();
        // The previous port is already revoked here, so any page change leaves the page unable to
        // talk until attach runs again; about:blank is exempt because abort paths load it.
        if (document != null && !"about:blank".equals(url) && !isDocument(url)) fail("failed", "test_document_changed", "测试页面发生跳转，已停止听译。");
      }
      // port == null ensures one channel per load; revoke in onPageStarted resets it for the next
      // load.
      @Override public void onPageFinished(WebView v, String url) { if (!closed && !stopping && isDocument(url) && currentDocument() && port == null) attach(); }
      @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse response) {
        if (!r.isForMainFrame() || !isDocument(r.getUrl().toString())) return;
        int status = response.getStatusCode();
        // 404 and 410 are reported as the page not being deployed; any other error status, such as
        // 500, goes into the message text.
        boolean missing = status == 404 || status == 410;
        fail("unavailable", missing ? "test_page_not_deployed" : "test_page_http_error", missing ? "站点尚未部署兼容的听译测试页；本轮听译未测。" : "听译测试页面返回 HTTP " + status + "；本轮听译未测。");
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame() && isDocument(r.getUrl().toString())) fail("unavailable", "test_page_network_error", "在线听译测试页面无法加载，请检查网络与站点可达性；本轮听译未测。"); }
      // The load is cancelled rather than continued on certificate errors.
      @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); fail("unavailable", "tls_error", "HTTPS 证书校验失败，已停止听译。"); }
      // Returning true reports the crash as handled; the WebView is destroyed, and later start
      // calls throw because destroyed is set.
      @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) { fail("failed", "webview_renderer_gone", "WebView 进程退出，已停止听译。"); if (!destroyed) { web.destroy(); destroyed = true; } return true; }
    });
  }

  public View view() { return web; }

  public void start(String id, Listener listener) {
    if (closed || destroyed) throw new IllegalStateException("ASR test window is closed");
    // Only 1 to 128 letters, digits, underscores or hyphens pass: "round_7" is accepted, "round 7"
    // throws.
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,128}")) throw new IllegalArgumentException("Invalid test round ID");
    // Timers and the old channel are cleared and generation raised first, so callbacks still
    // queued from a previous round cannot touch this one.
    clearTimers(); revoke(); generation++; stopping = false; roundId = id; this.listener = listener;
    startElapsedMs = SystemClock.elapsedRealtime(); permissionRequestCount = 0; permissionEvents = new JSONArray(); nativeDiagnostics = new JSONObject();
    put(nativeDiagnostics, "permissionDecision", "no_request_observed");
    put(nativeDiagnostics, "webViewBeforeStart", webViewState());
    // The WebView is resumed and focused only when attached and shown; both states are recorded
    // before and after.
    boolean resumed = web.isAttachedToWindow() && web.isShown();
    put(nativeDiagnostics, "visibleResumeAttempted", resumed);
    if (resumed) {
      web.onResume();
      put(nativeDiagnostics, "focusRequestAccepted", web.requestFocus());
    } else put(nativeDiagnostics, "focusRequestAccepted", JSONObject.NULL);
    put(nativeDiagnostics, "webViewAtStart", webViewState());
    // The listener may call stop or close synchronously, so the method returns if that happened.
    state = initialState(); notifyListener(); if (closed || stopping) return;
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { fail("unavailable", "microphone_permission_required", "请允许 Android 麦克风权限后重试；本轮听译未测。"); return; }
    // The query uses the new generation, e.g. generation 5 gives "...?attempt=5", so each attempt
    // has a distinct document URL.
    long token = generation; document = origin + PAGE_PATH + "?attempt=" + token;
    // The 60-second deadline reports a start timeout if the handshake arrived, otherwise a page
    // load timeout; abortStart ignores it once status leaves "starting".
    deadline = () -> { if (token == generation && !closed) abortStart(pageReady ? "asr_start_timeout" : "test_page_load_timeout", pageReady ? "听译测试启动超时，请检查授权、登录与网络。" : "听译测试页加载或握手超时，请检查网络、WebView 和兼容页面是否已部署。"); };
    main.postDelayed(deadline, 60_000); web.loadUrl(document);
  }

  public JSONObject snapshot() {
    // Diagnostics are refreshed on every call, and the copy comes from a string round trip, so
    // changes by the listener never reach the internal state.
    put(nativeDiagnostics, "androidRecordAudioPermission", microphonePermissionGranted() ? "granted" : "denied");
    put(nativeDiagnostics, "permissionRequestCount", permissionRequestCount);
    put(nativeDiagnostics, "permissionEvents", permissionEvents);
    put(state, "nativeDiagnostics", nativeDiagnostics);
    try { return new JSONObject(state.toString()); } catch (JSONException e) { return new JSONObject(); }
  }

  public void abortStart(String code, String message) {
    // Only acts while the round is still "starting"; later calls are ignored.
    if (closed || roundId == null || !"starting".equals(state.optString("status"))) return;
    JSONObject diagnostic = reason(code, message);
    put(diagnostic, "elapsedMs", SystemClock.elapsedRealtime() - startElapsedMs);
    JSONObject microphone = state.optJSONObject("microphone");
    put(diagnostic, "microphoneStatus", microphone == null ? "not_reported" : microphone.optString("status", "not_reported"));
    put(diagnostic, "webView", webViewState()); put(nativeDiagnostics, "startAbort", diagnostic); fail("unavailable", code, message);
  }
  public void stop() {
    // Stopping twice, or after a terminal status, does nothing.
    if (closed || stopping || roundId == null || Arrays.asList("failed", "unavailable", "stopped").contains(state.optString("status"))) return;
    stopping = true; clearTimers();
    // Without a ready channel on the current document the page cannot confirm, so the round is
    // stopped locally and the page unloaded.
    if (port == null || !pageReady || !currentDocument()) {
      put(state, "status", "stopped"); put(state, "reason", reason("stopped_before_ready", "用户在听译就绪前停止；完整听译并行未测。")); put(state, "fullChainCurrentlyRunning", false); notifyListener(); abortPage(); return;
    }
    // Otherwise status becomes "stopped" with finalization pending, and the page is asked to stop;
    // post may fail and the listener may close, hence the check.
    put(state, "status", "stopped"); put(state, "fullChainCurrentlyRunning", false); put(state, "finalizationStatus", "pending"); notifyListener(); post("stop"); if (closed) return;
    // If the page sends no confirming snapshot within 12 seconds, fail() turns the stopped round
    // into a failure and unloads the page.
    long token = generation; deadline = () -> { if (token == generation && !closed) fail("failed", "asr_stop_timeout", "录音停止确认超时；已关闭测试页面释放麦克风。"); };
    main.postDelayed(deadline, 12_000);
  }

  @Override public void close() {
    // Calling close more than once is harmless; generation is raised so queued callbacks and
    // messages are dropped.
    if (closed) return; closed = true; clearTimers(); revoke(); generation++; document = null;
    if (!destroyed) { web.stopLoading(); web.loadUrl("about:blank"); web.destroy(); destroyed = true; }
    listener = null;
  }

  /**
   * The asset is opened only to test that it exists; IOException means it is absent.
   */
  private boolean bundledPageExists() { try { InputStream is = activity.getAssets().open("sollaren-web/device-test-asr.html"); if (is != null) is.close(); return true; } catch (IOException e) { return false; } }
  /**
   * Requires both an exact match with the attempt URL and an origin permitted by BridgeOrigin.
   */
  private boolean isDocument(String url) { return document != null && document.equals(url) && BridgeOrigin.allows(url, origin); }
  private boolean currentDocument() { return !destroyed && isDocument(web.getUrl()); }

  private void attach() {
    // The first port stays here; the second is sent to the page in the channel message.
    long token = generation; WebMessagePort[] ports = web.createWebMessageChannel(); port = ports[0];
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort p, WebMessage m) {
        // Messages from an older generation, a replaced port or a different document are dropped.
        if (closed || token != generation || p != port || !currentDocument()) return;
        // Messages that carry ports are not processed, and those ports are closed.
        WebMessagePort[] transferred = m.getPorts(); if (transferred != null && transferred.length > 0) { for (WebMessagePort np : transferred) np.close(); return; }
        receive(m.getData());
      }
    });
    if (pageDeadline != null) main.removeCallbacks(pageDeadline);
    // The page must send its ready handshake within 8 seconds of the channel being offered.
    pageDeadline = () -> { if (token == generation && !closed && !stopping && !pageReady) fail("unavailable", "test_page_handshake_missing", "在线页面未返回兼容握手：可能尚未部署测试页、返回旧版首页，或脚本未加载；本轮听译未测。"); };
    main.postDelayed(pageDeadline, 8_000);
    // The target origin limits delivery to a page loaded from that origin; if posting throws, the
    // unsent port is closed.
    try { web.postWebMessage(new WebMessage(CHANNEL, new WebMessagePort[] { ports[1] }), Uri.parse(origin)); }
    catch (RuntimeException e) { ports[1].close(); fail("unavailable", "web_message_port_unavailable", "当前 WebView 无法建立安全测试通道。"); }
  }

  private void receive(String raw) {
    // Empty or oversized messages, above 65,536 characters, are ignored silently.
    if (raw == null || raw.length() > 65_536) return;
    try {
      JSONObject message = new JSONObject(raw);
      if ("ready".equals(message.optString("type"))) {
        // A version mismatch fails the round even if the page arrives late.
        if (message.optInt("version") != 1 || !PAGE_VERSION.equals(message.optString("integrationVersion"))) { fail("unavailable", "test_page_version_mismatch", "听译测试页与 APK 版本不匹配。"); return; }
        // A repeated ready is ignored, so "start" is sent once per channel.
        if (stopping || pageReady) return; pageReady = true;
        if (pageDeadline != null) main.removeCallbacks(pageDeadline); pageDeadline = null;
        put(state, "pageIntegrationStatus", "ready");
        post("start"); return;
      }
      // Snapshots are accepted only after the handshake and only for the current round ID, both in
      // the envelope and inside the snapshot.
      if (message.optInt("version") != 1 || !pageReady) return;
      if (!"snapshot".equals(message.optString("type")) || !roundId.equals(message.optString("roundId"))) return;
      JSONObject snapshot = message.optJSONObject("snapshot");
      if (snapshot == null || !roundId.equals(snapshot.optString("roundId")) || !PAGE_VERSION.equals(snapshot.optString("integrationVersion")) || !Arrays.asList("starting", "running", "failed", "unavailable", "stopped").contains(snapshot.optString("status"))) return;
      // After stop, late "starting" or "running" snapshots are ignored so they cannot undo the
      // local stopped state.
      if (stopping && Arrays.asList("starting", "running").contains(snapshot.optString("status"))) return;
      // The page's snapshot replaces the state wholesale; the native fields are written back and
      // the update time recorded for the watchdog.
      state = snapshot; put(state, "pageIntegrationStatus", "ready"); put(state, "pageSource", pageSource); lastUpdate = SystemClock.elapsedRealtime();
      // Terminal snapshots clear all timers, except "stopped" with finalization still pending,
      // which keeps the stop deadline running.
      String status = state.optString("status");
      if ("running".equals(status)) {
        // The first running snapshot cancels the start deadline and arms the watchdog at 11 s,
        // then every 5 s; with the last update at t=0, a check at 11 s sees 11,000 > 10,000 ms and
        // fails.
        if (deadline != null) main.removeCallbacks(deadline); deadline = null; if (watchdog == null) { watchdog = () -> { watchdog = null; if (closed || stopping) return; if (SystemClock.elapsedRealtime() - lastUpdate > 10_000) fail("failed", "asr_page_unresponsive", "听译页面超过 10 秒无状态更新，已停止收音。"); else scheduleWatchdog(); }; main.postDelayed(watchdog, 11_000); }
      } else if (("stopped".equals(status) && !"pending".equals(state.optString("finalizationStatus"))) || "failed".equals(status) || "unavailable".equals(status)) clearTimers();
      notifyListener();
    } catch (JSONException e) { fail("failed", "asr_invalid_snapshot", "听译测试返回了不可读取的状态。"); }
  }

  private void scheduleWatchdog() { watchdog = () -> { watchdog = null; if (closed || stopping) return; if (SystemClock.elapsedRealtime() - lastUpdate > 10_000) fail("failed", "asr_page_unresponsive", "听译页面超过 10 秒无状态更新，已停止收音。"); else scheduleWatchdog(); }; main.postDelayed(watchdog, 5_000); }
  /**
   * Messages are sent only on a live channel to the current document; a send error ends the round.
   */
  private void post(String type) { if (port == null || !currentDocument()) return; JSONObject m = new JSONObject(); put(m, "version", 1); put(m, "type", type); put(m, "roundId", roundId); try { port.postMessage(new WebMessage(m.toString())); } catch (RuntimeException e) { fail("failed", "asr_port_closed", "听译测试通道已断开。"); } }
  /**
   * Fields set to null are left for the page's snapshots to fill.
   */
  private JSONObject initialState() { JSONObject s = new JSONObject(); put(s, "schemaVersion", 1); put(s, "roundId", roundId); put(s, "integrationVersion", PAGE_VERSION); put(s, "pageIntegrationStatus", "loading"); put(s, "pageSource", pageSource); put(s, "status", "starting"); put(s, "fullChainObserved", false); put(s, "fullChainCurrentlyRunning", false); put(s, "serverSessionStartObserved", JSONObject.NULL); put(s, "audioSamplesSent", JSONObject.NULL); put(s, "validatedTranscriptCount", JSONObject.NULL); put(s, "acceptance", "not_assessed"); return s; }
  private static JSONObject reason(String code, String message) { JSONObject r = new JSONObject(); put(r, "code", code); put(r, "message", message); return r; }
  /**
   * The first failure or unavailability wins and later calls are ignored, but a stopped round can
   * still be turned into a failure.
   */
  private void fail(String status, String code, String message) { if (closed || Arrays.asList("failed", "unavailable").contains(state.optString("status"))) return; put(state, "status", status); put(state, "reason", reason(code, message)); put(state, "fullChainCurrentlyRunning", false); if (stopping) put(state, "finalizationStatus", "failed"); clearTimers(); abortPage(); notifyListener(); }
  /**
   * Raising generation and clearing document before loading about:blank keeps navigation callbacks
   * from treating the blank load as a new failure.
   */
  private void abortPage() { generation++; document = null; revoke(); if (!destroyed) { web.stopLoading(); web.loadUrl("about:blank"); } }
  private void clearTimers() { if (deadline != null) main.removeCallbacks(deadline); if (pageDeadline != null) main.removeCallbacks(pageDeadline); if (watchdog != null) main.removeCallbacks(watchdog); deadline = null; pageDeadline = null; watchdog = null; }
  /**
   * Clearing pageReady forces a fresh handshake on the next channel.
   */
  private void revoke() { if (port != null) try { port.close(); } catch (RuntimeException ignored) {} port = null; pageReady = false; }
  private void notifyListener() { if (listener != null) listener.onUpdate(snapshot()); }
  private boolean microphonePermissionGranted() { return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
  private JSONObject webViewState() { JSONObject o = new JSONObject(); put(o, "attached", web.isAttachedToWindow()); put(o, "shown", web.isShown()); put(o, "windowFocused", web.hasWindowFocus()); put(o, "viewFocused", web.hasFocus()); put(o, "windowVisibility", web.getWindowVisibility()); return o; }
  /**
   * At most 32 events are stored, but the latest decision is always recorded in
   * permissionDecision.
   */
  private void permissionEvent(String event, String detail) { JSONObject e = new JSONObject(); put(e, "event", event); put(e, "detail", detail); put(e, "elapsedMs", SystemClock.elapsedRealtime() - startElapsedMs); put(e, "webView", webViewState()); if (permissionEvents.length() < 32) permissionEvents.put(e); put(nativeDiagnostics, "permissionDecision", event); }
  /**
   * Converts the checked JSONException into an unchecked one, so callers can put values inline.
   */
  private static void put(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (JSONException e) { throw new IllegalStateException(e); } }
}
