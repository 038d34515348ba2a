/*
 * Records a meeting in segments and sends it to the device as Opus. A capture thread reads 16-bit
 * mono PCM from the microphone in fixed frames, applies automatic gain and queues each frame. An
 * encode thread takes the frames, feeds them to a fresh MediaCodec Opus encoder for each segment,
 * and passes the OpusHead and every packet to a MeetingReliableUplink. Page calls such as start,
 * pause, resume and stop mostly change volatile fields on the shared Meeting and notify its
 * monitor, and both threads poll those fields. An empty END marker closes a segment and STOP ends
 * the encode loop; the phase becomes finished only after the encoder is done and the uplink has
 * confirmed every ended segment.
 */
package com.ralbenix.longmini;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 会议录音：采集 16 kHz 单声道 PCM，经自动增益后编码为 Opus，交给可靠上行逐包上传到设备。
 * 一条采集线程只读麦克风，一条编码线程负责编码和上行，上行等待时音频在队列中暂存，采集不断档。
 */
@SuppressWarnings("deprecation")
final class MeetingAudioRecorder {
    /**
     * Request code that requestCapture passes to requestPermissions when it asks for the
     * microphone permission, plus the notification permission on API 33 and later.
     */
    static final int PERMISSION_REQUEST = 1005;
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_OPUS;
    /**
     * Number of samples in one captured frame, derived from the frame's PCM byte size; the capture
     * thread adds it to the meeting counter and the segment counter once per frame.
     */
    private static final int FRAME_SAMPLES =
            MeetingRecordingLimits.FRAME_PCM_BYTES / MeetingRecordingLimits.BYTES_PER_SAMPLE;
    // 编码队列里的标记：END 结束当前分段，STOP 结束整个会议。
    private static final byte[] END = new byte[0];
    /**
     * The two markers are separate empty arrays that are compared by reference (==). They
     * therefore never match a real frame or each other, even though both have length zero.
     */
    private static final byte[] STOP = new byte[0];

    private final Activity activity;
    /**
     * The only meeting this recorder drives. start replaces it, discard and dispose clear it, and
     * status and find read it without locking.
     */
    private volatile Meeting current;

    MeetingAudioRecorder(Activity activity) {
        this.activity = activity;
    }

