/*
 * Connects a page running in a WebView to Android notifications. The page posts JSON requests
 * through a web message listener, and dispatch answers each one by calling the page's resolve or
 * reject callbacks. sync filters reminder items, turns them into hashed ids, caps how many are
 * kept, stores them in shared preferences and sets an AlarmManager broadcast for each.
 * AlarmReceiver then posts the notification and moves the record into a "shown" map, and
 * BootReceiver sets the alarms again from the stored records. Tapping a notification reopens the
 * activity with a route extra, which onIntent holds until pageFinished marks the page ready.
 */
package com.ralbenix.longmini;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeReminderNotifications {
    /**
     * Notification channel id that notify registers and that every reminder notification is posted
     * on.
     */
    private static final String CHANNEL = "longwork_tasks";
    private static final String EXTRA = "longwork_reminder_route";
    /**
     * Request code passed to requestPermissions; onPermissionResult uses it to tell its own
     * results apart from other permission results.
     */
    private static final int PERMISSION = 2084;
    /**
     * Shared preferences file holding the "records", "history", "shown" and "scope" entries, with
     * the maps stored as JSON strings.
     */
    private static final String PREF = "system_reminders_v1";

    private final Activity activity;
    private WebView web;
    /**
     * True only from a pageFinished on the trusted page until the next pageStarted or detach;
     * flushRoute waits for it.
     */
    private boolean ready;
    /**
     * Route JSON waiting to be opened in the page; only the latest one is kept, because onIntent
     * overwrites it.
     */
    private String pendingRoute;
    /**
     * requestId of the permission prompt in progress; while it is non-null, further prompts are
     * refused until onPermissionResult clears it.
     */
    private String permissionRequest;

    public NativeReminderNotifications(Activity activity) {
        this.activity = activity;
    }

    public void attach(WebView web) {
        this.web = web;
        // Without listener support the page cannot send requests, but notification routes still
        // reach it through onIntent and flushRoute.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(
            web,
            "__longworkSystemRemindersNative",
            Collections.singleton("*"),
            (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                // The "*" origin rule is narrowed here: only string messages from the main frame
                // of the currently attached view, showing the trusted asset page, are handled.
                if (!isMainFrame || view != this.web || !trusted(view.getUrl()) || message.getType() != WebMessageCompat.TYPE_STRING) return;
                // Checked again after the hop to the UI thread, because detach or a new attach may
                // have happened in between.
                activity.runOnUiThread(() -> { if (view == this.web) dispatch(message.getData()); });
            }
        );
        // Picks up a route carried by the launching intent, for example when a notification tap
        // started the activity.
        onIntent(activity.getIntent());
    }

    /**
     * Any permission request in progress is forgotten, so a later onPermissionResult resolves
     * nothing; pendingRoute is kept for the next page.
     */
    public void detach() {
        web = null;
        ready = false;
        permissionRequest = null;
    }

    public void pageStarted() {
        ready = false;
    }

    public void pageFinished() {
        ready = trusted(web.getUrl());
        flushRoute();
    }

    /**
     * Removes the extra so the same intent does not reopen the route a second time; malformed JSON
     * or a missing boxSn or reminderId is silently dropped.
     */
    public void onIntent(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra(EXTRA);
        if (route == null) return;
        intent.removeExtra(EXTRA);
        try {
            JSONObject value = new JSONObject(route);
            if (!value.optString("boxSn").isEmpty() && !value.optString("reminderId").isEmpty()) {
                // The route is written back out from the parsed JSONObject, so the script in
                // flushRoute receives a JSON literal, not the raw extra text.
                pendingRoute = value.toString();
                flushRoute();
            }
        } catch (Exception ignored) {
        }
    }

    private void flushRoute() {
        if (!ready || pendingRoute == null || !trusted(web.getUrl())) return;
        String route = pendingRoute;
        // Cleared before the script runs, so each route is delivered at most once.
        pendingRoute = null;
        web.evaluateJavascript("window.__nativeNotification__&&window.__nativeNotification__.open(" + route + ");", null);
    }

    private static boolean trusted(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return "file".equals(uri.getScheme())
            && "/android_asset/index.html".equals(uri.getPath())
            && (uri.getAuthority() == null || uri.getAuthority().isEmpty());
    }

    private void resolve(String requestId, JSONObject value) {
        // A reply is dropped if the view is gone or has navigated away from the trusted page; the
        // requestId is quoted as a JS string and the value is inserted as an object literal.
        if (web == null || !trusted(web.getUrl())) return;
        web.evaluateJavascript(
            "window.__systemReminders__&&window.__systemReminders__.resolve(" + JSONObject.quote(requestId) + "," + value + ");",
            null
        );
    }

    private void reject(String requestId, String message) {
        if (web == null || !trusted(web.getUrl())) return;
        web.evaluateJavascript(
            "window.__systemReminders__&&window.__systemReminders__.reject(" + JSONObject.quote(requestId) + "," + JSONObject.quote(message) + ");",
            null
        );
    }

    /**
     * Permission is "authorized" when notifications are enabled. Otherwise it is "denied" below
     * API 33, where there is no runtime prompt, or after a prompt has been shown; in all other
     * cases it is "notDetermined". "scheduled" counts stored records.
     */
    private JSONObject status() throws JSONException {
        boolean allowed = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        String permission = allowed ? "authorized" : (
            Build.VERSION.SDK_INT < 33 || activity.getPreferences(Context.MODE_PRIVATE).getBoolean("reminders_permission_asked", false)
                ? "denied"
                : "notDetermined"
        );
        return new JSONObject()
            .put("permission", permission)
            .put("scheduled", records(activity).length())
            .put("exact", exact(activity));
    }

    /**
     * Every exception, including the argument checks thrown below, becomes a reject carrying its
     * message. An empty requestId means no reply at all; a body that is not JSON is rejected with
     * an empty id.
     */
    private void dispatch(String body) {
        String id = "";
        try {
            JSONObject message = new JSONObject(body);
            id = message.optString("requestId");
            String action = message.optString("action");
            if (id.isEmpty()) return;
            switch (action) {
                case "reminderStatus" -> resolve(id, status());
                case "reminderPermission" -> {
                    // When no runtime permission is needed or it is already granted, the request
                    // is answered at once and then the exact-alarm settings are offered.
                    if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        resolve(id, status());
                        requestExact();
                        return;
                    }
                    // Only one system prompt may be open at a time.
                    if (permissionRequest != null) {
                        reject(id, "请先完成系统通知授权");
                        return;
                    }
                    permissionRequest = id;
                    // Saved before the prompt, so status reports "denied" rather than
                    // "notDetermined" once the user has been asked.
                    activity.getPreferences(Context.MODE_PRIVATE).edit()
                        .putBoolean("reminders_permission_asked", true).apply();
                    activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
                }
                case "reminderSettings" -> {
                    activity.startActivity(
                        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    );
                    // Resolves at once with the current status, not after the user comes back from
                    // settings.
                    resolve(id, status());
                }
                case "reminderContext" -> {
                    String scope = message.optString("scope");
                    if (scope.isEmpty() || scope.length() > 512) throw new IllegalArgumentException("提醒账号无效");
                    // Switching to a different scope clears every reminder of the previous one;
                    // the same scope leaves them in place.
                    if (!scope.equals(prefs(activity).getString("scope", ""))) sync(activity, scope, new JSONArray());
                    resolve(id, status());
                }
                case "reminderClear" -> {
                    // An empty scope with no items cancels every stored alarm and every shown
                    // notification.
                    sync(activity, "", new JSONArray());
                    resolve(id, status());
                }
                case "reminderSync" -> {
                    String scope = message.optString("scope");
                    JSONArray items = message.optJSONArray("items");
                    // Limits: scope must be 1 to 512 characters, and items must be present with at
                    // most 10000 entries.
                    if (scope.isEmpty() || scope.length() > 512 || items == null || items.length() > 10000) {
                        throw new IllegalArgumentException("提醒同步内容无效");
                    }
                    sync(activity, scope, items);
                    resolve(id, status());
                }
                case "reminderTest" -> {
                    if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) throw new IllegalStateException("请先允许系统通知");
                    // The fixed id "system-test" makes repeated tests replace a single
                    // notification instead of stacking them.
                    notify(activity, "system-test", new JSONObject()
                        .put("title", "LongBuddy 系统提醒已接通")
                        .put("body", "到期的待办和任务结果会在这里提醒你。"));
                    resolve(id, status());
                }
                default -> throw new IllegalArgumentException("未知的系统提醒操作");
            }
        } catch (Exception error) {
            reject(id, error.getMessage() == null ? "系统提醒设置失败" : error.getMessage());
        }
    }

    /**
     * Returns true for this class's request code so the caller can stop handling it. The caller
     * receives the status whether or not permission was granted, and the exact-alarm prompt
     * follows only when notifications are enabled.
     */
    public boolean onPermissionResult(int requestCode) {
        if (requestCode != PERMISSION) return false;
        String id = permissionRequest;
        if (id != null) {
            permissionRequest = null;
            try {
                resolve(id, status());
                if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) requestExact();
            } catch (Exception error) {
                reject(id, "读取通知权限失败");
            }
        }
        return true;
    }

    private void requestExact() {
        // The exact-alarm permission only exists from API 31 on; failures to open the settings
        // screen are ignored.
        if (Build.VERSION.SDK_INT < 31 || exact(activity)) return;
        try {
            activity.startActivity(
                new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()))
            );
        } catch (Exception ignored) {
        }
    }

    private static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < 31 || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * A missing or corrupt stored value gives an empty object, so every record is lost instead of
     * the call failing.
     */
    private static JSONObject records(Context context) {
        try {
            return new JSONObject(prefs(context).getString("records", "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private static JSONObject history(Context context) {
        try {
            return new JSONObject(prefs(context).getString("history", "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Returns lowercase hex SHA-256, always 64 characters; the result serves as record id, alarm
     * URI segment and notification tag.
     */
    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte item : digest) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * The request code is always 0, so the per-id data URI is what tells PendingIntents apart; the
     * same id yields a match, which lets cancel find the alarm that was set.
     */
    private static PendingIntent alarmIntent(Context context, String id) {
        return PendingIntent.getBroadcast(
            context,
            0,
            new Intent(context, AlarmReceiver.class).setData(Uri.parse("longwork-reminder://alarm/" + id)),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static void schedule(Context context, String id, JSONObject record) {
        // Past or missing times fire one second from now; for example, at=0 with now=10000
        // schedules for 11000.
        long at = Math.max(System.currentTimeMillis() + 1000, record.optLong("at"));
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (exact(context)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(context, id));
        else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(context, id));
    }

    /**
     * Replaces the stored set with the given items. Only accepted items go into next, at most 48
     * of them, earliest first. Stored records left out lose their alarm and notification, and
     * shown entries no longer listed are removed. The records are committed before alarms are set.
     * When notifications are disabled nothing is accepted, so every alarm is cancelled.
     */
    private static synchronized void sync(Context context, String scope, JSONArray items) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject records = records(context);
        JSONObject history = history(context);
        JSONObject next = new JSONObject();
        List<JSONObject> accepted = new ArrayList<>();
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            for (int index = 0; index < items.length(); index += 1) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                JSONObject route = item.optJSONObject("route");
                long at = item.optLong("at", 0);
                // Items are kept only if their time falls between 7 days ago and 366 days ahead,
                // and their route has boxSn, ownerId and reminderId.
                if (
                    item.optString("key").isEmpty() || item.optString("key").length() > 1024 ||
                    at < now - 7L * 24 * 60 * 60 * 1000 || at > now + 366L * 24 * 60 * 60 * 1000 ||
                    route == null || route.optString("boxSn").isEmpty() ||
                    route.optString("ownerId").isEmpty() || route.optString("reminderId").isEmpty()
                ) continue;
                // The id mixes scope and key, so the same key under another scope gets a different
                // id.
                String id = hash(scope + "\n" + item.getString("key"));
                // history keeps the time of every id that was scheduled. An id whose recorded time
                // has passed and that is no longer stored has already fired or been cleared, so it
                // is skipped; future or still-stored ids are kept.
                if (!history.has(id) || history.optLong(id) > now || records.has(id)) {
                    item.put("nativeId", id);
                    accepted.add(item);
                }
            }
        }
        accepted.sort((left, right) -> Long.compare(left.optLong("at"), right.optLong("at")));
        for (JSONObject item : accepted) {
            if (next.length() >= 48) break;
            next.put(item.getString("nativeId"), item);
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Iterator<String> keys = records.keys(); keys.hasNext();) {
            String id = keys.next();
            if (!next.has(id)) {
                manager.cancel(alarmIntent(context, id));
                NotificationManagerCompat.from(context).cancel(id, 0);
                // Dropping the future history entry lets the same item be accepted again if it
                // comes back before its time.
                if (history.optLong(id) > now) history.remove(id);
            }
        }
        JSONObject shown;
        try {
            shown = new JSONObject(prefs(context).getString("shown", "{}"));
        } catch (Exception error) {
            shown = new JSONObject();
        }
        Set<String> liveIds = new HashSet<>();
        // Built from every non-null item, rejected ones included, so a shown notification stays
        // while its key is still listed.
        for (int index = 0; index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) liveIds.add(hash(scope + "\n" + item.optString("key")));
        }
        for (Iterator<String> keys = shown.keys(); keys.hasNext();) {
            String id = keys.next();
            if (!liveIds.contains(id)) {
                NotificationManagerCompat.from(context).cancel(id, 0);
                keys.remove();
            }
        }
        prefs(context).edit()
            .putString("records", next.toString())
            .putString("scope", scope)
            .putString("shown", shown.toString())
            .commit();
        for (Iterator<String> keys = next.keys(); keys.hasNext();) {
            String id = keys.next();
            JSONObject record = next.getJSONObject(id);
            schedule(context, id, record);
            history.put(id, record.optLong("at"));
        }
        List<String> staleHistory = new ArrayList<>();
        for (Iterator<String> keys = history.keys(); keys.hasNext();) {
            String id = keys.next();
            // Entries older than 30 days are pruned, after which an old key could be accepted
            // again.
            if (history.optLong(id) < now - 30L * 24 * 60 * 60 * 1000) staleHistory.add(id);
        }
        for (String id : staleHistory) history.remove(id);
        prefs(context).edit().putString("history", history.toString()).apply();
    }

    private static void notify(Context context, String id, JSONObject record) throws JSONException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is registered on every call from API 26 on, so the first reminder does not
        // depend on any earlier setup.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "待办和任务提醒",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("到期安排与任务处理结果");
            manager.createNotificationChannel(channel);
        }
        // SINGLE_TOP sends the tap to an existing activity through onIntent. The per-id data URI
        // keeps each notification's PendingIntent separate even though the request code is 0.
        Intent launch = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setData(Uri.parse("longwork-reminder://open/" + id));
        if (record.optJSONObject("route") != null) {
            launch.putExtra(EXTRA, record.getJSONObject("route").toString());
        }
        PendingIntent open = PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(record.optString("title", "LongBuddy 提醒"))
            .setContentText(record.optString("body"))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(record.optString("body")))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        // On API 33 and later without the runtime permission, it returns without posting anything.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        manager.notify(id, 0, builder.build());
    }

    /**
     * The id is taken from the last segment of the alarm URI. Records already removed by sync are
     * ignored, and a record is moved to "shown" only after notify succeeds; on any exception it
     * stays stored.
     */
    public static final class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (NativeReminderNotifications.class) {
                String id = intent.getData() == null ? null : intent.getData().getLastPathSegment();
                if (id == null) return;
                JSONObject records = records(context);
                JSONObject record = records.optJSONObject(id);
                if (record == null) return;
                try {
                    NativeReminderNotifications.notify(context, id, record);
                    records.remove(id);
                    JSONObject shown = new JSONObject(prefs(context).getString("shown", "{}"));
                    shown.put(id, record.optLong("at"));
                    prefs(context).edit()
                        .putString("records", records.toString())
                        .putString("shown", shown.toString())
                        .commit();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Alarms do not survive a reboot, so every stored record is set again; overdue ones are moved
     * by schedule to one second later.
     */
    public static final class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (NativeReminderNotifications.class) {
                JSONObject records = records(context);
                for (Iterator<String> keys = records.keys(); keys.hasNext();) {
                    String id = keys.next();
                    schedule(context, id, records.optJSONObject(id));
                }
            }
        }
    }
}
