/*
 * Uploads finished selection reports through a JavaScript bridge on a WebView page and keeps each
 * round's upload state in an atomically written upload-state.json beside the report. Each cycle
 * runs on the main thread. kickOnMain asks the page for the signed-in account. scan then checks
 * every stored report on one background thread and prepares at most one. beginUpload hands that
 * report's body to the page, and handleSnapshot polls until an acknowledgement, failure or
 * timeout. finishAttempt records the outcome and endCycle schedules the next kick. A shared
 * generation counter, bumped by cancel, makes live reject callbacks and background results from an
 * older cycle, a replaced page, pause or close, while the states map serves the latest state per
 * round to status callers on any thread.
 */
package com.sollaren.doctorpad.selection;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.webkit.WebView;

import com.sollaren.doctorpad.BuildConfig;
import com.sollaren.doctorpad.usb.BridgeOrigin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Main-thread scheduler for selection-report uploads.
 *
 * <p>The WebView bridge is trusted only after every call verifies origin/top frame. Scans and
 * timer callbacks are generation-gated, so navigation/close cannot re-enter a stale page.</p>
 */
public final class SelectionReportSync implements AutoCloseable {
    private static final String BRIDGE = "window.__sollarenSelectionReportSync";
    /**
     * Limits are counted in UTF-8 bytes and checked in prepare: 256 KiB for the summary text and
     * 16 MiB for the whole serialized upload body.
     */
    private static final int MAX_SUMMARY_BYTES = 256 * 1024;
    private static final int MAX_BODY_BYTES = 16 * 1024 * 1024;
    /**
     * Bounds for retryDelayMs, which starts at 30 s and doubles up to 5 min; scan also uses the 5
     * min value as its default wait before rescanning.
     */
    private static final long MIN_RETRY_MS = 30_000L;
    private static final long MAX_RETRY_MS = 5 * 60_000L;
    /**
     * Measured from beginUpload with elapsedRealtime, so changes to the wall clock do not shorten
     * or stretch the wait for an acknowledgement.
     */
    private static final long UPLOAD_TIMEOUT_MS = 90_000L;

    private final Context context;
    /**
     * Every non-volatile field below is read and written only on this main-thread handler, so no
     * locking is needed for them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs all report scans and state-file writes in submission order, so two
     * writes to the same upload-state.json never interleave.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Latest known state per round id, holding copies made by cache; status reads it from any
     * thread.
     */
    private final ConcurrentHashMap<String, JSONObject> states = new ConcurrentHashMap<>();
    private WebView web;
    private Attempt active;
    private Runnable retry;
    private Runnable poll;
    private Runnable evaluationDeadline;
    /**
     * busy stays true from kickOnMain until endCycle or cancel, so only one cycle runs at a time.
     * A kick that arrives meanwhile sets kickedWhileBusy, and endCycle then reruns without delay.
     */
    private boolean busy;
    private boolean kickedWhileBusy;
    private volatile boolean closed;
    private volatile boolean paused;
    /**
     * Each cycle captures a token from this counter; cancel increments it, so every pending
     * callback holding an older token finds live false and stops.
     */
    private volatile long generation;

