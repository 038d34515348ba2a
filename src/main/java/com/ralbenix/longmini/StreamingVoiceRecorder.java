/*
 * Records 16 kHz mono 16-bit microphone audio into a cache file on a background thread, and lets
 * callers poll it in Base64 chunks while recording is still running. At most one Capture is
 * current, and its volatile fields are shared by callers and the worker thread. Its phase moves
 * from preparing to listening and ends at stopped or failed. A call to start may leave the capture
 * waiting in preparing until permissionResult arrives. The stop and discard calls end it, and read
 * returns JSON with the phase, the bytes written so far and the next slice of audio.
 */
package com.ralbenix.longmini;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
final class StreamingVoiceRecorder {
    /**
     * Request code for the microphone prompt; the decision reaches the waiting capture only
     * through permissionResult.
     */
    static final int PERMISSION_REQUEST = 1004;

    /**
     * Shared by every instance in the process and created lazily under the class lock, so all
     * reservations are counted against the same cache limits.
     */
    private static VoiceRecordingCache processCache;

    private final Activity activity;
    /**
     * Replaced on each accepted start; volatile because the recording thread and callers read it
     * concurrently.
     */
    private volatile Capture current;

    StreamingVoiceRecorder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Busy while a capture is starting or recording, and also after it ends if it kept any audio
     * and has not been discarded.
     */
    boolean busyForUpdate() {
        Capture capture = current;
        return capture != null
                && !capture.discard
                && (capture.phase.equals("preparing")
                        || capture.phase.equals("listening")
                        || capture.bytes > 0);
    }

    private static synchronized VoiceRecordingCache cache(File cacheRoot) throws IOException {
        if (processCache == null) {
            processCache = new VoiceRecordingCache(cacheRoot);
        }
        return processCache;
    }

    /**
     * Creates the cache early and queues a sweep of leftover files; a failure is only logged
     * because start calls cache() again.
     */
    void initializeCache() {
        try {
            cache(this.activity.getCacheDir()).cleanupAsync();
        } catch (IOException | SecurityException unavailable) {
            Log.w("LongMini", "录音缓存暂不可用，开始录音时将再次检查");
        }
    }

