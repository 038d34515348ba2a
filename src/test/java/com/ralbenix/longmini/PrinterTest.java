package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.util.Base64;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import standins.FileServer;

/** The printer stand-in runs in its own network namespace at 10.213.0.2; this machine is 10.213.0.1 on a veth pair. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * Namespace name; the ip commands below need rights to create namespaces and links.
     */
    private static final String NAMESPACE = "longmini-printer";
    /**
     * A /30 has only two host addresses, .1 and .2, so the printer takes .2 and this machine .1.
     */
    private static final String PRINTER = "10.213.0.2";
    /**
     * Last path segment of the file the relay serves and the app downloads.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    /**
     * Shared by every test in the class and stopped once after all of them.
     */
    private static Process printer;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer relay;
    private MainActivity activity;
    private WebView web;
    /**
     * Bumped before each request, so ids run req-1, req-2 and so on.
     */
    private int requests;

    /**
     * Reads all merged output before waitFor so a full pipe cannot stall the child; a non-zero
     * exit throws with the command line and its output.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }

    @BeforeClass
    public static void startPrinter() throws Exception {
        // Clears a namespace left from an earlier run; it bypasses run, so the failure when none
        // exists is ignored.
        new ProcessBuilder("ip", "netns", "del", NAMESPACE).start().waitFor();
        run("ip", "netns", "add", NAMESPACE);
        // lmprn0 stays on this side and lmprn1 moves into the namespace, giving one direct link
        // between the two.
        run("ip", "link", "add", "lmprn0", "type", "veth", "peer", "name", "lmprn1");
        run("ip", "link", "set", "lmprn1", "netns", NAMESPACE);
        run("ip", "addr", "add", "10.213.0.1/30", "dev", "lmprn0");
        run("ip", "link", "set", "lmprn0", "up");
        run("ip", "netns", "exec", NAMESPACE, "ip", "addr", "add", PRINTER + "/30", "dev", "lmprn1");
        run("ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "lmprn1", "up");
        // Loopback inside a new namespace stays down until brought up here.
        run("ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "lo", "up");
        // Uses the same Java runtime and the compiled test classes, and passes the printer the
        // path of the signing keystore.
        printer = new ProcessBuilder("ip", "netns", "exec", NAMESPACE,
                System.getProperty("java.home") + "/bin/java", "-cp", new File("target/test-classes").getAbsolutePath(),
                "standins.Printer", new File("target/update/signer.p12").getAbsolutePath())
                .redirectErrorStream(true).start();
        // Blocks until the printer prints its first line; anything other than ready fails the
        // class setup.
        String line = new BufferedReader(new InputStreamReader(printer.getInputStream())).readLine();
        assertEquals("ready", line);
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        if (printer != null) printer.destroyForcibly().waitFor();
        // Also run without checks, so teardown continues if the namespace is already gone.
        new ProcessBuilder("ip", "netns", "del", NAMESPACE).start().waitFor();
    }

    @Before
    public void setUp() throws Exception {
        // Requests for the relay host are answered from the temporary folder, where printFile
        // writes the file to download.
        relay = Https.serve(16667, Collections.singletonMap("relay.vendor.example", new FileServer(folder.getRoot())));
        activity = launch().get();
        web = mainWebView(activity);
        // The phone's Wi-Fi: 10.213.0.1/30, with the route to the printer's subnet.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network id 100 is registered as a connected Wi-Fi network with the matching transport
        // capability.
        Network wifi = ShadowNetwork.newInstance(100);
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress("10.213.0.1/30"));
        link.addRoute(new RouteInfo(new IpPrefix("10.213.0.0/30"), null, "wlan0", RouteInfo.RTN_UNICAST));
        shadowOf(connectivity).setLinkProperties(wifi, link);
    }

    @After
    public void tearDown() throws Exception {
        relay.shutdown();
    }

    /** Sends a request on __longworkPrinterLanNative; returns {ok, value} from the page's reply. */
    private JSONObject send(JSONObject request) throws Exception {
        String id = "req-" + ++requests;
        post(activity, "__longworkPrinterLanNative", request.put("id", id).toString());
        // The reply looks like reply("req-1",true,{...}); rest takes everything after the id's
        // comma up to the final closing parenthesis.
        String marker = "reply(\"" + id + "\",";
        String script = awaitScript(web, marker);
        String rest = script.substring(script.indexOf(marker) + marker.length(), script.lastIndexOf(")"));
        // For example, rest true,{"sessionId":"s1"} gives ok true and a value of
        // {"sessionId":"s1"}.
        boolean ok = rest.startsWith("true");
        String value = rest.substring(rest.indexOf(',') + 1);
        // A value that is not an object is read as a JSON string by wrapping it as {"e":value},
        // and it becomes {"error": text} so error() can read it.
        return new JSONObject().put("ok", ok).put("value", value.startsWith("{") ? new JSONObject(value) : new JSONObject().put("error", new JSONObject("{\"e\":" + value + "}").getString("e")));
    }

    private JSONObject ok(JSONObject request) throws Exception {
        JSONObject reply = send(request);
        // Fails with the whole reply as the message, so a refused request shows its error text.
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("value");
    }

    private String error(JSONObject request) throws Exception {
        JSONObject reply = send(request);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("value").getString("error");
    }

    private JSONObject request(String action, String account, String session) throws Exception {
        JSONObject request = new JSONObject().put("action", action).put("accountUuid", account);
        // The session id is left out when null, as for open.
        return session == null ? request : request.put("sessionId", session);
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so SHA-256 gives 64 characters and MD5 gives 32.
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String base64(byte[] data) {
        // NO_WRAP keeps the encoding on one line inside the JSON request.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private byte[] printFile() throws Exception {
        byte[] content = new byte[3000];
        // i * 31 truncated to a byte varies across the file (i = 9 gives 279, stored as 23), so a
        // wrong range yields a different digest.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31);
        File file = new File(folder.getRoot(), "printer3d/app/download/" + TOKEN);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return content;
    }

    private JSONObject download(String session, byte[] content, String sha) throws Exception {
        // Returns the raw reply rather than going through ok(), so callers can read either the
        // file or the error.
        return send(request("downloadFile", "acc-1", session).put("url", "https://relay.vendor.example:16667/printer3d/app/download/" + TOKEN)
                .put("sha256", sha).put("size", content.length));
    }

    private JSONObject http(String session, int port, String method, String path, byte[] body) throws Exception {
        return request("http", "acc-1", session).put("port", port).put("method", method).put("path", path)
                .put("bodyBase64", base64(body)).put("headers", new JSONObject().put("Content-Type", "text/plain"));
    }

    private static JSONObject body(JSONObject response) throws Exception {
        // Decodes the printer's response body from Base64 and reads it as JSON, which is how the
        // tests see what the printer received.
        return new JSONObject(new String(Base64.decode(response.getString("bodyBase64"), Base64.DEFAULT)));
    }

    @Test
    public void printerSessionSpeaksHttpDownloadsServesUploadsAndTls() throws Exception {
        // capabilities needs no account or session.
        assertEquals(1, ok(new JSONObject().put("action", "capabilities")).getInt("version"));
        String session = ok(request("open", "acc-1", null).put("host", PRINTER)).getString("sessionId");

        // The printer echoes the method and query, showing the GET on port 80 arrived as sent.
        JSONObject info = body(ok(http(session, 80, "GET", "/info?x=1", new byte[0])));
        assertEquals("GET", info.getString("method"));
        assertEquals("x=1", info.getString("query"));
        // On port 18910 the printer replies with the SHA-256 of the body it received.
        JSONObject command = body(ok(http(session, 18910, "POST", "/cmd", "hello".getBytes())));
        assertEquals(hex("SHA-256", "hello".getBytes()), command.getString("sha256"));

        byte[] content = printFile();
        JSONObject file = download(session, content, hex("SHA-256", content)).getJSONObject("value");
        // The download reply reports the MD5 of the stored file, which is checked against the
        // local content.
        assertEquals(hex("MD5", content), file.getString("md5"));
        String fileId = file.getString("fileId");

        JSONObject served = ok(request("serveFile", "acc-1", session).put("fileId", fileId));
        String url = served.getString("url");
        // The served URL is on this machine's Wi-Fi address, so the printer fetches it over the
        // veth link.
        assertTrue(url, url.startsWith("http://10.213.0.1:"));
        // Each row holds a Range header, then the first byte and the exclusive end: bytes=0-999
        // covers 0 to 999, and bytes=1000- runs to the end at 3000.
        for (String[] range : new String[][]{{"bytes=0-999", "0", "1000"}, {"bytes=1000-", "1000", "3000"}}) {
            JSONObject fetched = body(ok(http(session, 80, "POST", "/fetch",
                    new JSONObject().put("url", url).put("range", range[0]).toString().getBytes())));
            assertEquals(206, fetched.getInt("status"));
            assertEquals(hex("SHA-256", Arrays.copyOfRange(content, Integer.parseInt(range[1]), Integer.parseInt(range[2]))),
                    fetched.getString("sha256"));
        }
        // Waits for a progress event saying all 3000 of 3000 bytes have been served.
        awaitScript(web, "\"bytes\":3000,\"total\":3000");

        JSONObject uploaded = body(ok(request("uploadFile", "acc-1", session).put("fileId", fileId).put("port", 18910)
                .put("method", "POST").put("path", "/upload").put("prefixBase64", base64("--head\r\n".getBytes()))
                .put("suffixBase64", base64("\r\n--tail".getBytes()))));
        // The expected upload is 8 prefix bytes, the 3000-byte file and 8 suffix bytes, 3016 bytes
        // in all.
        byte[] expected = new byte[8 + content.length + 8];
        System.arraycopy("--head\r\n".getBytes(), 0, expected, 0, 8);
        System.arraycopy(content, 0, expected, 8, content.length);
        System.arraycopy("\r\n--tail".getBytes(), 0, expected, 8 + content.length, 8);
        assertEquals(hex("SHA-256", expected), uploaded.getString("sha256"));

        // Opens a TLS connection to port 9883 on the printer.
        String socket = ok(request("tcpOpen", "acc-1", session).put("port", 9883).put("tls", true)).getString("socketId");
        ok(request("tcpWrite", "acc-1", session).put("socketId", socket).put("dataBase64", base64("ping".getBytes())));
        // The written bytes come back as a data event carrying the same Base64.
        awaitScript(web, "\"kind\":\"data\",\"dataBase64\":\"" + base64("ping".getBytes()) + "\"");
        ok(request("tcpClose", "acc-1", session).put("socketId", socket));
        ok(request("close", "acc-1", session));
        // After close, the session is refused with the same message the second test expects for
        // another account's session.
        assertEquals("打印机会话不属于当前账号", error(http(session, 80, "GET", "/info", new byte[0])));
    }

    @Test
    public void printerRulesRefuseAddressesPortsPathsRangesDigestsAndOtherAccounts() throws Exception {
        // A public address is refused before any session exists.
        assertEquals("请使用打印机的私有局域网地址", error(request("open", "acc-1", null).put("host", "8.8.8.8")));
        String session = ok(request("open", "acc-1", null).put("host", PRINTER)).getString("sessionId");
        // Port 8080 is refused, unlike ports 80 and 18910 in the first test.
        assertEquals("打印机 HTTP 端口无效", error(http(session, 8080, "GET", "/", new byte[0])));
        // An absolute URL given in place of a path is refused.
        assertEquals("打印机请求路径无效", error(http(session, 80, "GET", "http://evil.example/x", new byte[0])));

        byte[] content = printFile();
        // The digest of one zero byte cannot match the file, so the download reports its check
        // failure in the error field.
        assertEquals("打印文件校验失败，请重新下载", download(session, content, hex("SHA-256", new byte[1]))
                .getJSONObject("value").getString("error"));
        String fileId = download(session, content, hex("SHA-256", content)).getJSONObject("value").getString("fileId");
        String url = ok(request("serveFile", "acc-1", session).put("fileId", fileId)).getString("url");
        // A range starting at 5000 lies past the end of the 3000-byte file.
        JSONObject outside = body(ok(http(session, 80, "POST", "/fetch",
                new JSONObject().put("url", url).put("range", "bytes=5000-").toString().getBytes())));
        assertEquals(416, outside.getInt("status"));

        // acc-2 opens a session of its own before trying to use acc-1's.
        ok(request("open", "acc-2", null).put("host", PRINTER));
        // acc-1's session id sent under acc-2 must be refused.
        JSONObject stolen = http(session, 80, "GET", "/info", new byte[0]).put("accountUuid", "acc-2");
        assertEquals("打印机会话不属于当前账号", error(stolen));
    }
}
