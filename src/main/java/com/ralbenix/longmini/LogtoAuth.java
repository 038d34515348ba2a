/*
 * Runs an authorization-code sign-in with PKCE as a public client, then turns the provider's
 * access token into a platform session credential. buildAuthorizationUri stores a fresh verifier
 * and state on this instance. The same instance must later answer isStateValid and completeSignIn,
 * and building again replaces both values. completeSignIn posts the code and verifier to the token
 * endpoint, posts the returned access token to the platform exchange endpoint, and last fills in
 * profile fields if it can. A one-shot flag in shared preferences makes the next built URI ask for
 * a fresh login.
 */
package com.ralbenix.longmini;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Logto 登录，无第三方依赖。
 *
 * 授权码 + PKCE 公开客户端流程，不需要 client_secret。
 *   1. buildAuthorizationUri() → 系统浏览器打开登录页；
 *   2. 用户登录并同意授权后，回调 REDIRECT_URI?code=...；
 *   3. completeSignIn(code) 用 code+PKCE verifier 换取令牌，再兑换成平台会话。
 */
public final class LogtoAuth {

  private static final String TAG = "LogtoAuth";
  private static final String PLATFORM_BASE = "https://token.app.example";
  private static final String EXCHANGE_PATH = "/api/user/login/oidc/device";
  private static final String PROFILE_PATH = "/api/user/self";
  private static final String ENDPOINT = "https://auth.app.example";
  private static final String APP_ID = "YOUR_LOGTO_APP_ID";
  static final String CALLBACK_SCHEME = "io.example.app";
  static final String REDIRECT_URI = CALLBACK_SCHEME + "://callback";
  private static final String SCOPES = "openid profile email phone offline_access";
  private static final int TIMEOUT_MS = 20000;
  private static final String PREFS_NAME = "logto_auth";
  private static final String KEY_FORCE_REAUTH = "force_reauth_on_next_sign_in";

  // 登录成功后返回的凭证 + 基础用户信息（资料部分尽力获取）。
  public static final class Credential {
    /**
     * Comes from the platform exchange response, not from the provider's token endpoint.
     */
    public final String accessToken;
    /**
     * Set to -1 when the exchange response carries no user_id.
     */
    public final int userId;
    /**
     * Starts as the exchange response's user_uuid and is replaced by the profile's uuid when that
     * is non-empty. The other profile fields stay empty if the profile fetch fails.
     */
    public String userUuid = "";
    public String nickname = "";
    public String phone = "";
    public String group = "";

    Credential(String accessToken, int userId, String userUuid) {
      this.accessToken = accessToken;
      this.userId = userId;
      this.userUuid = userUuid != null ? userUuid : "";
    }
  }

  /**
   * Both are set only by buildAuthorizationUri and stay null until it runs on this instance.
   */
  private String codeVerifier;
  private String state;

  // ── 登出后「强制重新登录」标记 ──

