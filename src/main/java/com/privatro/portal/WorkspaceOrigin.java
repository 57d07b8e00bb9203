/*
 * Sorts URL strings by scheme, port, user info, host and, for the calendar handoff, exact path.
 * secure does the shared parsing and returns null for anything malformed or not plain HTTPS on the
 * default or 443 port.
 */
package com.privatro.portal;

import java.net.URI;

final class WorkspaceOrigin {
    static final String BASE = "https://app.example";
    private static URI secure(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) ? uri : null;
        } catch (Exception error) { return null; }
    }
    static boolean trusted(String value) { URI uri = secure(value); return uri != null && "app.example".equals(uri.getHost()); }
    /**
     * Like trusted but also accepts localhost, and RoomCapturePlugin checks the WebView URL with
     * it.
     */
    static boolean bridge(String value) { URI uri = secure(value); return uri != null && ("app.example".equals(uri.getHost()) || "localhost".equals(uri.getHost())); }
    static boolean calendarHandoff(String value) {
        URI uri = secure(value);
        // Host and path must match as a pair, and the query string is not examined.
        return uri != null && (("app.example".equals(uri.getHost()) && "/api/calendar/google/mobile".equals(uri.getPath())) || ("site.example".equals(uri.getHost()) && "/portal/workspace/api/calendar/google/mobile".equals(uri.getPath())));
    }
}
