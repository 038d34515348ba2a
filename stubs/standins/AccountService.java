/*
 * Stand-in for the account services the page reaches through AndroidAccount: the hub
 * (hub.service.example/prod-api) and the token service (token.service.example). It answers the
 * allow-listed paths from what it receives for one user (token and user id): the profile, which a
 * PATCH changes and a DELETE removes, the plan list, phone codes it issues and checks, and credits
 * computed from its transactions. A missing or wrong Authorization or New-Api-User gets 401.
 */
package standins;

import android.net.Uri;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountService extends Dispatcher {
    private final String token;
    private final String userId;
    private JSONObject profile;
    private final JSONArray transactions = new JSONArray();
    private String phoneCode;
    public final AtomicInteger requests = new AtomicInteger();
    private volatile MockResponse next;

    public AccountService(String token, String userId) throws Exception {
        this.token = token;
        this.userId = userId;
        profile = new JSONObject().put("userId", Long.parseLong(userId)).put("nickName", "用户" + userId).put("phone", "");
        transactions.put(new JSONObject().put("day", "2026-12-01").put("amount", 500))
                .put(new JSONObject().put("day", "2026-12-01").put("amount", -120))
                .put(new JSONObject().put("day", "2026-12-02").put("amount", -30));
    }

    /** The next request gets this answer, as a failing service would give. */
    public void answerNext(MockResponse response) {
        next = response;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        requests.incrementAndGet();
        MockResponse given = next;
        next = null;
        if (given != null) return given;
        if (!token.equals(request.getHeader("Authorization")) || !userId.equals(request.getHeader("New-Api-User"))) {
            return json(401, "{\"code\":401,\"msg\":\"unauthorized\"}");
        }
        try {
            Uri url = Uri.parse("https://" + request.getHeader("Host") + request.getPath());
            String host = url.getHost();
            String path = url.getPath();
            String method = request.getMethod();
            String body = request.getBody().readUtf8();
            if ("hub.service.example".equals(host)) return hub(method, path, body);
            if ("token.service.example".equals(host) && "GET".equals(method)) return credits(path, url);
            return json(404, "{\"code\":404}");
        } catch (Exception bad) {
            return json(400, "{\"code\":400,\"msg\":\"bad request\"}");
        }
    }

    private MockResponse hub(String method, String path, String body) throws Exception {
        switch (method + " " + path) {
            case "GET /prod-api/c/user/me":
                return profile == null ? json(404, "{\"code\":404,\"msg\":\"no user\"}") : ok("data", profile);
            case "PATCH /prod-api/c/user/me": {
                JSONObject changes = new JSONObject(body);
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("userId") && !key.equals("phone")) profile.put(key, changes.get(key));
                }
                return ok("data", profile);
            }
            case "DELETE /prod-api/c/user/me":
                profile = null;
                return ok("data", JSONObject.NULL);
            case "GET /prod-api/c/plan/list":
                return ok("rows", new JSONArray().put(new JSONObject().put("planId", 1).put("name", "基础版"))
                        .put(new JSONObject().put("planId", 2).put("name", "专业版")));
            case "POST /prod-api/c/user/phone/code":
                new JSONObject(body).getString("phone");
                phoneCode = String.valueOf(100000 + requests.get() * 7919 % 900000);
                return ok("data", JSONObject.NULL);
            case "POST /prod-api/c/user/phone/change": {
                JSONObject change = new JSONObject(body);
                if (phoneCode == null || !phoneCode.equals(change.optString("code"))) {
                    return json(200, "{\"code\":400,\"msg\":\"验证码错误\"}");
                }
                profile.put("phone", change.getString("phone"));
                phoneCode = null;
                return ok("data", profile);
            }
            default:
                return json(404, "{\"code\":404}");
        }
    }

    private MockResponse credits(String path, Uri url) throws Exception {
        if (path.equals("/api/user/credits/transactions")) {
            return json(200, new JSONObject().put("success", true).put("data", transactions).toString());
        }
        long balance = 0;
        JSONObject daily = new JSONObject();
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject item = transactions.getJSONObject(i);
            balance += item.getLong("amount");
            daily.put(item.getString("day"), daily.optLong(item.getString("day")) + item.getLong("amount"));
        }
        if (path.equals("/api/user/credits/summary")) {
            return json(200, new JSONObject().put("success", true).put("data", new JSONObject().put("balance", balance)).toString());
        }
        if (path.equals("/api/user/credits/daily")) {
            return json(200, new JSONObject().put("success", true).put("data", daily).toString());
        }
        return json(404, "{\"success\":false}");
    }

    private static MockResponse ok(String key, Object value) throws Exception {
        return json(200, new JSONObject().put("code", 200).put(key, value).toString());
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }
}
