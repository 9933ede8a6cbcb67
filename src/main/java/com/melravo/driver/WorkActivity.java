/*
 * Runs the mobile workbench web page in a single full-height WebView under a title bar, a thin
 * progress bar and a status banner, and links that page to the phone. Navigation, downloads, file
 * choosing, camera capture and location prompts from the page are each sent to a native handler or
 * refused, based on WorkbenchPolicy. Files the page produces are written into a private workbench
 * folder, then offered for saving through the document picker or for preview and printing. Before
 * the page is loaded, any unfinished legacy drafts are sent to MainActivity, and the stored
 * session cookie is copied once into the WebView's cookie store. Background copies run one at a
 * time on the io executor, and their results return to the UI thread.
 */
package com.melravo.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity owns all shared state. The web field can be swapped for a new WebView after a
 * renderer crash, so callbacks always read the current field rather than a captured reference.
 */
public class WorkActivity extends Activity {
  /**
   * Request codes sent to startActivityForResult and requestPermissions; onActivityResult and
   * onRequestPermissionsResult branch on them.
   */
  static final int PICK = 201, CAMERA = 202, SAVE = 203, LOCATION = 204, RECOVERY = 205;
  static final int NAVY = 0xff0b1f3a, GOLD = 0xffc9a24a, NAVY_SOFT = 0xff16305a;
  SecureStore store; WebView web; ProgressBar progress; TextView status, title; Button refreshButton, moreButton; LinearLayout root;
  /**
   * chooser holds the page's pending file-chooser callback, which must be answered exactly once.
   * capture is the camera's output file. export and exportType describe the last file handed to
   * fileReady, which the SAVE result reads back.
   */
  ValueCallback<Uri[]> chooser; File capture, export; String exportType = "application/octet-stream";
  /**
   * loaded is set only by loadHome and is cleared after a renderer crash. recovering forces the
   * cookie to be copied again after the legacy flow returns. multiple records whether the chooser
   * allows several files.
   */
  boolean multiple, loaded, recovering; AppUpdates updates; Runnable refreshButtonFallback;
  /**
   * A single worker thread, so downloads and save-copies run one after another in submission
   * order.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Only one geolocation prompt is pending at a time. geo and geoOrigin are answered and cleared
   * together in finishGeo.
   */
  GeolocationPermissions.Callback geo; String geoOrigin;

  /**
   * Builds the suffix that configure appends to the user agent. If the package lookup throws, the
   * version falls back to 0, giving " SeraphAndroidShell/0".
   */
  String shellMarker() {
    long version;
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (Exception error) { version = 0; }
    return " SeraphAndroidShell/" + version;
  }

