/*
 * Lets a page loaded from the app's bundled assets call two remote account services over native
 * HTTP, then hands each outcome back by calling a JavaScript object on that page. request parses a
 * JSON message on the bridge thread. It then moves to the WebView's UI thread to check the page
 * origin and validate the fields with allowed, and sends the call asynchronously with OkHttp.
 * Every result or error goes through reply, which posts to the UI thread again and runs resolve or
 * reject keyed by the caller's id.
 */
package com.ralbenix.longmini;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

final class AccountApiBridge {
    /**
     * Limit on response body bytes, checked against the declared length and again while streaming.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    private final WebView webView;
    /**
     * Redirects are not followed, so a 3xx reaches the page as its own status. The 30-second call
     * timeout ends in onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .callTimeout(30, TimeUnit.SECONDS).build();

    AccountApiBridge(WebView webView) { this.webView = webView; }

    // Allowlist of endpoints and methods the page may reach per service.
    static boolean allowed(String service, String path, String method) {
        // Rejects paths holding a fragment, backslash or line break, any of which could change how
        // base plus path is read as a URL. The length cap bounds the work.
        if (path == null || path.length() > 4096 || path.contains("#")
                || path.contains("\\") || path.contains("\r") || path.contains("\n")) {
            return false;
        }
        // Only the part before the first '?' is matched, so any query string may follow a listed
        // path; "/c/plan/list?page=2" matches "/c/plan/list".
        String cleanPath = path.split("\\?", 2)[0];
        if ("token".equals(service)) {
            return "GET".equals(method) && ("/api/user/credits/summary".equals(cleanPath)
                    || "/api/user/credits/transactions".equals(cleanPath)
                    || "/api/user/credits/daily".equals(cleanPath));
        }
        if (!"hub".equals(service)) return false;
        // On hub, /c/user/me accepts GET, PATCH or DELETE, the plan list only GET, and the two
        // phone paths only POST. Any other service name was refused above.
        if ("/c/user/me".equals(cleanPath)) return "GET".equals(method) || "PATCH".equals(method)
                || "DELETE".equals(method);
        if ("/c/plan/list".equals(cleanPath)) return "GET".equals(method);
        return "POST".equals(method) && ("/c/user/phone/code".equals(cleanPath)
                || "/c/user/phone/change".equals(cleanPath));
    }

    @JavascriptInterface
    public void request(String message) {
        // Null or oversized messages are dropped silently, as is any message without a string id,
        // because without an id there is no callback to reject.
        if (message == null || message.length() > 32 * 1024) return;
        final JSONObject json;
        final String id;
        try {
            json = new JSONObject(message);
            id = json.getString("id");
        } catch (Exception ignored) { return; }
        if (id.isEmpty() || id.length() > 100) return;
        // getUrl must be read on the UI thread, so the origin check and everything after it run
        // inside this post.
        webView.post(() -> {
            if (webView.getUrl() == null || !webView.getUrl().startsWith("file:///android_asset/")) return;
            try {
                String service = json.getString("service");
                String path = json.getString("path");
                String method = json.getString("method");
                String token = json.getString("token");
                String userId = json.getString("userId");
                // userId must be 1 to 19 digits with no leading zero, so "42" passes and "042"
                // fails. The token goes into a header, so control characters are refused.
                if (!allowed(service, path, method) || !userId.matches("[1-9][0-9]{0,18}")
                        || token.isEmpty() || token.length() > 8192
                        || token.chars().anyMatch(c -> c < 32 || c == 127)) {
                    reply(id, null, "账号接口请求参数无效"); return;
                }
                String base = "hub".equals(service)
                        ? "https://hub.service.example/prod-api" : "https://token.service.example";
                // The data field is sent as its JSON text and defaults to an empty object. The 16
                // KB limit counts UTF-8 bytes, not characters.
                byte[] requestBytes = (json.has("data") ? json.get("data").toString() : "{}")
                        .getBytes(StandardCharsets.UTF_8);
                if (requestBytes.length > 16 * 1024) {
                    reply(id, null, "账号接口请求内容过大"); return;
                }
                // GET gets no body because OkHttp's method() rejects a body for GET.
                RequestBody body = "GET".equals(method) ? null
                        : RequestBody.create(requestBytes, MediaType.get("application/json; charset=utf-8"));
                Request request = new Request.Builder().url(base + path).method(method, body)
                        .header("Authorization", token).header("New-Api-User", userId)
                        .header("Accept", "application/json").build();
                client.newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) {
                        reply(id, null, "账号接口请求失败或超时，请重试");
                    }
                    @Override public void onResponse(Call call, Response response) {
                        // Closing the response here frees the connection on every path, including
                        // the thrown size errors.
                        try (Response ignored = response) {
                            // contentLength is -1 when unknown, which passes this check and is
                            // then bounded by the read loop.
                            if (response.body() == null || response.body().contentLength() > MAX_RESPONSE_BYTES) {
                                throw new IOException("invalid response size");
                            }
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            try (InputStream input = response.body().byteStream()) {
                                byte[] buffer = new byte[8192]; int size;
                                while ((size = input.read(buffer)) != -1) {
                                    // Checks before writing, so output never exceeds the limit.
                                    // With 100 bytes of room left, an 8192-byte read throws.
                                    if (output.size() + size > MAX_RESPONSE_BYTES) {
                                        throw new IOException("response too large");
                                    }
                                    output.write(buffer, 0, size);
                                }
                            }
                            String raw = output.toString(StandardCharsets.UTF_8.name());
                            Object parsed;
                            try {
                                JSONTokener tokens = new JSONTokener(raw);
                                parsed = tokens.nextValue();
                                // Text after the first value ("Bad Gateway") means it was not JSON.
                                if (tokens.nextClean() != 0) parsed = raw;
                            }
                            catch (Exception notJson) { parsed = raw; }
                            // The page gets the HTTP status and the body as parsed JSON or as the
                            // raw string, so non-2xx responses still resolve.
                            reply(id, new JSONObject().put("status", response.code())
                                    .put("body", parsed), null);
                        } catch (Exception e) {
                            reply(id, null, "账号接口响应无效，请重试");
                        }
                    }
                });
            } catch (Exception e) { reply(id, null, "账号接口请求参数无效"); }
        });
    }

    private void reply(String id, JSONObject result, String error) {
        webView.post(() -> {
            if (webView.getUrl() == null || !webView.getUrl().startsWith("file:///android_asset/")) return;
            // A null error selects resolve with the result, otherwise reject. JSONObject.quote
            // escapes id and error so they stay string literals in the script.
            String method = error == null ? "resolve" : "reject";
            // The check on window.__nativeAccount__ keeps the script from throwing when the page
            // has no handler defined.
            webView.evaluateJavascript("window.__nativeAccount__ && window.__nativeAccount__."
                    + method + "(" + JSONObject.quote(id) + ","
                    + (error == null ? result.toString() : JSONObject.quote(error)) + ")", null);
        });
    }
}
