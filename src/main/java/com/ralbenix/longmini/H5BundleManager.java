/*
 * Downloads, verifies and stages a signed web bundle, then serves it to a WebView from memory.
 * prepare fetches a signed manifest envelope, checks it against the APK signing key, downloads and
 * digests the archive, and records it as "prepared" in state.json. activate marks it "scheduled",
 * and the next process start promotes it to "active" in a trial state. bootReady then clears the
 * trial; if it is never called, the following start rolls back to the previous bundle. state.json
 * and the static flags are only touched while holding LOCK, and startup runs at most once per
 * process through the constructor.
 */
package com.ralbenix.longmini;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * H5 资源更新管理器：清单需以 APK 签名证书的 RSA 公钥验签。
 */
final class H5BundleManager {

    /**
     * 32 MiB, which bounds both the downloaded archive bytes and the sum of the decoded file
     * contents.
     */
    private static final int MAX_ARCHIVE = 32 * 1024 * 1024;
    private static final int MAX_FILES = 2048;
    private static final String MANIFEST_URL = "https://updates.example/h5/manifest.json";
    
    /**
     * Virtual origin for bundled files: loadPage points a base tag here and intercept only answers
     * URLs under this prefix.
     */
    private static final String RESOURCE_ROOT = "https://longwork-h5.invalid/";
    /**
     * Built-in page, used when no bundle is loaded and as the base URL of the patched bundle HTML.
     */
    private static final String DOCUMENT = "file:///android_asset/index.html";
    private static final String BOOT_READY_ERROR = "无法确认资源启动状态，下次将回退";

    /**
     * Guards read-modify-write of state.json and the static flags below.
     */
    private static final Object LOCK = new Object();
    /**
     * Set once per process by the constructor; null means the built-in page is shown. Volatile so
     * WebView threads calling intercept see the published map.
     */
    private static volatile Map<String, byte[]> processResources;
    /**
     * Hash of the bundle actually loaded by this process; bootReady compares it with the stored
     * "active".
     */
    private static String runningHash = "";
    /**
     * Ensures startup runs at most once per process, even when several instances are constructed.
     */
    private static boolean startupSelected;
    /**
     * True while the background prepare thread runs, so a second prepare call only returns status.
     */
    private static boolean preparing;
    private volatile String error = "";
    private final Context context;
    private final NativeUpdateManager updates;
    /**
     * Null when the signing certificate is unusable, which turns the whole feature off via
     * enabled.
     */
    private final PublicKey trustKey;

    /**
     * If startup throws, processResources stays null and the built-in page is used.
     */
    H5BundleManager(Context context, NativeUpdateManager updates) {
        this.context = context.getApplicationContext();
        this.updates = updates;
        this.trustKey = installedKey(context);
        synchronized (LOCK) {
            if (!startupSelected) {
                startupSelected = true;
                if (enabled()) {
                    try { processResources = startup(); } catch (Exception ignored) { error = "资源启动验证失败，已使用内置界面"; }
                }
            }
        }
    }

    /**
     * All four conditions must hold.
     */
    boolean enabled() {
        return BuildConfig.APPLICATION_ID.equals("com.ralbenix.longmini")
                && !MANIFEST_URL.isEmpty()
                && NativeUpdateManager.allowedUrl(MANIFEST_URL)
                && trustKey != null;
    }

