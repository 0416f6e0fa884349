/*
 * Runs a handshake with a script object on the page in the WebView: it asks the page to begin a
 * hold for a round id, then polls snapshots until the page confirms business audio is released or
 * something fails. Each release bumps a generation counter. Every script callback, watchdog and
 * poll carries the generation it started under and is ignored once the counter moves on. The
 * listener gets "ready" at most once per round and is cleared when a failure is delivered. Timers
 * are posted to the main looper, where WebView callbacks also arrive, so calls belong on the main
 * thread.
 */
package com.sollaren.doctorpad.selection;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.sollaren.doctorpad.BuildConfig;
import com.sollaren.doctorpad.usb.BridgeOrigin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Bridges the native selection diagnostic to the clinical page's business-audio
 * safety handshake.
 */
public final class SelectionClinicalHold implements AutoCloseable {
    private final Activity activity;
    private final WebView web;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    private String roundId;
    /**
     * Holds the URL captured at prepare; a later mismatch is treated as the clinical document
     * having changed.
     */
    private String document;
    /**
     * Serves as the staleness token; both release and fail increment it.
     */
    private long generation;
    private long startedAt;
    private boolean ready;
    private boolean closed;
    private Runnable poll;
    private Runnable watchdog;

    public interface Listener { void onResult(JSONObject result); }

