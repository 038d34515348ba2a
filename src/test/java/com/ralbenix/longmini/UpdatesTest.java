/*
 * Drives the app's update bridge under Robolectric the way a page would. Each request is posted as
 * JSON to the "__longworkUpdate" web message listener, and the reply with the same id is awaited.
 * setUp makes the installed package report the certificate from the test signer store and serves
 * one temporary folder over HTTPS for both update hosts. The APK files and signed H5 manifests the
 * tests write are then fetched from there. APK installs are finished by completing the shadow
 * DownloadManager request and sending the installer result by hand. H5 switches are checked by
 * starting a fresh activity after newProcess clears H5BundleManager's statics. The request
 * counter, the current activity and the static NativeUpdateManager.LEASE are shared by all
 * helpers.
 */
package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standins.FileServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The package written into the download's destination. Its SHA-256 and byte length are what
     * fetch, pending and applyPrepared receive when the digest is meant to match.
     */
    private static final File APK = new File("target/update/update.apk");
    /**
     * The root FileServer serves, so a file written here under h5/ is reachable at the same path
     * on updates.example and file.updates.example.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer server;
    /**
     * Private key of the certificate the installed package is made to report, so envelopes signed
     * with it verify; the refusal test signs with a freshly generated key instead.
     */
    private PrivateKey signingKey;
    private MainActivity activity;
    /**
     * Raised once for each request id and once for each activity report, so ids and report
     * sequence numbers keep rising through a test.
     */
    private int sequence;

    @Before
    public void setUp() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/update/signer.p12")) { store.load(in, "changeit".toCharArray()); }
        signingKey = (PrivateKey) store.getKey("signer", "changeit".toCharArray());
        Certificate certificate = store.getCertificate("signer");
        // The installed app is signed by the same key as the update.
        Signature signer = new Signature(certificate.getEncoded());
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        SigningInfo installed = new SigningInfo();
        shadowOf(installed).setSignatures(new Signature[]{signer});
        // Writes into the shadow's own package info for the app, so later package lookups return
        // these signatures.
        shadowOf(manager).getInternalMutablePackageInfo("com.ralbenix.longmini").signingInfo = installed;
        // Makes canRequestPackageInstalls() report true, so install permission is not what stops
        // an install here.
        shadowOf(manager).setCanRequestPackageInstalls(true);
        FileServer files = new FileServer(folder.getRoot());
        Map<String, Dispatcher> hosts = new HashMap<>();
        // Both host names share one dispatcher, so the manifest on the update host and the archive
        // URL on the file host come from the same folder.
        hosts.put("updates.example", files);
        hosts.put("file.updates.example", files);
        server = Https.serve(443, hosts);
        // Uses newProcess rather than launch, so each test starts with the H5 statics cleared as
        // well.
        activity = newProcess();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // LEASE is static and outlives the test, so an install that set installing would otherwise
        // carry into the next test; it is reset under the lease's own monitor.
        synchronized (NativeUpdateManager.LEASE) { NativeUpdateManager.LEASE.installing = false; }
    }

    /** A new process: the H5 bundle is chosen again at the next start. */
    private static MainActivity newProcess() throws Exception {
        // Sets the three private statics to false, "" and null. The next launch then picks the H5
        // bundle again, as a restarted process would, even though the JVM and its statics live on.
        for (String name : new String[]{"startupSelected", "processResources", "runningHash"}) {
            java.lang.reflect.Field field = H5BundleManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("startupSelected") ? false : name.equals("runningHash") ? "" : null);
        }
        return launch().get();
    }

    private JSONObject update(String method, Object... args) throws Exception {
        // The request id is the freshly raised counter, for example 3 on the third request. The
        // reply must echo that id, otherwise the assertion below fails.
        JSONObject request = new JSONObject().put("id", ++sequence).put("method", method).put("args", new JSONArray(args));
        List<String> replies = post(activity, "__longworkUpdate", request.toString());
        // Replies arrive asynchronously in the list postMessage returns; only the first reply is
        // read.
        await(() -> !replies.isEmpty());
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals(sequence, reply.getInt("id"));
        return reply;
    }

    private JSONObject value(String method, Object... args) throws Exception {
        JSONObject reply = update(method, args);
        // The whole reply is the failure message, so a refused request shows its error text. On
        // success "value" is itself a JSON string and is parsed again.
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return new JSONObject(reply.getString("value"));
    }

    private void lease() throws Exception {
        // Reports the page as idle, with recovery saved, in the foreground and with handoff
        // frozen. The sessionId is unique to this test instance, and the sequence is taken from
        // the shared counter. The success test sends a fresh report before applyPrepared as well
        // as before the download.
        JSONObject report = new JSONObject().put("schemaVersion", 1).put("sessionId", "page-" + System.identityHashCode(this)).put("sequence", ++sequence)
                .put("busy", false).put("reasons", new JSONArray()).put("recoverySaved", true)
                .put("foreground", true).put("handoffFrozen", true);
        assertTrue(value("setActivity", report.toString()).getBoolean("accepted"));
    }

    private String phaseAfterPolls(String... phases) {
        String[] phase = new String[1];
        // Each check advances the main looper by one second, so polls the app has posted with a
        // delay run before status is read.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Checked exceptions are rethrown as AssertionError so a failing status request fails
            // the test instead of being retried.
            try { phase[0] = value("status").getString("phase"); } catch (Exception e) { throw new AssertionError(e); }
            return java.util.Arrays.asList(phases).contains(phase[0]);
        });
        return phase[0];
    }

    private static String sha256(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits (byte 10 gives "0a"), so the result is
        // always 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** fetch, then the system's download writes the APK and completes; returns the phase it ends in. */
    private String download(String sha) throws Exception {
        assertTrue(update("fetch", "https://updates.example/app/LongWork-1.6.0.apk", "1.6.0", sha).getBoolean("ok"));
        assertEquals("downloading", value("status").getString("phase"));
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = null;
        // Starts at id 0 and moves on while the request is missing or already successful. A second
        // download in the same test thus skips the finished earlier one; in the refusal test the
        // first download stays at id 0 and the second is taken from id 1.
        for (long id = 0; request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL; id++) {
            request = shadowOf(manager).getRequest(id);
        }
        // The shadow only records the request, so the test writes the package bytes to the
        // destination the app chose.
        Files.copy(APK.toPath(), new File(shadowOf(request).getDestination().getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Marked successful only after the copy, so the app reads the complete file when it sees
        // the completion.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return phaseAfterPolls("ready", "failed");
    }

    @Test
    public void nativeUpdateDownloadsVerifiesInstallsAndSucceeds() throws Exception {
        lease();
        String sha = sha256(Files.readAllBytes(APK.toPath()));
        assertEquals("ready", download(sha));
        String path = value("status").getString("path");
        // pending, given the same version, digest and length as the download, answers with the
        // path of the prepared file as a plain string value.
        assertEquals(path, update("pending", "1.6.0", sha, String.valueOf(APK.length())).getString("value"));

        lease();
        JSONObject applied = value("applyPrepared", path, false, "1.6.0", sha);
        assertTrue(applied.toString(), applied.getBoolean("accepted"));
        // The committed session is handed to the system; its result arrives before the next poll.
        await(() -> "installing".equals(NativeUpdateManager.prefs(activity).getString("phase", "")));
        int session = NativeUpdateManager.prefs(activity).getInt("sessionId", -1);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Checks that applyPrepared opened a real installer session under the id saved in
        // preferences.
        assertNotNull(installer.getSessionInfo(session));
        // The system's result for the committed session, sent through the app's own PendingIntent.
        android.app.PendingIntent result = android.app.PendingIntent.getBroadcast(activity, session,
                new android.content.Intent(activity, UpdateInstallReceiver.class).setAction("com.ralbenix.longmini.UPDATE_RESULT"),
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns only a PendingIntent the app already made with this session id as
        // request code and with this action and component; otherwise it is null and send throws.
        // The test therefore also checks how the app registered for the result.
        result.send(activity, 0, new android.content.Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("succeeded", phaseAfterPolls("succeeded", "failed"));
        assertFalse(NativeUpdateManager.workAllowed());
    }

    @Test
    public void nativeUpdateRefusesBadSourcesDigestsAndUnsafeInstalls() throws Exception {
        // No activity report is sent before these fetches; the refusals are read from the status
        // message. A host outside the two served ones is refused as an untrusted source.
        update("fetch", "https://elsewhere.example/LongWork.apk", "1.6.0", sha256(new byte[1]));
        assertEquals("更新来源不受信任", value("status").getString("message"));
        // "1.6" is refused as an invalid version, while "1.6.0" passes elsewhere.
        update("fetch", "https://updates.example/LongWork.apk", "1.6", sha256(new byte[1]));
        assertEquals("更新版本无效", value("status").getString("message"));
        // The digest of one zero byte cannot match the package, so the completed download ends in
        // failed with the digest-check message.
        assertEquals("failed", download(sha256(new byte[1])));
        assertEquals("安装包摘要校验失败", value("status").getString("message"));

        String sha = sha256(Files.readAllBytes(APK.toPath()));
        assertEquals("ready", download(sha));
        String path = value("status").getString("path");
        lease();
        // With true as the second argument, applyPrepared answers deferred even right after a
        // lease.
        assertEquals("deferred", value("applyPrepared", path, true, "1.6.0", sha).getString("phase"));
        NativeUpdateManager.LEASE.invalidate();
        // After the lease is invalidated, false is deferred too, and the status below stays ready,
        // so the prepared download is kept for a later try.
        assertEquals("deferred", value("applyPrepared", path, false, "1.6.0", sha).getString("phase"));
        assertEquals("ready", value("status").getString("phase"));
    }

    private String envelope(String version, PrivateKey key) throws Exception {
        // The archive holds two files with Base64 content. index.html has an empty head, so the
        // base element later found in the started page was inserted by the app.
        JSONObject archive = new JSONObject().put("schemaVersion", 1).put("files", new JSONArray()
                .put(new JSONObject().put("path", "index.html").put("contentBase64", base64("<html><head></head><body>" + version + "</body></html>")))
                .put(new JSONObject().put("path", "js/app.js").put("contentBase64", base64("var v='" + version + "';"))));
        byte[] bytes = archive.toString().getBytes(StandardCharsets.UTF_8);
        File file = new File(folder.getRoot(), "h5/bundle-" + version + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // archiveSha256 and archiveSize describe exactly the bytes written above. The shell range
        // is 1.0.0 to 9.0.0, and expiresAt is one hour ahead in epoch seconds.
        String manifest = new JSONObject().put("schemaVersion", 1).put("artifactType", "h5").put("platform", "android")
                .put("archiveSha256", sha256(bytes)).put("archiveSize", bytes.length)
                .put("archiveUrl", "https://file.updates.example/h5/bundle-" + version + ".json").put("version", version)
                .put("minShellVersion", "1.0.0").put("maxShellVersion", "9.0.0")
                .put("expiresAt", System.currentTimeMillis() / 1000 + 3600).toString();
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(manifest.getBytes(StandardCharsets.UTF_8));
        // The signature covers the UTF-8 manifest text, and the payload carries that same text in
        // Base64, so the verified bytes are exactly the signed ones.
        String envelope = new JSONObject().put("algorithm", "apk-rsa-sha256").put("payload", base64(manifest))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
        // Each call overwrites the one manifest.json, so only the envelope written last is served.
        Files.write(new File(folder.getRoot(), "h5/manifest.json").toPath(), envelope.getBytes(StandardCharsets.UTF_8));
        return envelope;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** prepareH5 and wait until it ends; returns h5Status. */
    private JSONObject prepareH5() throws Exception {
        value("prepareH5");
        JSONObject[] status = new JSONObject[1];
        // The condition is checked without idling the looper, unlike phaseAfterPolls. Whatever
        // phase ends the preparing state is returned, including idle with a message.
        await(() -> {
            try { status[0] = value("h5Status"); } catch (Exception e) { throw new AssertionError(e); }
            return !"preparing".equals(status[0].optString("phase"));
        });
        return status[0];
    }

    private String startedPage() {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(mainWebView(activity)).getLastLoadDataWithBaseURL();
        // The HTML from the last loadDataWithBaseURL if there was one, otherwise the last loaded
        // URL; the tests look in it for the bundle version the activity started with.
        return page == null ? shadowOf(mainWebView(activity)).getLastLoadedUrl() : page.data;
    }

    @Test
    public void h5BundleIsVerifiedScheduledServedAndRolledBackWithoutBootReady() throws Exception {
        assertEquals(1, value("capabilities").getInt("h5Bundle"));
        envelope("2.0.0", signingKey);
        assertEquals("ready", prepareH5().getString("phase"));
        lease();
        assertEquals("scheduled", value("activateH5", false).getString("phase"));

        activity = newProcess();
        // The new process starts from the scheduled 2.0.0 bundle. A base element pointing to the
        // longwork-h5.invalid origin is inserted into its empty head.
        assertTrue(startedPage(), startedPage().contains("<head><base href=\"https://longwork-h5.invalid/\"></head><body>2.0.0"));
        WebView web = mainWebView(activity);
        // Relative requests to that origin are answered by the WebViewClient from the bundle
        // itself, here the 2.0.0 app.js.
        WebResourceResponse script = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                request("https://longwork-h5.invalid/js/app.js", false));
        assertEquals("var v='2.0.0';", new String(script.getData().readAllBytes(), StandardCharsets.UTF_8));
        // The 2.0.0 bundle confirms boot-ready; the 3.0.0 bundle below never does.
        assertEquals(true, update("h5BootReady").getBoolean("value"));

        envelope("3.0.0", signingKey);
        assertEquals("ready", prepareH5().getString("phase"));
        lease();
        assertEquals("scheduled", value("activateH5", false).getString("phase"));
        activity = newProcess();
        // The first start after scheduling uses 3.0.0. Without boot-ready, the next start goes
        // back to 2.0.0.
        assertTrue(startedPage().contains("3.0.0"));
        activity = newProcess();
        assertTrue(startedPage(), startedPage().contains("2.0.0"));

        envelope("1.0.0", signingKey);
        // 1.0.0 is older than the bundle in use and is refused with the message for a version not
        // raised or already rolled back.
        assertEquals("资源版本未更新或已被回退", prepareH5().getString("message"));
    }

    @Test
    public void h5ManifestSignedByAnotherKeyIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        envelope("2.0.0", generator.generateKeyPair().getPrivate());
        JSONObject status = prepareH5();
        // A manifest signed with an unknown key leaves the phase at idle, with the message that
        // the manifest signature is not trusted.
        assertEquals("idle", status.getString("phase"));
        assertEquals("资源清单签名不可信", status.getString("message"));
    }
}
