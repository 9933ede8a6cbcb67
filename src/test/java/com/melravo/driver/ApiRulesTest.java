/*
 * Tests Api, Flow and JobTracker under Robolectric against the server that erp.ErpServer.start()
 * brings up before each test, with SecureStore writing real app preferences that the tests also
 * seed and read directly. The helpers find a task in the org-fleet portal, write a pending
 * submission straight into the store, and turn any thrown exception into one comparable string.
 * The tests cover what retry keeps or drops, how login refuses another account's leftover work,
 * the size limits, the stage and photo rules in Flow, and how JobTracker counts new task ids.
 */
package com.melravo.driver;

import static org.junit.Assert.*;

import java.io.*;
import java.net.URL;
import java.util.*;
import javax.net.ssl.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
  SecureStore store; Api api;

  @Before public void setUp() throws Exception { erp.ErpServer.start(); store = new SecureStore(RuntimeEnvironment.getApplication()); api = new Api(store); }

  /**
   * Throws an AssertionError naming the id when the portal lacks that task, so a missing fixture
   * fails clearly instead of with a null.
   */
  static JSONObject task(Api api, String id) throws Exception { for (JSONObject task : Flow.rows(api.portal("org-fleet"), "tasks")) if (id.equals(task.getString("id"))) return task; throw new AssertionError(id); }
  /**
   * Returns the exact stored string, so later asserts can prove that a failed retry left the
   * "pending" entry byte for byte unchanged.
   */
  String pend(String id, String action) throws Exception { String body = Flow.revisions(task(api, id)).put("orgId", "org-fleet").put("action", action).put("requestId", UUID.randomUUID().toString()).toString(); store.put("pending", body); return body; }
  interface Call { void run() throws Exception; }
  /**
   * Api.Failure messages get their HTTP status in front, for example "409 …"; a call that throws
   * nothing yields "no error", so asserting an expected message also catches a missing refusal.
   */
  static String failure(Call call) { try { call.run(); } catch (Exception error) { return (error instanceof Api.Failure ? ((Api.Failure) error).status + " " : "") + error.getMessage(); } return "no error"; }

  @Test public void retryKeepsUnknownResultsDropsRefusalsAndDropsTheCookieOn401() throws Exception {
    api.login("driver@fleet.example", "driver-pass");
    pend("T-109", "completed"); // not the next stage: a final 409
    // The refusal drops the pending entry and leaves T-109 assigned, so a final 4xx discards the
    // submission without changing the task.
    assertEquals("409 任务状态已变化，请刷新后重试", failure(api::retry)); assertFalse(api.pending()); assertEquals("assigned", task(api, "T-109").getString("status"));
    String body = pend("T-110", "started");
    // A context initialised with an empty TrustManager array trusts no certificate, so the
    // handshake fails and the client cannot know whether the server got anything.
    SSLSocketFactory normal = HttpsURLConnection.getDefaultSSLSocketFactory(); SSLContext broken = SSLContext.getInstance("TLS", "SunJSSE"); broken.init(null, new TrustManager[0], null);
    HttpsURLConnection.setDefaultSSLSocketFactory(broken.getSocketFactory()); // the result is unknown: kept as it was
    // The finally restores the default factory so that every later connection in this run works
    // again.
    try { failure(api::retry); } finally { HttpsURLConnection.setDefaultSSLSocketFactory(normal); }
    assertEquals(body, store.get("pending")); assertEquals("accepted", task(api, "T-110").getString("status"));
    // The real cookie is saved here and put back after the stale one has produced a 401.
    String cookie = api.cookie(); store.put("cookie", "fleet_session=stale");
    // A 401 keeps the submission for a later try but empties the cookie.
    assertEquals("401 登录已失效，请重新登录", failure(api::retry)); assertEquals(body, store.get("pending")); assertEquals("", api.cookie());
    // With the real cookie back, the same stored body goes through, clears "pending" and moves
    // T-110 to started.
    store.put("cookie", cookie); assertTrue(api.retry().getBoolean("ok")); assertFalse(api.pending()); assertEquals("started", task(api, "T-110").getString("status"));
    // While a submission is pending, mutate refuses before sending, and logout refuses too and
    // keeps the cookie.
    assertEquals("上次提交结果待核对，请先在“我的”点击核对上次提交", failure(() -> { store.put("pending", body); api.mutate("org-fleet", "started", new JSONObject()); }));
    assertEquals("请先核对上次提交，再退出账号", failure(api::logout)); assertEquals(cookie, api.cookie());
  }

  @Test public void loginRefusesAnotherAccountsPendingWorkBeforeAnyRequest() throws Exception {
    store.put("email", "driver@fleet.example"); store.put("cookie", "fleet_session=kept"); store.put("pending", "{\"requestId\":\"r\"}");
    // The leading space and capitals show that the stored owner, not the typed text, is named in
    // the refusal.
    assertEquals("上次账号有待核对提交，请使用 driver@fleet.example 登录后先核对", failure(() -> api.login(" Dispatcher@Fleet.example", "dispatch-pass")));
    store.put("pending", ""); store.put("photoDraft", new JSONObject().put("owner", "driver@fleet.example").toString());
    assertEquals("请先使用照片所属账号登录，处理待上传照片", failure(() -> api.login("dispatcher@fleet.example", "dispatch-pass")));
    // Neither refusal replaced the stored session.
    assertEquals("fleet_session=kept", api.cookie());
    // Surrounding spaces and case do not stop the owner, and owner() below reads back the
    // lowercase address.
    assertEquals("org-fleet", api.login(" DRIVER@fleet.example ", "driver-pass").getJSONObject("org").getString("id")); // the owner may sign in
    assertEquals("driver@fleet.example", api.owner()); assertNotEquals("fleet_session=kept", api.cookie());
  }

  @Test public void uploadAndDownloadSizeLimits() throws Exception {
    api.login("driver@fleet.example", "driver-pass");
    File dir = RuntimeEnvironment.getApplication().getCacheDir(), photo = new File(dir, "limit.jpg");
    // Both 0 bytes and 8 MiB plus one byte are refused by upload.
    for (long size : new long[]{0, 8_388_609}) { try (RandomAccessFile file = new RandomAccessFile(photo, "rw")) { file.setLength(size); } assertEquals("照片需大于 0 且不超过 8 MB", failure(() -> api.upload("order", "T-110", "dock", photo, "image/jpeg"))); }
    // Api.read accepts exactly its limit and refuses one byte more.
    assertEquals(8_388_608, Api.read(new ByteArrayInputStream(new byte[8_388_608]), 8_388_608).length());
    assertEquals("服务器返回内容过大", failure(() -> Api.read(new ByteArrayInputStream(new byte[8_388_609]), 8_388_608)));
    // Over 10 MiB, posted past Api's upload limit:
    HttpsURLConnection post = (HttpsURLConnection) new URL(Api.ORIGIN + "/api/portal/files").openConnection();
    post.setDoOutput(true); post.setRequestProperty("Cookie", api.cookie()); post.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
    try (OutputStream out = post.getOutputStream()) { out.write("--B\r\nContent-Disposition: form-data; name=\"target\"\r\n\r\nnone\r\n--B\r\nContent-Disposition: form-data; name=\"file\"\r\n\r\n".getBytes()); out.write(new byte[10 * 1024 * 1024 + 1]); out.write("\r\n--B--\r\n".getBytes()); }
    // The reply is a small JSON object carrying the stored file's id, so a 1000-byte limit is
    // enough.
    String big = new JSONObject(Api.read(post.getInputStream(), 1000)).getString("id"); File target = new File(dir, "big.bin");
    // Both download failures leave no target file behind.
    assertEquals("文件过大", failure(() -> api.download(big, target))); assertFalse(target.exists());
    assertEquals("404 文件下载失败（404）", failure(() -> api.download("no-such-file", target))); assertFalse(target.exists());
  }

  @Test public void flowRules() throws Exception {
    // Maps each of the seven stages to its next action; the last stage has none, shown as the
    // empty final entry.
    String[] next = new String[7]; for (int i = 0; i < 7; i++) next[i] = Flow.next(new JSONObject().put("status", Flow.STAGES[i]));
    assertEquals("[accepted, started, picked_up, at_dock, delivered, completed, ]", Arrays.toString(next));
    // A pending handover overrides the normal next stage, and a pending reassignment removes the
    // action.
    assertEquals("handover", Flow.next(new JSONObject("{status:'started',handoverAwaitingAcceptance:true}"))); assertEquals("", Flow.next(new JSONObject("{status:'accepted',reassignPending:true}")));
    // T has order files of kinds container and note_photo; the cargo file belongs to X and the
    // seal file has scope repair, so neither counts for T.
    JSONObject task = new JSONObject().put("id", "T").put("status", "started"), detail = new JSONObject("{files:[{scope:'order',target_id:'T',kind:'container'},{scope:'order',target_id:'T',kind:'note_photo'},{scope:'order',target_id:'X',kind:'cargo'},{scope:'repair',target_id:'T',kind:'seal'}],events:[{orderId:'T',deferredPhotoKinds:['door','container','door']},{orderId:'X',deferredPhotoKinds:['spot']}]}");
    assertEquals(Arrays.asList("cargo", "seal"), Flow.missing(detail, task));
    // The second counter line disappears once the task is picked_up with reassignPending set.
    assertEquals("照片 · 已拍 1 张\n本节点必拍 1/3", Flow.counter(detail, task)); assertEquals("照片 · 已拍 1 张", Flow.counter(detail, task.put("status", "picked_up").put("reassignPending", true)));
    // The deferred list door, container, door comes back as door alone, and X's spot is not
    // included.
    assertEquals(Arrays.asList("door"), Arrays.asList(Flow.deferred(detail, "T").toArray()));
    // The upper bound 10,000,000, leading zeros ("0012" gives 12) and zero are all accepted.
    assertEquals(10_000_000 + 12 + 0, Flow.mileage("10000000") + Flow.mileage("0012") + Flow.mileage("0"));
    for (String bad : new String[]{"", "10000001", "123456789", "12.5", "-1"}) assertEquals("请输入有效的整数仪表里程（miles）", failure(() -> Flow.mileage(bad)));
    JSONObject driver = new JSONObject("{membership:{role:'driver',status:'active',driverId:'d-1'},org:{id:'o',kind:'fleet'}}");
    assertTrue(Flow.driver(driver)); assertFalse(Flow.driver(new JSONObject(driver.toString()).put("superAdmin", true)));
    assertFalse(Flow.driver(new JSONObject(driver.toString()).put("org", new JSONObject().put("kind", "shop"))));
  }

  @Test public void jobTrackerCountsNewIdsWithinOneScope() {
    JobTracker tracker = new JobTracker(); String[][] steps = {{"org", "a", "b"}, {"org", "a", "c", "d"}, {"org", "a"}, {"other", "a", "e"}, {"other", "a", "e", "f"}};
    int[] added = new int[5]; for (int i = 0; i < 5; i++) added[i] = tracker.observe(steps[i][0], new HashSet<>(Arrays.asList(steps[i]).subList(1, steps[i].length)));
    // Per scope the first observation only records a baseline and returns 0, even with the new id
    // e; removed ids never count, and after clear the next observation is a baseline again.
    assertEquals("[0, 2, 0, 0, 1]", Arrays.toString(added)); tracker.clear(); assertEquals(0, tracker.observe("other", Collections.singleton("g")));
  }
}
