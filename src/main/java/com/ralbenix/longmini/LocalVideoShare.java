/*
 * Takes the result of a video picker, holds the chosen content URI until the activity resumes,
 * then checks its MIME type on a background thread and opens a share chooser on the UI thread.
 * handle stores the URI and resume consumes it. pause bumps a generation counter, so a check that
 * finishes after the activity paused is dropped. The static helpers validate the picker result,
 * resolve a video type, and build the share intent.
 */
package com.ralbenix.longmini;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/** Checks a picked local video off the UI thread and opens the system share chooser for it. */
final class LocalVideoShare {
  private static final String TAG = "LocalVideoShare";
  /**
   * The UI-thread callback compares this with the value captured at resume, and a mismatch means a
   * pause came in between.
   */
  private int generation;
  private Uri pending;

  void handle(Activity activity, int result, Intent data) {
    // Each result first clears an earlier pick, so a failed or cancelled one never shares a stale
    // video.
    pending = null;
    if (result == Activity.RESULT_CANCELED) {
      Log.i(TAG, "picker=cancelled");
      return;
    }
    Uri uri = result == Activity.RESULT_OK ? selectedUri(data) : null;
    if (uri == null) {
      Log.w(TAG, result == Activity.RESULT_OK ? "picker=ok uri=invalid" : "picker=failed");
      Toast.makeText(activity, "未读到所选视频，请重新选择一个本地视频", Toast.LENGTH_LONG).show();
      return;
    }
    Log.i(TAG, data.getData() == null ? "picker=ok uri=clip" : "picker=ok uri=data");
    pending = uri;
  }

  void pause() {
    generation++;
    pending = null;
  }

  void resume(Activity activity) {
    Uri uri = pending;
    if (uri == null) return;
    // Clearing before the thread starts means each pick starts at most one check and chooser.
    pending = null;
    int expected = generation;
    new Thread(() -> {
      String type = videoType(activity, uri);
      activity.runOnUiThread(() -> {
        if (expected != generation || activity.isFinishing() || activity.isDestroyed()) {
          Log.i(TAG, "chooser=inactive");
          return;
        }
        if (type == null) {
          Log.w(TAG, "video=unconfirmed");
          Toast.makeText(activity, "无法确认视频格式，请选择可读取的本地视频", Toast.LENGTH_LONG).show();
          return;
        }
        try {
          activity.startActivity(chooser(uri, type));
          Log.i(TAG, "video=confirmed chooser=requested");
        } catch (RuntimeException error) {
          Log.w(TAG, "video=confirmed chooser=failed");
          Toast.makeText(activity, "无法打开系统分享，请在抖音中选择原视频", Toast.LENGTH_LONG).show();
        }
      });
    }, "local-video-share").start();
  }

  static Uri selectedUri(Intent data) {
    if (data == null) return null;
    Uri uri = data.getData();
    ClipData clip = data.getClipData();
    if (clip != null) {
      // More than one item is rejected, and getData must match the single clip item when both are
      // set.
      if (clip.getItemCount() != 1) return null;
      Uri item = clip.getItemAt(0).getUri();
      if (uri != null && !uri.equals(item)) return null;
      uri = item;
    }
    // Only content URIs with a non-empty authority are accepted, so file or other schemes give
    // null.
    return uri == null || !"content".equals(uri.getScheme())
      || uri.getAuthority() == null || uri.getAuthority().isEmpty() ? null : uri;
  }

  static String videoType(Context context, Uri uri) {
    try {
      return resolveType(context, uri);
    } catch (IOException | RuntimeException error) {
      Log.w(TAG, "video=unreadable");
      return null;
    }
  }

  private static String resolveType(Context context, Uri uri) throws IOException {
    String type = Intent.normalizeMimeType(context.getContentResolver().getType(uri));
    // The length test rejects a bare "video/".
    if (type != null && type.startsWith("video/") && type.length() > 6) return type;
    // Specific non-video types such as "image/png" are refused without probing, and only missing
    // or generic types go on to the metadata probe.
    if (type != null && !type.isEmpty() && !"application/octet-stream".equals(type)
      && !"application/mp4".equals(type) && !"*/*".equals(type)) return null;
    MediaMetadataRetriever metadata = new MediaMetadataRetriever();
    try {
      metadata.setDataSource(context, uri);
      if (!"yes".equals(metadata.extractMetadata(
        MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) return null;
      type = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      return type != null && type.startsWith("video/") ? type : "video/*";
    } finally {
      metadata.release();
    }
  }

  static Intent chooser(Uri uri, String type) {
    Intent share = new Intent(Intent.ACTION_SEND).setType(type)
      .putExtra(Intent.EXTRA_STREAM, uri);
    // The clip data and read grant let the chosen app open the content URI.
    share.setClipData(ClipData.newRawUri("视频", uri));
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return Intent.createChooser(share, "选择抖音后确认发布");
  }
}
