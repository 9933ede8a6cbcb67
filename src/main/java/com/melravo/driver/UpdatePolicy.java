/*
 * Rules for updates: which APK links may be opened (https on the workbench or release host, default
 * port, no user info, an .apk under /downloads/), and whether a release is newer and fits the
 * device's SDK.
 */
package com.melravo.driver;

import java.net.URI;

final class UpdatePolicy {
    static boolean allowedUrl(String url) { URI u = WorkbenchPolicy.parse(url); return WorkbenchPolicy.https(u, WorkbenchPolicy.HOST, "erp.driver-updates.example") && u.normalize().getPath().startsWith("/downloads/") && u.getPath().endsWith(".apk"); }
    static boolean newer(long current, long latest, int sdk, int minSdk) { return latest > current && sdk >= minSdk; }
}
