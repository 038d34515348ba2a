/*
 * Stand-in for the sign-in service: the Logto authorization server (auth.app.example) and the
 * platform that turns its token into a session and serves the profile (token.app.example). It
 * issues an authorization code for an authorization URI as the login page would after the user
 * signs in, checks the PKCE verifier, client and redirect at /oidc/token, exchanges only tokens it
 * issued, and serves the profile only to the session's token and user id.
 */
package standins;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class SignInService extends Dispatcher {
    private final Map<String, Uri> codes = new ConcurrentHashMap<>();
    private final Map<String, String> logtoTokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger users = new AtomicInteger(100);
    private final String displayName;
    private final String phone;
    private final String group;

    public SignInService(String displayName, String phone, String group) {
        this.displayName = displayName;
        this.phone = phone;
        this.group = group;
    }

    /** The user signed in on the authorization page: a code bound to that request. */
    public String issueCode(Uri authorization) {
        String code = UUID.randomUUID().toString();
        // Codes stay valid until used here, with no expiry, whereas a real authorization server's
        // codes are short-lived.
        codes.put(code, authorization);
        return code;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getPath() == null ? "" : request.getPath();
            if ("POST".equals(request.getMethod()) && path.equals("/oidc/token")) return token(request);
            if ("POST".equals(request.getMethod()) && path.equals("/api/user/login/oidc/device")) return exchange(request);
            if ("GET".equals(request.getMethod()) && path.equals("/api/user/self")) return profile(request);
            return json(404, new JSONObject().put("error", "not_found"));
        } catch (Exception bad) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(bad.getMessage()));
        }
    }

    private MockResponse token(RecordedRequest request) throws Exception {
        Uri form = Uri.parse("http://form/?" + request.getBody().readUtf8());
        Uri authorization = codes.remove(String.valueOf(form.getQueryParameter("code")));
        String verifier = form.getQueryParameter("code_verifier");
        // The challenge is always checked as the S256 form of the verifier; code_challenge_method
        // in the authorization request is never read, whereas a PKCE server follows the method the
        // request named.
        if (!"authorization_code".equals(form.getQueryParameter("grant_type")) || authorization == null
                || verifier == null
                || !authorization.getQueryParameter("client_id").equals(form.getQueryParameter("client_id"))
                || !authorization.getQueryParameter("redirect_uri").equals(form.getQueryParameter("redirect_uri"))
                || !authorization.getQueryParameter("code_challenge").equals(challenge(verifier))) {
            return json(400, new JSONObject().put("error", "invalid_grant"));
        }
        String token = UUID.randomUUID().toString();
        logtoTokens.put(token, authorization.getQueryParameter("client_id"));
        // The reply carries only access_token and token_type, with no expires_in, id_token or
        // scope as a Logto token response carries.
        return json(200, new JSONObject().put("access_token", token).put("token_type", "Bearer"));
    }

    private MockResponse exchange(RecordedRequest request) throws Exception {
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        String client = logtoTokens.remove(body.optString("access_token"));
        if (client == null || !client.equals(body.optString("client_id"))) {
            return json(200, new JSONObject().put("success", false).put("message", "登录凭证无效"));
        }
        String session = UUID.randomUUID().toString();
        int userId = users.incrementAndGet();
        sessions.put(session, userId);
        return json(200, new JSONObject().put("success", true).put("data", new JSONObject()
                .put("access_token", session).put("user_id", userId).put("user_uuid", "uuid-" + userId)));
    }

    private MockResponse profile(RecordedRequest request) throws Exception {
        Integer userId = sessions.get(String.valueOf(request.getHeader("Authorization")));
        if (userId == null || !String.valueOf(userId).equals(request.getHeader("New-Api-User"))) {
            return json(401, new JSONObject().put("success", false).put("message", "unauthorized"));
        }
        return json(200, new JSONObject().put("success", true).put("data", new JSONObject()
                .put("display_name", displayName).put("username", "user" + userId).put("phone", phone)
                .put("group", group).put("uuid", "uuid-" + userId)));
    }

    private static String challenge(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