  /**
   * 标记：下一次拉起登录时强制重新输入凭证（prompt=login）。
   * 下一次 buildAuthorizationUri() 后自清。
   */
  public static void requireReauthOnNextSignIn(Context ctx) {
    // Saved asynchronously with apply; the next buildAuthorizationUri reads and clears it.
    ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_FORCE_REAUTH, true).apply();
  }

  /** 若有标记，返回 true 并清除（一次性，用完即抹）。 */
  private static boolean consumeReauthFlag(Context ctx) {
    SharedPreferences sp =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    boolean need = sp.getBoolean(KEY_FORCE_REAUTH, false);
    // Removing the key limits the flag to one sign-in, so a later build goes back to the consent
    // prompt.
    if (need) sp.edit().remove(KEY_FORCE_REAUTH).apply();
    return need;
  }

  /**
   * 生成 PKCE pair + 授权码 URL。每次重新生成 verifier 与 state，回调时再校验 state。
   * 若调用方曾 requireReauthOnNextSignIn，prompt 自动改为 login 以强制重输凭证。
   */
  public Uri buildAuthorizationUri(Context ctx) {
    // 32 random bytes give a 43-character base64url string, which fits the 43 to 128 characters
    // PKCE allows for a verifier.
    codeVerifier = randomUrlSafe();
    state = randomUrlSafe();
    // Uses the consent prompt unless the reauth flag was set since the last build.
    String prompt = consumeReauthFlag(ctx) ? "login" : "consent";
    return Uri.parse(ENDPOINT + "/oidc/auth").buildUpon()
        .appendQueryParameter("client_id", APP_ID)
        .appendQueryParameter("redirect_uri", REDIRECT_URI)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("scope", SCOPES)
        .appendQueryParameter("state", state)
        .appendQueryParameter("code_challenge", challengeOf(codeVerifier))
        .appendQueryParameter("code_challenge_method", "S256")
        .appendQueryParameter("prompt", prompt)
        .build();
  }

  /** 校验回调 state，防 CSRF。 */
  public boolean isStateValid(String returnedState) {
    // Returns false before any build on this instance, and for a null returned state, because
    // equals on a non-null string rejects null.
    return state != null && state.equals(returnedState);
  }

  /**
   * 授权码 → Logto 令牌 → 平台会话。返回可持久化的凭证。
   * 含网络请求，必须在后台线程调用。
   */
  public Credential completeSignIn(String authorizationCode) throws Exception {
    // Null means buildAuthorizationUri never ran on this instance, for example when the callback
    // reaches a new object. Without it the token request cannot carry the verifier that matches
    // the challenge.
    if (codeVerifier == null) {
      throw new IllegalStateException("本次登录的校验信息已丢失，请重新登录");
    }
    String accessToken = exchangeLogtoToken(authorizationCode);
    Credential credential = exchangePlatformCredential(accessToken);
    // enrich swallows its own errors, so a credential is returned whenever both exchanges succeed.
    enrich(credential);
    return credential;
  }

  /** 公开客户端：PKCE，无密钥。仅换取平台兑换所需的 access token。 */
  private String exchangeLogtoToken(String authorizationCode) throws Exception {
    // Each value is percent-encoded with Uri.encode so the form body parses. The verifier must be
    // the one whose challenge went into the authorization URI.
    String body =
        "grant_type=authorization_code"
            + "&code=" + Uri.encode(authorizationCode)
            + "&redirect_uri=" + Uri.encode(REDIRECT_URI)
            + "&client_id=" + Uri.encode(APP_ID)
            + "&code_verifier=" + Uri.encode(codeVerifier);
    String response = post(ENDPOINT + "/oidc/token", "application/x-www-form-urlencoded", body, null, null);
    // Only access_token is read from the token response; an empty or absent value ends the sign-in
    // with an error.
    String token = new JSONObject(response).optString("access_token", "");
    if (token.isEmpty()) {
      throw new IllegalStateException("未获取到登录凭证，请重新登录");
    }
    return token;
  }

  /** Logto access token → 平台会话。 */
  private Credential exchangePlatformCredential(String accessToken) throws Exception {
    JSONObject payload = new JSONObject();
    payload.put("access_token", accessToken);
    payload.put("client_id", APP_ID);
    // Sends plain JSON with the provider token and client id, and no Authorization header.
    String response = post(PLATFORM_BASE + EXCHANGE_PATH, "application/json", payload.toString(), null, null);
    JSONObject parsed = new JSONObject(response);
    // A response that parses but lacks success=true throws with the server's message, or with a
    // default text when none is given.
    if (!parsed.optBoolean("success", false)) {
      throw new IllegalStateException(parsed.optString("message", "登录失败"));
    }
    JSONObject data = parsed.optJSONObject("data");
    if (data == null || data.optString("access_token", "").isEmpty()) {
      throw new IllegalStateException("登录响应缺少凭证");
    }
    return new Credential(
        data.optString("access_token"),
        data.optInt("user_id", -1),
        data.optString("user_uuid", ""));
  }

  /**
   * best-effort：拉取基础资料。失败只记日志，不影响主流程。
   */
  private void enrich(Credential credential) {
    try {
      // Sends the platform token as the Authorization value as given, and the numeric user id as
      // text in the user header (userId 42 sends "42").
      String response =
          get(PLATFORM_BASE + PROFILE_PATH, credential.accessToken, String.valueOf(credential.userId));
      JSONObject parsed = new JSONObject(response);
      if (!parsed.optBoolean("success", false)) {
        return;
      }
      JSONObject data = parsed.optJSONObject("data");
      if (data == null) {
        return;
      }
      String display = data.optString("display_name", "");
      // Uses display_name when present and falls back to username when it is empty or absent.
      credential.nickname = display.isEmpty() ? data.optString("username", "") : display;
      credential.phone = data.optString("phone", "");
      credential.group = data.optString("group", "");
      String uuid = data.optString("uuid", "");
      if (!uuid.isEmpty()) {
        credential.userUuid = uuid;
      }
    } catch (Exception e) {
      // Any failure here, network or JSON, is only logged, so sign-in still completes with the
      // basic fields.
      Log.w(TAG, "拉取用户资料失败，继续使用基础凭证: " + e.getMessage());
    }
  }

  /**
   * bearer and uid are optional headers, added only when non-null. The connection is disconnected
   * in finally, including when writing or reading throws.
   */
  private String post(String urlString, String contentType, String body, String bearer, String uid)
      throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
    try {
      connection.setRequestMethod("POST");
      // Must be set before getOutputStream so the POST body can be written.
      connection.setDoOutput(true);
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestProperty("Content-Type", contentType);
      if (bearer != null) {
        connection.setRequestProperty("Authorization", bearer);
      }
      if (uid != null) {
        connection.setRequestProperty("New-Api-User", uid);
      }
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(body.getBytes(StandardCharsets.UTF_8));
      }
      return readBody(connection);
    } finally {
      connection.disconnect();
    }
  }

  private String get(String urlString, String bearer, String uid) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
    try {
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      if (bearer != null) {
        connection.setRequestProperty("Authorization", bearer);
      }
      if (uid != null) {
        connection.setRequestProperty("New-Api-User", uid);
      }
      return readBody(connection);
    } finally {
      connection.disconnect();
    }
  }

  private String readBody(HttpURLConnection connection) throws Exception {
    // getResponseCode sends the request and waits for the status, bounded by the read timeout.
    int status = connection.getResponseCode();
    // Codes 200 to 399 are read from the input stream; other codes are read from the error stream
    // so the server's error body can go into the exception.
    InputStream stream =
        (status >= 200 && status < 400) ? connection.getInputStream() : connection.getErrorStream();
    if (stream == null) {
      throw new IllegalStateException("HTTP " + status + "，无响应内容");
    }
    StringBuilder sb = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      // readLine strips line breaks, so a multi-line body is joined into one line, which JSON
      // parses the same way.
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    }
    // The body is read first so the exception text includes it, as "HTTP 401: " followed by the
    // body.
    if (status < 200 || status >= 400) {
      throw new IllegalStateException("HTTP " + status + ": " + sb);
    }
    return sb.toString();
  }

  private static String randomUrlSafe() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return base64Url(bytes);
  }

  private static String challengeOf(String verifier) {
    try {
      // US-ASCII covers every base64url character the verifier can contain.
      return base64Url(MessageDigest.getInstance("SHA-256")
          .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new IllegalStateException("设备不支持 SHA-256", e);
    }
  }

  private static String base64Url(byte[] bytes) {
    // URL_SAFE swaps + and / for - and _, NO_PADDING drops trailing =, and NO_WRAP keeps the
    // result on one line. The string can then go straight into query parameters and form bodies.
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
