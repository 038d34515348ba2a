/*
 * Tests the app's reminder bridge the way the page uses it: send posts a JSON request with a fresh
 * requestId and waits for the resolve or reject script carrying that id. The requests sync a
 * scope's items into alarms, switch scope, clear everything or show a test notification. Results
 * are checked through Robolectric's AlarmManager and NotificationManager shadows. The first test
 * also fires an alarm, taps its notification while a page is loading and simulates a reboot; the
 * second turns notifications off.
 */
package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private WebView web;
    private AlarmManager alarms;
    private NotificationManager notifications;
    private int requests;

    @Before
    public void setUp() {
        // Notification permission is granted before launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app = launch();
        activity = app.get();
        web = mainWebView(activity);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts a request as the page does; returns the resolve or reject script for it. */
    private String send(JSONObject message) throws Exception {
        String id = "r-" + ++requests;
        post(activity, "__longworkSystemRemindersNative", message.put("requestId", id).toString());
        // The marker ("r-1" matches both the resolve and the reject call for this request.
        return awaitScript(web, "(\"" + id + "\"");
    }

    private static JSONObject item(String key, long at, boolean routed) throws Exception {
        JSONObject item = new JSONObject().put("key", key).put("at", at).put("title", "待办 " + key).put("body", "到期了");
        // Only routed items carry a route naming the box, the owner and the reminder, which here
        // is the item's own key.
        if (routed) item.put("route", new JSONObject().put("boxSn", "box-1").put("ownerId", "u-1").put("reminderId", key));
        return item;
    }

    private int scheduled() {
        return shadowOf(alarms).getScheduledAlarms().size();
    }

    @Test
    public void syncedRemindersFireNotifyOpenTheirRouteAndSurviveBoot() throws Exception {
        long now = System.currentTimeMillis();
        // 400L keeps the product in long: 400 × 24 × 3600 × 1000 = 34,560,000,000 ms, beyond int's
        // maximum of 2,147,483,647.
        JSONArray items = new JSONArray().put(item("a", now + 60_000, true)).put(item("b", now + 120_000, true))
                .put(item("far", now + 400L * 24 * 3600 * 1000, true)).put(item("unrouted", now + 60_000, false));
        String synced = send(new JSONObject().put("action", "reminderSync").put("scope", "user-1").put("items", items));
        // Only two of the four items get an alarm, and the reply reports that count.
        assertTrue(synced, synced.contains("\"scheduled\":2"));
        assertEquals(2, scheduled());

        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
        // Firing the earliest alarm's PendingIntent and idling the main looper lets the receiver
        // post its notification.
        first.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("待办 a", shadowOf(shown).getContentTitle().toString());

        // The tap reaches MainActivity while a page is loading; the route opens once it has finished.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        app.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        // No open call runs while the page is loading.
        assertNull(lastScript(web, "__nativeNotification__.open("));
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // Once the page finishes, the route of item a is opened.
        assertTrue(lastScript(web, "__nativeNotification__.open(").contains("\"reminderId\":\"a\""));

        // Cancelling the last alarm leaves nothing scheduled, so only the boot receiver can bring
        // it back.
        alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
        assertEquals(0, scheduled());
        // The boot broadcast is addressed to this package; its receiver restores one alarm.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, scheduled());

        // Switching to scope user-2 reports zero and removes user-1's alarms.
        assertTrue(send(new JSONObject().put("action", "reminderContext").put("scope", "user-2")).contains("\"scheduled\":0"));
        assertEquals(0, scheduled());
        send(new JSONObject().put("action", "reminderSync").put("scope", "user-2").put("items", new JSONArray().put(item("c", now + 60_000, true))));
        assertEquals(1, scheduled());
        // reminderClear, sent with no scope, drops every alarm.
        assertTrue(send(new JSONObject().put("action", "reminderClear")).contains("\"scheduled\":0"));
        assertEquals(0, scheduled());
    }

    @Test
    public void testNotificationIsRefusedWhileNotificationsAreOff() throws Exception {
        assertTrue(send(new JSONObject().put("action", "reminderTest")).contains("resolve("));
        // With notifications disabled, the same request is rejected.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertTrue(send(new JSONObject().put("action", "reminderTest")).contains("reject(") );
        assertTrue(lastScript(web, "reject(").contains("请先允许系统通知"));
    }
}
