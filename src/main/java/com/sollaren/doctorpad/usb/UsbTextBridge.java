/*
 * Connects one WebView page to a USB text session through a private WebMessage channel. attach
 * checks the page URL against the configured origin and opens a channel. It keeps one end, hands
 * the other to the page with the handshake string, and starts a 500 ms state poll. Requests are
 * parsed and answered on a single worker thread, and replies are posted back to the main looper,
 * where they are sent only if their generation token still matches. revoke bumps the generation so
 * work begun for an earlier page is dropped, and close revokes for good and stops the worker.
 */
package com.sollaren.doctorpad.usb;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import cn.seldanex.link.LinkService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsbTextBridge {
    public static final String HANDSHAKE = "sollaren.usb-text.v1";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with an eight-slot queue runs tasks in arrival order; once one task runs and
     * eight wait, the next execute throws RejectedExecutionException, which callers swallow, so
     * that request gets no reply.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), runnable -> new Thread(runnable, "doctorpad-usb-bridge"));
    private final String expectedOrigin;
    private final AtomicBoolean pollPending = new AtomicBoolean();
    private boolean closed;
    /**
     * Incremented by every revoke; callbacks and replies capture its value and are discarded once
     * it has moved on.
     */
    private long generation;
    private WebView owner;
    private WebMessagePort port;
    private UsbTextSession session;
    private String document;
    /**
     * Last unsolicited state message actually delivered, used to suppress identical polls; cleared
     * on revoke so the next state is always sent.
     */
    private String lastState;
    /**
     * Reschedules itself every 500 ms even while an earlier poll is still pending, and stops only
     * when revoke removes it or it finds the port gone or the bridge closed.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (port == null || closed) {
                return;
            }
            // Captured now so a poll that finishes after a revoke carries a stale token and its
            // state is dropped in post.
            final long token = generation;
            final UsbTextSession current = session;
            // At most one state poll is queued on the worker at a time.
            if (pollPending.compareAndSet(false, true)) {
                try {
                    worker.execute(() -> {
                        try {
                            publishState(current, token, null);
                        } finally {
                            pollPending.set(false);
                        }
                    });
                } catch (RejectedExecutionException ended) {
                    // Clearing the flag after a rejection lets the next tick try again instead of
                    // leaving polling stuck.
                    pollPending.set(false);
                }
            }
            main.postDelayed(this, 500);
        }
    };

    public UsbTextBridge(final String expectedOrigin) {
        // Checking the origin against itself validates its form, so a value with a path, query,
        // fragment, user info, another scheme or another port throws here.
        if (!BridgeOrigin.allows(expectedOrigin, expectedOrigin)) {
            throw new IllegalArgumentException("Invalid USB bridge origin");
        }
        this.expectedOrigin = expectedOrigin;
    }

    public void attach(final WebView view, final String url) {
        // The URL must also be what the view currently shows, so a stale URL from an earlier
        // navigation is ignored.
        if (closed || !BridgeOrigin.allows(url, expectedOrigin) || !url.equals(view.getUrl())) {
            return;
        }
        // Repeated calls for the same view and document keep the open channel instead of reopening
        // it.
        if (owner == view && url.equals(document) && port != null) {
            return;
        }
        // Tears down any previous channel and session first, then reads the new generation for
        // this attachment.
        revoke();
        final long token = generation;
        // The supplier reads LinkService.current on each call, so the session sees whichever core
        // exists at that moment, or null.
        final UsbTextSession current = new UsbTextSession(() -> {
            final LinkService service = LinkService.current;
            return service == null ? null : service.core;
        });
        final WebMessagePort[] channel = view.createWebMessageChannel();
        port = channel[0];
        session = current;
        owner = view;
        document = url;
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(final WebMessagePort from, final WebMessage message) {
                // Messages from an older channel, or arriving after the page left the origin, are
                // dropped without reply.
                if (!isCurrent(token) || from != port) {
                    return;
                }
                // Messages carrying ports are refused and the ports closed.
                final WebMessagePort[] transferred = message.getPorts();
                if (transferred != null && transferred.length > 0) {
                    for (final WebMessagePort untrusted : transferred) {
                        untrusted.close();
                    }
                    return;
                }
                final String request = message.getData();
                // Oversized requests are dropped silently, before any parsing.
                if (request == null || request.length() > 100665344L) {
                    return;
                }
                try {
                    // Parsing runs off the main thread, and the session captured at attach is
                    // passed in rather than read from the field later.
                    worker.execute(() -> handle(current, token, request));
                } catch (RejectedExecutionException ignored) {
                }
            }
        }, main);
        try {
            // WebView delivers this only to a page whose origin matches expectedOrigin, so
            // channel[1] does not reach another site.
            view.postWebMessage(new WebMessage(HANDSHAKE, new WebMessagePort[]{channel[1]}),
                    Uri.parse(expectedOrigin));
            main.post(poll);
        } catch (RuntimeException rejected) {
            // revoke closes only the kept end, so the page-side port is closed here when the
            // handshake fails.
            channel[1].close();
            revoke();
        }
    }

    public void revoke() {
        // Bumped first so replies already posted to the main looper fail isCurrent.
        ++generation;
        main.removeCallbacks(poll);
        if (session != null) {
            // Marks the old session inactive so worker tasks still running for it throw
            // unavailable.
            session.revoke();
        }
        if (port != null) {
            port.close();
        }
        session = null;
        port = null;
        owner = null;
        document = null;
        lastState = null;
    }

    public void close() {
        closed = true;
        revoke();
        // Interrupts the worker and drops queued tasks; later execute calls are rejected and
        // caught by their callers.
        worker.shutdownNow();
    }

    private boolean isCurrent(final long token) {
        // Rechecking the owner's live URL stops replies to a page that navigated to another host,
        // even before revoke runs.
        return !closed && port != null && token == generation && owner != null
                && BridgeOrigin.allows(owner.getUrl(), expectedOrigin);
    }

    private void handle(final UsbTextSession current, final long token, final String request) {
        if (!current.isActive()) {
            return;
        }
        String callId = null;
        try {
            final JSONObject input = new JSONObject(request);
            callId = string(input, "callId");
            // Without a valid callId no reply could be matched, so the request is dropped rather
            // than answered.
            if (!UsbTextSession.validId(callId)) {
                return;
            }
            final Object version = input.opt("version");
            // Only a JSON integer 1 passes; a string "1", for example, is answered with
            // invalid_request.
            if (!(version instanceof Integer) || (Integer) version != 1) {
                sendError(token, callId, "invalid_request");
                return;
            }
            final String type = string(input, "type");
            if ("getState".equals(type)) {
                publishState(current, token, callId);
            } else if ("send".equals(type)) {
                final UsbTextSession.Transfer transfer = current.send(string(input, "requestId"),
                        string(input, "peerId"), string(input, "text"));
                // Posted with state false, so a transfer reply is never deduplicated against
                // lastState.
                post(token, transfer(transfer).put("version", 1).put("type", "transfer").put("callId", callId).toString(), false);
            } else {
                sendError(token, callId, "invalid_request");
            }
        } catch (UsbTextSession.Rejected rejected) {
            sendError(token, callId, rejected.code);
        } catch (JSONException rejected) {
            // If the JSON itself failed to parse, callId is still null and nothing is sent.
            if (UsbTextSession.validId(callId)) {
                sendError(token, callId, "invalid_request");
            }
        }
    }

    private static String string(final JSONObject input, final String name) {
        final Object value = input.opt(name);
        return value instanceof String ? (String) value : null;
    }

    /**
     * A null callId marks a poll, whose errors are swallowed and whose message goes through the
     * deduplicating state path; with a callId it answers that call, errors included.
     */
    private void publishState(final UsbTextSession current, final long token, final String callId) {
        try {
            final UsbTextSession.Snapshot snapshot = current.snapshot();
            final JSONArray transfers = new JSONArray();
            for (final UsbTextSession.Transfer transfer : snapshot.transfers) {
                transfers.put(transfer(transfer));
            }
            final JSONObject state = new JSONObject().put("version", 1).put("type", "state")
                    .put("platform", "android").put("available", true)
                    .put("connected", snapshot.peerId != null)
                    .put("peerId", snapshot.peerId == null ? JSONObject.NULL : snapshot.peerId)
                    .put("transfers", transfers);
            if (callId != null) {
                state.put("callId", callId);
            }
            post(token, state.toString(), callId == null);
        } catch (UsbTextSession.Rejected unavailable) {
            if (callId != null) {
                sendError(token, callId, unavailable.code);
            }
        } catch (JSONException impossible) {
            if (callId != null) {
                sendError(token, callId, "unavailable");
            }
        }
    }

    private static JSONObject transfer(final UsbTextSession.Transfer transfer) throws JSONException {
        return new JSONObject().put("requestId", transfer.requestId).put("messageId", transfer.messageId)
                .put("peerId", transfer.peerId).put("status", transfer.status);
    }

    private void sendError(final long token, final String callId, final String code) {
        // Error replies need a callId the page can match; invalid ones are skipped.
        if (!UsbTextSession.validId(callId)) {
            return;
        }
        try {
            post(token, new JSONObject().put("version", 1).put("type", "error")
                    .put("callId", callId).put("code", code).toString(), false);
        } catch (JSONException ignored) {
        }
    }

    private void post(final long token, final String message, final boolean state) {
        // isCurrent is evaluated when this posted task runs, so a revoke between building and
        // sending a reply discards it.
        main.post(() -> {
            if (!isCurrent(token)) {
                return;
            }
            // Unsolicited state updates are skipped when unchanged since the last one sent.
            if (state && message.equals(lastState)) {
                return;
            }
            try {
                port.postMessage(new WebMessage(message));
                if (state) {
                    // Recorded only after a successful send, so a failed post does not suppress
                    // the next identical state.
                    lastState = message;
                }
            } catch (RuntimeException rejected) {
                // A port that throws is treated as gone, and the whole attachment is revoked.
                revoke();
            }
        });
    }
}
