/*
 * Drives WorkActivity through Robolectric against the local ERP server. Each test launches the
 * activity with the launcher intent, then calls its WebView clients, buttons, dialogs and
 * onActivityResult directly, and checks Robolectric's records of loaded URLs, evaluated
 * JavaScript, started intents and dialog text. The static helpers read and press the latest
 * AlertDialog, feed JavaScript results back, and build requests and file chooser parameters, and
 * ShellPartsTest reuses several of them. SecureStore and the shell preferences are written before
 * launch because the activity reads them when it starts. Asynchronous work is awaited by polling
 * the main looper.
 */
package com.melravo.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {
  /**
   * The workbench page the activity loads on a normal start, compared against the WebView's last
   * loaded URL.
   */
  static final String HOME = "https://erp.fleetcourier.example/mobile";
  Context app = RuntimeEnvironment.getApplication();
  /**
   * Backed by the application context, so values put here before launch are the ones the activity
   * reads.
   */
  SecureStore store = new SecureStore(app);
  /**
   * Each file chooser callback made by recorder() appends either "null" or the list of URIs it
   * received, in order, which lets a test check that a chooser is answered exactly once.
   */
  List<Object> answers = new ArrayList<>();

  /**
   * Runs before every test. After the first call, start returns at once.
   */
  @Before public void server() throws Exception { erp.ErpServer.start(); }

  ActivityController<WorkActivity> controller() { return Robolectric.buildActivity(WorkActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }
  WorkActivity launch() { return controller().setup().get(); }
  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
  static String title() { return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle()); }
  /**
   * Polls up to 1000 times at 20 ms, about 20 seconds, and idles the main looper each time so
   * results posted from worker threads run. It asserts the condition at the end, so a timeout
   * fails the test.
   */
  static void waitFor(BooleanSupplier done) throws Exception { for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); } assertTrue(done.getAsBoolean()); }
  /**
   * Idling after the click lets the handler's posted work, such as a follow-up dialog, run before
   * the next assertion.
   */
  static void positive() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper(); }
  static String js(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }
  /**
   * Hands value to the callback of the last evaluateJavascript call as the page's JSON-encoded
   * result, so a string is passed with quotes, for example "\"data\"".
   */
  static void answer(WebView web, String value) { shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value); ShadowLooper.idleMainLooper(); }
  /**
   * Only the URL and the main-frame flag vary. The rest describes a plain GET with a gesture.
   */
  static WebResourceRequest request(String url, boolean main) { return new WebResourceRequest() { public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return main; } public boolean isRedirect() { return false; } public boolean hasGesture() { return true; } public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); } }; }
  /**
   * Open-multiple mode with a capture flag and the given accept strings, which may hold several
   * types separated by commas.
   */
  static WebChromeClient.FileChooserParams params(boolean capture, String... accept) { return new WebChromeClient.FileChooserParams() { public int getMode() { return MODE_OPEN_MULTIPLE; } public String[] getAcceptTypes() { return accept; } public boolean isCaptureEnabled() { return capture; } public CharSequence getTitle() { return null; } public String getFilenameHint() { return null; } public Intent createIntent() { return null; } }; }
  ValueCallback<Uri[]> recorder() { return value -> answers.add(value == null ? "null" : List.of(value)); }
  /**
   * Robolectric removes each started intent as it is read, so each call returns the next one or
   * null.
   */
  static Intent started(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }

  @Test public void startsAsLauncherWithSavedLanguageAndCookieCopiedOnce() {
    // Spanish is saved under key lang in the shell preferences, and a session cookie is saved in
    // SecureStore before launch.
    app.getSharedPreferences("shell", Context.MODE_PRIVATE).edit().putString("lang", "es").commit(); store.put("cookie", "fleet_session=tok1");
    WorkActivity activity = launch();
    assertEquals("Fleet Courier  ·  1.0.1", activity.title.getText().toString());
    assertEquals("Actualizar", activity.refreshButton.getText().toString()); assertEquals("Más", activity.moreButton.getText().toString());
    assertEquals(HOME, shadowOf(activity.web).getLastLoadedUrl()); assertEquals(View.GONE, activity.status.getVisibility());
    assertEquals("fleet_session=tok1", CookieManager.getInstance().getCookie("https://erp.fleetcourier.example"));
    // A second launch with a different stored cookie leaves tok1 in CookieManager, which shows the
    // cookie is copied only once.
    store.put("cookie", "fleet_session=tok2"); launch();
    assertEquals("fleet_session=tok1", CookieManager.getInstance().getCookie("https://erp.fleetcourier.example"));
    assertNull(ShadowToast.getLatestToast());
  }

  @Test public void legacyWorkOpensTheOldClientAndIsCheckedOnReturn() {
    // An unfinished submission from the older client is stored, so the launch shows the banner and
    // the dialog instead of loading the workbench.
    store.put("pending", "{\"orgId\":\"org-fleet\",\"action\":\"accepted\",\"requestId\":\"r1\",\"id\":\"T-100\"}");
    WorkActivity activity = launch();
    assertEquals(View.VISIBLE, activity.status.getVisibility()); assertNull(shadowOf(activity.web).getLastLoadedUrl());
    assertEquals("Keep unfinished old-version work", title());
    positive();
    // Accepting the dialog opens MainActivity for a result, with recoverLegacy set to true.
    ShadowActivity.IntentForResult recovery = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MainActivity.class.getName(), recovery.intent.getComponent().getClassName());
    assertTrue(recovery.intent.getBooleanExtra("recoverLegacy", false)); assertEquals(WorkActivity.RECOVERY, recovery.requestCode);
    // The result arrives while pending still holds work, so the dialog is shown again and nothing
    // loads.
    ShadowAlertDialog.reset(); activity.onActivityResult(WorkActivity.RECOVERY, Activity.RESULT_OK, null);
    assertEquals("Keep unfinished old-version work", title()); assertNull(shadowOf(activity.web).getLastLoadedUrl());
    // Once pending is empty, the same result loads the workbench.
    store.put("pending", ""); activity.onActivityResult(WorkActivity.RECOVERY, Activity.RESULT_OK, null);
    assertEquals(HOME, shadowOf(activity.web).getLastLoadedUrl());
  }

  @Test public void refreshFiresThePageEventElseAsksToReload() {
    WorkActivity activity = launch();
    // The refresh button first asks the page to handle a seraph-shell-refresh event. An answer of
    // "data" means the page took it, so no dialog is shown.
    activity.refreshButton.performClick(); assertTrue(js(activity.web).contains("seraph-shell-refresh"));
    answer(activity.web, "\"data\""); assertNull(dialog());
    // An answer of "none" means the page did not handle it, so the activity asks before reloading
    // the WebView.
    activity.refreshButton.performClick(); answer(activity.web, "\"none\"");
    assertEquals("Reload the workbench?", title()); positive();
    assertEquals(1, shadowOf(activity.web).getReloadInvocations());
  }

  @Test public void moreMenuRoutesItsItems() throws Exception {
    WorkActivity activity = launch();
    // The menu has six items. Items 0, 1, 2, 4 and 5 are exercised below, and item 3 is not.
    activity.moreButton.performClick(); assertEquals("Workbench  ·  Version 1.0.1", title()); assertEquals(6, shadowOf(dialog()).getItems().length);
    shadowOf(dialog()).clickOnItem(0); assertTrue(js(activity.web).contains("seraph-account-settings"));
    // Item 2 shows a toast at once and the release dialog later, after the server answers.
    activity.moreButton.performClick(); shadowOf(dialog()).clickOnItem(2); assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast()); waitFor(() -> "New version 1.0.2".equals(title()));
    activity.moreButton.performClick(); shadowOf(dialog()).clickOnItem(4); assertEquals("No old-version submissions or photo drafts to handle.", String.valueOf(shadowOf(dialog()).getMessage()));
    activity.moreButton.performClick(); shadowOf(dialog()).clickOnItem(5);
    Intent settings = started(activity); assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction()); assertEquals("package:com.melravo.driver", settings.getDataString());
  }

  @Test public void languageChosenFromMenuAndTakenFromThePage() {
    WorkActivity activity = launch();
    // Item 1 opens the language list, and entry 2 of that list picks Spanish.
    activity.moreButton.performClick(); shadowOf(dialog()).clickOnItem(1); shadowOf(dialog()).clickOnItem(2);
    assertEquals("Actualizar", activity.refreshButton.getText().toString()); assertEquals("es", activity.shellPrefs().getString("lang", ""));
    // The choice is written to the page's localStorage. The reload waits until that script
    // answers.
    assertTrue(js(activity.web).contains("localStorage.setItem('seraph-mobile-language',\"es\")")); answer(activity.web, "null");
    assertEquals(1, shadowOf(activity.web).getReloadInvocations());
    // When a page finishes loading, its stored language is read back. "zh-CN" becomes zh-Hans,
    // which relabels the buttons and is saved.
    shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, HOME); answer(activity.web, "\"zh-CN\"");
    assertEquals("刷新", activity.refreshButton.getText().toString()); assertEquals("zh-Hans", activity.shellPrefs().getString("lang", ""));
  }

  @Test public void navigationRules() throws Exception {
    WorkActivity activity = launch(); WebViewClient client = shadowOf(activity.web).getWebViewClient();
    // A subframe on the workbench origin loads in place, and a subframe from another origin is
    // blocked.
    assertFalse(client.shouldOverrideUrlLoading(activity.web, request(HOME + "/frame", false)));
    assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://other.example/", false)));
    // A main-frame navigation inside the workbench loads in place and hides a banner set earlier
    // by message.
    activity.message("x"); assertFalse(client.shouldOverrideUrlLoading(activity.web, request(HOME + "/orders", true))); assertEquals(View.GONE, activity.status.getVisibility());
    assertNull(started(activity));
    // Each of these main-frame links is handed to another app with the URL as the intent's data:
    // an APK, an outside site, and tel, mailto and geo links.
    for (String url : new String[]{"https://erp.fleetcourier.example/downloads/driver.apk", "https://maps.example/x", "tel:123", "mailto:a@b.example", "geo:1,2"}) {
      assertTrue(client.shouldOverrideUrlLoading(activity.web, request(url, true))); assertEquals(url, started(activity).getDataString());
    }
    assertTrue(client.shouldOverrideUrlLoading(activity.web, request("intent://x", true))); assertNull(started(activity));
    // A document link is fetched by the app. Without a signed-in session, the server answers 401,
    // which becomes the error dialog.
    assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://erp.fleetcourier.example/api/portal/files?id=bill-pdf", true)));
    assertEquals("Reading file…", activity.status.getText().toString());
    waitFor(() -> dialog() != null); assertEquals("Couldn't read the file (401). Refresh or sign in again.", String.valueOf(shadowOf(dialog()).getMessage()));
  }

  @Test public void pageErrorsShowTheBannerAndACrashReopensTheWorkbench() {
    WorkActivity activity = launch(); WebView old = activity.web; WebViewClient client = shadowOf(old).getWebViewClient();
    // Errors on subresources are ignored, and only a main-frame error shows the banner.
    client.onReceivedError(old, request(HOME + "/a.js", false), null); assertEquals(View.GONE, activity.status.getVisibility());
    client.onReceivedError(old, request(HOME, true), null); assertTrue(activity.status.getText().toString().startsWith("Can't connect"));
    client.onReceivedHttpError(old, request(HOME, true), new WebResourceResponse("text/html", "UTF-8", 503, "Down", Map.of(), null));
    assertEquals("Server temporarily unavailable (503). Refresh later or contact your admin.", activity.status.getText().toString());
    // A certificate error cancels the load and explains it in the banner.
    SslErrorHandler handler = new SslErrorHandler(); client.onReceivedSslError(old, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
    assertTrue(shadowOf(handler).wasCancelCalled()); assertTrue(activity.status.getText().toString().contains("certificate"));
    // Records the position of the WebView in root, so the test can check that the replacement
    // after a renderer crash takes the same place and loads the workbench again.
    int slot = activity.root.indexOfChild(old);
    assertTrue(client.onRenderProcessGone(old, new RenderProcessGoneDetail() { public boolean didCrash() { return true; } public int rendererPriorityAtExit() { return 0; } }));
    assertNotSame(old, activity.web); assertEquals(slot, activity.root.indexOfChild(activity.web));
    assertEquals(HOME, shadowOf(activity.web).getLastLoadedUrl()); assertTrue(activity.status.getText().toString().startsWith("The page was reopened"));
  }

  @Test public void fileChooserTakesACameraPhotoOrPickedDocumentsAndAnswersOnce() throws Exception {
    WorkActivity activity = launch(); WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
    // With capture set, the chooser starts the camera. The output URI points at a file already
    // created under files/media and served by the app's provider.
    chrome.onShowFileChooser(activity.web, recorder(), params(true));
    Intent take = shadowOf(activity).getNextStartedActivityForResult().intent; assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
    Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT); File photo = new File(app.getFilesDir(), "media/" + output.getLastPathSegment());
    assertEquals("com.melravo.driver.files", output.getAuthority()); assertTrue(photo.exists());
    // The camera result carries no data, so the activity answers with the output URI it prepared.
    Files.write(photo.toPath(), new byte[]{1, 2, 3}); activity.onActivityResult(WorkActivity.CAMERA, Activity.RESULT_OK, null);
    assertEquals(List.of(List.of(output)), answers);
    chrome.onShowFileChooser(activity.web, recorder(), params(false, ".pdf, image/png", ".doc"));
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("*/*", pick.getType()); assertArrayEquals(new String[]{"application/pdf", "image/png"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // The picked items are docs/1, a URI of the app's own provider, docs/1 again, and docs/2. The
    // answer keeps only docs/1 and docs/2, dropping the app's URI and the duplicate.
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1")); clip.addItem(new ClipData.Item(Uri.parse("content://com.melravo.driver.files/a.jpg"))); clip.addItem(new ClipData.Item(Uri.parse("content://docs/1"))); clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
    Intent picked = new Intent(); picked.setClipData(clip); activity.onActivityResult(WorkActivity.PICK, Activity.RESULT_OK, picked);
    assertEquals(List.of(Uri.parse("content://docs/1"), Uri.parse("content://docs/2")), answers.get(1));
    // Opening a new chooser while a camera one is pending answers the old one with null and
    // deletes its unused capture file.
    chrome.onShowFileChooser(activity.web, recorder(), params(true)); File empty = activity.capture;
    chrome.onShowFileChooser(activity.web, recorder(), params(false, "image/*"));
    assertEquals("null", answers.get(2)); assertFalse(empty.exists());
    // The cancel answers the pending picker with null. The later OK finds no waiting callback, so
    // nothing more is recorded.
    activity.onActivityResult(WorkActivity.PICK, Activity.RESULT_CANCELED, null); activity.onActivityResult(WorkActivity.PICK, Activity.RESULT_OK, picked);
    assertEquals(List.of(List.of(output), answers.get(1), "null", "null"), answers);
  }

  @Test public void locationPromptsAskThePhoneForTrustedPagesOnly() {
    WorkActivity activity = launch(); WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
    // Each answer is recorded as the origin followed by whether access was allowed.
    List<String> granted = new ArrayList<>(); GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.add(origin + " " + allow);
    // An untrusted origin is refused without asking the phone for permission.
    chrome.onGeolocationPermissionsShowPrompt("https://other.example/", callback); assertNull(shadowOf(activity).getLastRequestedPermission());
    // A trusted origin triggers a permission request with the LOCATION code. Its answer is
    // recorded as false in the list checked below.
    chrome.onGeolocationPermissionsShowPrompt("https://erp.fleetcourier.example/", callback);
    assertEquals(WorkActivity.LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Once coarse location is granted, the prompt is allowed at once.
    shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION); chrome.onGeolocationPermissionsShowPrompt(HOME, callback);
    assertEquals(List.of("https://other.example/ false", "https://erp.fleetcourier.example/ false", HOME + " true"), granted);
  }

  @Test public void documentDownloadsWithTheSessionCookieThenOffersTheFile() throws Exception {
    // Signing in through Api stores the session cookie, which the launch then copies into the
    // WebView.
    new Api(store).login("driver@fleet.example", "driver-pass");
    WorkActivity activity = launch();
    // The download is fetched with the session cookie into the workbench folder, named with the
    // extension for its type.
    shadowOf(activity.web).getDownloadListener().onDownloadStart("https://erp.fleetcourier.example/api/portal/files?id=bill-pdf", "", "", "application/pdf", 0);
    waitFor(() -> "File ready".equals(title()));
    assertTrue(activity.export.getParentFile().getName().equals("workbench") && activity.export.getName().endsWith(".pdf"));
    assertTrue(new String(Files.readAllBytes(activity.export.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    // A PDF gets two actions in the ready dialog, and the banner is hidden again afterwards.
    assertEquals(2, shadowOf(dialog()).getItems().length); assertEquals(View.GONE, activity.status.getVisibility());
    // Calling download directly with an unknown id shows the server's 404 as an error dialog.
    ShadowAlertDialog.reset(); activity.download("https://erp.fleetcourier.example/api/portal/files?id=missing");
    waitFor(() -> dialog() != null); assertEquals("Couldn't read the file (404). Refresh or sign in again.", String.valueOf(shadowOf(dialog()).getMessage()));
    // A link that is not a workbench document is refused at once with a message.
    shadowOf(activity.web).getDownloadListener().onDownloadStart("https://other.example/a.pdf", "", "", "application/pdf", 0);
    assertEquals("This download link isn't supported. Use the file buttons in the workbench.", String.valueOf(shadowOf(dialog()).getMessage()));
  }

  @Test public void blobExportIsReadThroughThePage() throws Exception {
    WorkActivity activity = launch();
    shadowOf(activity.web).getDownloadListener().onDownloadStart("blob:https://erp.fleetcourier.example/abc", "", "", "text/html", 0);
    // A blob link can only be read by the page, so the activity injects a fetch of that blob URL,
    // quoted as a JSON string.
    assertTrue(js(activity.web).contains("fetch(\"blob:https:\\/\\/erp.fleetcourier.example\\/abc\")"));
    // About 250 ms later, the activity polls the page with a JSON.stringify script.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); assertTrue(js(activity.web).startsWith("JSON.stringify"));
    // A result that is not ready schedules another poll.
    answer(activity.web, JSONObject.quote("{\"ready\":false}")); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    // A ready result carries a base64 data URL, which is decoded into the export file with the
    // type taken from the URL.
    answer(activity.web, JSONObject.quote(new JSONObject().put("ready", true).put("data", "data:text/html;base64,PGI+aGk8L2I+").toString()));
    assertEquals("File ready", title()); assertEquals("text/html", activity.exportType);
    assertEquals("<b>hi</b>", new String(Files.readAllBytes(activity.export.toPath()), StandardCharsets.UTF_8));
  }

  @Test public void readyFileIsSavedToThePhoneOrPreviewed() throws Exception {
    WorkActivity activity = launch(); File html = activity.workFile(".html"); Files.write(html.toPath(), "<p>Bill</p>".getBytes(StandardCharsets.UTF_8));
    // Item 0 saves the file through ACTION_CREATE_DOCUMENT, with the file name as the suggested
    // title.
    activity.fileReady(html, "text/html"); shadowOf(dialog()).clickOnItem(0);
    Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction()); assertEquals("text/html", save.getType()); assertEquals(html.getName(), save.getStringExtra(Intent.EXTRA_TITLE));
    // Robolectric collects whatever the activity writes to this URI, so the test can check the
    // copied bytes.
    Uri target = Uri.parse("content://docs/saved"); ByteArrayOutputStream saved = new ByteArrayOutputStream(); shadowOf(app.getContentResolver()).registerOutputStream(target, saved);
    activity.onActivityResult(WorkActivity.SAVE, Activity.RESULT_OK, new Intent().setData(target));
    // The copy finishes off the main thread and then reports in the banner.
    waitFor(() -> "File saved.".equals(activity.status.getText().toString())); assertEquals("<p>Bill</p>", saved.toString());
    activity.fileReady(html, "text/html"); shadowOf(dialog()).clickOnItem(1);
    // Item 1 previews HTML in a dialog WebView loaded with the file's text.
    assertEquals("Bill preview", title()); assertEquals("<p>Bill</p>", shadowOf((WebView) shadowOf(dialog()).getView()).getLastLoadDataWithBaseURL().data);
    // An image has only the save action.
    activity.fileReady(html, "image/png"); assertEquals(1, shadowOf(dialog()).getItems().length);
  }

  @Test public void backWalksHistoryThenAsksAndExportSurvivesRecreation() throws Exception {
    ActivityController<WorkActivity> controller = controller().setup(); WorkActivity activity = controller.get();
    // Back goes through WebView history while there is any. After that, it asks before finishing.
    shadowOf(activity.web).setCanGoBack(true); activity.onBackPressed(); assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
    shadowOf(activity.web).setCanGoBack(false); activity.onBackPressed(); assertEquals("Leave the workbench?", title());
    positive(); assertTrue(activity.isFinishing());
    controller = controller().setup(); File pdf = controller.get().workFile(".pdf"); controller.get().fileReady(pdf, "application/pdf");
    // The export file and its type survive recreation through the saved state.
    WorkActivity again = controller.recreate().get(); assertEquals(pdf, again.export); assertEquals("application/pdf", again.exportType);
    // A saved path in a sibling folder whose name only starts with workbench is rejected, so
    // export stays null.
    Bundle outside = new Bundle(); outside.putString("export", new File(app.getFilesDir(), "workbench2/x.pdf").getPath());
    assertNull(controller().setup(outside).get().export);
  }

  @Test public void copyStopsPastItsLimit() throws Exception {
    // Exactly the limit is copied. One byte over throws IOException.
    ByteArrayOutputStream out = new ByteArrayOutputStream(); WorkActivity.copy(new ByteArrayInputStream(new byte[10]), out, 10); assertEquals(10, out.size());
    try { WorkActivity.copy(new ByteArrayInputStream(new byte[11]), new ByteArrayOutputStream(), 10); fail(); } catch (IOException expected) {}
  }
}
