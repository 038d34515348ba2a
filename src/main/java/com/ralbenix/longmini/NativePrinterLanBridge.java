/*
 * Connects a web page, reached only through Host.evaluate with JavaScript text, to printers on the
 * local network. JSON envelopes enter through dispatch, are checked, and run on a small command
 * pool; results go back as reply calls on a page object, while socket data, progress and close
 * notices go out as events. Work is grouped into Sessions owned by one account, each holding TLS
 * sockets, downloaded cache files, in-flight HTTP calls and a cache directory. A generation
 * counter moves on every account change or closeAll, and any reply or work captured under an older
 * value is dropped. Sessions are bound to the Wi-Fi or Ethernet Network that localRoute picks, and
 * a cached file can be served to the printer over a one-off local HTTP listener that accepts only
 * the printer's address.
 */
package com.ralbenix.longmini;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONObject;

final class NativePrinterLanBridge {
    /**
     * Receives JavaScript text to run in the page; it is called from command workers and from
     * stream threads alike.
     */
    interface Host {
        void evaluate(String script);
    }

    /**
     * 512 MiB, that is 536,870,912 bytes; the caller-declared download size is checked against it
     * before any transfer starts.
     */
    static final long MAX_FILE_BYTES = 512L * 1024 * 1024;
    /**
     * 1 MiB cap for printer HTTP bodies held in memory, both the decoded request body and the
     * response collected by readSmall.
     */
    private static final int MAX_RESPONSE = 1024 * 1024;