    void start(final String requestId) {
        // Same id pattern the cache demands, since the id becomes the file name.
        if (requestId == null || !requestId.matches("[A-Za-z0-9-]{8,80}")) return;
        final Capture active = current;
        // A capture that is still preparing or listening is never replaced; a second start is
        // ignored.
        if (active != null
                && (active.phase.equals("preparing") || active.phase.equals("listening"))) {
            return;
        }
        // A finished or failed capture is discarded first, so its file stops counting toward the
        // cache's two-file limit.
        if (current != null) discard(current.id);
        VoiceRecordingCache.Recording reserved = null;
        try {
            VoiceRecordingCache store = cache(this.activity.getCacheDir());
            reserved = store.reserve(requestId);
            current = new Capture(requestId, store, reserved);
        } catch (IOException | SecurityException exception) {
            // A failed capture with no cache is kept as current so read reports this message
            // instead of an expired recording.
            Capture failed = new Capture(requestId, null, null);
            failed.error = "录音缓存暂不可用，请稍后重试或在系统设置中清理 App 缓存";
            failed.phase = "failed";
            current = failed;
            return;
        }
        final Capture capture = current;
        // Without permission the capture stays in preparing until permissionResult decides.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
            return;
        }
        begin(capture);
    }

    void permissionResult(boolean granted) {
        Capture capture = current;
        // Ignores results for a capture already stopped, already recording, or already failed.
        if (capture == null || capture.stop || !capture.phase.equals("preparing")) return;
        if (!granted) {
            capture.error = "请开启麦克风权限后使用语音输入";
            capture.cache.discard(capture.recording);
            capture.phase = "failed";
            return;
        }
        begin(capture);
    }

    private void begin(final Capture capture) {
        // Refused when the recording was discarded or already started, for example discarded while
        // permission was pending.
        if (!capture.cache.beginWrite(capture.recording)) {
            capture.phase = "stopped";
            return;
        }
        // Set before the thread exists so that stop leaves the final phase to the worker.
        capture.workerStarted = true;
        new Thread(() -> {
            AudioRecord record = null;
            // Opening truncates the reserved file, and try-with-resources closes it before the
            // finally block updates the cache.
            try (FileOutputStream output = new FileOutputStream(capture.file)) {
                // If stop arrived before the thread ran, nothing is recorded, and finally discards
                // the empty file.
                if (capture.stop) return;
                int minimum = AudioRecord.getMinBufferSize(
                        VoiceRecordingLimits.SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) throw new Exception("audio_unavailable");
                record = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        VoiceRecordingLimits.SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(
                                minimum * 2,
                                VoiceRecordingLimits.SAMPLE_RATE / 5
                                        * VoiceRecordingLimits.BYTES_PER_SAMPLE));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new Exception("microphone_busy");
                }
                record.startRecording();
                capture.phase = "listening";
                long started = SystemClock.elapsedRealtime();
                // 3,200 bytes is 100 ms per read, which bounds how late the stop flag is noticed.
                byte[] frame = new byte[VoiceRecordingLimits.SAMPLE_RATE / 10
                        * VoiceRecordingLimits.BYTES_PER_SAMPLE];
                while (!capture.stop) {
                    int read = record.read(frame, 0, frame.length);
                    if (read < 0) throw new Exception("microphone_interrupted");
                    int allowed = VoiceRecordingLimits.acceptedPcmBytes(capture.bytes, read);
                    if (allowed > 0) {
                        output.write(frame, 0, allowed);
                        capture.bytes += allowed;
                    }
                    // Ends at 9,440,000 bytes or after 295,000 ms, whichever comes first, and
                    // flags the limit for read.
                    if (capture.bytes >= VoiceRecordingLimits.MAX_PCM_BYTES
                            || SystemClock.elapsedRealtime() - started
                                    >= VoiceRecordingLimits.STOP_AFTER_MILLIS) {
                        capture.limit = true;
                        break;
                    }
                }
            } catch (Exception failure) {
                // The message depends on whether audio was kept, because kept bytes stay readable
                // after a failure.
                capture.error = capture.bytes > 0
                        ? "录音被中断，已录内容已保留，可重试转写"
                        : "无法启用麦克风，请检查权限、占用或存储空间";
            } finally {
                if (record != null) {
                    try { record.stop(); } catch (Exception ignored) {}
                    try { record.release(); } catch (Exception ignored) {}
                }
                // While writing is still set, discard only marks the recording, and finishWrite
                // then removes the file; reversing these two calls would skip the deletion.
                if (capture.bytes == 0) capture.cache.discard(capture.recording);
                capture.cache.finishWrite(capture.recording);
                // The phase is set last, so pollers see stopped or failed only after the file is
                // closed and the cache is updated.
                capture.phase = capture.error.isEmpty() ? "stopped" : "failed";
            }
        }, "longmini-stream-record").start();
    }

    void stop(String requestId) {
        Capture capture = current;
        if (capture == null || !capture.id.equals(requestId)) return;
        capture.stop = true;
        // With no worker, for example while permission is pending, nothing else would end the
        // phase, so it ends here.
        if (capture.phase.equals("preparing") && !capture.workerStarted) capture.phase = "stopped";
    }

    void stopCurrent() {
        Capture capture = current;
        // Only a listening capture is stopped; one still waiting in preparing is left alone.
        if (capture != null && capture.phase.equals("listening")) stop(capture.id);
    }

    void discard(String requestId) {
        Capture capture = current;
        if (capture == null || !capture.id.equals(requestId)) return;
        // Marked first so that read and busyForUpdate treat the capture as gone at once.
        capture.discard = true;
        stop(requestId);
        // A capture that failed to reserve has no cache; a recording still being written is
        // deleted later by finishWrite.
        if (capture.cache != null) capture.cache.discard(capture.recording);
    }

    void dispose() {
        final Capture capture = current;
        if (capture != null) discard(capture.id);
    }

    String read(String requestId, int offset) {
        try {
            Capture capture = current;
            if (capture == null || !capture.id.equals(requestId) || capture.discard) {
                return new JSONObject()
                        .put("phase", "failed")
                        .put("error", "录音缓存已失效，请重新录音")
                        .put("total", 0)
                        .toString();
            }
            String phase = capture.phase;
            int total = capture.bytes;
            // Offsets must be non-negative, even so they land on a sample boundary, and no further
            // than the bytes written.
            if (offset < 0 || offset % 2 != 0 || offset > total) {
                throw new Exception("invalid_offset");
            }
            JSONObject response = new JSONObject()
                    .put("phase", phase)
                    .put("total", total)
                    .put("limit", capture.limit)
                    .put("error", capture.error);
            // Up to 16,000 bytes, half a second, per call; with 40,000 written and offset 32,000
            // it returns 8,000, and with offset equal to total there is no audio field.
            byte[] data = new byte[Math.min(16000, total - offset)];
            if (data.length > 0) {
                try (RandomAccessFile file = new RandomAccessFile(capture.file, "r")) {
                    file.seek(offset);
                    file.readFully(data);
                }
                response.put("audio", Base64.encodeToString(data, Base64.NO_WRAP));
            }
            return response.toString();
        } catch (Exception failure) {
            // Any failure, including a bad offset, returns this fixed failed reply with total 0.
            return "{\"phase\":\"failed\",\"total\":0,\"error\":\"读取录音失败，请重新录音\"}";
        }
    }

    private static final class Capture {
        final String id;
        final VoiceRecordingCache cache;
        final VoiceRecordingCache.Recording recording;
        final File file;
        volatile int bytes;
        volatile boolean stop;
        volatile boolean discard;
        volatile boolean limit;
        volatile boolean workerStarted;
        volatile String phase = "preparing";
        volatile String error = "";

        Capture(String id, VoiceRecordingCache cache, VoiceRecordingCache.Recording recording) {
            this.id = id;
            this.cache = cache;
            this.recording = recording;
            // The file is null only for a capture whose cache could not be reserved.
            this.file = recording == null ? null : recording.file;
        }
    }
}