    public SelectionClinicalHold(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    public void prepare(String round, Listener listener) {
        // Cancels any earlier round first: it invalidates that round's callbacks and asks the page
        // to drop its hold.
        release();
        if (closed) { listener.onResult(result("unavailable", false, "hold_closed")); return; }
        // Only 1–128 letters, digits, underscores and hyphens are accepted before the id is quoted
        // into script.
        if (round == null || !round.matches("[A-Za-z0-9_-]{1,128}")) {
            listener.onResult(result("failed", false, "invalid_round_id"));
            return;
        }
        if (web == null || activity.isFinishing() || !BridgeOrigin.allows(web.getUrl(), BuildConfig.BRIDGE_ORIGIN)) {
            listener.onResult(result("unavailable", false, "clinical_page_unavailable"));
            return;
        }
        this.roundId = round;
        this.document = web.getUrl();
        this.listener = listener;
        this.startedAt = SystemClock.elapsedRealtime();
        this.ready = false;
        // Uses the generation just incremented by release as this round's token.
        evaluate(true, generation);
    }

    public void release() {
        clearTimers();
        final String previous = roundId;
        // Incrementing before the page is told to release makes every pending callback of the old
        // round stale.
        generation++;
        roundId = null;
        document = null;
        listener = null;
        ready = false;
        // Tells the page only when a round was active and the page still has the allowed origin.
        // Script errors are swallowed because close also ends up here.
        if (web != null && previous != null && BridgeOrigin.allows(web.getUrl(), BuildConfig.BRIDGE_ORIGIN)) {
            try { web.evaluateJavascript("(()=>{const h=window.__sollarenSelectionClinicalHold;if(h&&h.version===1)h.release(" + JSONObject.quote(previous) + ");})()", null); }
            catch (RuntimeException ignored) { }
        }
    }

    @Override public void close() {
        if (!closed) { release(); closed = true; }
    }

    private boolean current(long token) {
        return !closed && token == generation && roundId != null && web != null && !activity.isFinishing()
            && document.equals(web.getUrl()) && BridgeOrigin.allows(web.getUrl(), BuildConfig.BRIDGE_ORIGIN);
    }

    private void evaluate(boolean begin, long token) {
        if (!current(token)) { fail("clinical_document_changed"); return; }
        final String function = begin ? "begin" : "snapshot";
        final String script = "(()=>{const h=window.__sollarenSelectionClinicalHold;if(!h||h.version!==1)return null;return JSON.stringify(h." + function + "(" + JSONObject.quote(roundId) + "));})()";
        // If the page has not answered within 3 seconds and the token is still current, the round
        // fails as not responding.
        watchdog = () -> { if (token == generation) fail("clinical_page_not_responding"); };
        main.postDelayed(watchdog, 3_000L);
        try {
            web.evaluateJavascript(script, raw -> {
                if (token != generation || closed || roundId == null) return;
                if (watchdog != null) main.removeCallbacks(watchdog);
                watchdog = null;
                if (!current(token)) { fail("clinical_document_changed"); return; }
                try {
                    // The script returns JSON.stringify output, so one decode must yield a String,
                    // which is then parsed as the response object. A null result, meaning no hold
                    // object, is reported as not supported.
                    Object value = new JSONTokener(raw == null ? "null" : raw).nextValue();
                    if (!(value instanceof String)) { fail("clinical_hold_not_supported"); return; }
                    JSONObject response = new JSONObject((String) value);
                    String status = response.optString("status");
                    if (response.optInt("version") != 1) { fail("clinical_hold_not_supported"); return; }
                    // Ready requires safetyConfirmed plus exactly zero live tracks and pending
                    // permissions; missing counters default to -1 and fail. "preparing" is
                    // tolerated only before ready and within 10 seconds of prepare, after which it
                    // fails.
                    if ("ready".equals(status)
                        && response.optBoolean("safetyConfirmed")
                        && response.optInt("liveAudioTracks", -1) == 0
                        && response.optInt("pendingPermissions", -1) == 0) {
                        // Later snapshots that stay ready only keep polling and do not notify
                        // again.
                        if (!ready) {
                            ready = true;
                            if (listener != null) listener.onResult(result("ready", true, "business_audio_released"));
                        }
                    } else if ("preparing".equals(status) && !ready
                        && SystemClock.elapsedRealtime() - startedAt < 10_000L) {
                        // Poll below.
                    } else {
                        // Any reason not on the fixed list becomes a generic code.
                        fail(safeReason(response.optString("reason")));
                        return;
                    }
                } catch (Exception ignored) { fail("clinical_hold_invalid_response"); return; }
                // The listener may have released or replaced the round, so the state is rechecked
                // before scheduling the next poll.
                if (!current(token)) return;
                poll = () -> evaluate(false, token);
                // Polls every 100 ms while waiting, then every 500 ms once ready, so a later
                // change in the page's audio state is still caught.
                main.postDelayed(poll, ready ? 500L : 100L);
            });
        } catch (RuntimeException ignored) { fail("clinical_page_unavailable"); }
    }

    private void fail(String reason) {
        clearTimers();
        generation++;
        // Once ready, every failure reports "failed". Before ready, the three page-absence reasons
        // report "unavailable". Example: clinical_hold_not_supported before ready gives
        // "unavailable", and after ready gives "failed".
        boolean wasReady = ready;
        ready = false;
        // The listener is cleared before it is called, so a reentrant fail cannot deliver a second
        // result to it.
        Listener target = listener;
        listener = null;
        String status = wasReady ? "failed"
            : reason.equals("clinical_hold_not_supported") || reason.equals("clinical_page_unavailable") || reason.equals("clinical_page_not_ready")
                ? "unavailable" : "failed";
        if (target != null) target.onResult(result(status, false, reason));
    }

    private void clearTimers() {
        if (poll != null) main.removeCallbacks(poll);
        if (watchdog != null) main.removeCallbacks(watchdog);
        poll = null;
        watchdog = null;
    }

    private static String safeReason(String value) {
        // Only these exact page reasons pass through unchanged.
        switch (value) {
            case "business_stop_timeout": case "business_stop_or_save_unconfirmed":
            case "microphone_permission_pending": case "business_microphone_still_live":
            case "business_audio_became_active": case "clinical_page_not_ready":
            case "hold_not_active": return value;
            default: return "clinical_audio_release_unconfirmed";
        }
    }

    private static JSONObject result(String status, boolean safe, String reason) {
        JSONObject value = new JSONObject();
        try {
            value.put("status", status);
            value.put("safetyConfirmed", safe);
            value.put("reason", reason);
            // Every result carries the same coverage list and automaticResume set to false,
            // whatever the status.
            value.put("coverage", new JSONArray(new String[] { "formal", "draft", "question", "feedback" }));
            value.put("automaticResume", false);
        } catch (JSONException ignored) { /* fixed keys */ }
        return value;
    }
}
