/*
 * Validates one knowledge download request and its response, then streams the body to a
 * caller-supplied output. A message object supplies the URL, name, key, media kind and expected
 * size. The constructor rejects anything outside a narrow key and URL shape and prepares a single
 * OkHttp call, with a longer read timeout for document files. The caller is expected to execute
 * call, pass the response to checkResponse to get the content type, and then pass its body to
 * copy, which enforces the size limits and reports progress.
 */
package com.ralbenix.longmini;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/** Transport metadata and response validation for one knowledge object download. */
final class KnowledgeDownload {
  private static final String PREFIX = "/p/[^/]+/api/knowledge/";
  private static final String REPORT = "organizer/library/report";
  /**
   * Redirects are disabled so only the validated URL is contacted, and a 3xx reply then fails
   * checkResponse, which accepts only 200.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .build();
  /**
   * newBuilder keeps every CLIENT setting and changes only the read timeout used for document
   * files.
   */
  private static final OkHttpClient DOCUMENT_CLIENT = CLIENT.newBuilder()
    .readTimeout(370, TimeUnit.SECONDS)
    .build();

  /**
   * progress is -1 when the total is unknown, otherwise 0 to 99, so copy never reports 100.
   */
  interface Progress {
    void update(int progress, long done, long total);
  }

  final String key;
  final String name;
  final String kind;
  private final long expected;
  private final boolean document;
  final Call call;

  static KnowledgeDownload fromMessage(JSONObject message) throws JSONException {
    // A missing mediaKind becomes empty, meaning a report or document, and a missing expectedBytes
    // becomes 0, meaning the size is unknown.
    return new KnowledgeDownload(message.getString("url"), message.getString("name"),
      message.getString("key"), message.optString("mediaKind", ""), message.optLong("expectedBytes", 0));
  }

  KnowledgeDownload(String rawUrl, String name, String key, String kind, long expected) {
    // The key must be "knowledge-" followed by hex groups of 8, 4, 4, 4 and 12 digits.
    if (key == null || !key.matches("knowledge-[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
      || expected < 0 || !("".equals(kind) || "image".equals(kind) || "video".equals(kind))) {
      throw new IllegalArgumentException();
    }
    HttpUrl url = HttpUrl.get(rawUrl);
    String account = url.queryParameter("expectedAccountUuid");
    String path = url.encodedPath();
    boolean report = path.matches(PREFIX + REPORT);
    document = path.matches(PREFIX + "documents/[A-Za-z0-9_-]+/file");
    // The URL must be HTTPS to one fixed host on port 16667, with no user info or fragment,
    // exactly one expectedAccountUuid of 1 to 128 URL-safe characters, and download=1. The path
    // must be a document file, or a media file when kind is set, or the report path when kind is
    // empty.
    if (!url.isHttps() || !"files.app.example".equals(url.host()) || url.port() != 16667
      || !url.username().isEmpty() || !url.password().isEmpty() || url.fragment() != null
      || account == null || !account.matches("[A-Za-z0-9_-]{1,128}")
      || url.queryParameterValues("expectedAccountUuid").size() != 1
      || !"1".equals(url.queryParameter("download"))
      || (!document && (kind.isEmpty()
        ? !report
        : !path.matches(PREFIX + "media/[A-Za-z0-9_-]+/file")))) {
      throw new IllegalArgumentException();
    }
    this.key = key;
    this.name = name;
    this.kind = kind;
    this.expected = expected;
    // An identity encoding means Content-Length counts the same raw bytes that copy reads and
    // compares against expected.
    call = (document ? DOCUMENT_CLIENT : CLIENT).newCall(new Request.Builder().url(url)
      .header("X-Expected-Account-Uuid", account)
      .header("Accept-Encoding", "identity").build());
  }

  String checkResponse(Response response) throws IOException {
    ResponseBody body = response.body();
    // A contentLength of -1 means unknown and passes, so only a known mismatch fails: expected 500
    // with length 480 throws.
    if (response.code() != 200 || body == null || body.contentLength() == 0
      || (expected > 0 && body.contentLength() > 0 && expected != body.contentLength())) {
      throw new IOException("原件获取失败或大小已变化");
    }
    if (document) {
      // A missing header becomes "", and that fails the check below.
      String disposition = response.header("Content-Disposition", "").split(";", 2)[0]
        .trim();
      if (!"attachment".equalsIgnoreCase(disposition)
        && !"inline".equalsIgnoreCase(disposition)) {
        throw new IOException("未收到文档原件");
      }
    }
    // Parameters are dropped, so "text/markdown; charset=utf-8" becomes "text/markdown".
    String type = body.contentType() == null ? "application/octet-stream"
      : body.contentType().type() + "/" + body.contentType().subtype();
    // The report path requires markdown, and kind "video" requires a type starting with "video/".
    if ((call.request().url().encodedPath().endsWith("/" + REPORT)
      && !"text/markdown".equals(type))
      || (!kind.isEmpty() && !type.startsWith(kind + "/"))) {
      throw new IOException("文件类型不匹配");
    }
    return type;
  }

  void copy(ResponseBody body, OutputStream out, Progress progress) throws IOException {
    // total uses expected first, then a known content length, else 0 for unknown.
    long total = expected > 0 ? expected : Math.max(0, body.contentLength());
    long done = 0;
    long last = 0;
    int len;
    byte[] buffer = new byte[64 * 1024];
    InputStream input = body.byteStream();
    while ((len = input.read(buffer)) != -1) {
      done += len;
      // The count is checked before writing, so bytes past total never reach out.
      if (call.isCanceled() || (total > 0 && done > total)) {
        throw new IOException("传输已中断");
      }
      out.write(buffer, 0, len);
      long now = System.nanoTime();
      // Report progress at most every 200 ms, plus once when the total is reached.
      if (last == 0 || now - last >= 200_000_000L || done == total) {
        last = now;
        // With 512 of 1024 bytes done this reports 50, and the value is capped at 99.
        progress.update(total == 0 ? -1 : (int) Math.min(99, done * 100.0 / total), done, total);
      }
    }
    // An empty body fails even when the total is unknown.
    if (call.isCanceled() || done == 0 || (total > 0 && done != total)) {
      throw new IOException("原件不完整");
    }
  }
}
