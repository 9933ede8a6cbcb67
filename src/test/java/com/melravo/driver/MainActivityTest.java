/*
 * Drives MainActivity under Robolectric against the server started by erp.ErpServer.start(),
 * clicking views found by their text and reading the status banner. Because each request runs on
 * the activity's io executor, most checks wait through WorkActivityTest.waitFor until the banner
 * or a view changes. The tests seed SecureStore directly to stand for saved state, then cover
 * sign-in, the saved session, logout and a stale cookie; verifying a pending submission, restoring
 * a capture and uploading the draft; advancing a task with mileage; and taking, cancelling,
 * uploading and viewing a photo.
 */
package com.melravo.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  SecureStore store; Api api;

  @Before public void setUp() throws Exception { erp.ErpServer.start(); store = new SecureStore(RuntimeEnvironment.getApplication()); api = new Api(store); }

  /** The first shown TextView (or Button) starting with text. */
  static TextView find(View view, String text) {
    // A view that is not VISIBLE, and everything under it, is skipped, so hidden tabs are never
    // found; matching a prefix lets a test ignore a label's changing tail.
    if (view == null || view.getVisibility() != View.VISIBLE) return null; if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { TextView found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
    return null;
  }
  /**
   * Asserting first gives a failure that names the missing text instead of a NullPointerException.
   */
  static void click(View root, String text) { assertNotNull(text, find(root, text)); find(root, text).performClick(); }
  static String banner(MainActivity activity) { return activity.status.getText().toString(); }
  /**
   * Works because list() tags each task card with its task id.
   */
  static View card(MainActivity activity, String id) { return activity.content.findViewWithTag(id); }
  /**
   * setup() runs onCreate, so start() has already shown the form or queued GET /api/session.
   */
  MainActivity open(boolean recover) { return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("recoverLegacy", recover)).setup().get(); }
  /**
   * An 8×8 JPEG makes the capture non-empty, which onActivityResult requires before keeping it.
   */
  static File jpeg(File file) throws Exception { file.getParentFile().mkdirs(); try (FileOutputStream out = new FileOutputStream(file)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); } return file; }

  @Test public void m1SignInSavedSessionAndLogout() throws Exception {
    MainActivity a = open(false);
    // Empty fields are refused before any request and the tabs stay hidden.
    click(a.content, "登录"); assertEquals("请输入邮箱和密码", banner(a)); assertEquals(View.GONE, a.tabs.getVisibility()); assertNotEquals(0xffffffff, a.email.getCurrentTextColor());
    a.email.setText("driver@fleet.example"); a.password.setText("wrong"); click(a.content, "登录");
    String[] shown = {""}; try { api.login("driver@fleet.example", "wrong"); } catch (Exception error) { shown[0] = error.getMessage(); } // the 401 as Api reports it
    // A wrong password leaves no cookie, and the typed email survives because form() re-adds the
    // same field.
    WorkActivityTest.waitFor(() -> banner(a).equals(shown[0])); assertEquals("", api.cookie()); assertEquals("driver@fleet.example", a.email.getText().toString());
    a.password.setText("driver-pass"); click(a.content, "登录");
    WorkActivityTest.waitFor(() -> card(a, "T-108") != null); assertTrue(a.tasksTab.isShown()); assertFalse(api.cookie().isEmpty());
    MainActivity later = open(false); // the session comes from GET /api/session
    // The reopened activity takes its session, including the driver role, from the server.
    WorkActivityTest.waitFor(() -> card(later, "T-108") != null); assertEquals("driver", later.session.getJSONObject("membership").getString("role"));
    click(later.tabs, "我的"); click(later.content, "退出登录");
    // Logout empties the cookie, so work() shows the form right after the banner.
    WorkActivityTest.waitFor(() -> find(later.content, "登录") != null); assertEquals("已退出登录", banner(later)); assertEquals("", api.cookie());
    later.email.setText("dispatcher@fleet.example"); later.password.setText("dispatch-pass"); click(later.content, "登录"); // not a driver: 我的 only
    // A dispatcher lands on 我的 with the tasks tab hidden.
    WorkActivityTest.waitFor(() -> find(later.content, "退出登录") != null); assertFalse(later.tasksTab.isShown());
    store.put("cookie", "fleet_session=stale");
    MainActivity stale = open(false);
    // The stale cookie draws a 401 from GET /api/session, which clears it, and the sign-in form
    // appears with the 401 message.
    WorkActivityTest.waitFor(() -> find(stale.content, "登录") != null); assertEquals("登录已失效，请重新登录", banner(stale)); assertEquals("", api.cookie());
  }

  @Test public void m2VerifiesPendingRestoresCaptureAndUploadsDraft() throws Exception {
    api.login("driver@fleet.example", "driver-pass");
    // The pending submission asks to accept T-100, carrying that task's revisions and a fresh
    // requestId.
    store.put("pending", Flow.revisions(ApiRulesTest.task(api, "T-100")).put("orgId", "org-fleet").put("action", "accepted").put("requestId", UUID.randomUUID().toString()).toString());
    File shot = jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "media/legacy_m2.jpg"));
    store.put("capture", shot.getPath()); store.put("photoSelection", new JSONObject().put("orgId", "org-fleet").put("target", "T-109").put("kind", "container").toString());
    MainActivity a = open(true); // 我的 first, though a driver
    WorkActivityTest.waitFor(() -> find(a.content, "核对上次提交") != null); assertNotNull(find(a.content, "待核对提交：确认接单"));
    click(a.content, "核对上次提交"); WorkActivityTest.waitFor(() -> banner(a).equals("上次提交已被服务器接受"));
    // me() is rebuilt after the accepted retry, so the verify button is gone.
    assertFalse(api.pending()); assertEquals("accepted", ApiRulesTest.task(api, "T-100").getString("status")); assertNull(find(a.content, "核对上次提交"));
    click(a.content, "恢复到照片草稿");
    JSONObject draft = new JSONObject(store.get("photoDraft"));
    // The new draft takes its owner from Api.owner() and everything else from photoSelection.
    assertEquals("driver@fleet.example|org-fleet|T-109|container|" + shot.getPath(), String.join("|", draft.getString("owner"), draft.getString("orgId"), draft.getString("target"), draft.getString("kind"), draft.getJSONArray("files").getString(0)));
    assertEquals("", store.get("capture")); assertEquals("", store.get("photoSelection"));
    click(a.content, "上传照片草稿"); WorkActivityTest.waitFor(() -> banner(a).equals("照片已上传 1 张"));
    // Each uploaded file leaves the draft, so one photo empties it.
    assertEquals("", store.get("photoDraft"));
    assertTrue(Flow.hasFile(api.portal("org-fleet"), "T-109", "container"));
  }

  @Test public void m3AdvancesWithMileageAndRefusesMissingPhoto() throws Exception {
    api.login("driver@fleet.example", "driver-pass");
    MainActivity a = open(false);
    WorkActivityTest.waitFor(() -> card(a, "T-102") != null);
    // The card text joins container, status and the counter; T-102 has 2 of 3 required photos.
    assertNotNull(find(card(a, "T-102"), "CMAU1020222  ·  运输中\n照片 · 已拍 2 张\n本节点必拍 2/3"));
    // The missing cargo photo is reported at once, before any request, so no wait is needed and
    // the status stays started.
    click(card(a, "T-102"), "确认完成提货"); assertEquals("请先拍摄：货物照片", banner(a));
    assertEquals("started", ApiRulesTest.task(api, "T-102").getString("status"));
    // Child 1 is the mileage field because child 0 is the card text and T-101's next action is
    // started.
    EditText miles = (EditText) ((ViewGroup) card(a, "T-101")).getChildAt(1);
    miles.setText("12.5"); click(card(a, "T-101"), "保存里程，开始运输"); assertEquals("请输入有效的整数仪表里程（miles）", banner(a));
    // 1234 passes the mileage check, so this click does send a request.
    miles.setText("1234"); click(card(a, "T-101"), "保存里程，开始运输");
    WorkActivityTest.waitFor(() -> banner(a).equals("已提交：保存里程，开始运输"));
    assertEquals("started", ApiRulesTest.task(api, "T-101").getString("status"));
    assertNotNull(find(card(a, "T-101"), "确认完成提货")); // the list was reloaded
  }

  @Test public void m4PhotoTakenUploadedAndViewed() throws Exception {
    api.login("driver@fleet.example", "driver-pass");
    MainActivity a = open(false);
    WorkActivityTest.waitFor(() -> card(a, "T-104") != null);
    click(card(a, "T-104"), "拍照"); // required, optional and deferred kinds
    // The kinds are listed in LinkedHashSet order: required first, then optional, then deferred.
    assertEquals("[空柜照片, 货单 / POD, 开门照, 上口照, 封条照片, 挪口, Seal 照片]", Arrays.toString(shadowOf(WorkActivityTest.dialog()).getItems()));
    WorkActivityTest.dialog().dismiss();
    for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
      click(card(a, "T-103"), "拍照"); shadowOf(WorkActivityTest.dialog()).clickOnItem(0); // Dock 照片
      // camera() stored the capture path before launching, so the file it hands out can be read
      // back from the store.
      Intent take = shadowOf(a).getNextStartedActivityForResult().intent; File shot = new File(store.get("capture"));
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction()); assertEquals(MediaProvider.uri(shot), take.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
      assertEquals("dock", new JSONObject(store.get("photoSelection")).getString("kind"));
      // Only the accepted capture is written, since onActivityResult treats an empty file as
      // cancelled.
      if (result == Activity.RESULT_OK) jpeg(shot);
      shadowOf(a).receiveResult(take, result, null);
      // A cancelled capture deletes the file and clears both keys.
      if (result == Activity.RESULT_CANCELED) { assertFalse(shot.exists()); assertEquals("", store.get("capture") + store.get("photoSelection")); }
    }
    WorkActivityTest.waitFor(() -> banner(a).equals("照片已上传 1 张"));
    // uploadDraft reloads the tasks because it started there, so a.portal already shows the new
    // file.
    assertEquals("", store.get("photoDraft")); assertTrue(Flow.hasFile(a.portal, "T-103", "dock"));
    click(card(a, "T-103"), "查看照片");
    AlertDialog viewer = WorkActivityTest.dialog();
    // The label gives the kind and its position out of the task's total, here one photo.
    WorkActivityTest.waitFor(() -> find(viewer.getWindow().getDecorView(), "Dock 照片 1/1") != null);
  }
}
