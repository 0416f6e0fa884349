/*
 * Remembers whether a permission request was already made, so one request is allowed per
 * attachment while in the foreground; detaching or calling retry resets it.
 */
package cn.seldanex.link;

final class AccessoryPermissionGate {
    private boolean requested;

    boolean shouldRequest(boolean present, boolean permitted, boolean foreground) {
        if (!present) {
            detached();
            return false;
        }
        if (permitted || !foreground || requested) return false;
        requested = true;
        return true;
    }

    void retry() {
        requested = false;
    }

    void detached() {
        requested = false;
    }
}