    private final Host host;
    private final ConnectivityManager connectivity;
    private final File cache;
    /**
     * At most four dispatched actions run at once and the rest queue; a long download or upload
     * holds one slot for its whole duration.
     */
    private final ExecutorService commands = Executors.newFixedThreadPool(4);
    /**
     * Unbounded pool for long-lived loops: socket readers, file listener accept loops and one
     * thread per served client.
     */
    private final ExecutorService streams = Executors.newCachedThreadPool();
    private final ConcurrentMap<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Generation counter: each account switch and closeAll increments it, and work captured under
     * an older value is skipped before perform and discarded in reply.
     */
    private final AtomicLong document = new AtomicLong();
    /**
     * Null before the first open and after closeAll; ensure and reply compare against it.
     */
    private volatile String account;
    private volatile boolean disposed;
    /**
     * Base client with no proxy and no redirects, so a request only reaches the address it names;
     * per-request clients derive from it through newBuilder.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build();

    NativePrinterLanBridge(Context context, Host host) {
        this.host = host;
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cache = new File(context.getCacheDir(), "printer-lan");
        // Deletes whatever the cache directory already holds, so it starts empty.
        removeTree(cache);
        cache.mkdirs();
    }

    /**
     * Works in two phases. On the caller thread, an open for a new well-formed account advances
     * the generation and closes all sessions before anything is queued, so later commands carry
     * the new generation. Parsing and the action itself then run on the command pool. Null
     * envelopes, envelopes over 2M characters, and anything arriving after dispose are dropped
     * with no reply.
     */
    void dispatch(String envelope) {
        if (disposed || envelope == null || envelope.length() > 2 * 1024 * 1024) return;
        try {
            JSONObject request = new JSONObject(envelope);
            if ("open".equals(request.optString("action"))) {
                String next = required(request, "accountUuid", 128);
                if (next.matches("[A-Za-z0-9_-]+")) {
                    // Same monitor as open, closeAll and dispose, so switching the account and
                    // resetting sessions happen as one step with respect to them.
                    synchronized (this) {
                        if (disposed) return;
                        if (!next.equals(account)) {
                            // The generation is bumped before sessions close, so replies already
                            // in flight for the old account are discarded by reply.
                            document.incrementAndGet();
                            resetSessions();
                            account = next;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // The command worker below returns one stable validation error.
        }
        // Captured after any open has advanced the generation.
        long generation = document.get();
        try {
            // Once dispose has shut the pool down, execute throws RejectedExecutionException,
            // which is swallowed and the envelope is lost.
            commands.execute(() -> {
                // The id stays empty until it is validated, so a request without a usable id gets
                // no reply at all from the catch below.
                String id = "";
                String account = "";
                try {
                    JSONObject request = new JSONObject(envelope);
                    id = required(request, "id", 160);
                    if (!id.matches("[A-Za-z0-9_.:-]+")) throw new BridgeError("请求编号无效");
                    String action = required(request, "action", 40);
                    // Answered without an account; reply gets a null account, so only the
                    // generation gate applies.
                    if (action.equals("capabilities")) {
                        reply(generation, id, true, new JSONObject().put("version", 1), null);
                        return;
                    }
                    account = required(request, "accountUuid", 128);
                    if (!account.matches("[A-Za-z0-9_-]+")) throw new BridgeError("登录账号无效");
                    // A later open for another account may already have advanced the generation;
                    // in that case the command is dropped with no reply.
                    if (document.get() != generation || disposed) return;
                    Object value = perform(request, account, action, id, generation);
                    reply(generation, id, true, value, account);
                } catch (Exception error) {
                    // Only BridgeError texts reach the page; every other exception, such as an I/O
                    // or JSON failure or a timeout, becomes one generic message.
                    if (!id.isEmpty()) reply(generation, id, false,
                            error instanceof BridgeError ? error.getMessage() : "打印机操作暂未完成，请检查网络后重试", account);
                }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Every action except open first resolves the session, which checks owner and liveness through
     * ensure. The 15-character host limit fits the longest dotted IPv4 form, such as
     * 255.255.255.255.
     */
    private Object perform(JSONObject request, String account, String action, String id, long generation)
            throws Exception {
        if (action.equals("open")) return open(account, required(request, "host", 15), generation);
        Session session = session(request, account);
        switch (action) {
            case "close": closeSession(session); return new JSONObject();
            case "http": return localHttp(session, request, null, id);
            case "uploadFile": return localHttp(session, request, file(session, request), id);
            case "downloadFile": return download(session, request, id);
            case "serveFile": return serve(session, file(session, request), id);
            case "stopFile": {
                CachedFile file = file(session, request);
                // Removed from the map before closing, so a concurrent file() lookup fails at
                // once.
                session.files.remove(file.id);
                closeFile(file);
                return new JSONObject();
            }
            case "tcpOpen": return tcpOpen(session, request);
            case "tcpWrite": {
                PrinterSocket socket = socket(session, request);
                // Each write is capped at 64 KiB of decoded bytes.
                byte[] bytes = decoded(request.optString("dataBase64", ""), 65_536);
                // Locking the PrinterSocket keeps concurrent tcpWrite commands, up to four
                // workers, from interleaving their chunks on the stream.
                synchronized (socket) {
                    ensure(session);
                    socket.socket.getOutputStream().write(bytes);
                    socket.socket.getOutputStream().flush();
                }
                // Checked again because the session may have closed while the write was blocked.
                ensure(session);
                return new JSONObject();
            }
            case "tcpClose": {
                PrinterSocket socket = socket(session, request);
                session.sockets.remove(socket.id);
                socket.socket.close();
                return new JSONObject();
            }
            case "md5": {
                // Plain helper that returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits,
                // for texts of up to 8,192 characters.
                String text = request.optString("text", "");
                if (text.length() > 8_192) throw new BridgeError("握手内容过长");
                return new JSONObject().put("hex", hex(MessageDigest.getInstance("MD5")
                        .digest(text.getBytes(StandardCharsets.UTF_8))));
            }
            default: throw new BridgeError("未知的打印机操作");
        }
    }

    /**
     * Synchronized against dispatch's account switch. It fails if the generation moved since
     * dispatch or the account is no longer current. At most four sessions exist at once, and each
     * gets a fresh UUID directory; if mkdirs returns false, the open fails before the session is
     * registered.
     */
    private synchronized JSONObject open(String account, String host, long generation) throws Exception {
        if (disposed || document.get() != generation || !account.equals(this.account)) {
            throw new BridgeError("登录账号已变化，请重新连接");
        }
        validateHost(host);
        if (sessions.size() >= 4) throw new BridgeError("请先断开不再使用的打印机");
        LocalRoute route = localRoute(host);
        Session session = new Session(account, host, new File(cache, UUID.randomUUID().toString()), route);
        if (!session.directory.mkdirs()) throw new BridgeError("无法创建打印文件缓存");
        sessions.put(session.id, session);
        return new JSONObject().put("sessionId", session.id);
    }

    private LocalRoute localRoute(String host) throws Exception {
        // The host is already a validated dotted IPv4 literal, so getByName parses it without a
        // DNS lookup.
        InetAddress target = InetAddress.getByName(host);
        LocalRoute best = null;
        int prefix = -1;
        if (connectivity != null) {
            // Only Wi-Fi and Ethernet networks are considered; the most specific
            // matching route wins.
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                LinkProperties properties = connectivity.getLinkProperties(network);
                if (capabilities == null || properties == null) continue;
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
                InetAddress local = null;
                for (LinkAddress address : properties.getLinkAddresses()) {
                    if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) {
                        if (local == null) local = address.getAddress();
                        if (new IpPrefix(address.getAddress(), address.getPrefixLength()).contains(target)) {
                            local = address.getAddress();
                            break;
                        }
                    }
                }
                // A network with no non-loopback IPv4 address is skipped even when one of its
                // routes matches.
                if (local == null) continue;
                for (RouteInfo routeInfo : properties.getRoutes()) {
                    if (routeInfo.matches(target) && routeInfo.getDestination().getPrefixLength() > prefix) {
                        prefix = routeInfo.getDestination().getPrefixLength();
                        best = new LocalRoute(network, local);
                    }
                }
            }
        }
        if (best == null) throw new BridgeError("请将当前设备和打印机接入同一局域网");
        return best;
    }

    private Session session(JSONObject request, String account) throws Exception {
        Session session = sessions.get(required(request, "sessionId", 100));
        // An unknown id and a session owned by another account give the same error.
        if (session == null || !session.owner.equals(account)) throw new BridgeError("打印机会话不属于当前账号");
        ensure(session);
        return session;
    }
    /**
     * Called before and after blocking steps, so an operation aborts if the bridge was disposed,
     * the session was closed or replaced in the map, or the current account is no longer the
     * owner.
     */
    private void ensure(Session session) throws BridgeError {
        if (disposed || !session.active || sessions.get(session.id) != session || !session.owner.equals(account)) {
            throw new BridgeError("账号或打印机会话已变化，请重新连接");
        }
    }
    private PrinterSocket socket(Session session, JSONObject request) throws Exception {
        PrinterSocket socket = session.sockets.get(required(request, "socketId", 100));
        if (socket == null) throw new BridgeError("打印机连接已关闭");
        return socket;
    }
    private CachedFile file(Session session, JSONObject request) throws Exception {
        CachedFile file = session.files.get(required(request, "fileId", 100));
        // A file counts only while it is marked active and still exists on disk.
        if (file == null || !file.active || !file.path.isFile()) throw new BridgeError("打印文件不存在或已清理");
        return file;
    }

    /**
     * Only TLS to port 9883 is allowed, with at most two sockets per session. The PrinterSocket is
     * registered before connecting, so a closeSession during a slow connect closes the socket and
     * aborts the connect.
     */
    private JSONObject tcpOpen(Session session, JSONObject request) throws Exception {
        if (request.optInt("port") != 9883 || !Boolean.TRUE.equals(request.opt("tls"))) {
            throw new BridgeError("打印机连接端口无效");
        }
        if (session.sockets.size() >= 2) throw new BridgeError("该打印机已有连接，请先断开旧连接");
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, new SecureRandom());
        // Using the session network's socket factory sends traffic over the chosen Wi-Fi or
        // Ethernet interface rather than the default network.
        Socket base = session.route.network.getSocketFactory().createSocket();
        PrinterSocket printer = new PrinterSocket(base);
        session.sockets.put(printer.id, printer);
        try {
            base.connect(new InetSocketAddress(session.host, 9883), 8_000);
            // The final true makes the TLS socket close the underlying base socket when it is
            // closed.
            SSLSocket secure = (SSLSocket) tls.getSocketFactory()
                    .createSocket(base, session.host, 9883, true);
            // Swapped in before the handshake, so a concurrent close reaches the TLS layer as
            // well.
            printer.socket = secure;
            // The 15-second limit covers the handshake only; the reader thread then blocks with no
            // timeout.
            secure.setSoTimeout(15_000);
            secure.startHandshake();
            secure.setSoTimeout(0);
            // If the session ended during the handshake, this throws and the catch closes the
            // socket.
            ensure(session);
            // Each chunk read becomes a data event, end of stream a close event, and any exception
            // an error event, including the one thrown when a local close interrupts the read.
            // event itself calls ensure, so nothing is emitted once the session is gone.
            streams.execute(() -> {
                try {
                    byte[] buffer = new byte[8_192];
                    for (;;) {
                        int count = secure.getInputStream().read(buffer);
                        if (count == -1) break;
                        ensure(session);
                        // copyOf trims the buffer to the bytes actually read; for example, count
                        // 120 sends 120 bytes, not 8,192.
                        event(session, "socket", object("socketId", printer.id, "kind", "data",
                                "dataBase64", encoded(Arrays.copyOf(buffer, count))));
                    }
                    event(session, "socket", object("socketId", printer.id, "kind", "close"));
                } catch (Exception ignored) {
                    event(session, "socket", object("socketId", printer.id, "kind", "error"));
                } finally {
                    session.sockets.remove(printer.id);
                    try { secure.close(); } catch (IOException ignored) {}
                }
            });
            return new JSONObject().put("socketId", printer.id);
        } catch (Exception error) {
            session.sockets.remove(printer.id);
            // Depending on how far setup got, this is the base socket or its TLS wrapper; closing
            // either one releases the connection.
            printer.socket.close();
            throw new BridgeError("打印机安全连接未建立，请检查局域网模式");
        }
    }

    /**
     * Sends plain HTTP to the session host on port 80 or 18910 with GET, POST or PUT. The body is
     * either in-memory bytes or a streamed cached file framed by prefix and suffix bytes. The
     * response body is capped at 1 MiB and returned as base64 together with the status.
     */
    private JSONObject localHttp(
            Session session, JSONObject request, CachedFile upload, String operation
    ) throws Exception {
        int port = request.optInt("port");
        if (port != 80 && port != 18910) throw new BridgeError("打印机 HTTP 端口无效");
        String path = required(request, "path", 4_096);
        String method = required(request, "method", 8);
        validatePath(path);
        if (!Arrays.asList("GET", "POST", "PUT").contains(method)) throw new BridgeError("打印机请求方法无效");
        JSONObject headers = request.optJSONObject("headers");
        // A headers value that is present but not an object, such as a string or an array, is
        // rejected; an absent or null value means no extra headers.
        if (request.has("headers") && !request.isNull("headers") && headers == null) {
            throw new BridgeError("打印机请求头无效");
        }
        // validatePath requires a single leading slash, so the URL authority is always host:port.
        Request.Builder builder = new Request.Builder().url("http://" + session.host + ":" + port + path);
        String type = applyHeaders(builder, headers);
        RequestBody body;
        if (upload == null) {
            byte[] bytes = decoded(request.optString("bodyBase64", ""), MAX_RESPONSE);
            if (method.equals("GET") && bytes.length != 0) throw new BridgeError("读取请求不得附带正文");
            // The content type comes from a Content-Type header when given, otherwise
            // application/octet-stream.
            body = method.equals("GET") ? null : RequestBody.create(bytes, MediaType.parse(type));
        } else {
            if (method.equals("GET")) throw new BridgeError("文件上传方法无效");
            byte[] prefix = decoded(request.optString("prefixBase64", ""), 65_536);
            byte[] suffix = decoded(request.optString("suffixBase64", ""), 65_536);
            body = new RequestBody() {
                @Override public MediaType contentType() { return MediaType.parse(type); }
                // The length is exact: a 200-byte prefix, a 10,000,000-byte file and a 50-byte
                // suffix give 10,000,250, so OkHttp sends a Content-Length header.
                @Override public long contentLength() { return prefix.length + upload.size + suffix.length; }
                @Override public void writeTo(BufferedSink sink) throws IOException {
                    // Each writeTo call opens the file anew and reads it from the start.
                    try (InputStream input = new FileInputStream(upload.path)) {
                        sink.write(prefix);
                        byte[] buffer = new byte[65_536];
                        long sent = 0;
                        for (int count; (count = input.read(buffer)) != -1;) {
                            // writeTo can only throw IOException, so a session change is turned
                            // into one, which fails the call.
                            try { ensure(session); } catch (BridgeError error) {
                                throw new IOException("session changed");
                            }
                            if (!upload.active) throw new IOException("file stopped");
                            sink.write(buffer, 0, count);
                            // Flushing each chunk makes progress count bytes handed to the
                            // connection rather than bytes still buffered.
                            sink.flush();
                            sent += count;
                            progress(session, operation, sent, upload.size);
                        }
                        sink.write(suffix);
                    }
                }
            };
        }
        builder.method(method, body);
        // Per-request client bound to the session network. A pool with zero idle connections keeps
        // connections from being reused later. The call timeout is 15 seconds, or 720 seconds for
        // uploads.
        OkHttpClient client = http.newBuilder()
                .socketFactory(session.route.network.getSocketFactory())
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                .callTimeout(upload == null ? 15 : 720, TimeUnit.SECONDS)
                .build();
        Call call = client.newCall(builder.build());
        // Registered so closeSession can cancel it; the finally below unregisters it.
        session.calls.add(call);
        try (Response response = call.execute()) {
            byte[] responseBody = readSmall(response.body());
            // The result is discarded if the session ended while the request ran.
            ensure(session);
            return new JSONObject().put("status", response.code())
                    .put("bodyBase64", encoded(responseBody));
        } finally {
            session.calls.remove(call);
        }
    }

    /**
     * Allows up to 32 headers. Names must be 1 to 64 letters, digits or hyphens, and values must
     * be strings of up to 8,192 characters with no CR, LF or NUL. Name and value characters
     * together may total at most 16,384; for example, three 10-character names with
     * 5,000-character values already use 15,030. Host, Content-Length, Transfer-Encoding,
     * Connection and Proxy-Authorization are skipped without error. Content-Type is both sent and
     * returned to type the body.
     */
    private static String applyHeaders(Request.Builder builder, JSONObject headers) throws Exception {
        String type = "application/octet-stream";
        if (headers == null) return type;
        if (headers.length() > 32) throw new BridgeError("打印机请求头过多");
        int bytes = 0;
        for (Iterator<String> it = headers.keys(); it.hasNext();) {
            String name = it.next();
            Object raw = headers.get(name);
            if (!(raw instanceof String) || !name.matches("[A-Za-z0-9-]{1,64}")) {
                throw new BridgeError("打印机请求头无效");
            }
            String value = (String) raw;
            bytes += name.length() + value.length();
            // NUL is as invalid as CR or LF in an HTTP textual field.
            if (value.length() > 8_192 || bytes > 16_384 || value.matches("(?s).*[\\r\\n\\x00].*")) {
                throw new BridgeError("打印机请求头无效");
            }
            String lower = name.toLowerCase(Locale.ROOT);
            if (Arrays.asList("host", "content-length", "transfer-encoding", "connection",
                    "proxy-authorization").contains(lower)) continue;
            if (lower.equals("content-type")) type = value;
            builder.header(name, value);
        }
        return type;
    }
    /**
     * Fetches a relay file whose SHA-256 and exact size are given in advance. It streams into a
     * .part temp file in the session directory while hashing with both SHA-256 and MD5. On success
     * it registers a CachedFile carrying the MD5; on any failure the complete flag leaves false,
     * so the finally deletes the partial file.
     */
    private JSONObject download(Session session, JSONObject request, String operation) throws Exception {
        String url = required(request, "url", 300);
        String expectedSha = required(request, "sha256", 64);
        validateDownloadUrl(url);
        if (!expectedSha.matches("[a-fA-F0-9]{64}")) throw new BridgeError("打印文件校验值无效");
        Object rawSize = request.opt("size");
        if (!(rawSize instanceof Number)) throw new BridgeError("打印文件大小无效");
        long expectedSize = ((Number) rawSize).longValue();
        // The size must be integral: 1.5 has longValue 1 but doubleValue 1.5, so it is rejected,
        // while 5.0 is accepted as 5.
        if (((Number) rawSize).doubleValue() != expectedSize || expectedSize <= 0
                || expectedSize > MAX_FILE_BYTES) {
            throw new BridgeError("打印文件大小无效");
        }
        if (session.files.size() >= 4) throw new BridgeError("请先清理已结束的打印文件");
        File output = File.createTempFile("transfer-", ".part", session.directory);
        boolean complete = false;
        // This client is not bound to the session network and has a 12-minute call timeout.
        Call call = longHttp().newCall(new Request.Builder().url(url).get().build());
        session.calls.add(call);
        try (Response response = call.execute()) {
            if (response.code() != 200 || response.body() == null) {
                throw new BridgeError("打印文件下载未成功，请重新获取文件");
            }
            long declared = response.body().contentLength();
            // A declared length of -1 (unknown) skips this check; the running total below still
            // enforces the size.
            if (declared > 0 && declared != expectedSize) throw new BridgeError("打印文件长度不一致");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long total = 0;
            try (InputStream input = response.body().byteStream();
                 FileOutputStream filesystem = new FileOutputStream(output)) {
                byte[] buffer = new byte[65_536];
                for (int count; (count = input.read(buffer)) != -1;) {
                    ensure(session);
                    total += count;
                    // Reject before hashing or writing bytes past the confirmed size.
                    if (total > expectedSize) throw new BridgeError("打印文件超过已确认大小");
                    sha.update(buffer, 0, count);
                    md5.update(buffer, 0, count);
                    filesystem.write(buffer, 0, count);
                    progress(session, operation, total, expectedSize);
                }
                // Sync the file to disk before exposing its handle.
                filesystem.getFD().sync();
            }
            ensure(session);
            // Also catches short bodies: a stream that ends cleanly before expectedSize still
            // fails here.
            if (total != expectedSize || !hex(sha.digest()).equalsIgnoreCase(expectedSha)) {
                throw new BridgeError("打印文件校验失败，请重新下载");
            }
            CachedFile file = new CachedFile(output, total, hex(md5.digest()));
            session.files.put(file.id, file);
            // If the session closed right after the put, this throws and complete stays false, so
            // the file is deleted.
            ensure(session);
            complete = true;
            return new JSONObject().put("fileId", file.id).put("size", file.size).put("md5", file.md5);
        } finally {
            session.calls.remove(call);
            if (!complete) output.delete();
        }
    }

    /**
     * Repeat calls for the same file return the existing URL. The listener binds an ephemeral port
     * on the session's local IPv4 with a backlog of 4, and its path is 43 random URL-safe
     * characters. The accept loop admits connections only from the printer address, at most two at
     * a time, and serves each on its own stream thread.
     */
    private JSONObject serve(Session session, CachedFile file, String operation) throws Exception {
        synchronized (file) {
            if (file.server != null) return new JSONObject().put("url", file.server.url);
            // session.host is a dotted literal, so this resolves without a DNS lookup.
            InetAddress allowed = InetAddress.getByName(session.host);
            InetAddress local = session.route.local;
            if (!(local instanceof Inet4Address) || local.isAnyLocalAddress() || local.isLoopbackAddress()) {
                throw new BridgeError("无法确定到打印机的本机 IPv4 地址");
            }
            ServerSocket listener = new ServerSocket();
            listener.bind(new InetSocketAddress(local, 0), 4);
            ServedFile served = new ServedFile(listener,
                    "http://" + local.getHostAddress() + ":" + listener.getLocalPort() + "/" + randomPath(),
                    operation);
            file.server = served;
            streams.execute(() -> {
                try {
                    // The condition is only checked between accepts; closeFile closing the
                    // listener is what unblocks accept, and the loop then ends through
                    // IOException.
                    while (file.active && session.active) {
                        Socket client = listener.accept();
                        // Any peer other than the printer address is closed without a response.
                        if (!client.getInetAddress().equals(allowed)) {
                            client.close();
                            continue;
                        }
                        if (served.clients.size() >= 2) {
                            client.close();
                            continue;
                        }
                        served.clients.add(client);
                        streams.execute(() -> serveRequest(session, file, served, client));
                    }
                } catch (IOException ignored) {}
            });
            ensure(session);
            return new JSONObject().put("url", served.url);
        }
    }

    /**
     * Serves one GET or HEAD request per connection and then closes it. The request line must have
     * exactly three space-separated parts with the random path, otherwise the answer is 404.
     * Header lines and bytes are bounded, only Range is read, and a second Range header gives 416.
     */
    private void serveRequest(Session session, CachedFile file, ServedFile served, Socket client) {
        try (Socket accepted = client) {
            accepted.setSoTimeout(15_000);
            BufferedInputStream input = new BufferedInputStream(accepted.getInputStream());
            OutputStream output = accepted.getOutputStream();
            String request = line(input, 4_096);
            String[] parts = request.split(" ");
            if (parts.length != 3 || (!parts[0].equals("GET") && !parts[0].equals("HEAD"))
                    || !parts[1].equals(new URI(served.url).getRawPath())
                    || !parts[2].matches("HTTP/1\\.[01]")) {
                responseHeader(output, 404, 0, null, file.size);
                return;
            }
            String range = null;
            int headerBytes = request.length();
            for (int headers = 0;; ++headers) {
                String header = line(input, 4_096);
                headerBytes += header.length();
                if (headerBytes > 16_384 || headers > 40) throw new IOException("headers too large");
                if (header.isEmpty()) break;
                int separator = header.indexOf(':');
                if (separator < 1) throw new IOException("invalid header");
                if (header.substring(0, separator).equalsIgnoreCase("Range")) {
                    if (range != null) {
                        responseHeader(output, 416, 0, null, file.size);
                        return;
                    }
                    range = header.substring(separator + 1).trim();
                }
            }
            long start;
            long end;
            try {
                long[] parsed = range(range, file.size);
                start = parsed[0];
                end = parsed[1];
            } catch (BridgeError error) {
                responseHeader(output, 416, 0, null, file.size);
                return;
            }
            long remaining = end - start + 1;
            ensure(session);
            if (!file.active) return;
            // A whole-file request gets 200; a range gets 206. Example: size 1000 and
            // bytes=100-199 give start 100, end 199, a remaining count of 100 and Content-Range
            // bytes 100-199/1000.
            responseHeader(output, range == null ? 200 : 206, remaining,
                    range == null ? null : "bytes " + start + "-" + end + "/" + file.size, file.size);
            if (parts[0].equals("HEAD")) return;
            try (RandomAccessFile source = new RandomAccessFile(file.path, "r")) {
                source.seek(start);
                byte[] buffer = new byte[65_536];
                while (remaining > 0) {
                    ensure(session);
                    if (!file.active) return;
                    // The min is at most the buffer length, so the int cast cannot overflow.
                    int count = source.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (count < 0) throw new EOFException();
                    output.write(buffer, 0, count);
                    output.flush();
                    remaining -= count;
                    start += count;
                    // cover merges spans sent by every client, so progress reports the contiguous
                    // bytes from 0 without double counting. If client A sends 0–499 and client B
                    // sends 500–999, it reaches 1000 once both finish.
                    progress(session, served.requestId, served.cover(start - count, start), file.size);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Frees one of the two client slots for the next accepted connection.
            served.clients.remove(client);
        }
    }

    /**
     * Reads a single byte range. Examples for size 1000: null gives [0,999]; bytes=-200 gives
     * [800,999]; bytes=-5000 gives [0,999]; bytes=900- gives [900,999]; bytes=900-5000 is clamped
     * to [900,999]; bytes=1000- fails because start >= size; bytes=- fails because parseLong of an
     * empty string throws. Digits that overflow a long also end in NumberFormatException and the
     * same error.
     */
    static long[] range(String requested, long size) throws BridgeError {
        if (requested == null) return new long[]{0, size - 1};
        if (!requested.matches("bytes=[0-9]*-[0-9]*")) throw new BridgeError("文件读取范围无效");
        String[] parts = requested.substring(6).split("-", -1);
        try {
            long start;
            long end;
            if (parts[0].isEmpty()) {
                long suffix = Long.parseLong(parts[1]);
                if (suffix <= 0) throw new NumberFormatException();
                start = Math.max(0, size - suffix);
                end = size - 1;
            } else {
                start = Long.parseLong(parts[0]);
                end = parts[1].isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(parts[1]));
            }
            if (start < 0 || start >= size || end < start) throw new NumberFormatException();
            return new long[]{start, end};
        } catch (NumberFormatException error) {
            throw new BridgeError("文件读取范围无效");
        }
    }

    /**
     * Reads one CRLF-terminated ASCII line byte by byte and returns it without the CR. A bare LF,
     * a non-ASCII byte, a NUL, or more than maximum bytes throws, and reaching EOF before the LF
     * throws EOFException.
     */
    private static String line(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value; (value = input.read()) != -1;) {
            if (value == '\n') {
                byte[] bytes = line.toByteArray();
                if (bytes.length == 0 || bytes[bytes.length - 1] != '\r') throw new IOException("invalid line");
                return new String(bytes, 0, bytes.length - 1, StandardCharsets.US_ASCII);
            }
            if (value > 127 || value == 0 || line.size() >= maximum) throw new IOException("invalid line");
            line.write(value);
        }
        throw new EOFException();
    }

    private static void responseHeader(
            OutputStream output, int status, long length, String range, long total
    ) throws IOException {
        StringBuilder response = new StringBuilder()
                .append("HTTP/1.1 ").append(status).append(" ")
                .append(status == 200 ? "OK" : status == 206 ? "Partial Content"
                        : status == 416 ? "Range Not Satisfiable" : "Not Found").append("\r\n")
                .append("Content-Type: application/octet-stream\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Accept-Ranges: bytes\r\nConnection: close\r\n");
        if (range != null) {
            response.append("Content-Range: ").append(range).append("\r\n");
        } else if (status == 416) {
            response.append("Content-Range: bytes */").append(total).append("\r\n");
        }
        output.write(response.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    static void validateHost(String host) throws BridgeError {
        if (host == null || !host.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) {
            throw new BridgeError("请填写打印机的私有 IPv4 地址");
        }
        String[] parts = host.split("\\.");
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) throw new BridgeError("打印机 IP 地址无效");
        }
        boolean rfc1918 = octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
        if (!rfc1918) throw new BridgeError("请使用打印机的私有局域网地址");
    }

    static void validatePath(String path) throws Exception {
        // A malformed path makes the URI constructor throw URISyntaxException, which dispatch
        // reports with the generic message.
        URI uri = new URI(path);
        // /a?b=1 passes; //host/x, /a#x and any path containing a space or control character are
        // rejected.
        if (!path.startsWith("/") || path.startsWith("//") || path.matches("(?s).*[\\x00-\\x20\\x7f].*")
                || uri.isAbsolute() || uri.getRawAuthority() != null || uri.getRawFragment() != null) {
            throw new BridgeError("打印机请求路径无效");
        }
    }

    static void validateDownloadUrl(String url) throws BridgeError {
        // Only one fixed HTTPS origin and path are allowed, ending in exactly 43 URL-safe
        // characters.
        if (!url.matches("https://relay\\.vendor\\.example:16667/printer3d/app/download/[A-Za-z0-9_-]{43}")) {
            throw new BridgeError("只允许下载当前账号申请的打印文件");
        }
    }

    /**
     * Numbers and other non-string values are rejected rather than converted.
     */
    private static String required(JSONObject object, String key, int maximum) throws Exception {
        Object value = object.opt(key);
        if (value instanceof String && !((String) value).isEmpty() && ((String) value).length() <= maximum) {
            return (String) value;
        }
        throw new BridgeError("打印机请求参数无效");
    }

    private static byte[] decoded(String value, int maximum) throws BridgeError {
        // The encoded length is checked before decoding: for 65,536 bytes the limit is (65,536 +
        // 2) / 3 × 4 = 87,384 characters. The length must be a multiple of 4, with padding only at
        // the end.
        if (value.length() > ((long) maximum + 2L) / 3L * 4L
                || value.length() % 4 != 0
                || !value.matches("[A-Za-z0-9+/]*={0,2}")) {
            throw new BridgeError("传输数据无效或过大");
        }
        try {
            byte[] result = Base64.decode(value, Base64.NO_WRAP);
            // A string at the length limit can still decode past the maximum; 87,384 characters
            // with no padding decode to 65,538 bytes and are rejected here.
            if (result.length > maximum) throw new IllegalArgumentException();
            return result;
        } catch (IllegalArgumentException error) {
            throw new BridgeError("传输数据无效或过大");
        }
    }
    private static String encoded(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        // Lowercase, two digits per byte.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }
    private static String randomPath() {
        byte[] random = new byte[32];
        // 32 random bytes, encoded URL-safe without padding, give 43 characters.
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    private static byte[] readSmall(ResponseBody body) throws Exception {
        if (body == null) return new byte[0];
        // The declared length may be -1, so the running total below is what actually enforces the
        // cap.
        if (body.contentLength() > MAX_RESPONSE) throw new BridgeError("打印机响应超过大小限制");
        try (InputStream input = body.byteStream(); ByteArrayOutputStream memory = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8_192];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (memory.size() + count > MAX_RESPONSE) throw new BridgeError("打印机响应超过大小限制");
                memory.write(buffer, 0, count);
            }
            return memory.toByteArray();
        }
    }
    private OkHttpClient longHttp() {
        // Same settings as http apart from a 12-minute call timeout; the 15-second read timeout
        // still applies to each read.
        return http.newBuilder().callTimeout(12, TimeUnit.MINUTES).build();
    }

    private static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        // Takes alternating String keys and values; if a put throws, the object is returned with
        // only the pairs added so far.
        try { for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]); }
        catch (Exception ignored) {}
        return result;
    }
    /**
     * Dropped after dispose, after a generation change, or when the reply concerns an account that
     * is no longer current. Values other than JSONObject, such as error texts, are sent as quoted
     * JSON strings, and the optional call does nothing if the page object is absent.
     */
    private void reply(long generation, String id, boolean ok, Object value, String account) {
        if (disposed || document.get() != generation) return;
        if (account != null && !account.isEmpty() && this.account != null && !account.equals(this.account)) {
            return;
        }
        String body = value instanceof JSONObject ? value.toString() : JSONObject.quote(String.valueOf(value));
        host.evaluate("window.__longworkPrinterLan?.reply("
                + JSONObject.quote(id) + "," + ok + "," + body + ");");
    }
    private void event(Session session, String kind, JSONObject value) {
        // A failed ensure is swallowed, so events for a closed session simply vanish.
        try { ensure(session); host.evaluate("window.__longworkPrinterLan?.event("
                + JSONObject.quote(kind) + "," + value + ");"); } catch (BridgeError ignored) {}
    }
    private void progress(Session session, String id, long bytes, long total) {
        event(session, "progress", object("id", id, "bytes", bytes, "total", total));
    }

    long documentGeneration() { return document.get(); }
    /**
     * The generation moves first, so in-flight replies are dropped before sessions are torn down.
     */
    synchronized void closeAll() {
        document.incrementAndGet();
        resetSessions();
        account = null;
    }
    private void resetSessions() {
        for (Session session : sessions.values()) closeSession(session);
        sessions.clear();
    }
    /**
     * Marking the session inactive first stops the loops that call ensure. Cancelling calls and
     * closing sockets then unblocks threads waiting on them, before its files are closed and its
     * directory is removed.
     */
    private void closeSession(Session session) {
        session.active = false;
        sessions.remove(session.id);
        for (Call call : session.calls) call.cancel();
        session.calls.clear();
        for (PrinterSocket socket : session.sockets.values()) {
            try { socket.socket.close(); } catch (IOException ignored) {}
        }
        session.sockets.clear();
        for (CachedFile file : session.files.values()) closeFile(file);
        session.files.clear();
        removeTree(session.directory);
    }
    private static void closeFile(CachedFile file) {
        // Set before taking the lock, so serving loops that do not hold the lock see it at once.
        // The lock is shared with serve, so a listener serve is creating at the same moment is
        // closed here rather than left running.
        file.active = false;
        synchronized (file) {
            if (file.server != null) {
                try { file.server.listener.close(); } catch (IOException ignored) {}
                for (Socket client : file.server.clients) {
                    try { client.close(); } catch (IOException ignored) {}
                }
                file.server = null;
            }
        }
        file.path.delete();
    }
    synchronized void dispose() {
        // disposed is set first so dispatch drops new envelopes; shutdownNow then interrupts the
        // pool threads.
        disposed = true;
        closeAll();
        commands.shutdownNow();
        streams.shutdownNow();
        http.connectionPool().evictAll();
    }
    /**
     * Deletes depth first. listFiles returns null for a plain file or a missing path, so such a
     * path is deleted directly.
     */
    private static void removeTree(File directory) {
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) removeTree(child);
        directory.delete();
    }

    /**
     * The network a session's sockets are created on, and the local IPv4 address serve binds to.
     */
    private static final class LocalRoute {
        final Network network;
        final InetAddress local;

        LocalRoute(Network network, InetAddress local) {
            this.network = network;
            this.local = local;
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String owner;
        final String host;
        final File directory;
        final LocalRoute route;
        /**
         * Switched off by closeSession and read from other threads by ensure and the serving
         * loops.
         */
        volatile boolean active = true;
        final ConcurrentMap<String, PrinterSocket> sockets = new ConcurrentHashMap<>();
        final ConcurrentMap<String, CachedFile> files = new ConcurrentHashMap<>();
        final Set<Call> calls = ConcurrentHashMap.newKeySet();
        Session(String owner, String host, File directory, LocalRoute route) {
            this.owner = owner;
            this.host = host;
            this.directory = directory;
            this.route = route;
        }
    }
    private static final class PrinterSocket {
        final String id = UUID.randomUUID().toString();
        /**
         * Replaced by the TLS wrapper on a worker thread while closeSession may read it.
         */
        volatile Socket socket;
        PrinterSocket(Socket socket) { this.socket = socket; }
    }
    private static final class CachedFile {
        final String id = UUID.randomUUID().toString();
        final File path;
        final long size;
        final String md5;
        volatile boolean active = true;
        /**
         * Guarded by the CachedFile monitor in serve and closeFile.
         */
        ServedFile server;
        CachedFile(File path, long size, String md5) { this.path = path; this.size = size; this.md5 = md5; }
    }
    static final class ServedFile {
        final ServerSocket listener;
        final String url;
        final String requestId;
        final Set<Socket> clients = ConcurrentHashMap.newKeySet();
        /**
         * Maps the start of each disjoint sent span to its exclusive end.
         */
        private final TreeMap<Long, Long> covered = new TreeMap<>();

        ServedFile(ServerSocket listener, String url, String requestId) {
            this.listener = listener;
            this.url = url;
            this.requestId = requestId;
        }

        // Merges the sent range into the covered ranges and returns how far the
        // range starting at 0 extends.
        synchronized long cover(long start, long exclusiveEnd) {
            long end = exclusiveEnd;
            // Example: with spans {0→100, 300→400}, cover(100, 300) merges the floor span into
            // 0→300, absorbs 300→400 because 300 <= 300, stores 0→400 and returns 400.
            Map.Entry<Long, Long> floor = covered.floorEntry(start);
            if (floor != null && floor.getValue() >= start) {
                start = floor.getKey();
                end = Math.max(end, floor.getValue());
                covered.remove(floor.getKey());
            }
            for (Map.Entry<Long, Long> item = covered.ceilingEntry(start);
                    item != null && item.getKey() <= end;
                    item = covered.ceilingEntry(start)) {
                end = Math.max(end, item.getValue());
                covered.remove(item.getKey());
            }
            covered.put(start, end);
            return covered.firstKey() == 0 ? covered.firstEntry().getValue() : 0;
        }
    }

    /**
     * Its message is passed to the page unchanged; other exception types are replaced with generic
     * text.
     */
    static final class BridgeError extends Exception {
        BridgeError(String message) { super(message); }
    }
}