  /**
   * True only once loadHome has run and the current URL passes WorkbenchPolicy.trusted.
   * Script-driven actions check this before talking to the page.
   */
  boolean pageReady() { return loaded && web != null && WorkbenchPolicy.trusted(web.getUrl()); }
  void refreshPage() {
    if (!pageReady()) { refreshButtonFallback.run(); return; }
    // The script fires the refresh event only if the page has set window.__seraphShellRefresh.
    // evaluateJavascript hands back the result JSON-encoded, so a handled refresh arrives as the
    // quoted string "data".
    web.evaluateJavascript("(function(){if(window.__seraphShellRefresh){window.dispatchEvent(new Event('seraph-shell-refresh'));return 'data';}return 'none';})()", result -> {
      // Any other result, including 'none' or an error, falls back to the reload confirmation
      // dialog.
      if (!"\"data\"".equals(result)) refreshButtonFallback.run();
    });
  }
  /**
   * Only fires the page event and scrolls to the top. The script returns 1 whether or not the page
   * listens, so nothing reports whether the settings actually opened.
   */
  void accountSettings() {
    if (!pageReady()) { error(Lang.t("请先登录工作台。")); return; }
    web.evaluateJavascript("(function(){window.dispatchEvent(new Event('seraph-account-settings'));window.scrollTo(0,0);return 1;})()", null);
  }
  /**
   * Converts dp to pixels with rounding. At density 2.625, dp(14) = round(36.75) = 37 px.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Every bar button shares this style: gold text on a navy rounded box with a 1 dp gold border.
   * Minimum sizes are zeroed so the padding alone sets the size.
   */
  Button button(String text, Runnable action) {
    Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
    button.setText(text); button.setAllCaps(false); button.setTextSize(13); button.setTextColor(GOLD);
    button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
    button.setPadding(dp(14), dp(6), dp(14), dp(6));
    GradientDrawable shape = new GradientDrawable(); shape.setColor(NAVY_SOFT); shape.setStroke(dp(1), GOLD); shape.setCornerRadius(dp(8));
    button.setBackground(shape); button.setOnClickListener(view -> action.run());
    return button;
  }
  /**
   * Private preferences shared by onCreate, syncLanguage and chooseLanguage, holding the chosen
   * language under "lang".
   */
  SharedPreferences shellPrefs() { return getSharedPreferences("shell", MODE_PRIVATE); }
  /**
   * Re-applies the translated bar labels after Lang switches language. The null checks allow calls
   * before onCreate has built the views.
   */
  void relabel() { if (title != null) title.setText("Fleet Courier  ·  " + updates.version()); if (refreshButton != null) refreshButton.setText(Lang.t("刷新")); if (moreButton != null) moreButton.setText(Lang.t("更多")); }
  /**
   * Reads the page's stored language, or the browser language, and adopts it in the shell only if
   * Lang.use accepts it. The value arrives JSON-encoded, so JSONTokener decodes it; a null result
   * decodes to a non-String and is ignored.
   */
  void syncLanguage() { if (web == null || !WorkbenchPolicy.trusted(web.getUrl())) return; web.evaluateJavascript("(function(){try{return localStorage.getItem('seraph-mobile-language')||navigator.language}catch(e){return navigator.language}})()", value -> { try { Object code = new JSONTokener(value).nextValue(); if (code instanceof String && Lang.use((String) code)) { shellPrefs().edit().putString("lang", Lang.code).apply(); relabel(); } } catch (Exception ignored) {} }); }
  /**
   * Changes the shell language at once. When the workbench is loaded, it also writes the code into
   * the page's localStorage and reloads only after that write completes, so the reloaded page
   * reads the new value.
   */
  void chooseLanguage() { new AlertDialog.Builder(this).setTitle(Lang.t("语言 / Language / Idioma")).setSingleChoiceItems(Lang.NAMES, Lang.index(), (dialog, which) -> { dialog.dismiss(); String code = Lang.CODES[which]; Lang.use(code); shellPrefs().edit().putString("lang", code).apply(); relabel(); if (loaded && WorkbenchPolicy.trusted(web.getUrl())) web.evaluateJavascript("try{localStorage.setItem('seraph-mobile-language'," + JSONObject.quote(code) + ")}catch(e){}", result -> web.reload()); }).show(); }
  /**
   * An empty text hides the banner entirely instead of leaving an empty strip.
   */
  void message(String text) { status.setText(text); status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); }
  /**
   * No dialog is shown while the activity is finishing, so late background results are dropped
   * silently.
   */
  void error(String text) { if (!isFinishing()) new AlertDialog.Builder(this).setTitle(Lang.t("Seraph 工作台")).setMessage(text).setPositiveButton(Lang.t("知道了"), null).show(); }

  @Override public void onCreate(Bundle state) {
    // The language is applied before any view is built, so the first labels are already
    // translated. store and updates must exist before configure and the title read them.
    super.onCreate(state); Lang.use(shellPrefs().getString("lang", Lang.deviceDefault())); store = new SecureStore(this); updates = new AppUpdates(this);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(NAVY);
    // Pad the root by the system window insets.
    root.setOnApplyWindowInsetsListener((view, insets) -> { root.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom()); return insets; });
    setContentView(root);
    // Builds the bar in this order: logo, a title that takes the remaining width with weight 1,
    // the refresh button, then the more button.
    LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(NAVY); bar.setPadding(0, dp(4), dp(6), dp(4));
    ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_launcher); logo.setContentDescription("Fleet Courier");
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(34), dp(34)); logoParams.setMargins(dp(10), 0, 0, 0); bar.addView(logo, logoParams);
    title = new TextView(this); title.setText("Fleet Courier  ·  " + updates.version()); title.setTextColor(GOLD); title.setTextSize(16); title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(12), 0, 0, 0); title.setGravity(Gravity.CENTER_VERTICAL);
    bar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
    // The lambda calls refreshPage on each click, so it uses refreshButtonFallback even though
    // that field is assigned just after this line.
    refreshButton = button(Lang.t("刷新"), () -> refreshPage());
    // Asks before reloading the whole workbench when the page cannot refresh itself.
    refreshButtonFallback = () -> new AlertDialog.Builder(this).setTitle(Lang.t("重新加载工作台？")).setMessage(Lang.t("请先保存正在填写的内容；已上传记录不会丢失。")).setNegativeButton(Lang.t("返回"), null).setPositiveButton(Lang.t("重新加载"), (dialog, index) -> { if (loaded) web.reload(); else openWorkbench(); }).show();
    LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); refreshParams.setMargins(dp(6), 0, 0, 0); bar.addView(refreshButton, refreshParams);
    moreButton = button(Lang.t("更多"), () -> menu()); bar.addView(moreButton, new LinearLayout.LayoutParams(refreshParams)); root.addView(bar);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));
    status = new TextView(this); status.setTextColor(0xff8b3b17); status.setBackgroundColor(0xfffff6e0); status.setPadding(dp(12), dp(8), dp(12), dp(8));
    root.addView(status); message("");
    // A height of 0 with weight 1 lets the WebView fill all space below the banner.
    web = new WebView(this); web.setBackgroundColor(0xffffffff); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    configure(web);
    if (state != null) {
      String saved = state.getString("export", "");
      if (!saved.isEmpty()) {
        File candidate = new File(saved);
        // A restored export path is adopted only if its canonical form lies inside
        // files/workbench/. The trailing "/" stops a sibling such as files/workbench2/x from
        // matching. Any failure leaves export null.
        try { if (candidate.getCanonicalPath().startsWith(new File(getFilesDir(), "workbench").getCanonicalPath() + "/")) export = candidate; }
        catch (Exception ignored) {}
      }
      exportType = state.getString("exportType", exportType);
    }
    // Legacy drafts take precedence. The workbench opens only when none remain, and any exception
    // is shown as a dialog instead of crashing onCreate.
    try { if (hasLegacyDraft()) showRecovery(); else openWorkbench(); } catch (Exception error) { error(error.getMessage()); }
  }
  /**
   * First clears a stored capture path whose file is missing or empty, together with its
   * photoSelection. It then reports whether a pending submission, a photo draft or a capture is
   * still outstanding.
   */
  boolean hasLegacyDraft() { String saved = store.get("capture"); if (!saved.isEmpty()) { File image = new File(saved); if (!image.exists() || image.length() == 0) { store.put("capture", ""); store.put("photoSelection", ""); } } return !store.get("pending").isEmpty() || !store.get("photoDraft").isEmpty() || !store.get("capture").isEmpty(); }
  /**
   * The banner stays visible behind the dialog, so choosing "later" still leaves the reminder.
   * Accepting sets recovering before MainActivity starts, and the RECOVERY result checks again.
   */
  void showRecovery() {
    message(Lang.t("旧版有待核对提交或未上传照片，请先处理，再进入新版。"));
    new AlertDialog.Builder(this).setTitle(Lang.t("保留旧版未完成内容")).setMessage(Lang.t("请使用原账号进入“我的”，核对上次提交、上传或恢复照片草稿。完成后按手机返回键回到新版。不会自动删除或重复提交。"))
      .setPositiveButton(Lang.t("处理旧版内容"), (dialog, index) -> { recovering = true; startActivityForResult(new Intent(this, MainActivity.class).putExtra("recoverLegacy", true), RECOVERY); })
      .setNegativeButton(Lang.t("稍后处理"), null).show();
  }
  /**
   * Re-checks legacy drafts on every call, so the reload fallback and the renderer-crash path
   * cannot skip recovery.
   */
  void openWorkbench() {
    if (hasLegacyDraft()) { showRecovery(); return; }
    // Third-party cookies are turned off for this WebView, so only first-party cookies are kept.
    CookieManager manager = CookieManager.getInstance(); manager.setAcceptCookie(true); manager.setAcceptThirdPartyCookies(web, false);
    // After the one-time migration, the cookie store is trusted as it is, unless returning from
    // recovery forces the stored cookie to be copied in again.
    if (getPreferences(MODE_PRIVATE).getBoolean("sessionMigrated", false) && !recovering) { loadHome(); return; }
    String cookie = WorkbenchPolicy.session(store.get("cookie"));
    // An empty stored session writes an expired cookie (Max-Age=0), which clears any old one.
    // loadHome runs inside the callback, so the first page request already carries the cookie.
    manager.setCookie("https://erp.fleetcourier.example", cookie.isEmpty() ? "fleet_session=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax" : cookie + "; Path=/; Secure; HttpOnly; SameSite=Lax", done -> { manager.flush(); getPreferences(MODE_PRIVATE).edit().putBoolean("sessionMigrated", true).apply(); recovering = false; loadHome(); });
  }
  /**
   * The update check runs without prompting (false) each time the home page loads.
   */
  void loadHome() { loaded = true; message(""); web.loadUrl("https://erp.fleetcourier.example/mobile"); updates.check(false); }
  /**
   * Item indices map in order to account settings, language, update check, print, legacy recovery
   * and app permission settings. The print item does nothing unless pageReady.
   */
  void menu() { String[] items = {Lang.t("账号设置"), Lang.t("语言 / Language / Idioma"), Lang.t("检查安卓更新"), Lang.t("保存 / 打印当前页面"), Lang.t("处理旧版未完成内容"), Lang.t("手机权限设置")}; new AlertDialog.Builder(this).setTitle(Lang.t("工作台") + "  ·  " + Lang.t("版本") + " " + updates.version()).setItems(items, (dialog, index) -> { if (index == 0) accountSettings(); if (index == 1) chooseLanguage(); if (index == 2) updates.check(true); if (index == 3 && pageReady()) printWeb(web, Lang.t("Seraph 工作台")); if (index == 4) { if (hasLegacyDraft()) showRecovery(); else error(Lang.t("没有旧版待核对提交或照片草稿。")); } if (index == 5) startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); }).show(); }

  /**
   * Used for the first WebView and again for each replacement after a renderer crash. Every client
   * here reads the web field, not the view parameter.
   */
  void configure(WebView view) {
    // File and content access are off, mixed content is never allowed and popup windows are off.
    // The user agent gains the updates version plus shellMarker.
    WebSettings settings = view.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setGeolocationEnabled(true); settings.setSupportMultipleWindows(false); settings.setCacheMode(WebSettings.LOAD_DEFAULT); settings.setUserAgentString(settings.getUserAgentString() + " SeraphWorkbenchAndroid/" + updates.version() + shellMarker());
    view.setWebViewClient(new WebViewClient() {
      // Returning true stops the WebView's own load. navigate decides for each URL.
      @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) { return navigate(request.getUrl().toString(), request.isForMainFrame()); }
      @Override public void onPageStarted(WebView web, String url, Bitmap icon) { progress.setVisibility(View.VISIBLE); }
      // Flushing after each page keeps session cookies on disk. syncLanguage then aligns the shell
      // with the page's language.
      @Override public void onPageFinished(WebView web, String url) { progress.setVisibility(View.GONE); CookieManager.getInstance().flush(); syncLanguage(); }
      // Subresource failures are ignored; only a failed main-frame load shows the banner.
      @Override public void onReceivedError(WebView web, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) message(Lang.t("暂时无法连接，请检查网络后点刷新。已上传记录保留在服务器。")); }
      @Override public void onReceivedHttpError(WebView web, WebResourceRequest request, WebResourceResponse response) {
        // Only 5xx responses on the main frame are reported. 4xx pages are left for the page
        // itself to show.
        if (request.isForMainFrame() && response.getStatusCode() >= 500) message(Lang.t("服务器暂时不可用（") + response.getStatusCode() + Lang.t("）。请稍后刷新，或联系管理员。"));
      }
      @Override public boolean onRenderProcessGone(WebView broken, RenderProcessGoneDetail detail) {
        // Replace the crashed WebView with a fresh one and reopen the workbench.
        if (broken != web) return true;
        // Remembers the old child index so the new WebView goes back into the same slot, between
        // the banner and the bottom.
        int position = root.indexOfChild(web); root.removeView(web); web.destroy();
        web = new WebView(WorkActivity.this); web.setBackgroundColor(0xffffffff);
        root.addView(web, position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        configure(web); loaded = false; openWorkbench(); message(Lang.t("页面已自动重新打开，请核对未保存的内容。"));
        // Returning true tells the system the crash was handled, so the app process is not killed.
        return true; }
      @Override public void onReceivedSslError(WebView web, SslErrorHandler handler, SslError error) {
        // Certificate errors are always cancelled, never bypassed.
        handler.cancel(); message(Lang.t("服务器安全证书验证失败，请联系管理员检查证书；连接已停止。"));
      }
    });
    view.setWebChromeClient(new WebChromeClient() {
      // Hides the bar at 100 as well as in onPageFinished, whichever comes first.
      @Override public void onProgressChanged(WebView web, int value) { progress.setProgress(value); if (value == 100) progress.setVisibility(View.GONE); }
      // Any earlier chooser is answered with null first. Untrusted pages get null at once.
      // Returning true in every path means this code owns the callback and must answer it.
      @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params) { cancelChooser(); if (!WorkbenchPolicy.trusted(web.getUrl())) { callback.onReceiveValue(null); return true; } chooser = callback; multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE; try { if (params.isCaptureEnabled()) camera(); else album(params.getAcceptTypes()); } catch (Exception error) { cancelChooser(); error(Lang.t("无法打开拍照或相册，请检查手机可用应用后重试。")); } return true; }
      // A new prompt denies any still-pending one before replacing it. Coarse permission alone is
      // enough to allow; otherwise both fine and coarse are requested, with the answer coming in
      // onRequestPermissionsResult.
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { if (!WorkbenchPolicy.trusted(origin)) { callback.invoke(origin, false, false); return; } if (geo != null) geo.invoke(geoOrigin, false, false); geo = callback; geoOrigin = origin; if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) finishGeo(true); else requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION); }
      // Answers any pending prompt with a denial when the page withdraws it.
      @Override public void onGeolocationPermissionsHidePrompt() { finishGeo(false); }
    });
    // Routes downloads: document URLs are fetched natively; blob URLs from the workbench host are
    // read through the page while it is trusted; trusted URLs allowed by UpdatePolicy open
    // externally; everything else shows an error.
    view.setDownloadListener((url, user, disposition, mime, length) -> { if (WorkbenchPolicy.document(url)) download(url); else if (url.startsWith("blob:https://erp.fleetcourier.example/") && WorkbenchPolicy.trusted(web.getUrl())) blob(url, mime); else if (WorkbenchPolicy.trusted(url) && UpdatePolicy.allowedUrl(url)) external(url); else error(Lang.t("此下载链接暂不支持，请使用工作台中的文件入口。")); });
  }
  /**
   * Subframes may load only trusted URLs. In the main frame, documents are downloaded, trusted
   * .apk links under /downloads/ open externally, and other trusted URLs load normally after the
   * banner is cleared. Untrusted https, tel, mailto and geo links go to other apps; any other
   * scheme is dropped silently.
   */
  boolean navigate(String url, boolean main) { if (!main) return !WorkbenchPolicy.trusted(url); if (WorkbenchPolicy.document(url)) { download(url); return true; } if (WorkbenchPolicy.trusted(url)) { if (url.contains("/downloads/") && url.endsWith(".apk")) { external(url); return true; } message(""); return false; } if (url.startsWith("https://") || url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:")) external(url); return true; }
  /**
   * CATEGORY_BROWSABLE limits the target apps to those that accept browsable links. A missing
   * handler shows a dialog.
   */
  void external(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (Exception error) { error(Lang.t("手机没有可打开此链接的应用。")); } }
  void album(String[] accepted) {
    // Normalize the page's accept hints (extensions or MIME types) into MIME types for the picker.
    List<String> types = new ArrayList<>();
    for (String hint : accepted) for (String raw : hint.split(",")) {
      String type = raw.trim();
      if (type.equals(".pdf")) type = "application/pdf";
      if (type.equals(".jpg") || type.equals(".jpeg")) type = "image/jpeg";
      if (type.equals(".png")) type = "image/png";
      // For example, accept ".pdf, image/png" becomes application/pdf and image/png. Tokens that
      // are still not MIME-shaped, such as ".doc", are dropped, and duplicates are skipped.
      if (type.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.*+-]+") && !types.contains(type)) types.add(type);
    }
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(types.size() == 1 ? types.get(0) : "*/*")
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // With several types, the picker is limited to them through EXTRA_MIME_TYPES.
    if (types.size() > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
    startActivityForResult(pick, PICK);
  }
  /**
   * The output file is created empty in files/media under a random name, so cancelChooser and
   * onActivityResult can tell an untouched capture by its zero length. The ClipData carries the
   * URI grant to the camera app.
   */
  void camera() throws Exception { File directory = new File(getFilesDir(), "media"); directory.mkdirs(); capture = new File(directory, "workbench_" + UUID.randomUUID() + ".jpg"); capture.createNewFile(); Uri uri = MediaProvider.uri(capture); Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); take.setClipData(ClipData.newRawUri(Lang.t("照片"), uri)); startActivityForResult(take, CAMERA); }
  /**
   * Answers the page with null and deletes only an empty capture, so a photo that was actually
   * taken is never removed here.
   */
  void cancelChooser() { if (chooser != null) { chooser.onReceiveValue(null); chooser = null; } if (capture != null && capture.length() == 0) capture.delete(); capture = null; }
  void finishGeo(boolean allow) { if (geo != null) { geo.invoke(geoOrigin, allow, false); geo = null; geoOrigin = null; } }
  /**
   * Decides by checking the coarse permission again, not from the results array, matching the
   * check in the prompt handler.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == LOCATION) finishGeo(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED); }
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Returning from legacy recovery re-checks drafts; it either shows recovery again or opens the
    // workbench.
    if (code == RECOVERY) { if (hasLegacyDraft()) showRecovery(); else openWorkbench(); return; }
    if (code == SAVE) {
      // Copies only when the user picked a target and an export file is still known. source is
      // captured so a later fileReady cannot change the file being copied.
      if (result == RESULT_OK && data != null && data.getData() != null && export != null) {
        Uri target = data.getData(); File source = export;
        // Runs on the io thread with the same 20 MiB cap as downloads. Status and errors go back
        // to the UI thread.
        io.execute(() -> { try (InputStream input = new FileInputStream(source); OutputStream output = getContentResolver().openOutputStream(target)) { copy(input, output, 20 * 1024 * 1024); runOnUiThread(() -> message(Lang.t("文件已保存。"))); } catch (Exception error) { runOnUiThread(() -> error(Lang.t("保存失败，请重试。"))); } });
      }
      return;
    }
    if (code != PICK && code != CAMERA) return;
    Uri[] values = null;
    if (result == RESULT_OK && chooser != null) {
      if (code == CAMERA && capture != null && capture.length() > 0) values = new Uri[]{MediaProvider.uri(capture)};
      // ClipData is preferred over getData. In single mode the loop stops after the first valid
      // URI. LinkedHashSet drops duplicates while keeping the picked order.
      if (code == PICK && data != null) { LinkedHashSet<Uri> selected = new LinkedHashSet<>(); if (data.getClipData() != null) for (int index = 0; index < data.getClipData().getItemCount(); index++) { Uri value = data.getClipData().getItemAt(index).getUri(); if (validSelection(value)) selected.add(value); if (!multiple && !selected.isEmpty()) break; } else if (validSelection(data.getData())) selected.add(data.getData()); if (!selected.isEmpty()) values = selected.toArray(new Uri[0]); }
    }
    // A cancelled, empty or rejected result deletes the capture file. Either way the field is
    // cleared so cancelChooser will not touch it later.
    if (capture != null && values == null) capture.delete(); capture = null;
    // chooser is cleared before the callback runs, so it is answered exactly once; null values
    // tell the page nothing was chosen.
    if (chooser != null) { ValueCallback<Uri[]> callback = chooser; chooser = null; callback.onReceiveValue(values); }
  }
  boolean validSelection(Uri uri) {
    // Only content URIs from other apps count as picker results, never this app's own file provider.
    return uri != null && "content".equals(uri.getScheme()) && !("com.melravo.driver.files".equals(uri.getAuthority()));
  }
  /**
   * Creates files/workbench if needed and returns a unique name there. This folder is the only one
   * that onCreate accepts for a restored export.
   */
  File workFile(String extension) throws IOException { File directory = new File(getFilesDir(), "workbench"); if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(Lang.t("无法保存本机文件")); return new File(directory, "FleetCourier-" + UUID.randomUUID() + extension); }
  /**
   * Copies in 16 KiB chunks and throws once the running total passes limit, before that chunk is
   * written. With 20 MiB = 20971520 bytes, a 20971521-byte stream fails on its last chunk, leaving
   * the output partial.
   */
  static void copy(InputStream input, OutputStream output, int limit) throws IOException { byte[] buffer = new byte[16384]; int total = 0, count; while ((count = input.read(buffer)) != -1) { total += count; if (total > limit) throw new IOException(Lang.t("文件过大")); output.write(buffer, 0, count); } }
  /**
   * The cookie is read on the UI thread and sent by hand, because HttpsURLConnection does not
   * share the WebView's cookies. Redirects are not followed, so any non-200 code fails. The MIME
   * type drops its parameters, for example "application/pdf; charset=x" becomes "application/pdf".
   * A partial file is deleted on failure.
   */
  void download(String url) { if (!WorkbenchPolicy.document(url)) return; String session = CookieManager.getInstance().getCookie("https://erp.fleetcourier.example"); message(Lang.t("正在读取文件…")); io.execute(() -> { HttpsURLConnection connection = null; File file = null; try { connection = (HttpsURLConnection) new URL(url).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(20000); connection.setReadTimeout(60000); if (session != null) connection.setRequestProperty("Cookie", session); int code = connection.getResponseCode(); if (code != HttpsURLConnection.HTTP_OK) throw new IOException(Lang.t("文件读取失败（") + code + Lang.t("），请刷新或重新登录。")); String type = connection.getContentType(); if (type == null) type = "application/octet-stream"; file = workFile(WorkbenchPolicy.extension(type)); try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) { copy(input, output, 20 * 1024 * 1024); } File done = file; String mime = type.split(";")[0]; runOnUiThread(() -> { message(""); fileReady(done, mime); }); } catch (Exception error) { if (file != null) file.delete(); runOnUiThread(() -> { message(""); error(error.getMessage() == null ? Lang.t("无法下载，请检查网络后重试。") : error.getMessage()); }); } finally { if (connection != null) connection.disconnect(); } }); }
  void blob(String url, String mime) {
    // The blob URL can be read only inside the page, so the page fetches it, returns null above 10
    // MiB or on any error, and otherwise returns a data URL.
    String read = "(async()=>{try{const b=await(await fetch(" + JSONObject.quote(url) + ")).blob();if(b.size>10*1024*1024)return null;return await new Promise(r=>{const f=new FileReader();f.onload=()=>r(f.result);f.onerror=()=>r(null);f.readAsDataURL(b);});}catch(e){return null;}})()";
    // A random window key keeps separate exports from overwriting each other's results.
    String key = "__seraphExport" + UUID.randomUUID().toString().replace("-", "");
    // The key is reset to undefined first, so pollBlob can tell "not finished" from a finished
    // null result.
    web.evaluateJavascript("window[" + JSONObject.quote(key) + "]=undefined;" + read + ".then(v=>window[" + JSONObject.quote(key) + "]=v)", null);
    pollBlob(key, mime, 0);
  }
  void pollBlob(String key, String fallback, int attempt) {
    // Gives up after 40 polls of 250 ms each, about 10 seconds, or as soon as the page is no
    // longer trusted. Either way the window key is deleted.
    if (attempt >= 40 || !WorkbenchPolicy.trusted(web.getUrl())) { web.evaluateJavascript("delete window[" + JSONObject.quote(key) + "]", null); error(Lang.t("导出未完成，请重试。")); return; }
    // The result is JSON-encoded twice, once by JSON.stringify and once by evaluateJavascript,
    // hence the two decodes. Only a base64 data URL of at most 10 MiB is accepted, and its type is
    // read between "data:" and the first ';'. For example "data:application/pdf;base64,..." gives
    // application/pdf.
    web.postDelayed(() -> web.evaluateJavascript("JSON.stringify({ready:window[" + JSONObject.quote(key) + "]!==undefined,data:window[" + JSONObject.quote(key) + "]})", value -> { try { JSONObject state = new JSONObject((String) new JSONTokener(value).nextValue()); if (!state.optBoolean("ready")) { pollBlob(key, fallback, attempt + 1); return; } web.evaluateJavascript("delete window[" + JSONObject.quote(key) + "]", null); String data = state.optString("data", ""); int comma = data.indexOf(','); if (!data.startsWith("data:") || comma < 0 || !data.substring(0, comma).endsWith(";base64")) throw new IOException(); byte[] body = Base64.decode(data.substring(comma + 1), Base64.DEFAULT); if (body.length > 10 * 1024 * 1024) throw new IOException(); String type = data.substring(5, data.indexOf(';')); File file = workFile(WorkbenchPolicy.extension(type)); try (OutputStream output = new FileOutputStream(file)) { output.write(body); } fileReady(file, type); } catch (Exception error) { error(Lang.t("导出失败，请重新点击下载。")); } }), 250);
  }
  void fileReady(File file, String type) {
    // export and exportType are recorded before the dialog so the SAVE result and
    // onSaveInstanceState can find the file. A finishing activity skips all of this.
    if (isFinishing()) return; export = file; exportType = type;
    // Preview and print are offered only for HTML and PDF; other types can only be saved.
    String[] options = type.equals("text/html") || type.equals("application/pdf") ? new String[]{Lang.t("保存到手机"), Lang.t("预览 / 打印")} : new String[]{Lang.t("保存到手机")};
    new AlertDialog.Builder(this).setTitle(Lang.t("文件已读取")).setItems(options, (dialog, which) -> { if (which == 0) saveFile(); else preview(file, type); }).show();
  }
  /**
   * The document picker is pre-filled with the stored type and the file's own random name. The
   * copy happens in onActivityResult under SAVE.
   */
  void saveFile() { try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(exportType).putExtra(Intent.EXTRA_TITLE, export.getName()), SAVE); } catch (Exception error) { error(Lang.t("无法打开文件保存窗口，请检查手机文件管理器。")); } }
  void preview(File file, String type) {
    if (type.equals("application/pdf")) { printPdf(file); return; }
    // HTML is read with a 20 MiB cap and shown in a separate reader WebView.
    try { String html = Api.read(new FileInputStream(file), 20 * 1024 * 1024); WebView reader = new WebView(this);
      // The reader has scripts, file access, content access and network loads all off. The next
      // line also cancels every navigation, so the document can only be viewed.
      reader.getSettings().setJavaScriptEnabled(false); reader.getSettings().setAllowFileAccess(false); reader.getSettings().setAllowContentAccess(false); reader.getSettings().setBlockNetworkLoads(true);
      reader.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) { return true; } });
      reader.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      AlertDialog dialog = new AlertDialog.Builder(this).setTitle(Lang.t("账单预览")).setView(reader).setPositiveButton(Lang.t("打印 / 保存 PDF"), (item, index) -> printWeb(reader, Lang.t("Seraph 维修账单"))).setNegativeButton(Lang.t("关闭"), (item, index) -> reader.destroy()).create();
      // Cancel and close both destroy the reader. The dialog takes the full width and 85% of the
      // screen height, for example 2040 px on a 2400 px screen.
      dialog.setOnCancelListener(item -> reader.destroy()); dialog.show(); dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * .85));
    } catch (Exception error) { error(Lang.t("无法预览，可先保存文件到手机。")); }
  }
  /**
   * Prints whatever the given WebView is showing, either the live workbench page or the preview
   * reader.
   */
  void printWeb(WebView source, String name) { PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE); manager.print(name, source.createPrintDocumentAdapter(name), null); }
  /**
   * Passes the PDF bytes through unchanged under the 20 MiB cap, reporting an unknown page count
   * and ALL_PAGES. Cancellation is checked before layout and before the write.
   */
  void printPdf(File pdf) { PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE); manager.print(Lang.t("Seraph 文件"), new PrintDocumentAdapter() { @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes attributes, CancellationSignal cancellation, LayoutResultCallback callback, Bundle metadata) { if (cancellation.isCanceled()) callback.onLayoutCancelled(); else callback.onLayoutFinished(new PrintDocumentInfo.Builder("FleetCourier.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build(), true); } @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellation, WriteResultCallback callback) { try (InputStream input = new FileInputStream(pdf); OutputStream output = new FileOutputStream(destination.getFileDescriptor())) { if (cancellation.isCanceled()) { callback.onWriteCancelled(); } else { copy(input, output, 20 * 1024 * 1024); callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES}); } } catch (Exception error) { callback.onWriteFailed(Lang.t("无法读取 PDF")); } } }, null); }
  /**
   * Pairs with the restore in onCreate, so an export still waiting to be saved survives activity
   * recreation.
   */
  @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); if (export != null) { state.putString("export", export.getAbsolutePath()); state.putString("exportType", exportType); } }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
  /**
   * Flushes cookies on every pause so the session survives if the process is killed.
   */
  @Override protected void onPause() { if (web != null) web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
  /**
   * Back first steps through the WebView history, and asks for confirmation only at its start.
   */
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else new AlertDialog.Builder(this).setTitle(Lang.t("离开工作台？")).setMessage(Lang.t("请先保存未提交的内容。")).setNegativeButton(Lang.t("继续使用"), null).setPositiveButton(Lang.t("离开"), (dialog, index) -> finish()).show(); }
  /**
   * Pending chooser and location callbacks are answered before the WebView is destroyed, so the
   * page is not left waiting. shutdown stops new io tasks but lets queued ones finish.
   */
  @Override protected void onDestroy() { cancelChooser(); finishGeo(false); if (updates != null) updates.close(); if (web != null) { web.stopLoading(); web.destroy(); } io.shutdown(); super.onDestroy(); }
}
