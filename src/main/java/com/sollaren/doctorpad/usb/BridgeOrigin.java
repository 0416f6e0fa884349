/*
 * Decides whether a page URL belongs to one configured HTTPS origin. The expected value must
 * itself be a bare origin: https, a host, no user info, port absent or 443, and no path, query or
 * fragment. The page URL needs the same secure form and a host that matches ignoring case.
 */
package com.sollaren.doctorpad.usb;

import java.net.URI;
import java.net.URISyntaxException;

public final class BridgeOrigin {
    private BridgeOrigin() {
    }

    public static boolean allows(final String url, final String expected) {
        if (url == null || expected == null) {
            return false;
        }
        try {
            final URI origin = new URI(expected);
            if (!secure(origin) || origin.getRawQuery() != null || origin.getRawFragment() != null
                    || origin.getRawPath() != null && !origin.getRawPath().isEmpty()) {
                return false;
            }
            final URI current = new URI(url);
            return secure(current) && origin.getHost().equalsIgnoreCase(current.getHost());
        } catch (URISyntaxException rejected) {
            return false;
        }
    }

    private static boolean secure(final URI value) {
        return "https".equalsIgnoreCase(value.getScheme()) && value.getHost() != null
                && value.getRawUserInfo() == null
                && (value.getPort() == -1 || value.getPort() == 443);
    }
}
