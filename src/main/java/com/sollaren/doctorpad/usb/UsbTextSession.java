/*
 * Tracks the text sends one bridge session has made and reports their status. send validates the
 * ids and text, and returns the earlier entry when the same requestId arrives with the same peer
 * and content. Otherwise it hands the text to the current transport core and keeps the result
 * keyed by requestId. snapshot lists every kept entry in insertion order, with statuses refreshed
 * from the transport store. Failures surface as Rejected carrying a short code that the bridge
 * forwards to the page.
 */
package com.sollaren.doctorpad.usb;

import cn.seldanex.link.Core;
import cn.seldanex.link.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public final class UsbTextSession {
    public static final int MAX_REQUESTS = 128;

    public static boolean validId(String value) {
        // Ids are 1 to 128 ASCII letters, digits, underscores or hyphens; null fails.
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    public static final class Rejected extends Exception {
        public final String code;

        Rejected(String code) {
            super(code);
            this.code = code;
        }
    }

    private static final class Owned {
        final String requestId;
        final String peerId;
        /**
         * Digest and byte length of the UTF-8 text are kept so a conflicting retry can be detected
         * without storing the text.
         */
        final byte[] digest;
        final int bytes;
        String messageId;
        String status;

        Owned(String requestId, String peerId, byte[] digest, int bytes) {
            this.requestId = requestId;
            this.peerId = peerId;
            this.digest = digest;
            this.bytes = bytes;
        }
    }

    public static final class Transfer {
        public final String requestId;
        public final String messageId;
        public final String peerId;
        public final String status;

        Transfer(String requestId, String messageId, String peerId, String status) {
            this.requestId = requestId;
            this.messageId = messageId;
            this.peerId = peerId;
            this.status = status;
        }
    }

    public static final class Snapshot {
        public final String peerId;
        public final List<Transfer> transfers;

        Snapshot(String peerId, List<Transfer> transfers) {
            this.peerId = peerId;
            this.transfers = transfers;
        }
    }

    private final Supplier<Core> core;
    private final Map<String, Owned> requests = new LinkedHashMap<>();
    /**
     * Cleared by revoke and never set again; the same flag is handed to the transport as a
     * supplier.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);

    public UsbTextSession(Supplier<Core> core) {
        this.core = core;
    }

    public void revoke() {
        active.set(false);
    }

    public boolean isActive() {
        return active.get();
    }

    public Transfer send(String requestId, String peerId, String text) throws Rejected {
        requireActive();
        if (!validId(requestId) || peerId == null || !peerId.matches("[0-9a-f]{32}")
                || text == null || text.isEmpty()) throw new Rejected("invalid_request");
        final byte[] bytes;
        try {
            bytes = Wire.utf8(text);
        } catch (IOException bounded) {
            throw new Rejected("invalid_request");
        }
        // The limit applies to encoded bytes, so a multibyte character counts more than once.
        if (bytes.length > 16777216) throw new Rejected("too_large");
        final byte[] digest = Wire.digest(bytes);
        // A repeated requestId must carry the same peer and text as the original.
        final Owned existing = requests.get(requestId);
        // A retry with the same requestId, peer and text returns the stored entry with a refreshed
        // status instead of sending again, while a different text gives request_conflict.
        if (existing != null) {
            if (!existing.peerId.equals(peerId) || existing.bytes != bytes.length
                    || !Arrays.equals(existing.digest, digest)) throw new Rejected("request_conflict");
            return project(existing, core.get());
        }
        // Entries leave the map only when the transport rejects a send, so after 128 accepted
        // sends every new requestId gets capacity.
        if (requests.size() >= MAX_REQUESTS) throw new Rejected("capacity");
        final Core transport = core.get();
        if (transport == null) throw new Rejected("not_connected");
        // Checked again just before registering, in case revoke ran while the core was being
        // fetched.
        requireActive();
        final Owned owned = new Owned(requestId, peerId, digest, bytes.length);
        // Registered before sendTo and removed again if the transport rejects the send or throws
        // IOException.
        requests.put(requestId, owned);
        try {
            final Core.Enqueued enqueued = transport.sendTo(peerId, text, active::get);
            owned.messageId = enqueued.messageId;
            owned.status = enqueued.status;
            return project(owned, transport);
        } catch (Core.SendRejected rejected) {
            requests.remove(requestId);
            throw new Rejected(rejected.code);
        } catch (IOException lostOwnership) {
            requests.remove(requestId);
            throw new Rejected("invalid_request");
        }
    }

    public Snapshot snapshot() throws Rejected {
        requireActive();
        final Core transport = core.get();
        final List<Transfer> transfers = new ArrayList<>();
        for (final Owned request : requests.values()) {
            transfers.add(project(request, transport));
        }
        // With no core, every entry keeps its last known status and peerId is null.
        return new Snapshot(transport == null ? null : transport.connectedPeer(), transfers);
    }

    private Transfer project(Owned request, Core transport) {
        if (transport != null) {
            // A status outside the four known values, including null, leaves the previous one in
            // place; the first status from the enqueue result is stored without this check.
            final String status = transport.store.status(request.peerId, request.messageId);
            if (isStatus(status)) {
                request.status = status;
            }
        }
        return new Transfer(request.requestId, request.messageId, request.peerId, request.status);
    }

    private static boolean isStatus(String value) {
        return "queued".equals(value) || "waiting".equals(value) || "confirmed".equals(value)
                || "unconfirmed".equals(value);
    }

    private void requireActive() throws Rejected {
        if (!active.get()) throw new Rejected("unavailable");
    }
}
