/*
 * The earlier native driver client, kept so that work the old version left unfinished can be
 * finished. It signs in (or reads the saved session), shows "我的" (the account, the pending
 * submission to verify, the photo draft to upload, a leftover camera capture to restore, log out)
 * and, for drivers, the task list with each task's next-stage action, its photo kinds to take with
 * the camera and a photo viewer. Api makes the HTTPS calls and Flow and JobTracker hold the task
 * rules. Network work runs one job at a time on the io executor; each job hands back a Runnable
 * that runs on the UI thread.
 */
package com.melravo.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  static final int CAMERA = 301;
  /** One worker, so requests run one after another in the order they were asked for. */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  final JobTracker tracker = new JobTracker();
  SecureStore store; Api api;
  /** session is the login reply or GET /api/session, null while signed out; portal is the last task list loaded. */
  JSONObject session, portal = new JSONObject();
  /** Which tab is shown, so an upload reloads the screen it started from. */
  boolean onTasks;
  LinearLayout tabs, content; Button tasksTab; TextView status; EditText email, password;

  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  Button button(String text, Runnable action) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setOnClickListener(view -> action.run()); return button; }
  TextView text(String value) { TextView view = new TextView(this); view.setText(value); view.setTextColor(WorkActivity.NAVY); view.setTextSize(15); view.setPadding(0, dp(8), 0, dp(4)); return view; }
  EditText field(String hint, int type) { EditText field = new EditText(this); field.setHint(hint); field.setInputType(type); field.setSingleLine(true); return field; }
  /** An empty text hides the banner. */
  void say(String text) { status.setText(text); status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); }
  static String reason(Exception error) { return error.getMessage() == null ? "网络异常，请稍后重试" : error.getMessage(); }
  String org() { return session.optJSONObject("org").optString("id"); }
  static List<String> labels(Iterable<String> kinds) { List<String> out = new ArrayList<>(); for (String kind : kinds) out.add(Flow.label(kind)); return out; }
  /** The task's files (scope "order"), in the portal's order. */
  List<JSONObject> files(String id) { List<JSONObject> out = new ArrayList<>(); for (JSONObject file : Flow.rows(portal, "files")) if ("order".equals(file.optString("scope")) && id.equals(file.optString("target_id"))) out.add(file); return out; }
  /**
   * Runs job on the worker and its returned Runnable on the UI thread; a failure shows its message
   * instead. Whenever the cookie is gone afterwards (a 401, a logout, a failed login), the sign-in
   * form is shown.
   */
  void work(Callable<Runnable> job) {
    say("处理中…");
    io.execute(() -> { Runnable done; try { done = job.call(); } catch (Exception error) { String text = reason(error); done = () -> say(text); } Runnable then = done;
      runOnUiThread(() -> { if (isDestroyed()) return; say(""); then.run(); if (api.cookie().isEmpty()) { session = null; form(); } }); });
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state); store = new SecureStore(this); api = new Api(store);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xffffffff);
    root.setOnApplyWindowInsetsListener((view, insets) -> { root.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom()); return insets; });
    tabs = new LinearLayout(this); tabs.setBackgroundColor(WorkActivity.NAVY); tabs.setPadding(dp(6), dp(4), dp(6), dp(4));
    Button me = button("我的", this::me); tasksTab = button("任务", () -> tasks(""));
    for (Button tab : new Button[]{me, tasksTab}) { tab.setTextColor(WorkActivity.GOLD); tab.setBackgroundColor(WorkActivity.NAVY_SOFT); tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); }
    root.addView(tabs);
    status = new TextView(this); status.setTextColor(0xff8b3b17); status.setBackgroundColor(0xfffff6e0); status.setPadding(dp(12), dp(8), dp(12), dp(8)); root.addView(status);
    ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16), dp(8), dp(16), dp(16));
    scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    email = field("邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setText(api.owner());
    password = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    setContentView(root); say(""); start();
  }
  /** With a stored cookie the session is read again; a 401 there clears the cookie, so work shows the form. */
  void start() {
    if (api.cookie().isEmpty()) { form(); return; }
    work(() -> { try { JSONObject value = api.request("/api/session", "GET", null); return () -> signedIn(value); } catch (Exception error) { return () -> { say(reason(error)); content.removeAllViews(); content.addView(button("重试", this::start)); }; } });
  }
  /** The fields are kept across rebuilds, so a refused sign-in keeps what was typed. */
  void form() {
    tracker.clear(); tabs.setVisibility(View.GONE); content.removeAllViews();
    content.addView(text("请使用旧版账号登录")); content.addView(email); content.addView(password); content.addView(button("登录", this::login));
  }
  void login() {
    String account = email.getText().toString().trim(), secret = password.getText().toString();
    if (account.isEmpty() || secret.isEmpty()) { say("请输入邮箱和密码"); return; }
    work(() -> { JSONObject value = api.login(account, secret); return () -> { password.setText(""); signedIn(value); }; });
  }
  void signedIn(JSONObject value) {
    session = value; boolean driver = Flow.driver(value);
    tabs.setVisibility(View.VISIBLE); tasksTab.setVisibility(driver ? View.VISIBLE : View.GONE);
    if (driver && !getIntent().getBooleanExtra("recoverLegacy", false)) tasks(""); else me();
  }

  void me() {
    onTasks = false; content.removeAllViews(); content.addView(text("账号：" + api.owner()));
    try {
      JSONObject pending = api.pendingInfo();
      if (pending.has("requestId")) { content.addView(text("待核对提交：" + Flow.actionLabel(pending.optString("action")) + "（任务 " + pending.optString("id") + "）")); content.addView(button("核对上次提交", this::verify)); }
      String saved = store.get("photoDraft");
      if (!saved.isEmpty()) { JSONObject draft = new JSONObject(saved); content.addView(text("待上传照片：" + Flow.label(draft.optString("kind")) + " " + draft.getJSONArray("files").length() + " 张（任务 " + draft.optString("target") + "）")); content.addView(button("上传照片草稿", this::uploadDraft)); }
    } catch (Exception error) { say(reason(error)); }
    if (new File(store.get("capture")).length() > 0) { content.addView(text("有一张未保存的拍照")); content.addView(button("恢复到照片草稿", this::restore)); }
    content.addView(button("退出登录", () -> work(() -> { api.logout(); return () -> say("已退出登录"); })));
  }
  /** Api.retry decides: accepted, kept for a later try (unknown result, 401) or dropped (other 4xx). */
  void verify() {
    work(() -> { String text; try { api.retry(); text = "上次提交已被服务器接受"; } catch (Exception error) { text = reason(error) + (api.pending() ? "\n提交已保留，请稍后再核对" : "\n服务器未接受，提交已作废"); } String outcome = text; return () -> { me(); say(outcome); }; });
  }
  /** Each file leaves the draft as soon as it is up, so a later try does not send it twice. */
  void uploadDraft() {
    work(() -> {
      JSONObject draft = new JSONObject(store.get("photoDraft")); JSONArray files = draft.getJSONArray("files"); int count = files.length();
      while (files.length() > 0) { api.upload("order", draft.getString("target"), draft.getString("kind"), new File(files.getString(0)), "image/jpeg"); files.remove(0); store.put("photoDraft", files.length() == 0 ? "" : draft.toString()); }
      return () -> { if (onTasks) tasks("照片已上传 " + count + " 张"); else { me(); say("照片已上传 " + count + " 张"); } };
    });
  }
  void restore() { try { draft(new JSONObject(store.get("photoSelection")), new File(store.get("capture"))); me(); say("照片已移入草稿，请上传"); } catch (Exception error) { say(reason(error)); } }
  /** Adds the photo to the draft (a new one owned by Api.owner()) and clears capture and photoSelection. */
  void draft(JSONObject selection, File photo) throws Exception {
    String saved = store.get("photoDraft");
    JSONObject draft = saved.isEmpty() ? new JSONObject().put("owner", api.owner()).put("orgId", selection.optString("orgId")).put("target", selection.optString("target")).put("kind", selection.optString("kind")).put("files", new JSONArray()) : new JSONObject(saved);
    if (!draft.optString("target").equals(selection.optString("target")) || !draft.optString("kind").equals(selection.optString("kind"))) throw new IOException("请先上传现有照片草稿");
    draft.getJSONArray("files").put(photo.getAbsolutePath()); store.put("photoDraft", draft.toString()); store.put("capture", ""); store.put("photoSelection", "");
  }

  void tasks(String note) {
    onTasks = true; String org = org();
    work(() -> { JSONObject value = api.portal(org); return () -> {
      portal = value; Set<String> ids = new HashSet<>(); for (JSONObject task : Flow.rows(value, "tasks")) ids.add(task.optString("id"));
      int added = tracker.observe(org, ids); if (added > 0) Toast.makeText(this, "新任务 " + added + " 个", Toast.LENGTH_SHORT).show();
      list(); say(note); }; });
  }
  void list() {
    content.removeAllViews(); if (Flow.rows(portal, "tasks").isEmpty()) content.addView(text("暂无任务"));
    for (JSONObject task : Flow.rows(portal, "tasks")) {
      String id = task.optString("id"), next = Flow.next(task); List<JSONObject> files = files(id);
      LinkedHashSet<String> kinds = new LinkedHashSet<>(Arrays.asList(Flow.required(next))); kinds.addAll(Arrays.asList(Flow.optional(next))); kinds.addAll(Flow.deferred(portal, id));
      LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setTag(id); card.setPadding(0, dp(8), 0, dp(8));
      card.addView(text(Flow.container(task) + "  ·  " + Flow.label(task.optString("status")) + "\n" + Flow.counter(portal, task)));
      EditText miles = next.equals("started") || next.equals("completed") ? field("仪表里程（miles）", InputType.TYPE_CLASS_NUMBER) : null;
      if (miles != null) card.addView(miles);
      if (!next.isEmpty()) card.addView(button(Flow.actionLabel(next), () -> advance(task, next, miles)));
      if (!kinds.isEmpty()) card.addView(button("拍照", () -> { List<String> list = new ArrayList<>(kinds); new AlertDialog.Builder(this).setTitle("选择照片类型").setItems(labels(list).toArray(new String[0]), (dialog, which) -> camera(id, list.get(which))).show(); }));
      if (!files.isEmpty()) card.addView(button("查看照片", () -> viewer(files)));
      content.addView(card);
    }
  }
  /** Missing required photos stop the action before any request; mileage is asked for started and completed. */
  void advance(JSONObject task, String next, EditText miles) {
    List<String> missing = Flow.missing(portal, task);
    if (!missing.isEmpty()) { say("请先拍摄：" + String.join("、", labels(missing))); return; }
    try {
      JSONObject fields = Flow.revisions(task); if (miles != null) fields.put("mileage", Flow.mileage(miles.getText().toString().trim()));
      String org = org(); work(() -> { String text; try { api.mutate(org, next, fields); text = "已提交：" + Flow.actionLabel(next); } catch (Exception error) { text = reason(error); } String outcome = text; return () -> tasks(outcome); });
    } catch (Exception error) { say(reason(error)); }
  }

  /** As WorkActivity.camera: an empty file in files/media handed to the camera, with capture and photoSelection stored first. */
  void camera(String target, String kind) {
    try {
      File directory = new File(getFilesDir(), "media"); directory.mkdirs(); File photo = new File(directory, "legacy_" + UUID.randomUUID() + ".jpg"); photo.createNewFile();
      store.put("capture", photo.getAbsolutePath()); store.put("photoSelection", new JSONObject().put("orgId", org()).put("target", target).put("kind", kind).toString());
      Uri uri = MediaProvider.uri(photo); Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      take.setClipData(ClipData.newRawUri("照片", uri)); startActivityForResult(take, CAMERA);
    } catch (Exception error) { say("无法打开相机，请检查手机可用应用后重试"); }
  }
  /** A photo that came back goes into the draft and up; a cancelled or empty capture is deleted and cleared. */
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data); if (code != CAMERA) return;
    File photo = new File(store.get("capture"));
    if (result != RESULT_OK || photo.length() == 0) { photo.delete(); store.put("capture", ""); store.put("photoSelection", ""); return; }
    try { draft(new JSONObject(store.get("photoSelection")), photo); uploadDraft(); } catch (Exception error) { say(reason(error)); }
  }

  /** A dialog with the picture, its label and position, and previous/next that wrap around. */
  void viewer(List<JSONObject> files) {
    ImageView image = new ImageView(this); image.setAdjustViewBounds(true); TextView label = text("");
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(8), dp(16), 0); box.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360))); box.addView(label);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("查看照片").setView(box).setNegativeButton("上一张", null).setNeutralButton("关闭", null).setPositiveButton("下一张", null).create();
    dialog.show(); int[] at = {0}, step = {files.size() - 1, 1};
    for (int i = 0; i < 2; i++) { int move = step[i]; dialog.getButton(i == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> show(files, dialog, image, label, at[0] = (at[0] + move) % files.size())); }
    show(files, dialog, image, label, 0);
  }
  void show(List<JSONObject> files, AlertDialog dialog, ImageView image, TextView label, int index) {
    label.setText("正在读取…"); JSONObject file = files.get(index);
    io.execute(() -> {
      try { File local = api.download(file.getString("id"), new File(getCacheDir(), "gallery-" + index + ".jpg")); JSONObject item = new JSONObject(file.toString()).put("path", local.getPath()).put("total", files.size()); runOnUiThread(new PhotoGalleryRunnable(this, item, dialog, image, label, index)); }
      catch (Exception error) { runOnUiThread(() -> label.setText(reason(error))); }
    });
  }
  /** Called by PhotoGalleryRunnable on the UI thread with the file's JSON plus its local path and the total. */
  void updatePhotoGalleryItem(JSONObject object, AlertDialog dialog, ImageView imageView, TextView textView, int index) {
    if (!dialog.isShowing()) return;
    imageView.setImageBitmap(BitmapFactory.decodeFile(object.optString("path"))); textView.setText(Flow.label(object.optString("kind")) + " " + (index + 1) + "/" + object.optInt("total"));
  }
  @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
