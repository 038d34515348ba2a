/*
 * Runs an in-app update of this package from download through verification to a system install,
 * and reports progress to a WebView page as JavaScript strings. A phase string stored in
 * SharedPreferences is the one record of progress. The polling runnable, the background reconcile
 * and install threads and the static install-result callback all read and write it. fetch queues a
 * DownloadManager download, reconcile checks the APK and marks it ready, install and
 * prepareInstall write it into a PackageInstaller session and commit it, and installResult records
 * the outcome. The static LEASE monitor serializes these steps, and its installing flag blocks
 * other work while an install owns the app.
 */
package com.ralbenix.longmini;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeUpdateManager {
    private static final String PREFS = "native-update-v1";
    /**
     * Shared by every instance and by the static methods. Its monitor guards the installing flag
     * and the phase changes that go with it.
     */
    static final UpdateActivityLease LEASE = new UpdateActivityLease();
    /**
     * Holds the system confirmation intent delivered with STATUS_PENDING_USER_ACTION so
     * prepareInstall can replay it later. It is static because the static installResult sets it.
     * It is cleared once it is launched or when a new target or a failure makes it stale.
     */
    private static volatile Intent confirmation;

    private final Activity activity;
    private final BooleanSupplier nativeBusy;
    private final Consumer<String> javascript;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written on the UI thread and read from the handler and worker threads, so volatile. disposed
     * also stops the poll loop.
     */
    private volatile boolean foreground, disposed;
    /**
     * Last status JSON sent to the page. It is touched only on the main looper, so an event goes
     * out only when the JSON changes.
     */
    private String lastReported = "";
    /**
     * Repeats once a second on the main looper until dispose. It pushes download progress,
     * resolves the installing phase and emits status events.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (disposed) return;
            SharedPreferences state = prefs(activity);
            String phase = state.getString("phase", "idle");
            // With startup false, recovery only re-examines an installing phase, for example to
            // see whether the new version code has appeared.
            if (phase.equals("installing")) recoverInstall(activity, false);
            if (phase.equals("downloading")) {
                DownloadManager manager = activity.getSystemService(DownloadManager.class);
                if (manager != null) {
                    try (Cursor cursor = manager.query(new DownloadManager.Query()
                        .setFilterById(state.getLong("downloadId", -1)))) {
                        if (cursor != null && cursor.moveToFirst()) {
                            long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long done = cursor.getLong(cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Example: done 512 and total 2048 give 25. An unknown total of 0 or
                            // less is sent as -1, and the cap keeps the value at 100 or below.
                            int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
                            javascript.accept("window.__androidUpdate__?.progress(" + percent + ")");
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_STATUS));
                            // A terminal status hands verification to a background thread. This
                            // can fire on each tick until reconcile moves the phase off
                            // downloading. Later runs then return at their phase check.
                            if (status == DownloadManager.STATUS_SUCCESSFUL
                                || status == DownloadManager.STATUS_FAILED) {
                                reconcileAsync(activity);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
            String current = status();
            if (!current.equals(lastReported)) {
                lastReported = current;
                javascript.accept("window.dispatchEvent(new CustomEvent('native-update-status',{detail:" +
                    current + "}))");
                // ready and done are sent only on the tick where the status JSON changes, so once
                // per transition. They are also sent on the first tick, because lastReported
                // starts empty.
                if (phase.equals("ready")) javascript.accept("window.__androidUpdate__?.ready(" +
                    JSONObject.quote(state.getString("path", "")) + ")");
                if (phase.equals("failed")) javascript.accept("window.__androidUpdate__?.done(false," +
                    JSONObject.quote(state.getString("message", "更新失败")) + ")");
            }
            // Re-arms itself. dispose removes every pending callback, which ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Steps run in order: reset the lease, resolve install phases left by an earlier process
     * (startup true also covers preparing_install and pending_user_action), resume an interrupted
     * download, then start polling.
     */
    NativeUpdateManager(Activity activity, BooleanSupplier nativeBusy, Consumer<String> javascript) {
        this.activity = activity;
        this.nativeBusy = nativeBusy;
        this.javascript = javascript;
        LEASE.invalidate();
        recoverInstall(activity, true);
        reconcileAsync(activity);
        handler.post(poll);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Verify durable success by the installed version code instead of
    // inferring it from UI state.
    private static void recoverInstall(Context context, boolean startup) {
        // Runs under the LEASE monitor so recovery cannot interleave with install or installResult
        // changing the flag.
        synchronized (LEASE) { recoverInstallLocked(context, startup); }
    }

    private static void recoverInstallLocked(Context context, boolean startup) {
        SharedPreferences state = prefs(context);
        String phase = state.getString("phase", "idle");
        // After success, work stays blocked only while the stored preparedVersion is above 53.
        // Otherwise the flag is cleared.
        if (phase.equals("succeeded")) {
            LEASE.installing = 53 < state.getLong("preparedVersion", 0);
            return;
        }
        if (!startup && !phase.equals("installing")) return;
        if (!phase.equals("installing") && !phase.equals("preparing_install") &&
            !phase.equals("pending_user_action")) return;
        // A confirmation intent still held in this process can still be shown, so the phase is
        // left as it is. After a restart the static field is null and recovery continues.
        if (phase.equals("pending_user_action") && confirmation != null) return;
        // A preparing_install phase with the flag set means a prepareInstall thread in this
        // process owns it.
        if (phase.equals("preparing_install") && LEASE.installing) return;
        try {
            // The default is Long.MAX_VALUE, so a missing preparedVersion never counts as
            // installed.
            long prepared = state.getLong("preparedVersion", Long.MAX_VALUE);
            // Success is proved by the installed version code. Example: prepared 60 and installed
            // 60 pass this check, and since 53 < 60 the phase becomes installing and work stays
            // blocked.
            if (version(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0)) >= prepared) {
                LEASE.installing = 53 < prepared;
                phase(context, LEASE.installing ? "installing" : "succeeded",
                    LEASE.installing ? "更新已安装，请重新打开应用" : "更新已安装");
                return;
            }
            int session = state.getInt("sessionId", -1);
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionInfo info = session >= 0 ? installer.getSessionInfo(session) : null;
            // A live session in the installing phase means the system may still be working on it.
            // Below SDK 26 any live session counts, so recovery keeps waiting.
            if (phase.equals("installing") && info != null && (Build.VERSION.SDK_INT < 26 || info.isSealed())) {
                LEASE.installing = true;
                phase(context, "installing", "等待系统安装结果");
                return;
            }
            // Any other state drops the session and returns the verified package to ready, so the
            // page can retry.
            if (info != null) installer.abandonSession(session);
            LEASE.installing = false;
            confirmation = null;
            phase(context, "ready", "更新已准备好，等待空闲时安装");
        } catch (Exception ambiguous) {
            // Installer ownership is unknown; stay quiescent until PackageInfo
            // proves otherwise.
            LEASE.installing = true;
            phase(context, "installing", "正在核实系统安装状态");
        }
    }

    /**
     * Writes phase and message together with a synchronous commit and returns whether it stuck.
     * Callers treat false as a reason not to hand off.
     */
    static boolean phase(Context context, String value, String message) {
        return prefs(context).edit().putString("phase", value).putString("message", message).commit();
    }

    /**
     * If a JSON put throws, it falls back to a fixed refusal with phase failed.
     */
    private static String response(boolean accepted, String phase, String message) {
        try { return new JSONObject().put("accepted", accepted).put("phase", phase)
            .put("message", message).toString(); } catch (Exception e) {
            return "{\"accepted\":false,\"phase\":\"failed\"}";
        }
    }

    String capabilities() {
        return "{\"activityGate\":1,\"deferredInstall\":true,\"automaticPreference\":true}";
    }

    /**
     * Records a page activity report stamped with elapsedRealtime, a monotonic clock. The reply
     * also carries the current installing flag so the page can see a block.
     */
    String setActivity(String json) {
        synchronized (LEASE) {
            return "{\"accepted\":" + LEASE.record(json, SystemClock.elapsedRealtime()) +
                ",\"installing\":" + LEASE.installing + "}";
        }
    }

    /**
     * Stores the opt-in that canInstall requires for automatic installs. When unset it reads as
     * false.
     */
    boolean setAutomatic(boolean enabled) {
        synchronized (LEASE) { return prefs(activity).edit()
            .putBoolean("automaticInstall", enabled).commit(); }
    }

    /**
     * Static so callers without a manager instance can ask whether other work may run.
     */
    static boolean workAllowed() {
        synchronized (LEASE) { return !LEASE.installing; }
    }

    /**
     * Changes visibility and invalidates the lease in one step under the lock.
     */
    void foreground(boolean visible) {
        synchronized (LEASE) { foreground = visible; LEASE.invalidate(); }
    }

    void dispose() {
        disposed = true;
        // A null token removes every callback and message, including the queued poll.
        handler.removeCallbacksAndMessages(null);
        LEASE.invalidate();
    }

    /**
     * Every condition must hold. Automatic requests also need the stored opt-in. The checks
     * short-circuit, so nativeBusy is only queried once the earlier ones pass.
     */
    private boolean canInstall(boolean automatic) {
        return !disposed && foreground &&
            (!automatic || prefs(activity).getBoolean("automaticInstall", false)) &&
            LEASE.allows(SystemClock.elapsedRealtime(), automatic, nativeBusy.getAsBoolean());
    }

    /**
     * The gate for handing a session to the system installer. It ignores the automatic-install
     * preference.
     */
    private boolean canHandOffInstaller() {
        return !disposed && foreground &&
            LEASE.allowsInstaller(SystemClock.elapsedRealtime(), nativeBusy.getAsBoolean());
    }

    boolean canScheduleH5(boolean automatic) {
        return !LEASE.installing && canInstall(automatic);
    }

    /**
     * The gate is checked on the caller's thread for the immediate reply, and again on the UI
     * thread under LEASE before the task closes, since state can change in between.
     */
    String quit() {
        if (!canInstall(false))
            return response(false, "deferred", "请先结束录音、上传和任务");
        activity.runOnUiThread(() -> {
            synchronized (LEASE) {
                // Re-check the gate on the UI thread before closing the task.
                if (canInstall(false)) activity.finishAffinity();
            }
        });
        return response(true, "quitting", "");
    }

    String status() {
        SharedPreferences state = prefs(activity);
        try {
            return new JSONObject().put("phase", state.getString("phase", "idle"))
                .put("message", state.getString("message", ""))
                .put("path", state.getString("path", "")).toString();
        } catch (Exception e) { return "{\"phase\":\"failed\"}"; }
    }

    // Only HTTPS on the default port to the trusted update hosts is accepted.
    static boolean allowedUrl(String value) {
        // A port of -1 means none was given. Example: an http scheme, a user-info part or port
        // 8443 returns false. A string that fails to parse also returns false.
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null ||
                uri.getPort() != -1 && uri.getPort() != 443) return false;
            return "updates.example".equals(uri.getHost()) ||
                "file.updates.example".equals(uri.getHost());
        } catch (Exception e) { return false; }
    }

    /**
     * Locks are taken class first, then LEASE. The static synchronized reconcile also holds the
     * class lock, so a fetch never overlaps a verification.
     */
    void fetch(String url, String version, String sha) {
        synchronized (NativeUpdateManager.class) {
            synchronized (LEASE) {
                if (LEASE.installing) return;
                fetchWhileIdle(url, version, sha);
            }
        }
    }

    // Called only while the caller owns NativeUpdateManager.class + LEASE.
    private void fetchWhileIdle(String url, String version, String sha) {
        try {
            if (!BuildConfig.APPLICATION_ID.equals("com.ralbenix.longmini"))
                throw new Exception("测试版不安装正式更新");
            if (!allowedUrl(url)) throw new Exception("更新来源不受信任");
            if (!UpdateActivityLease.validVersion(version))
                throw new Exception("更新版本无效");
            // A null digest becomes empty and fails the check. Exactly 64 hex characters in either
            // case are required.
            String expected = sha == null ? "" : sha.trim();
            if (!expected.matches("[a-fA-F0-9]{64}"))
                throw new Exception("更新摘要无效");

            SharedPreferences state = prefs(activity);
            // A running download is not replaced. It is reconciled instead and the new request is
            // dropped.
            if (state.getString("phase", "").equals("downloading")) {
                reconcileAsync(activity);
                return;
            }
            // Abandon a stale installer session before accepting a new target.
            int oldSession = state.getInt("sessionId", -1);
            if (oldSession >= 0) {
                // The id is removed from prefs before the session is abandoned. If that commit
                // fails, the fetch stops before touching the session.
                if (!state.edit().remove("sessionId").commit())
                    throw new Exception("无法撤销旧安装会话");
                try { activity.getPackageManager().getPackageInstaller()
                    .abandonSession(oldSession); } catch (Exception ignored) {}
            }
            confirmation = null;

            File root = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (root == null || !root.exists() && !root.mkdirs())
                throw new Exception("更新存储不可用");
            // Example: version 2.1.0 gives a name of the form LongWork-2.1.0- followed by the
            // first 12 digest characters and .apk. The name must later pass preparedFile's
            // pattern.
            String shortDigest = expected.substring(0, 12);
            File file = new File(root, "LongWork-" + version + "-" + shortDigest + ".apk");
            // A leftover file with the same name is deleted first so the download writes fresh
            // bytes there.
            if (file.exists() && !file.delete())
                throw new Exception("无法准备更新文件");
            DownloadManager manager = activity.getSystemService(DownloadManager.class);
            if (manager == null) throw new Exception("系统下载服务不可用");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("LongWork 更新").setDescription("后台准备新版本")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    file.getName());
            long downloadId = manager.enqueue(request);
            // All target metadata commits at once. verifiedSha256 is removed so pending and
            // install refuse the target until reconcile verifies it again.
            if (!state.edit().putLong("downloadId", downloadId)
                .putString("path", file.getAbsolutePath()).putString("version", version)
                .putString("expectedSha256", expected).remove("verifiedSha256")
                .putString("phase", "downloading").putString("message", "").commit()) {
                // If the record cannot be saved, the queued download is removed so no download is
                // left untracked.
                manager.remove(downloadId);
                throw new Exception("无法保存后台下载任务");
            }
        } catch (Exception e) {
            // Any validation or setup error ends in phase failed, with a generic message when the
            // exception has none.
            phase(activity, "failed", e.getMessage() == null ? "更新准备失败" : e.getMessage());
        }
    }

    /**
     * Hashing runs off the caller's thread. The application context keeps the thread from holding
     * the activity.
     */
    static void reconcileAsync(Context context) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> reconcile(appContext), "update-reconcile").start();
    }

    /**
     * Static synchronized, so only one reconcile runs at a time and it excludes fetch through the
     * shared class lock.
     */
    static synchronized void reconcile(Context context) {
        SharedPreferences state = prefs(context);
        if (!state.getString("phase", "").equals("downloading")) return;
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        if (manager == null) return;
        try (Cursor cursor = manager.query(new DownloadManager.Query()
            .setFilterById(state.getLong("downloadId", -1)))) {
            // A missing row means the download was removed or cancelled outside this code.
            if (cursor == null || !cursor.moveToFirst()) {
                phase(context, "failed", "下载已取消，请重试");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                phase(context, "failed", "下载失败，请重试");
                return;
            }
            // Pending, running or paused downloads leave the phase at downloading. The poll
            // triggers another run later.
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;

            // DownloadManager success means only transport completion. The APK
            // becomes installer input only after both checksum and package
            // identity verification have completed.
            File file = preparedFile(context, state.getString("path", ""));
            String verifiedSha = verify(context, file, state.getString("expectedSha256", ""),
                state.getString("version", ""));
            // preparedVersion is stored from the archive itself. recoverInstall and installResult
            // compare against it.
            PackageInfo target = context.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (target == null) throw new Exception("安装包版本不可用");
            if (!state.edit().putString("verifiedSha256", verifiedSha)
                .putLong("preparedVersion", version(target))
                .putString("phase", "ready").putString("message", "").commit())
                throw new Exception("无法保存安装包验证记录");
        } catch (Exception e) {
            phase(context, "failed", e.getMessage() == null ? "更新验证失败" : e.getMessage());
        }
    }

    /**
     * Returns the prepared path only when the version and digest match the verified record and the
     * file still hashes and verifies. Any mismatch or exception returns an empty string.
     */
    String pending(String version, String sha, String size) {
        try {
            SharedPreferences state = prefs(activity);
            // Reject any target that is not exactly the package currently
            // eligible for installation.
            if (!UpdateActivityLease.matchesTarget(version, sha,
                state.getString("version", ""), state.getString("verifiedSha256", ""))) return "";
            File file = preparedFile(activity, state.getString("path", ""));
            verify(activity, file, sha, version);
            // An empty or null size skips the size check. Example: size 1000 against a 1000-byte
            // file returns the path, and a non-numeric size throws and returns empty.
            long expectedSize = Long.parseLong(size == null || size.isEmpty() ? "0" : size);
            return expectedSize > 0 && expectedSize != file.length() ? "" : file.getAbsolutePath();
        } catch (Exception e) { return ""; }
    }

    // Accepts only update APKs directly inside the app's download directory.
    static File preparedFile(Context context, String value) throws Exception {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) throw new Exception("更新存储不可用");
        // Canonical form resolves .. and symbolic links so the parent comparison sees the real
        // directory. Example: root/../x/LongWork-1.apk resolves outside root and is rejected.
        File candidate = new File(value).getCanonicalFile();
        if (!root.getCanonicalFile().equals(candidate.getParentFile()) ||
            !candidate.getName().matches("LongWork-[0-9A-Za-z._-]+\\.apk") ||
            !candidate.isFile()) throw new Exception("安装包路径无效");
        return candidate;
    }

    private static long version(PackageInfo info) {
        // From SDK 28 the long version code is used. Earlier releases expose only the int
        // versionCode.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns the lowercase hex digest after the content, package identity, version and signers
     * all pass.
     */
    private static String verify(Context context, File file, String expectedSha, String version)
        throws Exception {
        if (file.length() <= 0) throw new Exception("安装包为空");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // Streams in 64 KiB chunks so the whole APK is never held in memory.
            byte[] buffer = new byte[65536]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder();
        // Formatting a Byte with %x adds 256 to negative values, so -1 becomes ff and every byte
        // gives two digits.
        for (byte value : digest.digest()) actual.append(String.format("%02x", value));
        String sha = actual.toString();
        // The case-insensitive compare accepts an expected digest in upper case.
        if (!sha.equalsIgnoreCase(expectedSha)) throw new Exception("安装包摘要校验失败");

        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ?
            PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo target = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        // The target must be this package, have a strictly higher version code than the installed
        // one, and carry a versionName equal to the requested version.
        if (target == null || !context.getPackageName().equals(target.packageName) ||
            version(target) <= version(installed) ||
            !UpdateActivityLease.validVersion(version) ||
            !version.equals(target.versionName)) {
            throw new Exception("安装包身份或版本不符合升级要求");
        }
        Signature[] currentSigners = Build.VERSION.SDK_INT >= 28 ?
            installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // A single signer on SDK 28+ is compared through its certificate history, so a rotated key
        // whose lineage holds the current certificate still passes the containment check below.
        Signature[] targetSigners = Build.VERSION.SDK_INT >= 28 ?
            target.signingInfo.hasMultipleSigners() ?
            target.signingInfo.getApkContentsSigners() :
            target.signingInfo.getSigningCertificateHistory() : target.signatures;
        if (currentSigners == null || currentSigners.length == 0 || targetSigners == null) {
            throw new Exception("安装包缺少可信签名");
        }
        // Every current signer must appear among the target's signers.
        for (Signature signer : currentSigners)
            if (!Arrays.asList(targetSigners).contains(signer))
                throw new Exception("安装包签名与当前应用不一致");
        // Pre-28 and multi-signer sets must also have equal length. Combined with containment, the
        // two sets then match. A single-signer history may be longer.
        if ((Build.VERSION.SDK_INT < 28 || target.signingInfo.hasMultipleSigners()) &&
            currentSigners.length != targetSigners.length)
            throw new Exception("安装包签名集合不一致");
        return sha;
    }

    String install(String path, boolean background, String expectedVersion,
                   String expectedSha) {
        // The gate check and installing ownership are taken atomically.
        synchronized (LEASE) {
            // Background requests are always deferred. Only a foreground request that passes the
            // handoff gate may go on.
            if (background || !canHandOffInstaller())
                return response(false, "deferred", "请在配套更新中确认安装");
            if (LEASE.installing)
                return response(false, "installing", "安装已在进行");
            SharedPreferences state = prefs(activity);
            // The target must match the complete verified tuple.
            if (path.isEmpty() || !path.equals(state.getString("path", "")) ||
                !UpdateActivityLease.matchesTarget(expectedVersion, expectedSha,
                    state.getString("version", ""), state.getString("verifiedSha256", ""))) {
                return response(false, "failed", "配套更新已变化，请重新检查");
            }
            // The flag is claimed under the same lock as the checks, so a second concurrent
            // install sees it and returns installing.
            LEASE.installing = true;
        }
        // The phase write happens outside the lock. If it fails, the flag is released so later
        // work is not blocked.
        if (!phase(activity, "preparing_install", "正在验证已准备的更新")) {
            synchronized (LEASE) { LEASE.installing = false; }
            return response(false, "failed", "无法保存安装状态，已取消本次安装");
        }
        // Push the transition to the page immediately.
        activity.runOnUiThread(() -> javascript.accept(
            "window.dispatchEvent(new CustomEvent('native-update-status',{detail:" + status() + "}))"));

        // Hashing and session writing run on a worker thread. The caller gets preparing_install
        // right away.
        new Thread(() -> prepareInstall(path, expectedVersion, expectedSha),
            "update-install").start();
        return response(true, "preparing_install", "");
    }

    private void prepareInstall(String path, String version, String sha) {
        int sessionId = -1;
        try {
            SharedPreferences state = prefs(activity);
            // The path must still be the current verified target. A fetch may have replaced it
            // since install accepted it.
            File file = preparedFile(activity, path);
            if (!file.getAbsolutePath().equals(state.getString("path", "")) ||
                state.getString("verifiedSha256", "").isEmpty())
                throw new Exception("安装包尚未完成验证");
            // Re-check digest, signers and version; the prepared file is
            // installer input at this point.
            verify(activity, file, sha, version);
            // The gate is checked again after hashing, which can take a while.
            if (!canHandOffInstaller()) { deferred(); return; }
            // Without the unknown-sources permission the flag is released before the settings
            // screen opens, and the screen only opens if the install gate still passes.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager()
                .canRequestPackageInstalls()) {
                phase(activity, "permission_required", "请在系统中允许本应用安装更新后重试");
                synchronized (LEASE) { LEASE.installing = false; }
                activity.runOnUiThread(() -> {
                    if (canInstall(false)) activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                });
                return;
            }
            // A saved confirmation from an earlier commit is replayed instead of creating a new
            // session.
            Intent waiting = confirmation;
            if (waiting != null) {
                activity.runOnUiThread(() -> {
                    // Reopen the pending system confirmation if the gate still allows it.
                    synchronized (LEASE) {
                        if (canHandOffInstaller()) try {
                            if (!phase(activity, "installing", "等待系统安装结果"))
                                throw new Exception("无法保存安装状态");
                            activity.startActivity(waiting);
                            // A failed launch drops it too, so the next try creates a new session.
                            confirmation = null;
                        } catch (Exception e) {
                            confirmation = null;
                            LEASE.installing = false;
                            phase(activity, "failed", "无法打开系统安装确认");
                        } else deferred();
                    }
                });
                return;
            }
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int old = state.getInt("sessionId", -1);
            // A session recorded earlier is abandoned before a new one is created. Failures are
            // ignored.
            if (old >= 0) try { installer.abandonSession(old); } catch (Exception ignored) {}
            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            params.setSize(file.length());
            // On SDK 31+ the session asks to skip user action. If the system still wants
            // confirmation, that arrives in installResult as pending_user_action.
            if (Build.VERSION.SDK_INT >= 31)
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            sessionId = installer.createSession(params);
            // Persist the session id immediately so startup can recover
            // ownership after a crash.
            if (!state.edit().putInt("sessionId", sessionId).commit())
                throw new Exception("无法保存系统安装会话");
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (FileInputStream input = new FileInputStream(file);
                     OutputStream output = session.openWrite(
                         "base.apk", 0, file.length())) {
                    byte[] buffer = new byte[65536]; int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    // fsync pushes the written bytes to storage before the session is committed.
                    session.fsync(output);
                }

                synchronized (LEASE) {
                    // Last gate check, under the lock, before ownership passes to the installer. A
                    // closed gate abandons the written session.
                    if (!canHandOffInstaller()) {
                        session.abandon();
                        deferred();
                        return;
                    }
                    // Flush WebView cookies before the installer may stop this process.
                    CookieManager.getInstance().flush();
                    Intent result = new Intent(activity, UpdateInstallReceiver.class)
                        .setAction(activity.getPackageName() + ".UPDATE_RESULT");
                    // On SDK 31+ the PendingIntent must be mutable so the installer can add its
                    // status and session extras.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= 31)
                        flags |= PendingIntent.FLAG_MUTABLE;
                    // Using the session id as request code gives each session its own
                    // PendingIntent instead of updating another session's.
                    PendingIntent callback = PendingIntent.getBroadcast(
                        activity, sessionId, result, flags);
                    // Writers are closed; commit hands ownership to the installer.
                    if (!phase(activity, "installing", "等待系统安装结果"))
                        throw new Exception("无法保存安装状态");
                    session.commit(callback.getIntentSender());
                }
            }
        } catch (Exception e) {
            // Any failure abandons the session created here, releases the flag and records failed
            // so the prepared package can be retried.
            if (sessionId >= 0) try {
                activity.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (Exception ignored) {}
            synchronized (LEASE) { LEASE.installing = false; }
            phase(activity, "failed", e.getMessage() == null ?
                "更新安装失败，可重试已准备的包" : e.getMessage());
        }
    }

    /**
     * Releases the flag and marks the prepared package deferred until the gate opens.
     */
    private void deferred() {
        synchronized (LEASE) { LEASE.installing = false; }
        phase(activity, "deferred", "更新已准备好，等待活动结束后重试");
    }

    static void installResult(Context context, Intent intent) {
        // Results for other sessions are ignored. The defaults differ (-1 and -2), so a missing
        // extra never matches a missing stored id.
        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) !=
            prefs(context).getInt("sessionId", -2)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        synchronized (LEASE) {
            // Only a successful install of a newer build keeps work blocked.
            LEASE.installing = status == PackageInstaller.STATUS_SUCCESS &&
                53 < prefs(context).getLong("preparedVersion", 0);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system's confirmation intent is kept so prepareInstall can show it later,
                // when the gate allows.
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                phase(context, "pending_user_action", "更新已准备好，需要在空闲时确认系统安装");
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                phase(context, "succeeded", "更新已安装，下次打开将恢复页面");
                // The session id is removed only after success.
                prefs(context).edit().remove("sessionId").commit();
            } else {
                // Retain sessionId as the cleanup handle for the next fetch or retry.
                confirmation = null;
                phase(context, "failed", "系统未完成安装，已保留更新包，可重试");
            }
        }
    }
}
