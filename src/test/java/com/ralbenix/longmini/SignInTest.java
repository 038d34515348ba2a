/*
 * Tests sign-in through a separate auth WebView against a local HTTPS server on port 443, where
 * one SignInService answers both the auth and token hosts. signIn calls the AndroidAuth bridge and
 * reads the URL the new top WebView loaded. redirect then navigates that WebView to the app's
 * callback URI and expects the navigation to be intercepted and the auth page removed. The
 * credential or the error reaches the main WebView as a __nativeAuth__ resolve or reject script.
 */
package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.SignInService;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final SignInService service = new SignInService("小龙", "13800000000", "vip");
    private MockWebServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Map<String, Dispatcher> hosts = new HashMap<>();
        hosts.put("auth.app.example", service);
        hosts.put("token.app.example", service);
        server = Https.serve(443, hosts);
        activity = launch().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** AndroidAuth.signIn() opens the auth page; returns the authorization URI it loaded. */
    private Uri signIn() {
        call(activity, "AndroidAuth", "signIn");
        WebView page = topWebView(activity);
        // A distinct top WebView means the auth page was opened over the main one.
        assertNotSame(mainWebView(activity), page);
        return Uri.parse(shadowOf(page).getLastLoadedUrl());
    }

    private void redirect(String query) {
        // navigate must return true, meaning the callback URL is intercepted rather than loaded.
        assertTrue(navigate(topWebView(activity), LogtoAuth.REDIRECT_URI + "?" + query, false));
        assertSame(mainWebView(activity), topWebView(activity));
    }

    @Test
    public void signsInThroughTheAuthPageAndResolvesTheCredential() throws Exception {
        Uri authorization = signIn();
        // Clearing the query leaves only the authorization endpoint to compare.
        assertEquals("https://auth.app.example/oidc/auth", authorization.buildUpon().clearQuery().build().toString());
        assertEquals("io.example.app://callback", authorization.getQueryParameter("redirect_uri"));
        // S256 is the PKCE code challenge method.
        assertEquals("S256", authorization.getQueryParameter("code_challenge_method"));
        assertEquals("consent", authorization.getQueryParameter("prompt"));
        assertNotNull(authorization.getQueryParameter("client_id"));
        // The service issues a code for this authorization, and echoing its state lets the
        // exchange complete.
        redirect("code=" + service.issueCode(authorization) + "&state=" + authorization.getQueryParameter("state"));

        String script = awaitScript(mainWebView(activity), "__nativeAuth__.resolve(");
        // Skips the 8 characters of "resolve(" and stops at the last closing parenthesis, leaving
        // the credential JSON.
        JSONObject credential = new JSONObject(script.substring(script.indexOf("resolve(") + 8, script.lastIndexOf(')')));
        assertEquals(101, credential.getInt("userId"));
        assertFalse(credential.getString("accessToken").isEmpty());
        assertEquals("小龙", credential.getString("nickname"));
        assertEquals("vip", credential.getString("group"));
    }

    @Test
    public void wrongStateAndErrorCallbacksReject() {
        Uri authorization = signIn();
        // A forged state must give reject and never resolve, even though the code is valid.
        redirect("code=" + service.issueCode(authorization) + "&state=forged");
        assertNotNull(lastScript(mainWebView(activity), "__nativeAuth__.reject("));
        assertNull(lastScript(mainWebView(activity), "__nativeAuth__.resolve("));

        signIn();
        redirect("error=access_denied&error_description=denied");
        // The error_description text reaches the reject script.
        assertTrue(lastScript(mainWebView(activity), "__nativeAuth__.reject(").contains("\"denied\""));
    }

    @Test
    public void signOutForcesLoginOnTheNextSignInOnly() {
        call(activity, "AndroidAuth", "signOut");
        // After signOut the first sign-in asks for login, and the next one falls back to consent.
        assertEquals("login", signIn().getQueryParameter("prompt"));
        assertEquals("consent", signIn().getQueryParameter("prompt"));
    }
}