    // 提取签名公钥
    private static PublicKey installedKey(Context context) {
        try {
            // API 28 and later expose signers through signingInfo; older releases use the legacy
            // signatures array.
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            Signature[] signatures = Build.VERSION.SDK_INT >= 28
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signatures;
            // Exactly one signer is required; none or several yields no key.
            if (signatures == null || signatures.length != 1) return null;
            PublicKey key = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray())).getPublicKey();
            // Only RSA keys with a modulus of at least 2048 bits are accepted; for example, a
            // 1024-bit key gives null.
            return key instanceof RSAPublicKey && ((RSAPublicKey) key).getModulus().bitLength() >= 2048 ? key : null;
        } catch (Exception error) { return null; }
    }

    private File directory() throws Exception {
        File target = new File(context.getFilesDir(), "h5-bundles");
        if (!target.exists() && !target.mkdirs()) throw new Exception("资源更新存储不可用");
        return target;
    }

    private JSONObject state() throws Exception {
        AtomicFile file = new AtomicFile(new File(directory(), "state.json"));
        // AtomicFile can recover from a leftover ".bak" backup, so state is treated as absent only
        // when neither file exists.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return new JSONObject();
        return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] value) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            stream.write(value);
            // Syncing before finishWrite makes the bytes durable before AtomicFile commits the new
            // file.
            stream.getFD().sync();
            atomic.finishWrite(stream);
        } catch (Exception error) {
            // A null stream means startWrite itself failed, so there is nothing to roll back.
            if (stream != null) atomic.failWrite(stream);
            throw error;
        }
    }

    private void save(JSONObject value) throws Exception {
        write(new File(directory(), "state.json"), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(File file, int limit) throws Exception {
        try (InputStream input = new FileInputStream(file)) { return bounded(input, limit); }
    }

    private static byte[] bounded(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (true) {
            int count = input.read(buffer);
            if (count == -1) return output.toByteArray();
            // Written as size > limit - count to avoid int overflow. With limit 65536, size 61440
            // and count 8192, 61440 > 57344 throws; landing exactly on the limit is allowed.
            if (output.size() > limit - count) throw new Exception("资源包超出大小限制");
            output.write(buffer, 0, count);
        }
    }

    // 手动跟随重定向，每一跳都重新校验来源
    private static byte[] fetch(String url, int limit) throws Exception {
        String current = url;
        // Indices 0 to 5 allow six requests, so five redirects are followed and a sixth redirect
        // response ends the loop.
        for (int index = 0; index <= 5; index += 1) {
            // Checked on every hop, including the first URL.
            if (!NativeUpdateManager.allowedUrl(current)) throw new Exception("资源更新来源不受信任");
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new Exception("资源更新重定向无效");
                    // Relative Location values are resolved against the URL that produced them.
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                if (status != 200) throw new Exception("资源更新服务不可用");
                try (InputStream input = connection.getInputStream()) {
                    return bounded(input, limit);
                }
            } finally {
                // Runs after continue and after the body has been fully read by bounded.
                connection.disconnect();
            }
        }
        throw new Exception("资源更新重定向过多");
    }

    static int[] version(String value) throws Exception {
        // Exactly three dot-separated decimal parts without leading zeros; for example "1.02.0" is
        // rejected.
        if (!value.matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")) {
            throw new Exception("资源版本格式无效");
        }
        int[] parsed = new int[3];
        String[] parts = value.split("\\.");
        parsed[0] = Integer.parseInt(parts[0]);
        parsed[1] = Integer.parseInt(parts[1]);
        parsed[2] = Integer.parseInt(parts[2]);
        return parsed;
    }

    /**
     * Numeric per-component comparison, so "1.10.0" is greater than "1.9.0" because 10 > 9.
     */
    private static int compare(String left, String right) throws Exception {
        int[] leftParts = version(left);
        int[] rightParts = version(right);
        for (int index = 0; index < 3; index += 1) {
            if (leftParts[index] != rightParts[index]) {
                return Integer.compare(leftParts[index], rightParts[index]);
            }
        }
        return 0;
    }

    private static boolean hash(String value) {
        return value.matches("[0-9a-f]{64}");
    }

    private static String sha256(byte[] value) throws Exception {
        StringBuilder output = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
            // %02x pads each byte to two characters, giving 64 lowercase hex digits, the form
            // hash() accepts.
            output.append(String.format("%02x", item));
        }
        return output.toString();
    }

    private JSONObject manifest(JSONObject envelope, boolean requireFresh) throws Exception {
        // Length caps on the Base64 strings are applied before anything is decoded.
        if (!envelope.getString("algorithm").equals("apk-rsa-sha256") || trustKey == null
                || envelope.getString("payload").length() > 32768
                || envelope.getString("signature").length() > 16384) {
            throw new Exception("资源签名格式无效");
        }
        // The signature covers the decoded payload bytes, and the payload is parsed as JSON only
        // after it verifies.
        byte[] payloadBytes = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(trustKey);
        verifier.update(payloadBytes);
        if (!verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) {
            throw new Exception("资源清单签名不可信");
        }
        JSONObject value = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        validateMetadata(
                value,
                BuildConfig.VERSION_NAME,
                System.currentTimeMillis() / 1000,
                requireFresh);
        return value;
    }

    /**
     * Static with an explicit shell version and clock, so the rules depend only on the arguments.
     */
    static void validateMetadata(
            JSONObject value,
            String shellVersion,
            long nowSeconds,
            boolean requireFresh) throws Exception {
        // Exactly ten keys are allowed: the seven checked here plus version,
        // minShellVersion/maxShellVersion and expiresAt, so any extra key is rejected.
        if (value.length() != 10 || value.getInt("schemaVersion") != 1
                || !value.getString("artifactType").equals("h5")
                || !value.getString("platform").equals("android")
                || !hash(value.getString("archiveSha256"))
                || value.getInt("archiveSize") <= 0
                || value.getInt("archiveSize") > MAX_ARCHIVE
                || !NativeUpdateManager.allowedUrl(value.getString("archiveUrl"))) {
            throw new Exception("资源清单不适用于此客户端");
        }
        version(value.getString("version"));
        // The range is inclusive; a shell version equal to min or max passes.
        if (compare(shellVersion, value.getString("minShellVersion")) < 0
                || compare(shellVersion, value.getString("maxShellVersion")) > 0) {
            throw new Exception("资源更新需要兼容版本的客户端");
        }
        // Expired once now reaches expiresAt. Callers pass requireFresh=false when loading an
        // already active bundle, so an expired manifest still lets it run.
        if (requireFresh && nowSeconds >= value.getLong("expiresAt")) {
            throw new Exception("资源更新清单已过期");
        }
    }

    /**
     * Allows relative paths of safe characters only. For example, "js/app.js" passes, while
     * "js/../x" or "x." fails.
     */
    static boolean validPath(String value) {
        if (value.isEmpty() || value.length() > 240 || !value.matches("[A-Za-z0-9._/-]+")) {
            return false;
        }
        // The -1 limit keeps trailing empty segments, so "a/", "/a" and "a//b" are rejected.
        for (String part : value.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".")) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, byte[]> decode(byte[] value, JSONObject manifest) throws Exception {
        // Length and digest are checked against the signed manifest before the bytes are parsed.
        if (value.length != manifest.getInt("archiveSize")
                || !sha256(value).equals(manifest.getString("archiveSha256"))) {
            throw new Exception("资源包摘要或长度不匹配");
        }
        JSONObject archive = new JSONObject(new String(value, StandardCharsets.UTF_8));
        JSONArray files = archive.getJSONArray("files");
        // The archive object must have exactly schemaVersion and files; each entry must have
        // exactly path and contentBase64.
        if (archive.length() != 2 || archive.getInt("schemaVersion") != 1
                || files.length() == 0 || files.length() > MAX_FILES) {
            throw new Exception("资源归档格式无效");
        }
        Map<String, byte[]> output = new HashMap<>();
        int total = 0;
        for (int index = 0; index < files.length(); index += 1) {
            JSONObject file = files.getJSONObject(index);
            String path = file.getString("path");
            if (file.length() != 2 || !validPath(path) || output.containsKey(path)) {
                throw new Exception("资源路径重复或无效");
            }
            byte[] content = Base64.decode(file.getString("contentBase64"), Base64.DEFAULT);
            // Overflow-safe cap on the total decoded size across all entries.
            if (total > MAX_ARCHIVE - content.length) throw new Exception("资源归档过大");
            total += content.length;
            output.put(path, content);
        }
        if (!output.containsKey("index.html")) throw new Exception("资源包缺少入口页面");
        String html = new String(output.get("index.html"), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        // The check is case-insensitive because loadPage injects its own base tag.
        if (html.contains("<base")) throw new Exception("资源入口不得覆盖客户端资源基址");
        return Collections.unmodifiableMap(output);
    }

    /**
     * Re-verifies the stored signed envelope each time and binds the file name to the signed
     * archive digest.
     */
    private JSONObject savedManifest(String archiveHash, boolean requireFresh) throws Exception {
        if (!hash(archiveHash)) throw new Exception("资源包标识无效");
        JSONObject manifest = manifest(new JSONObject(new String(read(new File(directory(),
                archiveHash + ".manifest.json"), 65536), StandardCharsets.UTF_8)), requireFresh);
        if (!manifest.getString("archiveSha256").equals(archiveHash)) {
            throw new Exception("资源包标识与签名不一致");
        }
        return manifest;
    }

    private Map<String, byte[]> load(String archiveHash, boolean requireFresh) throws Exception {
        JSONObject manifest = savedManifest(archiveHash, requireFresh);
        // Decoding again re-checks length and digest of the bytes on disk.
        return decode(read(new File(directory(), archiveHash + ".bundle.json"), MAX_ARCHIVE), manifest);
    }

    String status() {
        synchronized (LOCK) {
            try {
                if (!enabled()) return new JSONObject().put("enabled", false).put("phase", "disabled").toString();
                JSONObject value = state();
                // Priority is preparing, then scheduled, then prepared ("ready"), then active,
                // then idle. The in-memory error takes precedence over the stored message.
                String phase = preparing ? "preparing" : value.optBoolean("scheduled") ? "scheduled"
                        : !value.optString("prepared").isEmpty() ? "ready"
                        : !value.optString("active").isEmpty() ? "active" : "idle";
                return new JSONObject().put("enabled", true).put("phase", phase)
                        .put("version", value.optString("preparedVersion"))
                        .put("message", error.isEmpty() ? value.optString("message") : error).toString();
            } catch (Exception ignored) { return "{\"enabled\":false,\"phase\":\"failed\"}"; }
        }
    }

    /**
     * The flag is set under the lock, and the network work runs unlocked on a new thread. The
     * returned status therefore reports "preparing".
     */
    String prepare() {
        synchronized (LOCK) {
            if (!enabled() || preparing) return status();
            preparing = true;
            error = "";
        }
        new Thread(() -> {
            try {
                JSONObject envelope = new JSONObject(new String(fetch(MANIFEST_URL, 65536), StandardCharsets.UTF_8));
                JSONObject manifest = manifest(envelope, true);
                byte[] archive = fetch(manifest.getString("archiveUrl"), MAX_ARCHIVE);
                decode(archive, manifest);
                synchronized (LOCK) {
                    JSONObject value = state();
                    String maxVersion = value.optString("maxVersion");
                    // The version must be strictly above maxVersion, the highest version ever
                    // promoted; an equal or lower version is refused.
                    if (!maxVersion.isEmpty() && compare(manifest.getString("version"), maxVersion) <= 0) {
                        throw new Exception("资源版本未更新或已被回退");
                    }
                    String hash = manifest.getString("archiveSha256");
                    // The bundle and envelope are written before state references them, so
                    // "prepared" never names missing files.
                    write(new File(directory(), hash + ".bundle.json"), archive);
                    write(new File(directory(), hash + ".manifest.json"), 
                          envelope.toString().getBytes(StandardCharsets.UTF_8));
                    value.put("prepared", hash).put("preparedVersion", manifest.getString("version"))
                            .put("scheduled", false).put("message", "");
                    save(value);
                }
            } catch (Exception error) {
                // The catch parameter shadows the field, hence this.error.
                this.error = error.getMessage() == null ? "资源更新准备失败" : error.getMessage();
            } finally {
                synchronized (LOCK) { preparing = false; }
            }
        }, "h5-update-prepare").start();
        return status();
    }

    // 在空闲且获授权时，安排已准备的资源于下次启动时生效
    String activate(boolean immediate) {
        // Re-verifies with requireFresh=true, so an expired or missing prepared bundle yields a
        // "deferred" response instead of scheduling.
        synchronized (LOCK) {
            try {
                if (!enabled()) throw new Exception("资源更新未启用");
                JSONObject value = state();
                String archiveHash = value.getString("prepared");
                JSONObject manifest = savedManifest(archiveHash, true);
                // 预校验资源存在
                load(archiveHash, true);
                // Lock order is LOCK, then NativeUpdateManager.LEASE. If canScheduleH5 returns
                // false, the request is deferred.
                synchronized (NativeUpdateManager.LEASE) {
                    if (!updates.canScheduleH5(immediate)) throw new Exception("资源更新等待空闲及授权");
                    String maxVersion = value.optString("maxVersion");
                    if (!maxVersion.isEmpty() && compare(manifest.getString("version"), maxVersion) <= 0) {
                        throw new Exception("资源版本不允许降级");
                    }
                    value.put("scheduled", true);
                    save(value);
                }
                return new JSONObject().put("accepted", true).put("phase", "scheduled").toString();
            } catch (Exception failure) {
                try {
                    return new JSONObject().put("accepted", false).put("phase", "deferred")
                            .put("message", failure.getMessage()).toString();
                } catch (Exception nested) { return "{\"accepted\":false}"; }
            }
        }
    }

    /**
     * Runs three steps in order: roll back an unconfirmed trial, promote a scheduled bundle, then
     * load the active one.
     */
    private Map<String, byte[]> startup() throws Exception {
        JSONObject value = state();
        // A trial flag still set means the previous run never reached bootReady, so the active
        // bundle is reverted to previous.
        if (value.optBoolean("trial")) {
            value.put("active", value.optString("previous")).put("previous", "").put("trial", false)
                    .put("message", "上次界面资源未完成启动，已回退");
            save(value);
        }
        if (value.optBoolean("scheduled")) {
            try {
                String archiveHash = value.getString("prepared");
                JSONObject manifest = savedManifest(archiveHash, true);
                load(archiveHash, true);
                String maxVersion = value.optString("maxVersion");
                if (!maxVersion.isEmpty() && compare(manifest.getString("version"), maxVersion) <= 0) {
                    throw new Exception("资源版本不允许降级");
                }
                // For example, with active A and scheduled B this yields previous A, active B and
                // trial true. maxVersion is raised to B's version, so B stays blocked even after a
                // rollback.
                value.put("previous", value.optString("active")).put("active", archiveHash)
                        .put("prepared", "").put("scheduled", false).put("trial", true)
                        .put("maxVersion", manifest.getString("version"));
                save(value);
            } catch (Exception ignored) {
                // A failed promotion drops the prepared bundle and keeps the current active one.
                value.put("scheduled", false).put("prepared", "")
                        .put("message", "资源激活验证失败，已保留原版本");
                save(value);
            }
        }
        String archiveHash = value.optString("active");
        if (archiveHash.isEmpty()) return null;
        try {
            // Freshness is not required here, so an installed bundle keeps working after its
            // manifest expires.
            Map<String, byte[]> output = load(archiveHash, false);
            runningHash = archiveHash;
            return output;
        } catch (Exception ignored) {
            String previous = value.optString("previous");
            // State is saved before loading previous. If that load also throws, the constructor
            // falls back to the built-in page with active already reset.
            value.put("active", previous).put("previous", "").put("trial", false)
                    .put("message", "资源验证失败，已回退");
            save(value);
            if (previous.isEmpty()) return null;
            Map<String, byte[]> output = load(previous, false);
            runningHash = previous;
            return output;
        }
    }

    /**
     * Confirms the trial only when this process runs the stored active bundle. It writes the state
     * and reads it back to make sure the change stuck. When no trial is pending, it simply returns
     * true.
     */
    boolean bootReady() {
        synchronized (LOCK) {
            try {
                JSONObject value = state();
                if (value.optBoolean("trial")) {
                    if (runningHash.isEmpty() || !runningHash.equals(value.optString("active"))) {
                        return false;
                    }
                    value.put("trial", false);
                    save(value);
                    JSONObject check = state();
                    if (check.optBoolean("trial") || !runningHash.equals(check.optString("active"))) {
                        throw new Exception(BOOT_READY_ERROR);
                    }
                }
                // Only clears the error this method set, leaving other messages intact.
                if (BOOT_READY_ERROR.equals(error)) error = "";
                return true;
            } catch (Exception ignored) {
                error = BOOT_READY_ERROR;
                return false;
            }
        }
    }

    void loadPage(WebView view) {
        if (processResources == null) {
            view.loadUrl(DOCUMENT);
            return;
        }
        String html = new String(processResources.get("index.html"), StandardCharsets.UTF_8);
        String lower = html.toLowerCase(Locale.ROOT);
        // Matches only a bare "<head>" tag; 6 is its length, so the base tag is inserted right
        // after it, or prepended when absent.
        int head = lower.indexOf("<head>");
        String baseTag = "<base href=\"" + RESOURCE_ROOT + "\">";
        String patched = head < 0 ? baseTag + html
                : html.substring(0, head + 6) + baseTag + html.substring(head + 6);
        // The document URL stays the asset page, while relative references resolve to
        // RESOURCE_ROOT and are served through intercept.
        view.loadDataWithBaseURL(DOCUMENT, patched, "text/html", "UTF-8", DOCUMENT);
    }

    WebResourceResponse intercept(String url) {
        // Returning null lets the WebView load any other URL itself.
        if (processResources == null || !url.startsWith(RESOURCE_ROOT)) return null;
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "" : uri.getPath().startsWith("/")
                ? uri.getPath().substring(1) : "";
        byte[] content = validPath(path) ? processResources.get(path) : null;
        String type = URLConnection.guessContentTypeFromName(path);
        // Overrides cover extensions whose guessed type may be missing or differ.
        if (path.endsWith(".js") || path.endsWith(".mjs")) type = "application/javascript";
        if (path.endsWith(".css")) type = "text/css";
        if (path.endsWith(".json")) type = "application/json";
        if (path.endsWith(".svg")) type = "image/svg+xml";
        if (type == null) type = "application/octet-stream";
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", "*");
        // Unknown or invalid paths get a 404 with an empty body rather than falling through to the
        // network.
        return new WebResourceResponse(type, "UTF-8", content == null ? 404 : 200,
                content == null ? "Not Found" : "OK", headers,
                new ByteArrayInputStream(content == null ? new byte[0] : content));
    }
}
