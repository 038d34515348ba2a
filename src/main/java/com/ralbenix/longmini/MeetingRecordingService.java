/*
 * Foreground service that keeps the process running during a meeting recording. start launches it
 * as a foreground service on Android 8 and above. Each onStartCommand makes sure the
 * low-importance channel exists, posts the ongoing notification through startForeground, and takes
 * a partial wake lock and a high-performance Wi-Fi lock. stop asks the system to end the service,
 * and onDestroy releases both locks.
 */
package com.ralbenix.longmini;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 会议录音前台服务：以 microphone 类型的前台服务挂常驻通知，
 * 并持有 CPU 唤醒锁与 Wi-Fi 锁，使熄屏/后台期间录音不被打断。
 */
public final class MeetingRecordingService extends Service {

  private static final String CHANNEL_ID = "meeting-recording";
  /**
   * The same ID on every start means repeated starts replace one notification instead of adding
   * more.
   */
  private static final int NOTIFICATION_ID = 4101;
  private static final String WAKE_TAG = "LongMini:meeting-recording";

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;

  static void start(Context context) {
    Intent intent = new Intent(context, MeetingRecordingService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android 8, a service started this way must call startForeground soon after, which
      // onStartCommand does.
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  static void stop(Context context) {
    try {
      context.stopService(new Intent(context, MeetingRecordingService.class));
    } catch (Exception ignored) {
      // 服务可能已经停了，忽略。
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ensureChannel();
    Notification notification = buildNotification();
    // API level 29 is Android 10, the first level where startForeground takes a service type.
    if (Build.VERSION.SDK_INT >= 29) {
      // 以 microphone 类型进入前台。
      startForeground(NOTIFICATION_ID, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    // Runs on every start command; the isHeld checks and non-counted locks keep repeated starts
    // from stacking acquisitions.
    acquireLocks();
    // 被杀后不自动重启。
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releaseLocks();
    super.onDestroy();
  }

  private void acquireLocks() {
    // CPU 保活：防止深度休眠。
    try {
      if (wakeLock == null) {
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm != null) {
          wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);
          // Not reference counted, so a single release frees it however many times it was
          // acquired.
          wakeLock.setReferenceCounted(false);
        }
      }
      if (wakeLock != null && !wakeLock.isHeld()) {
        wakeLock.acquire();
      }
    } catch (Exception ignored) {}
    // Wi-Fi 保活：锁屏后 Wi-Fi 不进入省电模式。
    try {
      if (wifiLock == null) {
        // Fetched from the application context rather than from the service.
        WifiManager wm = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
          wifiLock = wm.createWifiLock(
              WifiManager.WIFI_MODE_FULL_HIGH_PERF, WAKE_TAG);
          wifiLock.setReferenceCounted(false);
        }
      }
      if (wifiLock != null && !wifiLock.isHeld()) {
        wifiLock.acquire();
      }
    } catch (Exception ignored) {}
  }

  private void releaseLocks() {
    try {
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    } catch (Exception ignored) {}
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    } catch (Exception ignored) {}
    // Nulled so that a later start creates fresh locks.
    wifiLock = null;
    wakeLock = null;
  }

  private void ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Returns early when the channel already exists, so settings the user changed on it are kept.
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID, "会议录音", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("会议录音进行中的常驻提醒");
    channel.setShowBadge(false);
    channel.enableVibration(false);
    channel.setSound(null, null);
    manager.createNotificationChannel(channel);
  }

  private Notification buildNotification() {
    Intent launch = new Intent(this, MainActivity.class);
    // Tapping opens MainActivity and clears any activities above it when it is already running.
    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(
        this, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL_ID)
        : new Notification.Builder(this);
    return builder
        .setContentTitle("会议录音进行中")
        .setContentText("点击返回 Long Mini 查看实时转写")
        .setSmallIcon(android.R.drawable.presence_audio_online)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .build();
  }
}
