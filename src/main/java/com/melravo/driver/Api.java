/*
 * Sends a driver client's requests to one fixed HTTPS origin and keeps the client's session state
 * in a SecureStore under the keys cookie, email, pending and photoDraft. Each JSON call goes
 * through connection(), then an optional body, then response(), which saves fleet_session cookies,
 * clears the cookie on 401 and turns any non-2xx status into a Failure. A change is first saved
 * under pending with a random requestId and then sent by retry(), so an unknown result can be sent
 * again. While a submission is pending, login by another account, new changes and logout are
 * refused. Uploads and downloads stream files within fixed size limits.
 */
package com.melravo.driver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
  static final String ORIGIN = "https://erp.company.example";
  private final SecureStore store;

  Api(SecureStore store) {
    this.store = store;
  }

  String cookie() {
    return store.get("cookie");
  }

  String owner() {
    return store.get("email");
  }

  boolean pending() {
    return !store.get("pending").isEmpty();
  }

  /**
   * Returns an empty object when nothing is pending, so callers must test has("requestId") rather
   * than rely on null.
   */
  JSONObject pendingInfo() throws Exception {
    return pending() ? new JSONObject(store.get("pending")) : new JSONObject();
  }

  /**
   * The limit is checked before each write, so with a limit of 8,388,608 a body of exactly that
   * many bytes passes and one more byte throws. A null stream yields "", and the stream is always
   * closed.
   */
  static String read(InputStream input, int limit) throws IOException {
    try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      if (source == null) return "";
      byte[] chunk = new byte[16384];
      for (int read; (read = source.read(chunk)) != -1; ) {
        if (buffer.size() + read > limit) throw new IOException("\u670d\u52a1\u5668\u8fd4\u56de\u5185\u5bb9\u8fc7\u5927");
        buffer.write(chunk, 0, read);
      }
      return buffer.toString("UTF-8");
    }
  }

  /**
   * Only listed paths pass, with an optional query that has no CR or LF. For example
   * "/api/portal?org=7" is accepted, while "/api/portal/other" throws before any connection opens.
   */
  private HttpsURLConnection connection(String path, String method) throws Exception {
    // Only the known API endpoints may be requested.
    if (!path.matches("/api/(auth/(login|logout|password)|portal(/files)?|session)(\\?[^\\r\\n]*)?")) {
      throw new IOException("\u4e0d\u652f\u6301\u7684\u63a5\u53e3");
    }
    HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
    // A 3xx reply is not followed but reaches response(), where it counts as a non-2xx status.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(60000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "CourierDriverAndroid/1.0.1");
    connection.setRequestProperty("X-Seraph-Client", "android-driver-v1");
    if (!cookie().isEmpty()) connection.setRequestProperty("Cookie", cookie());
    return connection;
  }

  private JSONObject response(HttpsURLConnection connection) throws Exception {
    int status = connection.getResponseCode();
    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
      if ("set-cookie".equalsIgnoreCase(header.getKey())) {
        for (String value : header.getValue()) {
          // Only the name=value part before the first semicolon is kept, so "fleet_session=abc;
          // Path=/" is stored as "fleet_session=abc". Other cookies are ignored.
          if (value.startsWith("fleet_session=")) {
            store.put("cookie", value.substring(0, value.indexOf(';') < 0 ? value.length() : value.indexOf(';')));
          }
        }
      }
    }
    // Dropping the cookie on 401 makes the next request go out without a session.
    if (status == 401) store.put("cookie", "");
    String payload = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), 8 * 1024 * 1024);
    JSONObject value;
    // A body that is not JSON becomes a Failure even on a 2xx status, because the outcome cannot
    // be known.
    try { value = new JSONObject(payload); } catch (Exception e) { throw new Failure(status, "\u670d\u52a1\u5668\u54cd\u5e94\u5f02\u5e38\uff08" + status + "\uff09\uff0c\u8bf7\u5237\u65b0\u6838\u5bf9\u7ed3\u679c"); }
    if (status < 200 || status >= 300) {
      // The server's "error" text is used when present, and a generic message with the status is
      // used otherwise.
      throw new Failure(status, value.optString("error", "\u670d\u52a1\u5668\u5904\u7406\u5931\u8d25\uff08" + status + "\uff09"));
    }
    return value;
  }

  JSONObject request(String path, String method, JSONObject body) throws Exception {
    HttpsURLConnection connection = connection(path, method);
    try {
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The length is counted in UTF-8 bytes, not characters, so it matches what is written.
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
      }
      return response(connection);
    } finally {
      connection.disconnect();
    }
  }

  JSONObject login(String email, String password) throws Exception {
    String account = email.trim().toLowerCase(Locale.ROOT);
    if (pending() && !account.equals(owner())) throw new IOException("\u4e0a\u6b21\u8d26\u53f7\u6709\u5f85\u6838\u5bf9\u63d0\u4ea4\uff0c\u8bf7\u4f7f\u7528 " + owner() + " \u767b\u5f55\u540e\u5148\u6838\u5bf9");
    String photoDraft = store.get("photoDraft");
    // photoDraft holds JSON whose owner field must match the account that is logging in.
    if (!photoDraft.isEmpty() && !account.equals(new JSONObject(photoDraft).optString("owner"))) {
      throw new IOException("\u8bf7\u5148\u4f7f\u7528\u7167\u7247\u6240\u5c5e\u8d26\u53f7\u767b\u5f55\uff0c\u5904\u7406\u5f85\u4e0a\u4f20\u7167\u7247");
    }
    // The cookie is cleared first, so the check below proves that this login response set a new
    // session.
    store.put("cookie", "");
    JSONObject response = request("/api/auth/login", "POST", new JSONObject().put("email", account).put("password", password));
    if (cookie().isEmpty()) throw new IOException("\u767b\u5f55\u54cd\u5e94\u7f3a\u5c11\u4f1a\u8bdd");
    store.put("email", account);
    return response;
  }

  JSONObject portal(String org) throws Exception {
    // An empty org sends no query at all. Otherwise org is URL-encoded, so "a b" is sent as "a+b".
    return request("/api/portal" + (org.isEmpty() ? "" : "?org=" + URLEncoder.encode(org, "UTF-8")), "GET", null);
  }

  JSONObject mutate(String org, String action, JSONObject fields) throws Exception {
    if (pending()) throw new IOException("\u4e0a\u6b21\u63d0\u4ea4\u7ed3\u679c\u5f85\u6838\u5bf9\uff0c\u8bf7\u5148\u5728\u201c\u6211\u7684\u201d\u70b9\u51fb\u6838\u5bf9\u4e0a\u6b21\u63d0\u4ea4");
    // The submission is stored first so it can be checked again if the result is unknown.
    JSONObject body = new JSONObject(fields.toString()).put("orgId", org).put("action", action)
      .put("requestId", UUID.randomUUID().toString());
    store.put("pending", body.toString());
    return retry();
  }

  JSONObject retry() throws Exception {
    JSONObject pending = pendingInfo();
    if (!pending.has("requestId")) throw new IOException("\u6ca1\u6709\u5f85\u6838\u5bf9\u7684\u63d0\u4ea4");
    // Errors other than Failure, such as timeouts, keep the stored submission, so a later retry
    // resends the same requestId.
    try {
      JSONObject current = portal(pending.getString("orgId"));
      // The current revision is fetched first and added only to a copy, so the stored submission
      // never holds an old revision.
      JSONObject done = request("/api/portal", "POST", new JSONObject(pending.toString()).put("revision", current.get("revision")));
      // The submission is cleared only after the server has accepted it.
      store.put("pending", "");
      return done;
    } catch (Failure error) {
      // Client errors other than 401 are final, so the stored submission is dropped.
      if (error.status >= 400 && error.status < 500 && error.status != 401) store.put("pending", "");
      throw error;
    }
  }

  void logout() throws Exception {
    if (pending()) throw new IOException("\u8bf7\u5148\u6838\u5bf9\u4e0a\u6b21\u63d0\u4ea4\uff0c\u518d\u9000\u51fa\u8d26\u53f7");
    // The local cookie is cleared even when the logout request fails.
    try { request("/api/auth/logout", "POST", new JSONObject()); } finally { store.put("cookie", ""); }
  }

  JSONObject upload(String scope, String target, String kind, File file, String type) throws Exception {
    // Files must be 1 to 8,388,608 bytes long, checked before anything is sent.
    if (file.length() == 0 || file.length() > 8_388_608) throw new IOException("\u7167\u7247\u9700\u5927\u4e8e 0 \u4e14\u4e0d\u8d85\u8fc7 8 MB");
    String boundary = "Courier" + UUID.randomUUID();
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    // Three text parts are written first, then the file part header. The file bytes go between
    // head and tail.
    for (String[] field : new String[][]{{"scope", scope}, {"target", target}, {"kind", kind}}) {
      head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    HttpsURLConnection connection = connection("/api/portal/files", "POST");
    try {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      // The declared length must equal the bytes written: head, then file.length() bytes, then
      // tail.
      connection.setFixedLengthStreamingMode(head.size() + file.length() + tail.length);
      try (OutputStream output = connection.getOutputStream(); InputStream input = new FileInputStream(file)) {
        head.writeTo(output);
        byte[] chunk = new byte[16384];
        for (int read; (read = input.read(chunk)) != -1; ) output.write(chunk, 0, read);
        output.write(tail);
      }
      JSONObject value = response(connection);
      // A 2xx reply still throws unless ok is true and id is not empty.
      if (!value.optBoolean("ok") || value.optString("id").isEmpty()) throw new IOException("\u4e0a\u4f20\u7ed3\u679c\u5f85\u6838\u5bf9\uff0c\u8bf7\u5237\u65b0\u7167\u7247\u5217\u8868");
      return value;
    } finally {
      connection.disconnect();
    }
  }

  File download(String itemId, File destination) throws Exception {
    HttpsURLConnection connection = connection("/api/portal/files?id=" + URLEncoder.encode(itemId, "UTF-8"), "GET");
    try {
      // This path does not use response(), so any Set-Cookie header here is not saved. Only 200
      // counts as success.
      int status = connection.getResponseCode();
      if (status != 200) {
        if (status == 401) store.put("cookie", "");
        throw new Failure(status, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25\uff08" + status + "\uff09");
      }
      try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(destination)) {
        byte[] chunk = new byte[16384];
        int size = 0;
        for (int read; (read = input.read(chunk)) != -1; ) {
          size += read;
          // Bytes are counted across all chunks. Passing 10 MiB throws, and the catch below
          // deletes the partial file.
          if (size > 10 * 1024 * 1024) throw new IOException("\u6587\u4ef6\u8fc7\u5927");
          output.write(chunk, 0, read);
        }
      }
      return destination;
    } catch (Exception error) {
      // A failed or partial download leaves no file behind.
      destination.delete();
      throw error;
    } finally {
      connection.disconnect();
    }
  }

  /** An HTTP error carrying the response status. */
  static class Failure extends IOException {
    /**
     * retry() reads this status to decide whether to drop the pending submission.
     */
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }
}
