/*
 * Robolectric tests of the AndroidAccount bridge. Both service hosts are served over HTTPS by one
 * AccountService dispatcher that accepts token-7 for user 7. Each call goes through the bridge the
 * way the page sends it, then waits for the resolve or reject script pushed into the main WebView.
 * The tests check that allowed calls return the service's status and body, that calls off the
 * allowed list or with malformed credentials are rejected before any request, and how non-JSON and
 * unauthorized answers come back.
 */
package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.AccountService;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AccountService service;
    private MockWebServer server;
    private MainActivity activity;
    private WebView web;
    private int calls;

    @Before
    public void setUp() throws Exception {
        // Both hosts share this one dispatcher, so its request counter covers every call.
        service = new AccountService("token-7", "7");
        Map<String, Dispatcher> hosts = new HashMap<>();
        hosts.put("hub.service.example", service);
        hosts.put("token.service.example", service);
        server = Https.serve(443, hosts);
        activity = launch().get();
        web = mainWebView(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** AndroidAccount.request as the page sends it; returns the resolve or reject script. */
    private String request(String service, String method, String path, Object data, String token, String userId) throws Exception {
        // Numbered ids let each call wait only for the script carrying its own id, for example
        // ("call-2",.
        String id = "call-" + ++calls;
        JSONObject message = new JSONObject().put("id", id).put("service", service).put("method", method)
                .put("path", path).put("token", token).put("userId", userId);
        if (data != null) message.put("data", data);
        call(activity, "AndroidAccount", "request", message.toString());
        return awaitScript(web, "(\"" + id + "\",");
    }

    private static JSONObject resolved(String script) throws Exception {
        assertTrue(script, script.contains("__nativeAccount__.resolve("));
        // Takes the JSON between the first ",{" and the last ")". For example,
        // resolve("call-1",{"status":200}) gives {"status":200}.
        return new JSONObject(script.substring(script.indexOf(",{") + 1, script.lastIndexOf(')')));
    }

    @Test
    public void allowedCallsResolveWithTheServiceAnswerAndKeepWhatTheyWrote() throws Exception {
        JSONObject reply = resolved(request("hub", "PATCH", "/c/user/me", new JSONObject().put("nickName", "小龙"), "token-7", "7"));
        assertEquals(200, reply.getInt("status"));
        JSONObject me = resolved(request("hub", "GET", "/c/user/me", null, "token-7", "7"));
        assertEquals("小龙", me.getJSONObject("body").getJSONObject("data").getString("nickName"));
        JSONObject credits = resolved(request("token", "GET", "/api/user/credits/summary?range=all", null, "token-7", "7"));
        assertEquals(350, credits.getJSONObject("body").getJSONObject("data").getInt("balance"));
    }

    @Test
    public void offListCallsAndBadCredentialsRejectWithoutARequest() throws Exception {
        // Each row differs from an allowed call in one way: an off-list path, method or fragment,
        // a user id with a leading zero, or a token containing a newline.
        String[][] refused = {
                {"hub", "GET", "/c/admin/users", "token-7", "7"},
                {"hub", "DELETE", "/c/plan/list", "token-7", "7"},
                {"token", "POST", "/api/user/credits/summary", "token-7", "7"},
                {"hub", "GET", "/c/user/me#x", "token-7", "7"},
                {"hub", "GET", "/c/user/me", "token-7", "07"},
                {"hub", "GET", "/c/user/me", "token\n-7", "7"},
        };
        for (String[] call : refused) {
            String script = request(call[0], call[1], call[2], null, call[3], call[4]);
            assertTrue(script, script.contains("reject(") && script.contains("账号接口请求参数无效"));
        }
        // The dispatcher saw no request at all, so every rejection happens before anything is
        // sent.
        assertEquals(0, service.requests.get());
    }

    @Test
    public void nonJsonBodiesComeBackAsTextAndUnauthorizedStillResolves() throws Exception {
        service.answerNext(new MockResponse().setResponseCode(502).setBody("Bad Gateway"));
        JSONObject text = resolved(request("hub", "GET", "/c/plan/list", null, "token-7", "7"));
        assertEquals(502, text.getInt("status"));
        assertEquals("Bad Gateway", text.getString("body"));
        // A wrong token still resolves, carrying the service's 401 status, rather than rejecting.
        JSONObject unauthorized = resolved(request("hub", "GET", "/c/plan/list", null, "other-token", "7"));
        assertEquals(401, unauthorized.getInt("status"));
    }
}