    /** 设备要有麦克风和 Opus 编码器。 */
    boolean available() {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) return false;
        // Scans only the encoders among the regular codecs and compares the Opus MIME type
        // case-insensitively; a single match is enough.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) if (MIME.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    String start(String meetingId, String uploadUrl, String cookie, long segmentSeconds) {
        return start(meetingId, uploadUrl, cookie, segmentSeconds, true);
    }

    /** capture 为 false 时只连接并准备上行（含恢复上次遗留的分段），之后同一会议的 start 再开始采集。 */
    synchronized String start(String meetingId, String uploadUrl, String cookie,
                              long segmentSeconds, boolean capture) {
        // Both the id and the upload URL are required. segmentSeconds is not checked here: a
        // negative value is clamped to 0, which turns segment rotation off.
        if (meetingId == null || meetingId.isEmpty() || uploadUrl == null || uploadUrl.isEmpty()) {
            return reply("会议参数无效");
        }
        Meeting meeting = current;
        // For the same unfinished meeting, start changes nothing, with one exception: a later call
        // with capture true switches a connect-only meeting to capturing and takes the new segment
        // length. For example, 60 seconds becomes 60 × SAMPLE_RATE samples.
        if (meeting != null && meeting.id.equals(meetingId) && !meeting.ended()) {
            if (capture && !meeting.capture) {
                meeting.segmentSamples = Math.max(0, segmentSeconds) * MeetingRecordingLimits.SAMPLE_RATE;
                requestCapture(meeting);
            }
            return reply(null);
        }
        // A different meeting that is still preparing, recording, paused or stopping blocks the
        // new one. A meeting that has ended is released first, which disposes its uplink and stops
        // the service.
        if (meeting != null && busy(meeting)) return reply("另一场会议正在录音，请先结束");
        if (meeting != null) release(meeting);
        meeting = new Meeting(meetingId, Math.max(0, segmentSeconds) * MeetingRecordingLimits.SAMPLE_RATE);
        try {
            // The uplink constructor can reject its arguments with a RuntimeException. Its
            // message, or a default, goes back to the page, and current stays unchanged.
            meeting.uplink = new MeetingReliableUplink(activity, meetingId, uploadUrl, cookie, meeting);
        } catch (RuntimeException invalid) {
            return reply(invalid.getMessage() == null ? "会议上传地址无效" : invalid.getMessage());
        }
        // Published before capture is requested, because onPermissionResult looks up the meeting
        // through current.
        current = meeting;
        if (capture) requestCapture(meeting);
        Meeting started = meeting;
        // The encode thread starts even without capture. It waits for the uplink to be ready, then
        // for capture and permission together, before it starts the capture thread.
        new Thread(() -> encode(started), "meeting-encode").start();
        return reply(null);
    }

    /** 没有麦克风权限时以 1005 申请（API 33+ 同时申请通知，供前台服务提示），结果回来再继续。 */
    private void requestCapture(Meeting meeting) {
        // Set before the permission check so that onPermissionResult accepts the later result;
        // permitted stays false until a grant arrives.
        meeting.capture = true;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            allowCapture(meeting);
            return;
        }
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        // The request is asynchronous: capture starts only when onPermissionResult sees
        // RECORD_AUDIO granted.
        activity.requestPermissions(permissions, PERMISSION_REQUEST);
    }

    void onPermissionResult(String[] perms, int[] grants) {
        Meeting meeting = current;
        // Ignored unless the current meeting is still waiting for microphone permission, so
        // repeated or unrelated results have no effect.
        if (meeting == null || !meeting.capture || meeting.permitted || meeting.ended()) return;
        // Walks the paired arrays up to the shorter length. Any result without a granted
        // RECORD_AUDIO fails the meeting, including one that grants only notifications.
        for (int i = 0; i < perms.length && i < grants.length; i++) {
            if (Manifest.permission.RECORD_AUDIO.equals(perms[i])
                    && grants[i] == PackageManager.PERMISSION_GRANTED) {
                allowCapture(meeting);
                return;
            }
        }
        fail(meeting, "请开启麦克风权限后使用会议录音");
    }

    private void allowCapture(Meeting meeting) {
        // Wakes the encode thread, which waits on this monitor for permission; the foreground
        // service is started after the lock is released.
        synchronized (meeting) {
            meeting.permitted = true;
            meeting.notifyAll();
        }
        MeetingRecordingService.start(activity);
    }

    /**
     * Answers the page's polling with a JSON snapshot. Fields are read one by one outside the
     * meeting lock, so they may come from slightly different moments.
     */
    String status(String meetingId) {
        Meeting meeting = current;
        try {
            if (meeting == null || !meeting.id.equals(meetingId)) {
                return new JSONObject().put("ok", false).put("phase", "unknown")
                        .put("error", "会议录音不存在").toString();
            }
            MeetingReliableUplink uplink = meeting.uplink;
            return new JSONObject()
                    .put("ok", true)
                    .put("phase", meeting.phase)
                    .put("uplink", meeting.uplinkState)
                    .put("message", meeting.uplinkMessage)
                    .put("level", meeting.gain.level())
                    .put("seconds", meeting.capturedSamples / (double) MeetingRecordingLimits.SAMPLE_RATE)
                    .put("ackedPackets", uplink.ackedPackets())
                    .put("pendingPackets", uplink.pendingPackets())
                    .put("totalSamples", uplink.totalSamples())
                    .put("error", meeting.error)
                    .toString();
        } catch (Exception failure) {
            // Any exception from JSON building or from the uplink counters falls back to this
            // fixed failure object.
            return "{\"ok\":false,\"phase\":\"unknown\",\"error\":\"读取会议状态失败\"}";
        }
    }

    void pause(String meetingId) {
        Meeting meeting = find(meetingId);
        // Only a recording meeting can pause. The capture thread then stops the microphone and
        // queues END, which closes the current segment.
        if (meeting != null && "recording".equals(meeting.phase)) meeting.pauseCapture("");
    }

    /** 继续：重试上行并开始新的分段；上一段尾音仍在交付时上行会拒绝，原因写进 error。 */
    void resume(String meetingId) {
        Meeting meeting = find(meetingId);
        if (meeting == null || !"paused".equals(meeting.phase)) return;
        // The workAllowed check, the uplink retry and the return to recording all run while
        // NativeUpdateManager.LEASE is held, so other holders of that lock see them as one step.
        synchronized (NativeUpdateManager.LEASE) {
            if (!NativeUpdateManager.workAllowed()) { meeting.error = "正在安装更新，请稍后重试"; return; }
            meeting.uplink.retry();
            synchronized (meeting) {
                meeting.error = "";
                // resuming tells the encode thread not to wait for the previous segment's
                // confirmation before opening the next one; the uplink may refuse the new segment
                // instead.
                meeting.resuming = true;
                meeting.phase = "recording";
                meeting.notifyAll();
            }
        }
    }

    void stop(String meetingId) {
        Meeting meeting = find(meetingId);
        if (meeting == null || meeting.ended()) return;
        // stop and the stopping phase are set together under the lock. The capture loop then
        // exits, and settle later sees stopping.
        synchronized (meeting) {
            meeting.phase = "stopping";
            meeting.stop = true;
            meeting.notifyAll();
        }
    }

    void discard(String meetingId) {
        Meeting meeting = find(meetingId);
        if (meeting == null) return;
        // Cleared before release so that status and find no longer return this meeting while it is
        // torn down.
        current = null;
        release(meeting);
    }

    void updateUplink(String meetingId, String uploadUrl, String cookie) {
        Meeting meeting = find(meetingId);
        if (meeting == null || uploadUrl == null || uploadUrl.isEmpty()) return;
        try { meeting.uplink.updateUrl(uploadUrl, cookie); }
        catch (RuntimeException invalid) { meeting.error = "会议上传地址无效"; }
    }

    /** 退到后台时重申前台服务，保证熄屏和后台期间继续采集。 */
    void setForeground(boolean visible) {
        Meeting meeting = current;
        if (!visible && meeting != null && meeting.permitted && busy(meeting)) MeetingRecordingService.start(activity);
    }

    /**
     * True while the current meeting is in any active phase and has not been discarded.
     */
    boolean busyForUpdate() {
        Meeting meeting = current;
        return meeting != null && busy(meeting);
    }

    void dispose() {
        Meeting meeting = current;
        current = null;
        if (meeting != null) release(meeting);
    }

    private Meeting find(String meetingId) {
        Meeting meeting = current;
        return meeting != null && meeting.id.equals(meetingId) ? meeting : null;
    }

    private static boolean busy(Meeting meeting) {
        String phase = meeting.phase;
        // Failed, finished and discarded meetings do not count as busy.
        return !meeting.discarded && (phase.equals("preparing") || phase.equals("recording")
                || phase.equals("paused") || phase.equals("stopping"));
    }

    private void release(Meeting meeting) {
        synchronized (meeting) {
            meeting.discarded = true;
            meeting.notifyAll();
        }
        // STOP wakes an encode thread blocked in take(). discarded, set just above, makes both
        // threads exit without finishing the meeting.
        meeting.frames.offer(STOP);
        meeting.uplink.dispose();
        MeetingRecordingService.stop(activity);
    }

    private void fail(Meeting meeting, String message) {
        synchronized (meeting) {
            // A meeting that has already ended keeps its first outcome, so only the first failure
            // message is recorded.
            if (meeting.ended()) return;
            meeting.error = message == null || message.isEmpty() ? "会议录音失败" : message;
            meeting.phase = "failed";
            // Setting stop ends the capture loop. Its finally block then queues END and STOP, so
            // the encode thread closes the open segment and exits.
            meeting.stop = true;
            meeting.notifyAll();
        }
        // The service is stopped only for the current meeting, so failing a meeting that has been
        // replaced leaves the newer meeting's service running.
        if (current == meeting) MeetingRecordingService.stop(activity);
    }

    private static String reply(String error) {
        try {
            return error == null ? new JSONObject().put("ok", true).toString()
                    : new JSONObject().put("ok", false).put("error", error).toString();
        } catch (Exception impossible) {
            return "{\"ok\":false}";
        }
    }

    /** 编码线程：等上行就绪和采集许可，启动采集线程，再把每帧编码成 Opus 包交给上行。 */
    private void encode(Meeting meeting) {
        Stream stream = null;
        try {
            // Blocks until the uplink is ready; any exception is caught below and fails the
            // meeting.
            meeting.uplink.awaitReady();
            synchronized (meeting) {
                while (!(meeting.capture && meeting.permitted) && !meeting.stop && !meeting.discarded) meeting.wait(100);
                if (meeting.discarded) return;
                // Stopped before capture ever began: no segment exists, so the meeting settles at
                // once.
                if (meeting.stop) { finishMeeting(meeting); return; }
                meeting.phase = "recording";
            }
            new Thread(() -> capture(meeting), "meeting-capture").start();
            // rollover means the next segment follows an automatic size boundary and must wait for
            // the previous segment's confirmation. dropping throws frames away until the next END
            // after a refused resume.
            boolean rollover = false;
            boolean dropping = false;
            while (true) {
                byte[] frame = meeting.frames.take();
                // The marker is matched by reference. A discard also ends the loop at the next
                // frame taken.
                if (frame == STOP || meeting.discarded) break;
                if (frame == END) {
                    if (stream != null) endStream(meeting, stream);
                    // Only an END that arrives while still recording and not resuming counts as a
                    // rotation. An END caused by pause or stop leaves rollover false, so the next
                    // segment opens without waiting.
                    rollover = stream != null && !meeting.resuming && "recording".equals(meeting.phase);
                    stream = null;
                    dropping = false;
                    continue;
                }
                // The frame leaves the backlog count before the dropping check, so dropped frames
                // also free buffer budget.
                meeting.queuedBytes.addAndGet(-frame.length);
                if (dropping) continue;
                // A segment's encoder is created when its first frame arrives, so a pause with no
                // frames after it creates no empty segment.
                if (stream == null) {
                    boolean wait = rollover;
                    rollover = false;
                    meeting.resuming = false;
                    stream = beginStream(meeting, wait);
                }
                try {
                    encodeFrame(meeting, stream, frame, false);
                } catch (Exception refused) {
                    // A refusal is recoverable only when this segment's head was not accepted and
                    // an earlier segment has ended. Otherwise, for example when the very first
                    // segment is refused, the whole meeting fails.
                    if (stream.begun || meeting.endedStreams == 0) throw refused;
                    // 继续录音时上行拒绝新分段（如上一段尾音仍在交付）：回到暂停并说明原因，本段音频丢弃。
                    stream.release();
                    stream = null;
                    dropping = true;
                    meeting.pauseCapture(refused.getMessage());
                }
            }
            // A discarded meeting skips finishing; the finally block still releases any open
            // codec.
            if (meeting.discarded) return;
            // After STOP, any still-open segment is closed before settling. Capture normally
            // queues END just before STOP, so stream is usually already null here.
            if (stream != null) endStream(meeting, stream);
            finishMeeting(meeting);
        } catch (Exception failure) {
            if (!meeting.discarded) fail(meeting, failure.getMessage());
        } finally {
            if (stream != null) stream.release();
        }
    }

    /**
     * 新分段：分段轮换时先等上一段确认完成（期间采集照常入队），其间暂停或停止也照等，
     * 边界之后的音频随新分段交付；继续录音时不等，由上行决定。
     */
    private Stream beginStream(Meeting meeting, boolean waitForPrevious) throws Exception {
        // Polls every 100 ms until every ended segment is confirmed. A discard or a failure ends
        // the wait, but a pause or stop does not, and capture keeps queueing frames meanwhile.
        if (waitForPrevious) {
            synchronized (meeting) {
                while (meeting.finishedStreams < meeting.endedStreams && !meeting.discarded
                        && !"failed".equals(meeting.phase)) meeting.wait(100);
            }
        }
        // Each segment gets a fresh encoder, so each one starts with its own OpusHead and its
        // timestamps restart at zero.
        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        MediaFormat format = MediaFormat.createAudioFormat(MIME,
                MeetingRecordingLimits.SAMPLE_RATE, MeetingRecordingLimits.CHANNELS);
        format.setInteger(MediaFormat.KEY_BIT_RATE, MeetingRecordingLimits.OPUS_BITRATE);
        // Input buffers are sized for exactly one captured frame.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MeetingRecordingLimits.FRAME_PCM_BYTES);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return new Stream(codec);
    }

    private void encodeFrame(Meeting meeting, Stream stream, byte[] frame, boolean last) throws Exception {
        int index;
        // While no input buffer frees up within 10 ms, ready output is drained without blocking to
        // make room. A discard abandons the frame.
        while ((index = stream.codec.dequeueInputBuffer(10_000)) < 0) {
            drain(meeting, stream, false);
            if (meeting.discarded) return;
        }
        ByteBuffer input = stream.codec.getInputBuffer(index);
        input.clear();
        input.put(frame);
        // Timestamp in microseconds, taken from the samples already submitted in this segment. For
        // example, 320 samples at a 16 000 rate give 20 000 µs.
        long presentation = stream.submitted * 1_000_000L / MeetingRecordingLimits.SAMPLE_RATE;
        stream.codec.queueInputBuffer(index, 0, frame.length, presentation,
                last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        // submitted counts samples, not bytes; the empty end-of-stream buffer adds none.
        stream.submitted += frame.length / MeetingRecordingLimits.BYTES_PER_SAMPLE;
        // Until the head is accepted there is no uplink segment to report to, so begin reports the
        // count later.
        if (stream.begun) meeting.uplink.inputSamples(stream.submitted);
        drain(meeting, stream, last);
    }

    /** 取出编码输出：codec-config 生成 OpusHead 并开始上行分段，其余每个 20 ms 包交给上行。 */
    private void drain(Meeting meeting, Stream stream, boolean untilEnd) throws Exception {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!meeting.discarded) {
            // When flushing the end of stream it blocks up to 10 ms per try and keeps looping
            // until the end flag arrives; otherwise it takes only what is already ready.
            int index = stream.codec.dequeueOutputBuffer(info, untilEnd ? 10_000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (untilEnd) continue;
                return;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 有的编码器把 codec-config 放进输出格式的 csd-0。
                ByteBuffer config = stream.codec.getOutputFormat().getByteBuffer("csd-0");
                // Only the first head of a segment starts the uplink segment; later config data is
                // ignored.
                if (config != null && !stream.begun) {
                    byte[] head = new byte[config.remaining()];
                    // duplicate() lets the bytes be read without moving the format buffer's own
                    // position.
                    config.duplicate().get(head);
                    begin(meeting, stream, head);
                }
                continue;
            }
            // Other negative status codes carry no data and are skipped.
            if (index < 0) continue;
            ByteBuffer output = stream.codec.getOutputBuffer(index);
            // The data is copied out before the buffer is returned to the codec, which may reuse
            // it.
            byte[] data = new byte[info.size];
            output.position(info.offset);
            output.get(data);
            stream.codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                if (!stream.begun) begin(meeting, stream, data);
            } else if (data.length > 0) {
                // An audio packet that arrives before any codec-config leaves no way to build an
                // OpusHead, so the segment fails.
                if (!stream.begun) throw new IllegalStateException("unsupported_opus_head");
                meeting.uplink.packet(data);
            }
            // The end-of-stream buffer ends the loop, which is what the final encodeFrame call in
            // endStream waits for.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    /** OpusHead（csd-1 有编码延迟时据此改写 pre-skip）开启上行分段；被拒时关闭空分段再上报。 */
    private void begin(Meeting meeting, Stream stream, byte[] config) throws Exception {
        MediaFormat format = stream.codec.getOutputFormat();
        // csd-1, when present, supplies the encoder delay used for pre-skip; when it is absent,
        // opusHead receives null for it.
        ByteBuffer delay = format.containsKey("csd-1") ? format.getByteBuffer("csd-1") : null;
        try {
            meeting.uplink.begin(MeetingAudioProtocol.opusHead(config, delay));
        } catch (Exception refused) {
            // Closes the segment that the refused begin may have left open, then rethrows so the
            // encode loop can choose between pausing and failing.
            meeting.uplink.abortEmptyBegin();
            throw refused;
        }
        stream.begun = true;
        // Reports the samples submitted before the head arrived, since inputSamples was skipped
        // for them.
        meeting.uplink.inputSamples(stream.submitted);
    }

    /** 冲刷编码器，上报本段已提交的样本数并结束上行分段。 */
    private void endStream(Meeting meeting, Stream stream) throws Exception {
        try {
            // An empty last frame sets end-of-stream and drains until the encoder emits it; the
            // codec is released even if that throws.
            encodeFrame(meeting, stream, new byte[0], true);
        } finally {
            stream.release();
        }
        if (meeting.discarded) return;
        // endedStreams is incremented before finish, so a confirmation triggered by finish is
        // counted against this segment.
        synchronized (meeting) { meeting.endedStreams += 1; }
        if (stream.begun) meeting.uplink.finish(stream.submitted);
        else synchronized (meeting) { meeting.finishedStreams += 1; }
    }

    private void finishMeeting(Meeting meeting) {
        synchronized (meeting) {
            // encoderDone plus settle moves stopping to finished if every segment is already
            // confirmed; otherwise the last onFinished does it.
            meeting.encoderDone = true;
            meeting.settle();
        }
        if (meeting.ended() && current == meeting) MeetingRecordingService.stop(activity);
        meeting.releaseUplinkIfFinished();
    }

    /** 采集线程：读满 20 ms 一帧，增益后入队；暂停时释放麦克风，继续时重新开始。 */
    private void capture(Meeting meeting) {
        AudioRecord record = null;
        try {
            // A non-positive minimum means the platform cannot provide this configuration; it is
            // reported as a microphone failure.
            int minimum = AudioRecord.getMinBufferSize(MeetingRecordingLimits.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new Exception("无法启用麦克风，请检查权限及占用情况");
            // The buffer holds at least twice the platform minimum and at least 25 frames, so
            // short stalls in this thread do not lose audio.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, MeetingRecordingLimits.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, MeetingRecordingLimits.FRAME_PCM_BYTES * 25));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new Exception("麦克风被占用，请稍后重试");
            // Duration cap in samples. For example, 3 600 000 ms at a 16 000 rate gives 57 600 000
            // samples.
            long maxSamples = MeetingRecordingLimits.MAX_DURATION_MILLIS * MeetingRecordingLimits.SAMPLE_RATE / 1000;
            long segment = 0;
            boolean recording = false;
            while (!meeting.stop && !meeting.discarded) {
                if (!"recording".equals(meeting.phase)) {
                    // On leaving recording, the microphone stops and END closes the segment.
                    // segment restarts at 0 so the next segment gets its full length.
                    if (recording) { record.stop(); recording = false; meeting.frames.offer(END); segment = 0; }
                    // Only the paused phase waits here; other non-recording phases loop straight
                    // back to the stop check.
                    synchronized (meeting) { if ("paused".equals(meeting.phase)) meeting.wait(100); }
                    continue;
                }
                if (!recording) { record.startRecording(); recording = true; }
                byte[] frame = new byte[MeetingRecordingLimits.FRAME_PCM_BYTES];
                int filled = 0;
                // read may return fewer bytes than requested, so the loop repeats until the frame
                // is full. A negative result is an error code and ends capture.
                while (filled < frame.length && !meeting.discarded) {
                    int read = record.read(frame, filled, frame.length - filled);
                    if (read < 0) throw new Exception("录音被中断，已录内容已保留");
                    filled += read;
                }
                meeting.gain.apply(frame, frame.length);
                meeting.capturedSamples += FRAME_SAMPLES;
                // Tracks frames not yet taken by the encode thread. Once the backlog passes
                // MAX_BUFFER_BYTES, the meeting fails instead of using ever more memory.
                if (meeting.queuedBytes.addAndGet(frame.length) > MeetingRecordingLimits.MAX_BUFFER_BYTES) {
                    throw new Exception("音频积压过多，录音已停止");
                }
                meeting.frames.offer(frame);
                segment += FRAME_SAMPLES;
                // With segmentSamples at 0 there is no rotation. Otherwise END follows the frame
                // that reaches the length; for example, a 60 s segment at a 16 000 rate ends after
                // 960 000 samples.
                if (meeting.segmentSamples > 0 && segment >= meeting.segmentSamples) {
                    meeting.frames.offer(END);
                    segment = 0;
                }
                // At the duration cap the meeting is stopped through stop(), which sets the stop
                // flag and ends this loop.
                if (meeting.capturedSamples >= maxSamples) stop(meeting.id);
            }
        } catch (Exception failure) {
            fail(meeting, failure.getMessage());
        } finally {
            if (record != null) {
                try { record.stop(); } catch (Exception ignored) {}
                try { record.release(); } catch (Exception ignored) {}
            }
            // Every exit queues END and then STOP, so the encode thread closes any open segment
            // before it ends. An extra END with no open segment does nothing there.
            meeting.frames.offer(END);
            meeting.frames.offer(STOP);
        }
    }

    private static final class Stream {
        final MediaCodec codec;
        /**
         * Samples submitted to this segment's encoder; finish reports this number to the uplink as
         * the segment's length.
         */
        int submitted;
        /**
         * Whether the uplink accepted this segment's OpusHead. Packets and sample counts go to the
         * uplink only after that.
         */
        boolean begun;

        Stream(MediaCodec codec) {
            this.codec = codec;
        }

        void release() {
            try { codec.stop(); } catch (Exception ignored) {}
            try { codec.release(); } catch (Exception ignored) {}
        }
    }

    /** 一场会议：采集线程、编码线程和上行回调共享的状态。 */
    private final class Meeting implements MeetingReliableUplink.Listener {
        final String id;
        final MeetingAutoGain gain = new MeetingAutoGain();
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        /**
         * Set by start right after construction and before the meeting is published.
         */
        MeetingReliableUplink uplink;
        volatile long segmentSamples;
        volatile String phase = "preparing";
        volatile String uplinkState = "connecting";
        volatile String uplinkMessage = "";
        volatile String error = "";
        volatile boolean capture;
        volatile boolean permitted;
        volatile boolean stop;
        volatile boolean discarded;
        volatile boolean resuming;
        volatile boolean encoderDone;
        volatile long capturedSamples;
        final AtomicLong queuedBytes = new AtomicLong();
        /**
         * Segments ended by the encode thread versus segments the uplink has confirmed; both are
         * changed only under the meeting's lock.
         */
        int endedStreams;
        int finishedStreams;

        Meeting(String id, long segmentSamples) {
            this.id = id;
            this.segmentSamples = segmentSamples;
        }

        /**
         * The terminal states; preparing, paused and stopping are not ended.
         */
        boolean ended() {
            return discarded || phase.equals("finished") || phase.equals("failed");
        }

        /** 停止后，编码线程结束且每个分段都已确认时进入 finished。 */
        void settle() {
            // notifyAll also wakes beginStream, which waits on this monitor for confirmations.
            if (encoderDone && finishedStreams >= endedStreams && phase.equals("stopping")) phase = "finished";
            notifyAll();
        }

        synchronized void pauseCapture(String reason) {
            // Only recording can pause, so a pause from the uplink during stopping or after a
            // failure is ignored.
            if (!phase.equals("recording")) return;
            phase = "paused";
            error = reason;
            notifyAll();
        }

        @Override public void onPaused(String reason) {
            pauseCapture(reason);
        }

        @Override public void onState(String state, String message) {
            uplinkState = state;
            uplinkMessage = message == null ? "" : message;
            // An uplink failure fails the whole meeting with the uplink's message.
            if ("failed".equals(state)) fail(this, message);
        }

        @Override public void onFinished() {
            synchronized (this) {
                // The guard keeps finishedStreams from exceeding endedStreams when a confirmation
                // arrives with no pending segment.
                if (finishedStreams < endedStreams) finishedStreams += 1;
                settle();
            }
            if (ended() && current == this) MeetingRecordingService.stop(activity);
            releaseUplinkIfFinished();
        }

        /** 结束后设备已持有全部音频，关闭上行（连接和计时器），状态查询不再需要它。 */
        void releaseUplinkIfFinished() {
            // The uplink is disposed only once the phase is finished.
            if (phase.equals("finished")) uplink.dispose();
        }
    }
}
