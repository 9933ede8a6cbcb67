/*
 * Checks the shell's smaller helpers one at a time under Robolectric: the update check against the
 * local ERP server, the content provider that serves photos, the three-language table, and the
 * URL, cookie and release rules. Each test calls the helper directly and asserts exact strings, so
 * a change to user-facing text or to an accepted URL form must be matched here. Only the update
 * test needs the server, so only it calls erp.ErpServer.start().
 */
package com.melravo.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellPartsTest {
  @Test public void updateCheckOffersTheNewerReleaseAndOpensTheBrowser() throws Exception {
    // The reset drops any dialog shown during launch, so the wait below finishes only on the
    // dialog that check opens.
    erp.ErpServer.start(); WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get(); ShadowAlertDialog.reset();
    new AppUpdates(activity).check(true);
    // The update dialog appears asynchronously, so the test polls the main looper until a dialog
    // exists.
    WorkActivityTest.waitFor(() -> WorkActivityTest.dialog() != null);
    assertEquals("New version 1.0.2", WorkActivityTest.title());
    WorkActivityTest.positive();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals("https://erp.driver-updates.example/downloads/driver-1.0.2.apk", view.getDataString());
    // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent no
    // activity resolves, so the second press takes the path where no browser is found and a
    // message dialog follows.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); WorkActivityTest.positive();
    assertEquals("No browser found. Open erp.driver-updates.example/download.html in a browser to download.", String.valueOf(shadowOf(WorkActivityTest.dialog()).getMessage()));
  }

  @Test public void mediaProviderServesMediaFilesByNameOnly() throws Exception {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // The provider serves files from files/media, so the folder must exist before the photo is
    // written.
    File media = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media"); media.mkdirs();
    File photo = new File(media, "photo_1.jpg"); Files.write(photo.toPath(), new byte[]{7, 8, 9});
    // The URI holds only the file name under the com.melravo.driver.files authority, not the media
    // folder.
    Uri uri = MediaProvider.uri(photo); assertEquals("content://com.melravo.driver.files/photo_1.jpg", uri.toString());
    // Column 0 is the display name and column 1 the size, here the 3 bytes just written.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) { assertTrue(cursor.moveToFirst()); assertEquals("photo_1.jpg", cursor.getString(0)); assertEquals(3, cursor.getLong(1)); }
    try (InputStream input = resolver.openInputStream(uri)) { assertEquals(3, input.readAllBytes().length); }
    // Types come from the extension alone, since a.pdf and a.png were never written.
    assertEquals("image/jpeg", resolver.getType(uri)); assertEquals("application/pdf", resolver.getType(Uri.parse("content://com.melravo.driver.files/a.pdf"))); assertEquals("image/png", resolver.getType(Uri.parse("content://com.melravo.driver.files/a.png")));
    // Each name is refused: an encoded parent step, an extension outside the accepted set, and a
    // subpath. A refused name gives a null cursor and a FileNotFoundException on open.
    for (String bad : new String[]{"..%2Fphoto_1.jpg", "photo_1.jpeg", "media/photo_1.jpg"}) {
      Uri refused = Uri.parse("content://com.melravo.driver.files/" + bad);
      assertNull(resolver.query(refused, null, null, null, null));
      try { resolver.openInputStream(refused).close(); fail(bad); } catch (FileNotFoundException expected) {}
    }
  }

  @Test public void langTranslatesIntoTheThreeLanguages() {
    String[] refresh = {"刷新", "Refresh", "Actualizar"};
    // Setting Lang.code directly switches the table. A string with no entry comes back unchanged,
    // and index() is the position in CODES.
    for (int i = 0; i < 3; i++) { Lang.code = Lang.CODES[i]; assertEquals(refresh[i], Lang.t("刷新")); assertEquals("未列出", Lang.t("未列出")); assertEquals(i, Lang.index()); }
    // normalize trims and ignores case and region, maps any Chinese tag, Hant included, to
    // zh-Hans, and gives "" for unsupported or null tags.
    assertEquals("es", Lang.normalize(" ES-mx ")); assertEquals("zh-Hans", Lang.normalize("zh-Hant-TW")); assertEquals("", Lang.normalize("fr-FR")); assertEquals("", Lang.normalize(null));
    // The loop leaves the Spanish entry active, so use answers false for es-ES here, false for an
    // unsupported tag, and true for en-GB, which also sets code to en.
    assertFalse(Lang.use("es-ES")); assertFalse(Lang.use("de")); assertTrue(Lang.use("en-GB")); assertEquals("en", Lang.code);
  }

  @Test public void workbenchPolicyTrustsOnlyTheWorkbenchOrigin() {
    for (String url : new String[]{"https://erp.fleetcourier.example/mobile", "https://erp.fleetcourier.example/"}) assertTrue(url, WorkbenchPolicy.trusted(url));
    // Rejected cases: plain http, an explicit port, a user part, a longer host ending in a
    // different domain, the host only in the fragment, and text that is not a URL.
    for (String url : new String[]{null, "http://erp.fleetcourier.example/", "https://erp.fleetcourier.example:8443/", "https://u@erp.fleetcourier.example/", "https://erp.fleetcourier.example.evil.example/", "https://evil.example/#erp.fleetcourier.example", "not a url"}) assertFalse(url, WorkbenchPolicy.trusted(url));
    assertEquals("fleet_session=abc-1", WorkbenchPolicy.session("fleet_session=abc-1"));
    // Only a fleet_session cookie with a non-empty value free of semicolons, spaces, commas and
    // newlines survives. Anything else yields "".
    for (String cookie : new String[]{"", "fleet_session=", "fleet_session=a;b", "fleet_session=a b", "fleet_session=a,b", "fleet_session=a\nb", "other=abc"}) assertEquals(cookie, "", WorkbenchPolicy.session(cookie));
    assertTrue(WorkbenchPolicy.document("https://erp.fleetcourier.example/api/portal/files?id=1"));
    // A document link needs the workbench host, exactly the /api/portal/files path and a query.
    assertFalse(WorkbenchPolicy.document("https://erp.fleetcourier.example/api/portal/files")); assertFalse(WorkbenchPolicy.document("https://erp.company.example/api/portal/files?id=1")); assertFalse(WorkbenchPolicy.document("https://erp.fleetcourier.example/api/portal?id=1"));
    // The type is matched case-insensitively after dropping parameters. Unknown types fall back to
    // .bin.
    assertEquals(".pdf", WorkbenchPolicy.extension("Application/PDF; charset=x")); assertEquals(".html", WorkbenchPolicy.extension("text/html;charset=utf-8")); assertEquals(".jpg", WorkbenchPolicy.extension("image/jpeg")); assertEquals(".png", WorkbenchPolicy.extension("image/png")); assertEquals(".bin", WorkbenchPolicy.extension("application/zip"));
  }

  @Test public void updatePolicyAllowsApksUnderDownloadsAndNewerFittingReleases() {
    // Both the update host and the workbench host are accepted, and an APK in a nested folder
    // under /downloads/ is allowed.
    assertTrue(UpdatePolicy.allowedUrl("https://erp.driver-updates.example/downloads/driver-1.0.2.apk")); assertTrue(UpdatePolicy.allowedUrl("https://erp.fleetcourier.example/downloads/a/b.apk"));
    // Each refused URL breaks one rule: https only, no port, no user part, a known host, the
    // /downloads/ prefix, no parent step, and an .apk ending.
    for (String url : new String[]{null, "http://erp.driver-updates.example/downloads/a.apk", "https://erp.driver-updates.example:444/downloads/a.apk", "https://x@erp.driver-updates.example/downloads/a.apk", "https://evil.example/downloads/a.apk", "https://erp.driver-updates.example/other/a.apk", "https://erp.driver-updates.example/downloads/../a.apk", "https://erp.driver-updates.example/downloads/a.zip"}) assertFalse(url, UpdatePolicy.allowedUrl(url));
    // Equal first two numbers give false, as does a third number below the fourth, even when the
    // second number is larger.
    assertTrue(UpdatePolicy.newer(101, 102, 30, 26)); assertFalse(UpdatePolicy.newer(102, 102, 30, 26)); assertFalse(UpdatePolicy.newer(101, 102, 25, 26));
  }
}
