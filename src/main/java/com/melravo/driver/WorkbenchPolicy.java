/*
 * Decides which URLs the workbench shell trusts: https on the workbench host at its default port
 * without user info. document marks the files endpoint that the shell downloads itself, session
 * passes only a plain fleet_session cookie on to the WebView, and extension names a file by type.
 */
package com.melravo.driver;

import java.net.URI;
import java.util.Locale;

final class WorkbenchPolicy {
    static final String HOST = "erp.fleetcourier.example";
    static URI parse(String url) { try { return url == null ? null : new URI(url); } catch (Exception e) { return null; } }
    /** Shared with UpdatePolicy: https on one of the given hosts, default port, no user info. */
    static boolean https(URI u, String... hosts) { if (u == null || !"https".equals(u.getScheme()) || u.getPort() != -1 || u.getRawUserInfo() != null) return false; for (String host : hosts) if (host.equals(u.getHost())) return true; return false; }
    static boolean trusted(String url) { return https(parse(url), HOST); }
    static String session(String cookie) { return cookie.matches("fleet_session=[^;,\\s\\p{Cntrl}]+") ? cookie : ""; }
    static boolean document(String url) { URI u = parse(url); return https(u, HOST) && "/api/portal/files".equals(u.getPath()) && u.getRawQuery() != null && !u.getRawQuery().isEmpty(); }
    static String extension(String type) {
        switch (type.split(";")[0].trim().toLowerCase(Locale.ROOT)) {
            case "application/pdf": return ".pdf";
            case "text/html": return ".html";
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            default: return ".bin";
        }
    }
}
