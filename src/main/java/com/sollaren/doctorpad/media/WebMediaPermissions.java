/*
 * Decides which media resources each web request receives once the system permissions they map to
 * are held, and prompts the user for at most one request at a time. request filters and
 * deduplicates resources, answers at once when none are known or all are already permitted, and
 * otherwise queues the request. advance starts a single prompt and sets awaitingSystemResult, and
 * onPermissionsResult finishes the prompted request and resumes the queue. Answers go through
 * finish or deny.
 */
package com.sollaren.doctorpad.media;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/** Coordinates web media resource grants with serialized system permission prompts. */
public final class WebMediaPermissions<R> {
    public interface Host<R> {
        boolean hasPermission(String permission);
        void requestPermissions(String[] permissions);
        void grant(R request, String[] resources);
        void deny(R request);
        void onPermissionDenied(String resource);
    }

    private static final class Pending<R> {
        final R request;
        final String[] resources;

        Pending(R request, String[] resources) {
            this.request = request; this.resources = resources;
        }
    }

    /**
     * Copied at construction, keeping insertion order, so later changes to the caller's map have
     * no effect here.
     */
    private final Map<String, String> permissionsByResource;
    private final Host<R> host;
    private final ArrayDeque<Pending<R>> queue = new ArrayDeque<>();
    /**
     * The request whose system prompt is showing. awaitingSystemResult keeps blocking new prompts
     * until the result arrives, even if active has been cancelled.
     */
    private Pending<R> active;
    private boolean awaitingSystemResult;

    public WebMediaPermissions(Map<String, String> permissionsByResource, Host<R> host) {
        this.permissionsByResource = new LinkedHashMap<>(permissionsByResource);
        this.host = host;
    }

    /**
     * Unknown resources are dropped and duplicates collapsed in first-seen order, so requesting A,
     * A, B where only A is mapped keeps just A. A request left with nothing is denied without
     * prompting.
     */
    public void request(R request, String[] requestedResources) {
        LinkedHashSet<String> resources = new LinkedHashSet<>();
        for (String resource : requestedResources) {
            if (permissionsByResource.containsKey(resource)) resources.add(resource);
        }
        Pending<R> pending = new Pending<>(request, resources.toArray(new String[0]));
        if (pending.resources.length == 0) {
            host.deny(request);
        } else if (missingPermissions(pending).length == 0) {
            finish(pending);
        } else {
            queue.addLast(pending);
            advance();
        }
    }

    public void onPermissionsResult() {
        // Results that arrive when no prompt was started are ignored, so a stray callback cannot
        // finish or advance anything.
        if (!awaitingSystemResult) return;
        Pending<R> requested = active;
        active = null;
        awaitingSystemResult = false;
        if (requested != null) finish(requested);
        advance();
    }

    public void cancel(R request) {
        // Requests are matched by identity, and a cancelled request is dropped without any grant
        // or deny call to the host.
        if (active != null && active.request == request) active = null;
        queue.removeIf(pending -> pending.request == request);
    }

    /**
     * Denies every queued request and then the active one, in queue order with the active one
     * last.
     */
    public void clear() {
        ArrayList<Pending<R>> pending = new ArrayList<>(queue);
        queue.clear();
        if (active != null) pending.add(active);
        active = null;
        for (Pending<R> request : pending) host.deny(request.request);
    }

    private void advance() {
        // Queued requests whose permissions were granted in the meantime, for example by an
        // earlier prompt for the same permission, are finished without prompting. The loop stops
        // at the first request that still needs a prompt.
        while (!awaitingSystemResult && !queue.isEmpty()) {
            Pending<R> pending = queue.removeFirst();
            String[] missing = missingPermissions(pending);
            if (missing.length == 0) {
                finish(pending);
            } else {
                active = pending;
                awaitingSystemResult = true;
                host.requestPermissions(missing);
            }
        }
    }

    private String[] missingPermissions(Pending<R> pending) {
        // A set, so two resources mapped to the same permission ask for it only once.
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (String resource : pending.resources) {
            String permission = permissionsByResource.get(resource);
            if (!host.hasPermission(permission)) missing.add(permission);
        }
        return missing.toArray(new String[0]);
    }

    private void finish(Pending<R> pending) {
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (String resource : pending.resources) {
            if (host.hasPermission(permissionsByResource.get(resource))) {
                granted.add(resource);
            } else {
                denied.add(resource);
            }
        }
        // A partial result still grants the permitted subset, and each resource left out is then
        // passed to onPermissionDenied. Only when nothing is permitted is the request denied, and
        // its resources are still reported one by one.
        if (granted.isEmpty()) {
            host.deny(pending.request);
        } else {
            host.grant(pending.request, granted.toArray(new String[0]));
        }
        for (String resource : denied) host.onPermissionDenied(resource);
    }
}