    /**
     * Only the application context is kept; it is used for SelectionReport.list and load.
     */
    public SelectionReportSync(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * A different page, or null, cancels any in-flight attempt with page_changed before the new
     * page is stored. Attaching the same page only kicks a new cycle, which becomes a no-op flag
     * if one is already running.
     */
    public void attach(WebView page) {
        onMain(() -> {
            if (closed) return;
            if (web != page || page == null) {
                cancel("page_changed", "页面已切换，报告保留待上传。");
                web = page;
            }
            kickOnMain();
        });
    }

    public void kick() {
        onMain(this::kickOnMain);
    }

    /**
     * Setting the same value twice does nothing. Pausing cancels the current cycle, and because
     * live also fails while paused, resuming must start a fresh cycle through kickOnMain.
     */
    public void setPaused(boolean value) {
        onMain(() -> {
            if (closed || paused == value) return;
            paused = value;
            if (value) cancel("measurement_running", "正在实测，自动上传已暂停，结束后继续。");
            else kickOnMain();
        });
    }

    /**
     * Safe to call from any thread. A round not yet in the cache gets a queued loading_local_state
     * placeholder and triggers a kick so a scan fills it in. While paused, any status except
     * uploaded is reported as paused. The caller always receives a copy, never the cached object.
     */
    public JSONObject status(String roundId) {
        JSONObject known = roundId == null ? null : states.get(roundId);
        JSONObject value;
        if (known == null) value = object("roundId", roundId, "status", "queued", "reason", "loading_local_state", "message", "正在检查本地报告的上传状态。");
        else value = copy(known);
        if (paused && !"uploaded".equals(value.optString("status"))) {
            put(value, "status", "paused");
            put(value, "reason", "measurement_running");
            put(value, "message", "正在实测，自动上传已暂停，结束后继续。");
        }
        if (known == null && !closed) kick();
        return value;
    }

    @Override
    public void close() {
        // cancel runs before closed is set and before io.shutdown, so the active attempt is
        // released and its pending-state write is queued first; shutdown still lets already queued
        // tasks finish.
        onMain(() -> {
            if (closed) return;
            cancel("app_closed", "App 已关闭，报告保留，下次打开后自动重试。");
            closed = true;
            web = null;
            io.shutdown();
        });
    }

    /**
     * Starts a cycle by clearing any scheduled retry, taking a new generation token and asking the
     * bridge for version, status and accountId; the scan then uses that token.
     */
    private void kickOnMain() {
        if (closed || paused) return;
        if (busy) { kickedWhileBusy = true; return; }
        clearRetry();
        busy = true;
        kickedWhileBusy = false;
        long token = ++generation;
        evaluate(token, "var v=b.identity();return {version:v.version,status:v.status,accountId:v.accountId};", identity -> scan(token, identity));
    }

    /**
     * Runs on the io thread and sorts every stored report. Unfinished rounds are only cached, and
     * a round missing a revision is marked not_ready. A round whose uploadedRevision has reached
     * its revision counts as uploaded. The rest are pending and set unresolved. Example: status
     * completed, syncRevision 3, uploadedRevision 2, a device name, the right account and no
     * backoff, and no earlier eligible report, so prepare builds the Attempt. Later eligible
     * rounds are marked waiting_for_previous_report.
     */
    private void scan(long token, JSONObject identity) {
        io.execute(() -> {
            Attempt next = null;
            boolean unresolved = false;
            // delay becomes the shortest wait any pending round asks for; scheduled stays -1 when
            // nothing is unresolved, so endCycle then schedules no retry.
            long delay = MAX_RETRY_MS;
            String account = identityAccount(identity);
            try {
                for (JSONObject item : SelectionReport.list(context)) {
                    // Checking per report lets cancel, pause or close stop a long scan between
                    // rounds instead of after all of them.
                    if (!live(token)) return;
                    String roundId = item.optString("roundId");
                    try {
                        SelectionReport report = SelectionReport.load(context, roundId);
                        JSONObject data = report.data();
                        // safeRevision returns -1 for anything but a positive whole number, and a
                        // value that is not positive is stored in state as JSON null.
                        long revision = safeRevision(data.opt("syncRevision"));
                        Object freshRevision = revision > 0 ? revision : JSONObject.NULL;
                        JSONObject state = readState(report.directory(), roundId);
                        put(state, "revision", freshRevision);
                        // Unfinished rounds are cached but never written, so scanning an open
                        // round leaves its file untouched.
                        if (!terminal(data.optString("status"))) {
                            cache(mark(state, "not_ready", "round_not_finished", "本轮尚未结束，暂不上传。"));
                        } else if (revision <= 0) {
                            persistIfChanged(report.directory(), mark(
                                    state, "not_ready", "missing_revision",
                                    "旧报告缺少同步版本，请补填设备名称并重新保存后上传。"));
                        } else if (safeRevision(state.opt("uploadedRevision")) >= revision) {
                            cache(mark(state, "uploaded", "server_acknowledged", "报告已上传；照片和音频未上传。"));
                        } else {
                            unresolved = true;
                            JSONObject combination = data.optJSONObject("combination");
                            if (combination == null || !(combination.opt("deviceName") instanceof String)
                                    || combination.optString("deviceName").trim().isEmpty()) {
                                persistIfChanged(report.directory(), mark(
                                        state, "not_ready", "device_name_required",
                                        "请补填设备名称并保存，之后会自动上传。"));
                            } else if (account == null) {
                                // With no usable account, the identity status separates a missing
                                // login from an unreachable bridge, and either case asks for a
                                // rescan within 30 s.
                                boolean login = "login_required".equals(identity.optString("status"));
                                String reason = login ? "login_required" : safeReason(identity, "bridge_unavailable");
                                persistIfChanged(report.directory(), mark(
                                        state, login ? "login_required" : "pending", reason,
                                        login ? "请在主页面登录，报告随后自动上传。"
                                                : "上传接口暂不可用，报告已保留；页面恢复后自动重试。"));
                                delay = Math.min(delay, MIN_RETRY_MS);
                            } else if (!ownerAllows(ownerOf(state), account)) {
                                persistIfChanged(report.directory(), mark(
                                        state, "owner_required", "original_account_required",
                                        "本轮已绑定首次上传账号，请登录原账号后自动重试。"));
                                delay = Math.min(delay, MIN_RETRY_MS);
                            } else {
                                // A failed attempt at this same revision keeps its backoff; the
                                // remaining time still lowers the rescan delay so the cycle wakes
                                // when it ends.
                                long remaining = retryRemaining(state, revision, System.currentTimeMillis());
                                if (remaining > 0) {
                                    cache(state);
                                    delay = Math.min(delay, remaining);
                                } else if (next == null) {
                                    next = prepare(report, account);
                                } else {
                                    cache(mark(state, "queued", "waiting_for_previous_report", "等待前一份报告上传。"));
                                }
                            }
                        }
                    } catch (IOException | RuntimeException ignored) {
                        // Corrupt or oversized state must not abort unrelated rounds.
                        cache(object("roundId", roundId, "status", "failed", "reason", "local_state_unreadable", "message", "报告或上传归属记录无法读取，已停止自动上传，原文件保留。"));
                        // An unreadable round still counts as unresolved, so another scan is
                        // scheduled rather than silence.
                        unresolved = true;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Failing to list reports at all schedules a rescan after 30 s.
                unresolved = true;
                delay = MIN_RETRY_MS;
            }
            if (!live(token)) return;
            Attempt selected = next;
            long scheduled = unresolved ? delay : -1;
            // The result is handed back to the main thread, and the token is checked again there
            // because a cancel may have happened while the post was queued.
            main.post(() -> {
                if (!live(token)) return;
                if (selected != null) beginUpload(token, selected);
                else endCycle(scheduled);
            });
        });
    }

    /**
     * Reloads the report and its state from disk and rechecks every eligibility rule, returning
     * null if anything changed since the scan. It then builds the body and enforces the byte
     * limits. Example: a summary of 100,000 three-byte characters is 300,000 bytes and is marked
     * report_too_large.
     */
    private Attempt prepare(SelectionReport seed, String account) throws IOException {
        SelectionReport report = SelectionReport.load(context, seed.roundId);
        JSONObject data = report.data();
        long revision = safeRevision(data.opt("syncRevision"));
        JSONObject state = readState(report.directory(), report.roundId);
        JSONObject combination = data.optJSONObject("combination");
        if (!terminal(data.optString("status")) || revision <= 0 || combination == null
                || !(combination.opt("deviceName") instanceof String)
                || combination.optString("deviceName").trim().isEmpty()
                || !ownerAllows(ownerOf(state), account)
                || safeRevision(state.opt("uploadedRevision")) >= revision) return null;

        String summary = report.summary();
        String body = object("revision", revision, "report", data, "summaryText", summary).toString();
        if (summary.getBytes(StandardCharsets.UTF_8).length > MAX_SUMMARY_BYTES
                || body.getBytes(StandardCharsets.UTF_8).length > MAX_BODY_BYTES) {
            put(state, "revision", revision);
            persistIfChanged(report.directory(), mark(
                    state, "not_ready", "report_too_large",
                    "报告超过自动上传上限（JSON及摘要16MiB、摘要256KiB）；可保留本地并导出。"));
            return null;
        }
        // The first attempt binds the round to this account. The state, including
        // attemptedRevision, is written before the body leaves the device, so after a crash
        // readState sees an attempted revision with an owner rather than a fresh round.
        put(state, "ownerAccountId", account);
        put(state, "revision", revision);
        put(state, "attemptedRevision", revision);
        put(state, "lastAttemptAt", Instant.now().toString());
        mark(state, "uploading", "awaiting_server_ack", "正在上传报告文字和数据；照片、音频留在本机。");
        writeState(report.directory(), state);
        cache(state);
        return new Attempt(report.roundId, report.directory(), revision, account, body);
    }

    /**
     * Remembers the page the request was sent to, so release still reaches it after web changes,
     * and starts the 90 s acknowledgement clock.
     */
    private void beginUpload(long token, Attempt attempt) {
        if (!live(token)) return;
        active = attempt;
        attempt.page = web;
        attempt.startedElapsed = SystemClock.elapsedRealtime();
        // The body travels as a quoted JavaScript string that the page turns back into an object
        // with JSON.parse; the script returns the same fields as a later snapshot.
        String script = "var v=b.begin(" + quote(attempt.requestId) + ",JSON.parse(" + quote(attempt.body) + ")," + quote(attempt.account) + ");"
                + snapshotProjection();
        evaluate(token, script, snapshot -> handleSnapshot(token, attempt, snapshot));
    }

    /**
     * uploaded must pass acknowledgementMatches or it is finished as ack_mismatch. uploading for
     * this requestId is polled once a second until 90 s after beginUpload. Any other status fails
     * the attempt, including the pending answers that evaluate makes up, for example
     * trusted_page_unavailable, whose message comes from the page rule in failureMessage.
     */
    private void handleSnapshot(long token, Attempt attempt, JSONObject snapshot) {
        if (!live(token) || active != attempt) return;
        String status = snapshot.optString("status");
        if ("uploaded".equals(status)) {
            boolean ack = acknowledgementMatches(
                    snapshot.optInt("version"), attempt.requestId, snapshot.optString("requestId"),
                    attempt.roundId, snapshot.optString("roundId"), attempt.revision,
                    safeRevision(snapshot.opt("revision")), snapshot.opt("stored") == Boolean.TRUE);
            finishAttempt(token, attempt, ack,
                    ack ? "server_acknowledged" : "ack_mismatch",
                    ack ? "报告已上传；照片和音频未上传。" : "服务回执与本轮或版本不匹配，未标记上传成功，将重试。",
                    snapshot);
        } else if ("uploading".equals(status) && snapshot.optInt("version") == 1
                && attempt.requestId.equals(snapshot.optString("requestId"))) {
            if (SystemClock.elapsedRealtime() - attempt.startedElapsed >= UPLOAD_TIMEOUT_MS) {
                finishAttempt(token, attempt, false, "upload_timeout", "等待上传回执超时，报告已保留，将自动重试。", snapshot);
                return;
            }
            // Kept in a field so finishAttempt and cancel can remove the queued poll.
            poll = () -> evaluate(token, "var v=b.snapshot(" + quote(attempt.requestId) + ");" + snapshotProjection(),
                    next -> handleSnapshot(token, attempt, next));
            main.postDelayed(poll, 1000);
        } else {
            String reason = "login_required".equals(status) ? "login_required" : safeReason(snapshot, "upload_failed");
            finishAttempt(token, attempt, false, reason, failureMessage(reason), snapshot);
        }
    }

    /**
     * Clears the attempt on the main thread, then rereads state on io and requires it to still
     * name this attempt's account as owner. Failures backoff only while uploadedRevision is below
     * this revision. Example: the third failure sets failureCount 3 and retryAfterEpochMs to now
     * plus 120 s. Any read or ownership error caches upload_state_save_failed and retries after 30
     * s.
     */
    private void finishAttempt(long token, Attempt attempt, boolean success, String reason, String message, JSONObject snapshot) {
        release(attempt);
        active = null;
        if (poll != null) main.removeCallbacks(poll);
        poll = null;
        io.execute(() -> {
            long delay = MIN_RETRY_MS;
            try {
                JSONObject state = readState(attempt.folder, attempt.roundId);
                if (!attempt.account.equals(ownerOf(state))) throw new IOException("Upload ownership changed");
                if (success) {
                    // Taking the maximum keeps an acknowledgement for an older revision from
                    // lowering an already recorded newer one.
                    put(state, "uploadedRevision", Math.max(attempt.revision, safeRevision(state.opt("uploadedRevision"))));
                    // receivedAt is stored cut to at most 128 characters, or JSON null when it is
                    // not a string.
                    put(state, "serverReceivedAt", safeText(snapshot.opt("receivedAt"), 128));
                    put(state, "failureCount", 0);
                    put(state, "retryAfterEpochMs", 0L);
                    mark(state, "uploaded", reason, message);
                } else if (safeRevision(state.opt("uploadedRevision")) < attempt.revision) {
                    // failureCount is capped at 100 so repeated failures cannot grow it without
                    // bound; retryDelayMs stops growing after five failures anyway.
                    int failures = Math.min(100, state.optInt("failureCount", 0) + 1);
                    delay = retryDelayMs(failures);
                    put(state, "failureCount", failures);
                    put(state, "retryAfterEpochMs", System.currentTimeMillis() + delay);
                    mark(state, "login_required".equals(reason) ? "login_required" : "failed", reason, message);
                }
                int httpStatus = snapshot.optInt("httpStatus", 0);
                // Only a value from 100 to 599 is written; otherwise any earlier httpStatus in the
                // file stays as it was.
                if (httpStatus >= 100 && httpStatus <= 599) put(state, "httpStatus", httpStatus);
                writeState(attempt.folder, state);
                cache(state);
            } catch (IOException | RuntimeException ignored) {
                cache(object("roundId", attempt.roundId, "revision", attempt.revision, "status", "failed",
                        "reason", "upload_state_save_failed",
                        "message", "上传回执未能可靠写入本机，尚未确认同步；保留报告并幂等重试。"));
            }
            // Success reruns the cycle at once so the next waiting report uploads without delay.
            long finalDelay = success ? 0 : delay;
            main.post(() -> {
                if (live(token)) endCycle(finalDelay);
            });
        });
    }

    /**
     * A delay of -1 means nothing to retry, but a kick received during the cycle forces an
     * immediate rerun. No retry is scheduled once closed or paused or without a page.
     */
    private void endCycle(long delay) {
        busy = false;
        if (kickedWhileBusy) delay = 0;
        kickedWhileBusy = false;
        if (delay >= 0 && !closed && !paused && web != null) {
            retry = this::kickOnMain;
            main.postDelayed(retry, delay);
        }
    }

    /**
     * Delivers exactly one result to the callback, whichever comes first: the page's answer, a 5 s
     * bridge_timeout, or webview_unavailable if the call throws. The host must pass trusted before
     * the script runs. The script itself checks the top frame, the origin and the bridge shape
     * before running body with the bridge as b.
     */
    private void evaluate(long token, String body, Result result) {
        if (!live(token)) return;
        WebView view = web;
        if (!trusted(view)) {
            result.accept(object("version", 1, "status", "pending", "reason", "trusted_page_unavailable"));
            return;
        }
        // A one-element array gives the lambdas a shared mutable flag, since captured locals must
        // be effectively final.
        boolean[] delivered = {false};
        Runnable timeout = () -> {
            if (delivered[0] || !live(token)) return;
            delivered[0] = true;
            evaluationDeadline = null;
            result.accept(object("version", 1, "status", "pending", "reason", "bridge_timeout"));
        };
        // Only the latest deadline is held here, which lets cancel remove the timer for the
        // evaluation in flight.
        evaluationDeadline = timeout;
        main.postDelayed(timeout, 5000);
        String script = "(function(){try{if(window!==window.top||location.origin!==" + quote(BuildConfig.BRIDGE_ORIGIN)
                + ")return {version:1,status:'pending',reason:'untrusted_page'};var b=window.__sollarenSelectionReportSync;"
                + "if(!b||b.version!==1||typeof b.identity!=='function'||typeof b.begin!=='function'||typeof b.snapshot!=='function'||typeof b.release!=='function')return {version:1,status:'pending',reason:'bridge_unavailable'};"
                + body + "}catch(_){return {version:1,status:'failed',reason:'bridge_error'};}})()";
        try {
            view.evaluateJavascript(script, raw -> {
                if (delivered[0] || !live(token)) return;
                delivered[0] = true;
                main.removeCallbacks(timeout);
                evaluationDeadline = null;
                // The answer is discarded as page_changed if web was replaced or the page left the
                // allowed origin while the script ran.
                if (view != web || !trusted(view)) result.accept(object("version", 1, "status", "pending", "reason", "page_changed"));
                else result.accept(parseResult(raw));
            });
        } catch (RuntimeException ignored) {
            delivered[0] = true;
            main.removeCallbacks(timeout);
            evaluationDeadline = null;
            result.accept(object("version", 1, "status", "pending", "reason", "webview_unavailable"));
        }
    }

    /**
     * The script returns only these fields of the bridge result v; handleSnapshot and
     * finishAttempt read nothing else.
     */
    private static String snapshotProjection() {
        return "return {version:v.version,requestId:v.requestId,status:v.status,reason:v.reason,httpStatus:v.httpStatus,roundId:v.roundId,revision:v.revision,stored:v.stored,receivedAt:v.receivedAt};";
    }

    /**
     * Bumps the generation first so every outstanding callback and io result from this cycle is
     * ignored, then removes timers and clears busy without starting a new cycle. An active attempt
     * is released in the page. Its state is reset on io to pending with no backoff, unless the
     * revision was already acknowledged.
     */
    private void cancel(String reason, String message) {
        generation++;
        clearRetry();
        if (poll != null) main.removeCallbacks(poll);
        if (evaluationDeadline != null) main.removeCallbacks(evaluationDeadline);
        poll = null;
        evaluationDeadline = null;
        busy = false;
        kickedWhileBusy = false;
        Attempt canceled = active;
        active = null;
        if (canceled == null) return;
        release(canceled);
        io.execute(() -> {
            try {
                JSONObject state = readState(canceled.folder, canceled.roundId);
                if (safeRevision(state.opt("uploadedRevision")) >= canceled.revision) return;
                mark(state, "pending", reason, message);
                put(state, "retryAfterEpochMs", 0L);
                writeState(canceled.folder, state);
                cache(state);
            } catch (IOException | RuntimeException ignored) {
                cache(object("roundId", canceled.roundId, "status", "pending", "reason", "retry_state_save_failed", "message", message));
            }
        });
    }

    /**
     * Targets the page the attempt was sent to, not the current one, and checks the origin both
     * natively and inside the page; no answer is awaited.
     */
    private void release(Attempt attempt) {
        WebView view = attempt.page;
        if (!trusted(view)) return;
        try {
            view.evaluateJavascript("(function(){if(window===window.top&&location.origin==="
                    + quote(BuildConfig.BRIDGE_ORIGIN) + "){var b=window.__sollarenSelectionReportSync;if(b&&b.version===1&&typeof b.release==='function')b.release("
                    + quote(attempt.requestId) + ");}})()", null);
        } catch (RuntimeException ignored) {
            // Releasing is best effort; a failing WebView is left alone.
        }
    }

    /**
     * Delegates the URL check to BridgeOrigin.allows; a runtime exception while checking counts as
     * not trusted.
     */
    private boolean trusted(WebView view) {
        try {
            return view != null && BridgeOrigin.allows(view.getUrl(), BuildConfig.BRIDGE_ORIGIN);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Pause counts as not live too, so pausing invalidates a cycle just as cancel does.
     */
    private boolean live(long token) {
        return !closed && !paused && token == generation;
    }

    /**
     * On the main thread the action runs before the call returns; from other threads it is posted
     * and runs later.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    private void clearRetry() {
        if (retry != null) main.removeCallbacks(retry);
        retry = null;
    }

    /**
     * Stores a copy so later changes to the caller's object do not leak into what status returns;
     * objects without a round id are skipped.
     */
    private void cache(JSONObject state) {
        String roundId = state.optString("roundId", "");
        if (!roundId.isEmpty()) states.put(roundId, copy(state));
    }

    /**
     * Rewrites the file only when the serialized JSON differs, but always refreshes the cache. A
     * state that readState rejects throws here instead.
     */
    private void persistIfChanged(File directory, JSONObject next) throws IOException {
        JSONObject previous = readState(directory, next.optString("roundId"));
        if (!previous.toString().equals(next.toString())) writeState(directory, next);
        cache(next);
    }

    /**
     * Reads at most 64 KiB and requires version 1 and the expected round id. An owner must be a
     * string or absent. A file recording an attempted or uploaded revision with no owner is
     * rejected. A missing file gives a fresh queued state, but only when neither the base file nor
     * its .bak backup exists.
     */
    private static JSONObject readState(File directory, String roundId) throws IOException {
        AtomicFile file = new AtomicFile(new File(directory, "upload-state.json"));
        try (InputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) {
                if (output.size() + count > 65536) throw new IOException("Upload state is too large");
                output.write(buffer, 0, count);
            }
            JSONObject state = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            if (state.optInt("version") != 1 || !roundId.equals(state.optString("roundId"))) {
                throw new IOException("Invalid upload-state identity");
            }
            Object owner = state.opt("ownerAccountId");
            if (owner != null && owner != JSONObject.NULL && !(owner instanceof String)) {
                throw new IOException("Invalid upload-state owner");
            }
            if (ownerOf(state).isEmpty()
                    && (safeRevision(state.opt("uploadedRevision")) > 0
                    || safeRevision(state.opt("attemptedRevision")) > 0)) {
                throw new IOException("Previously attempted upload has no owner");
            }
            return state;
        } catch (FileNotFoundException missing) {
            // A backup without the published state is the ambiguous crash window. Fail closed
            // instead of treating a possibly attempted upload as new.
            if (file.getBaseFile().exists() || new File(directory, "upload-state.json.bak").exists()) {
                throw new IOException("Upload state exists but cannot be read", missing);
            }
            // The fresh state has no owner and uploadedRevision 0, so the first prepare binds the
            // account.
            return object("version", 1, "roundId", roundId, "ownerAccountId", null,
                    "uploadedRevision", 0L, "status", "queued", "reason", "not_attempted",
                    "message", "报告等待自动上传。");
        } catch (JSONException invalid) {
            throw new IOException("Invalid upload state", invalid);
        }
    }

    /**
     * Syncs the file descriptor before finishWrite commits the new file, so a crash leaves either
     * the old or the new state. On any failure failWrite discards the partial write and the error
     * is rethrown as IOException.
     */
    private static void writeState(File directory, JSONObject value) throws IOException {
        AtomicFile file = new AtomicFile(new File(directory, "upload-state.json"));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
            file.finishWrite(output);
        } catch (IOException | RuntimeException failure) {
            if (output != null) file.failWrite(output);
            throw new IOException("Could not save upload state", failure);
        }
    }

    /**
     * Only these four report statuses count as finished and eligible for upload.
     */
    static boolean terminal(String status) {
        return "completed".equals(status) || "stopped".equals(status)
                || "failed".equals(status) || "interrupted".equals(status);
    }

    /**
     * The account must be non-blank. An unbound round, with a null or empty owner, accepts any
     * such account; a bound one accepts only an exact match, so owner a1 with account a2 gives
     * false.
     */
    static boolean ownerAllows(String owner, String account) {
        return account != null && !account.trim().isEmpty()
                && (owner == null || owner.isEmpty() || owner.equals(account));
    }

    /**
     * Accepts only whole numbers from 1 to 2^53−1, the largest integer a JavaScript number holds
     * exactly. 3.0 gives 3, while 3.5, 0, the string "3" or null give -1.
     */
    static long safeRevision(Object value) {
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        long whole = ((Number) value).longValue();
        return whole > 0 && whole <= 9_007_199_254_740_991L && number == whole ? whole : -1;
    }

    /**
     * Every field must match: version 1, stored true, a positive equal revision and the same
     * request and round ids.
     */
    static boolean acknowledgementMatches(int version, String expectedRequest, String request,
                                          String expectedRound, String round,
                                          long expectedRevision, long revision, boolean stored) {
        return version == 1 && stored && expectedRevision > 0 && expectedRevision == revision
                && expectedRequest.equals(request) && expectedRound.equals(round);
    }

    /**
     * Doubles from 30 s per failure: 1 gives 30 s, 2 gives 60 s, 3 gives 120 s and 4 gives 240 s.
     * From 5 failures on, the shift is capped at 16, and the 480 s result is capped to 300 s; a
     * count of 0 or less gives 30 s.
     */
    static long retryDelayMs(int failureCount) {
        return Math.min(MAX_RETRY_MS, MIN_RETRY_MS * (1L << Math.min(4, Math.max(0, failureCount - 1))));
    }

    /**
     * Backoff applies only to the revision that failed, so a newly saved revision uploads at once.
     * Example: retryAfterEpochMs 120,000 ms ahead returns 120,000, while 400,000 ms ahead returns
     * 0.
     */
    private static long retryRemaining(JSONObject state, long revision, long now) {
        if (safeRevision(state.opt("attemptedRevision")) != revision) return 0;
        long remaining = state.optLong("retryAfterEpochMs", 0) - now;
        // A wait beyond the longest backoff is treated as stale and ignored.
        return remaining <= MAX_RETRY_MS ? Math.max(0, remaining) : 0;
    }

    /**
     * A missing, null or non-string owner reads as empty, which ownerAllows treats as unbound.
     */
    private static String ownerOf(JSONObject state) {
        Object owner = state.opt("ownerAccountId");
        return owner instanceof String ? (String) owner : "";
    }

    /**
     * Returns null unless the identity has version 1 and status ready and an accountId that is a
     * non-blank string of at most 1024 characters.
     */
    private static String identityAccount(JSONObject identity) {
        Object value = identity.opt("accountId");
        return identity.optInt("version") == 1 && "ready".equals(identity.optString("status"))
                && value instanceof String && !((String) value).trim().isEmpty()
                && ((String) value).length() <= 1024 ? (String) value : null;
    }

    /**
     * evaluateJavascript hands back the script value encoded as JSON. A string result is parsed a
     * second time in case the page returned serialized JSON, and null or any non-object gives
     * invalid_bridge_response.
     */
    private static JSONObject parseResult(String raw) {
        try {
            Object value = new JSONTokener(raw == null ? "null" : raw).nextValue();
            if (value instanceof String) value = new JSONTokener((String) value).nextValue();
            if (value instanceof JSONObject) return (JSONObject) value;
        } catch (JSONException | RuntimeException ignored) {
            // Degrade to one bounded diagnostic code; never log or propagate script output.
        }
        return object("version", 1, "status", "pending", "reason", "invalid_bridge_response");
    }

    /**
     * reason may be a string or an object with a code field. It is kept only if it has 1 to 100
     * letters, digits, underscores or hyphens, so "upload-failed" passes and "bad reason" falls
     * back.
     */
    private static String safeReason(JSONObject snapshot, String fallback) {
        Object value = snapshot.opt("reason");
        if (value instanceof JSONObject) value = ((JSONObject) value).opt("code");
        return value instanceof String && ((String) value).matches("[A-Za-z0-9_-]{1,100}")
                ? (String) value : fallback;
    }

    /**
     * Chosen by substring: bridge_timeout and trusted_page_unavailable get the page message, and
     * payload_too_large gets the size message. Any other reason is embedded in the generic text,
     * already limited by safeReason or fixed in code.
     */
    private static String failureMessage(String reason) {
        if ("login_required".equals(reason)) return "登录已失效，报告保留；重新登录原账号后自动上传。";
        if ("account_changed".equals(reason) || "account_mismatch".equals(reason)) {
            return "上传期间账号发生变化，报告保留；请登录本轮原账号后重试。";
        }
        if (reason.contains("bridge") || reason.contains("page") || reason.contains("webview")) {
            return "上传页面暂不可用，报告已保留；恢复后自动重试。";
        }
        if (reason.contains("too_large")) return "报告超过服务接收上限，已保留本机，可手动导出。";
        return "报告暂未上传成功（" + reason + "），本地结果保留，将自动重试。";
    }

    private static JSONObject mark(JSONObject state, String status, String reason, String message) {
        put(state, "status", status);
        put(state, "reason", reason);
        put(state, "message", message);
        return state;
    }

    /**
     * Cuts strings to max characters; any other value becomes JSON null.
     */
    private static Object safeText(Object value, int max) {
        return value instanceof String ? ((String) value).substring(0, Math.min(max, ((String) value).length())) : JSONObject.NULL;
    }

    /**
     * U+2028 and U+2029 are escaped as well, because older JavaScript engines treat them as line
     * breaks inside a string literal.
     */
    private static String quote(String value) {
        return JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Copies by serializing and reparsing, so nested objects are independent; a reparse failure
     * yields an empty object.
     */
    private static JSONObject copy(JSONObject value) {
        try { return new JSONObject(value.toString()); }
        catch (JSONException ignored) { return new JSONObject(); }
    }

    /**
     * Takes alternating name and value arguments, so it expects an even count with string names;
     * null values become JSON null through put.
     */
    private static JSONObject object(Object... values) {
        JSONObject value = new JSONObject();
        for (int index = 0; index < values.length; index += 2) put(value, (String) values[index], values[index + 1]);
        return value;
    }

    /**
     * A JSONException, for example from a NaN number, is rethrown unchecked so the
     * RuntimeException handlers around file work catch it.
     */
    private static void put(JSONObject value, String name, Object item) {
        try { value.put(name, item == null ? JSONObject.NULL : item); }
        catch (JSONException invalid) { throw new IllegalArgumentException("Invalid upload metadata", invalid); }
    }

    private interface Result { void accept(JSONObject value); }

    /**
     * One upload of one round revision; each instance gets a fresh requestId of selection_ plus 32
     * hex digits, which ties page snapshots to this attempt.
     */
    private static final class Attempt {
        final String requestId = "selection_" + UUID.randomUUID().toString().replace("-", "");
        final String roundId;
        final File folder;
        final long revision;
        final String account;
        final String body;
        /**
         * Set by beginUpload on the main thread; the other fields are fixed when prepare builds
         * the attempt.
         */
        WebView page;
        long startedElapsed;

        Attempt(String roundId, File folder, long revision, String account, String body) {
            this.roundId = roundId;
            this.folder = folder;
            this.revision = revision;
            this.account = account;
            this.body = body;
        }
    }
}
