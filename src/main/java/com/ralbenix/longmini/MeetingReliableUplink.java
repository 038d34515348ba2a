/*
 * Streams encoded Opus packets of a meeting recording to a server over a WebSocket. Packets are
 * grouped into numbered batches, and each batch stays queued until the server reports it durable,
 * so it can be resent after a reconnect. A 100 ms timer tick, the WebSocket callbacks and the
 * caller's methods all run under the object's monitor. The tick detects silence, reconnects with
 * backoff, and pauses capture when the link stays down or unacknowledged audio piles up. Callers
 * run begin, then packet and inputSamples, then finish, while server messages drive the handshake,
 * the acknowledgements and the drain-then-finish close. The upload id and lease are stored per
 * account and recording, so a later instance can resume or close an interrupted stream.
 */
package com.ralbenix.longmini;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/* 会议录音上行协调器，负责控制分块续传、断线重连、服务端确认和生命周期同步。 */
final class MeetingReliableUplink {
    /**
     * How long an active, unpaused stream may stay disconnected before tick pauses capture.
     */
    private static final long RECONNECT_GRACE_MS = 8000;
    /**
     * Eight seconds of samples at the recording rate. Once submitted samples exceed the
     * acknowledged ones by this much, tick pauses capture.
     */
    private static final int PAUSE_PENDING_SAMPLES = 8 * MeetingRecordingLimits.SAMPLE_RATE;
    private final Listener listener;
    private final OkHttpClient client;
    private final LongSupplier clock;
    private final SharedPreferences preferences;
    /**
     * Prefix of the ":id" and ":lease" preference keys, built from the expectedAccountUuid query
     * value and the recording id. ownsRecording builds the same prefix.
     */
    private final String key;
    private final String uploadId;
    /**
     * A single thread, so ticks never overlap. Each tick also takes this object's monitor.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> new Thread(
            task,
            "meeting-v2-uplink"
    ));
    /**
     * Framed batches in seq order that are not yet acknowledged. pendingBytes holds the sum of
     * their lengths.
     */
    private final ArrayDeque<Batch> queue = new ArrayDeque<>();
    /**
     * Encoded packets not yet framed into a batch.
     */
    private final ArrayList<byte[]> packets = new ArrayList<>();

    private String url;
    private String cookie;
    private String lease;
    private String streamId = "";
    /**
     * Base64 Opus header, kept so begin can be resent after a reconnect.
     */
    private String head = "";
    private WebSocket socket;
    private boolean disposed;
    private boolean ready;
    private boolean started;
    private boolean ending;
    /**
     * finishSent, drainAccepted and drainSent track the close: drain goes out, the server answers
     * draining, and finish follows once every batch is acknowledged.
     */
    private boolean finishSent;
    private boolean drainAccepted;
    private boolean drainSent;
    private boolean remotePaused;
    private boolean capturePaused;
    private String pauseReason = "";
    private String fatal = "";
    /**
     * The server's recordRevision, sent as expectedRevision in begin.
     */
    private long revision;
    private int nextStream = 1;
    /**
     * Zero means no local stream is active.
     */
    private int stream;
    private int seq;
    // 服务端已持久确认的样本数
    private int sent;
    // 服务端已持久确认的批次序号
    private int ack;
    /**
     * Highest batch seq written to the current socket. It is reset to ack after a reconnect, so
     * unacknowledged batches are sent again.
     */
    private int sentSeq;
    /**
     * Samples the caller reports as given to the encoder. It bounds how far packets may be framed.
     */
    private int inputSamples;
    /**
     * Cumulative samples framed so far, equal to the newest batch's samples.
     */
    private int samples;
    /**
     * Header pre-skip samples not yet subtracted from framed output.
     */
    private int skip;
    private int pendingBytes;
    private int attempt;
    private long lastMessage;
    /**
     * Time of the first drop, zero while connected. Reconnects stop 300 s after it.
     */
    private long disconnectedAt;
    private long retryAt;
    /**
     * Number of a stream left open by an earlier session that this instance is closing. While it
     * is nonzero, awaitReady and isConnected report not ready.
     */
    private int recoveryStream;
    private long totalSamples;
    /**
     * Counts status replies, so begin can tell that a fresh one arrived.
     */
    private long statusSerial;

    MeetingReliableUplink(
            SharedPreferences preferences,
            String recordingId,
            String rawUrl,
            String rawCookie,
            final Listener listener,
            OkHttpClient client,
            LongSupplier clock
    ) {
        this.listener = listener;
        this.client = client;
        this.clock = clock;
        url = uploadUrl(rawUrl);
        Request request = new Request.Builder().url(rawUrl).build();
        cookie = rawCookie == null ? "" : rawCookie;
        this.preferences = preferences;
        key = request.url().queryParameter("expectedAccountUuid") + ":" + recordingId;
        // A stored id is reused, so a restarted app presents the same upload to the server.
        uploadId = preferences.getString(key + ":id", UUID.randomUUID().toString());
        lease = preferences.getString(key + ":lease", "");
        // commit writes synchronously. On failure the constructor throws before the timer starts.
        if (!preferences.edit().putString(key + ":id", uploadId).commit()) {
            throw new IllegalStateException("无法保存录音恢复凭证");
        }
        // The delay is zero, so the first tick connects at once.
        timer.scheduleAtFixedRate(() -> {
            synchronized (this) {
                tick();
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    MeetingReliableUplink(
            Context context,
            String recordingId,
            String rawUrl,
            String rawCookie,
            Listener listener
    ) {
        // The read timeout of zero disables OkHttp's read timeout, and tick detects silence
        // instead.
        this(
                context.getSharedPreferences("meeting-upload-v2", Context.MODE_PRIVATE),
                recordingId,
                rawUrl,
                rawCookie,
                listener,
                new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .build(),
                SystemClock::elapsedRealtime
        );
    }

    /**
     * Sets protocolVersion=2 on the parsed URL, replacing any value already there.
     */
    private static String uploadUrl(String rawUrl) {
        return new Request.Builder().url(rawUrl).build()
                .url()
                .newBuilder()
                .setQueryParameter("protocolVersion", "2")
                .build()
                .toString();
    }

    /**
     * True only when a non-empty lease is stored for that account and recording, which a ready
     * message writes.
     */
    static boolean ownsRecording(
            SharedPreferences preferences,
            String accountId,
            String recordingId
    ) {
        if (accountId == null || accountId.isEmpty() ||
                recordingId == null || recordingId.isEmpty()) {
            return false;
        }
        String existingLease = preferences.getString(accountId + ":" + recordingId + ":lease", "");
        return existingLease != null && !existingLease.isEmpty();
    }

    /**
     * Waits up to 20 s. wait(100) releases the monitor so socket callbacks can deliver ready. A
     * fatal reason is thrown ahead of the generic not-ready error.
     */
    synchronized void awaitReady() throws Exception {
        long deadline = clock.getAsLong() + 20000;
        while ((!ready || recoveryStream != 0) &&
                fatal.isEmpty() && !disposed &&
                clock.getAsLong() < deadline) {
            wait(100);
        }
        if (!fatal.isEmpty()) throw new Exception(fatal);
        if (!ready || recoveryStream != 0 || disposed) {
            throw new Exception("设备音频服务未就绪，请确认设备已升级");
        }
    }

    synchronized long totalSamples() {
        return totalSamples;
    }

    synchronized boolean isFinished() {
        return ready && recoveryStream == 0 && stream == 0 &&
                packets.isEmpty() && queue.isEmpty();
    }

    synchronized boolean isConnected() {
        return ready && recoveryStream == 0;
    }

    synchronized int ackedPackets() {
        return ack;
    }

    synchronized int pendingPackets() {
        return queue.size() + packets.size();
    }

    /**
     * Resets the backoff. The 300 s window restarts only when no live capture depends on the
     * disconnect time, so the grace pause still fires during active streaming.
     */
    synchronized void retry() {
        if (disposed) return;
        if (capturePaused || ending || stream == 0) disconnectedAt = 0;
        attempt = 0;
        retryAt = 0;
        tick();
    }

    synchronized void begin(byte[] opusHead) throws Exception {
        awaitReady();
        if (stream != 0) throw new Exception("正在交付上次录音尾音，请稍后继续");
        long statusBefore = statusSerial;
        // Waiting for statusSerial to change proves a reply arrived after this request, refreshing
        // nextStream and revision before they are used.
        send(json("type", "status"));
        long statusDeadline = clock.getAsLong() + 10000;
        while (ready && statusSerial == statusBefore && clock.getAsLong() < statusDeadline) {
            wait(100);
        }
        if (!ready || statusSerial == statusBefore) {
            throw new Exception("设备状态确认超时");
        }
        stream = nextStream;
        streamId = UUID.randomUUID().toString();
        head = ByteString.of(opusHead).base64();
        skip = MeetingAudioProtocol.preSkip(opusHead);
        // Every counter restarts at zero for the new stream, and both seq and samples are numbered
        // per stream.
        pendingBytes = inputSamples = sent = samples = ack = sentSeq = seq = 0;
        finishSent = drainAccepted = drainSent = ending = started = false;
        capturePaused = false;
        pauseReason = "";
        send(json(
                "type", "begin",
                "stream", stream,
                "streamId", streamId,
                "opusHead", head,
                "expectedRevision", revision
        ));
        // Returns only after the server confirms with started, which may also come from a ready
        // message that resumes this streamId.
        long deadline = clock.getAsLong() + 10000;
        while (!started && ready && fatal.isEmpty() && clock.getAsLong() < deadline) {
            wait(100);
        }
        if (!started) throw new Exception("设备尚未确认开始录音");
    }

    synchronized void inputSamples(int samples) {
        inputSamples = samples;
    }

    /**
     * With nothing encoded, finish(0) frames no batch, matches 0 samples and closes the stream
     * through drain with seq 0.
     */
    synchronized void abortEmptyBegin() {
        if (stream != 0 && inputSamples == 0) finish(0);
    }

    synchronized void packet(byte[] encoded) {
        if (disposed || ending || stream == 0) {
            throw new IllegalStateException("audio_stream_not_started");
        }
        packets.add(encoded.clone());
        // Frames five packets only while the submitted input exceeds their output, so encoder
        // output beyond real input stays buffered for the trimmed final batch. Example: six
        // packets, skip 0, inputSamples 2000, samples 0: 1600 < 2000 frames one batch and leaves
        // one packet.
        while (packets.size() > 5 &&
                Math.max(0, 5 * 320 - skip) < inputSamples - samples) {
            batch(5, false);
        }
        // More than 50 buffered packets means framing has stalled. This throws after the packet is
        // already added.
        if (packets.size() > 50) {
            throw new IllegalStateException("audio_encoder_backpressure");
        }
        pump();
    }

    /**
     * When already ending or idle, this only reports completion if everything is done. Otherwise
     * it flushes the rest as a final batch trimmed to submittedSamples.
     */
    synchronized void finish(int submittedSamples) {
        if (ending || stream == 0) {
            if (isFinished()) listener.onFinished();
            return;
        }
        inputSamples = submittedSamples;
        while (packets.size() > 5 &&
                Math.max(0, 5 * 320 - skip) < inputSamples - samples) {
            batch(5, false);
        }
        if (!packets.isEmpty()) batch(packets.size(), true);
        // A mismatch leaves ending false, so the stream is not drained.
        if (samples != submittedSamples) {
            throw new IllegalStateException("编码尾音不完整，已保留录音接收记录");
        }
        ending = true;
        pump();
    }

    /**
     * Example: count 5 with skip 312 gives raw 1600, output 1288, and skip then drops to 0. A
     * final batch of 2 packets with 500 input samples left gets a slice of min(640, 500) = 500.
     */
    private void batch(int count, boolean finish) {
        int rawEncodedSamples = count * 320;
        int outputSamples = Math.max(0, rawEncodedSamples - skip);
        int sliceSamples = finish
                ? Math.min(outputSamples, inputSamples - samples)
                : outputSamples;
        byte[] bytes = MeetingAudioProtocol.frame(
                stream,
                seq + 1,
                samples,
                sliceSamples,
                finish,
                packets.subList(0, count)
        );
        // The limits are checked before any counter changes, so a rejected batch leaves the state
        // untouched.
        if (samples + sliceSamples - sent > MeetingAudioProtocol.MAX_PENDING_SAMPLES ||
                pendingBytes + bytes.length > 2097152) {
            throw new IllegalStateException("音频等待确认过久，录音已暂停");
        }
        seq += 1;
        samples += sliceSamples;
        skip = Math.max(0, skip - rawEncodedSamples);
        queue.add(new Batch(seq, samples, bytes));
        pendingBytes += bytes.length;
        // Clearing the subList view removes the framed packets from the front of the buffer.
        packets.subList(0, count).clear();
    }

    /**
     * The server reports its durable seq and the cumulative samples through it, and both must
     * match a queued batch. Example: ack 2, queue holds seq 3 (4800) and 4 (6400). acknowledge(4,
     * 6400) drops both, while acknowledge(4, 6000) throws.
     */
    private void acknowledge(int durableSeq, int durableSamples) {
        if (durableSeq < ack || durableSeq > seq) {
            throw new IllegalStateException("invalid_audio_ack");
        }
        int expectedSamples = sent;
        // A repeated ack of the current seq must restate the current sent count.
        if (durableSeq != ack) {
            boolean found = false;
            for (Batch batch : queue) {
                if (batch.seq == durableSeq) {
                    expectedSamples = batch.samples;
                    found = true;
                    break;
                }
            }
            if (!found) throw new IllegalStateException("invalid_audio_ack");
        }
        if (durableSamples != expectedSamples) throw new IllegalStateException("invalid_audio_ack");
        ack = durableSeq;
        sent = durableSamples;
        while (!queue.isEmpty() && queue.peek().seq <= ack) {
            pendingBytes -= queue.remove().bytes.length;
        }
    }

    private void pump() {
        if (!ready || !started || socket == null || stream == 0) return;
        // While ending, nothing more is sent until the server accepts the drain. Drain goes out
        // once per socket.
        if (ending && !drainAccepted) {
            if (!drainSent) {
                drainSent = true;
                send(json("type", "drain", "stream", stream, "seq", seq, "samples", samples));
            }
            return;
        }
        // A server pause stops batch sending except during the close.
        if (remotePaused && !ending) return;
        for (Batch batch : queue) {
            if (batch.seq <= sentSeq) continue;
            // Stops at 32 KiB of OkHttp's outgoing buffer. The next pump resumes after sentSeq.
            if (socket.queueSize() >= 32768) break;
            if (!socket.send(ByteString.of(batch.bytes))) {
                disconnect("音频连接中断，会议已暂停");
                return;
            }
            sentSeq = batch.seq;
        }
        // Finish requires every batch to be acknowledged after the drain was accepted.
        if (ending && drainAccepted && ack == seq && !finishSent) {
            finishSent = true;
            send(json("type", "finish", "stream", stream, "seq", seq, "samples", samples));
        }
    }

    private void tick() {
        if (disposed || !fatal.isEmpty()) return;
        long now = clock.getAsLong();
        // Silence limit: 6 s once ready, 15 s during the handshake.
        if (socket != null && now - lastMessage > (ready ? 6000 : 15000)) {
            disconnect("设备音频确认超时，会议已暂停");
        }
        // Reconnects once the backoff has passed and while still within 300 s of the first drop.
        if (socket == null && now >= retryAt &&
                (disconnectedAt == 0 || now - disconnectedAt < 300000)) {
            connect();
        }
        if (stream != 0 && !ending) {
            // Pending audio is checked first. pauseCapture acts only once until begin clears
            // capturePaused.
            if (inputSamples - sent >= PAUSE_PENDING_SAMPLES) {
                pauseCapture("音频上传持续变慢，会议已暂停，未上传的音频已保留");
            } else if (disconnectedAt != 0 &&
                    now - disconnectedAt >= RECONNECT_GRACE_MS) {
                pauseCapture("音频连接持续中断，会议已暂停，未上传的音频已保留");
            }
        }
        pump();
    }

    /**
     * Callbacks take the monitor that the caller of connect already holds, so they run only after
     * socket is assigned. Comparing socket identity then ignores stale sockets.
     */
    private void connect() {
        lastMessage = clock.getAsLong();
        ready = false;
        Request.Builder builder = new Request.Builder().url(url);
        if (!cookie.isEmpty()) builder.header("Cookie", cookie);
        WebSocket current = client.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                synchronized (MeetingReliableUplink.this) {
                    if (socket != webSocket || disposed) return;
                    try {
                        // Any exception, including bad JSON, missing fields or an invalid ack,
                        // becomes fatal.
                        receive(new JSONObject(text));
                    } catch (Exception error) {
                        fail("音频确认不一致，会议已暂停");
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                synchronized (MeetingReliableUplink.this) {
                    if (socket != webSocket) return;
                    // Only 401 and 403 are fatal. Other failures reconnect.
                    if (response != null && (response.code() == 401 ||
                            response.code() == 403)) {
                        fail("录音连接认证已失效，请重新连接");
                    } else {
                        disconnect("与设备的连接中断，会议已暂停");
                    }
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (MeetingReliableUplink.this) {
                    if (socket == webSocket) disconnect("与设备的连接中断，会议已暂停");
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with the same code and reason.
                webSocket.close(code, reason);
            }
        });
        socket = current;
    }

    private void receive(JSONObject message) throws Exception {
        lastMessage = clock.getAsLong();
        String type = message.optString("type");
        if ("error".equals(type)) {
            String errorCode = message.optString("code");
            String errorMessage = message.optString("message", "音频服务暂不可用");
            // These codes end the upload for good. Any other error pauses capture and reconnects.
            if ("upload_owned_elsewhere".equals(errorCode) ||
                    "upload_lease_invalid".equals(errorCode) ||
                    "not_recording".equals(errorCode) ||
                    "account_changed".equals(errorCode) ||
                    "upload_journal_corrupt".equals(errorCode) ||
                    "unsupported_protocol".equals(errorCode)) {
                fail(errorMessage);
                return;
            }
            pauseCapture(errorMessage);
            disconnect(errorMessage);
            return;
        }
        if (message.optInt("protocolVersion") != 2) {
            fail("请更新设备后使用本机会议录音");
            return;
        }
        // The server's protocol greeting is answered with the stored upload id and lease.
        if ("protocol".equals(type)) {
            send(json("type", "hello", "uploadId", uploadId, "uploadLease", lease));
            return;
        }
        // Every non-protocol message must carry these fields, and a missing one throws and fails
        // the upload.
        revision = message.getLong("recordRevision");
        nextStream = message.getInt("nextStream");
        totalSamples = message.getLong("totalSamples");
        remotePaused = message.optBoolean("paused");
        JSONObject remoteStream = message.optJSONObject("stream");
        JSONObject lastFinished = message.optJSONObject("lastFinished");
        if ("ready".equals(type)) {
            // The lease is persisted, so later sessions and ownsRecording find it.
            lease = message.getString("uploadLease");
            if (!preferences.edit().putString(key + ":lease", lease).commit()) {
                throw new Exception("无法保存录音恢复凭证");
            }
            ready = true;
            disconnectedAt = 0;
            attempt = 0;
            // Close flags reset so drain and finish are resent on the new socket.
            finishSent = drainAccepted = drainSent = false;
            if (stream == 0) {
                // The server holds a stream this instance never began. It is closed at its durable
                // point and capture stays paused.
                if (remoteStream != null) {
                    recoveryStream = remoteStream.getInt("stream");
                    send(json(
                            "type", "finish",
                            "stream", remoteStream.getInt("stream"),
                            "seq", message.getInt("durableSeq"),
                            "samples", message.getInt("samples")
                    ));
                    pauseCapture("上次录音已中断，恢复已保存部分；未确认尾音可能缺失");
                }
            } else if (remoteStream != null &&
                    streamId.equals(remoteStream.optString("streamId"))) {
                // Same streamId: the stream resumes from the server's durable point, and batches
                // after it are resent.
                acknowledge(message.getInt("durableSeq"), message.getInt("samples"));
                sentSeq = ack;
                started = true;
            } else if (lastFinished != null && lastFinished.optInt("stream") == stream) {
                complete(lastFinished);
            } else if (remoteStream == null && seq == 0 && stream == nextStream) {
                if (ending) {
                    stream = 0;
                    started = ending = false;
                    listener.onFinished();
                } else {
                    send(json(
                            "type", "begin",
                            "stream", stream,
                            "streamId", streamId,
                            "opusHead", head,
                            "expectedRevision", revision
                    ));
                }
            } else {
                // Any other combination is unrecoverable, and onMessage turns it into a failure.
                throw new Exception("audio_state_conflict");
            }
            if (!started || ending || capturePaused || remotePaused) {
                listener.onState(
                        "recovering",
                        capturePaused
                                ? pauseReason
                                : "音频连接已恢复"
                );
            } else {
                listener.onState("streaming", "");
            }
            // A ready message can itself show that the recovered stream finished.
            if (remoteStream == null && recoveryStream != 0 &&
                    lastFinished != null && lastFinished.optInt("stream") == recoveryStream) {
                recoveryStream = 0;
                listener.onFinished();
            }
        } else if (remoteStream != null && streamId.equals(remoteStream.optString("streamId"))) {
            acknowledge(message.getInt("durableSeq"), message.getInt("samples"));
        }
        if ("started".equals(type)) {
            started = true;
            if (!capturePaused && !remotePaused && !ending) {
                listener.onState("streaming", "");
            }
        }
        if ("status".equals(type)) statusSerial += 1;
        if ("draining".equals(type)) drainAccepted = true;
        if ("finished".equals(type) && lastFinished != null && stream != 0) complete(lastFinished);
        if ("finished".equals(type) && lastFinished != null && recoveryStream != 0 &&
                lastFinished.optInt("stream") == recoveryStream) {
            recoveryStream = 0;
            listener.onFinished();
        }
        // A server pause during capture pauses the recorder.
        if (remotePaused && started && !ending) {
            pauseCapture("会议已暂停，请点击继续");
        }
        // Wakes awaitReady and begin, which wait on this monitor.
        notifyAll();
        pump();
    }

    private void complete(JSONObject finished) throws Exception {
        // The server's final seq and samples must equal the local totals before the stream is
        // cleared.
        if (finished.getInt("stream") != stream || finished.getInt("seq") != seq ||
                finished.getInt("samples") != samples) {
            throw new Exception("audio_finish_mismatch");
        }
        acknowledge(seq, samples);
        sentSeq = ack;
        stream = 0;
        started = ending = false;
        listener.onFinished();
    }

    private void disconnect(String reason) {
        if (disposed) return;
        WebSocket current = socket;
        socket = null;
        ready = false;
        if (current != null) current.cancel();
        // Repeated failures keep the first drop time.
        if (disconnectedAt == 0) {
            disconnectedAt = clock.getAsLong();
        }
        // Backoff: attempt 0 gives 500 ms, 1 gives 1000 ms, 4 gives 8000 ms, and from 5 on 16000
        // is capped at 10000 ms.
        retryAt = clock.getAsLong() + Math.min(10000, 500L << Math.min(attempt++, 5));
        listener.onState(
                "recovering",
                capturePaused
                        ? pauseReason
                        : "音频正在重连，录音暂存中"
        );
        notifyAll();
    }

    /**
     * Fires once, and the first reason is kept until begin clears it.
     */
    private void pauseCapture(String reason) {
        if (capturePaused) return;
        capturePaused = true;
        pauseReason = reason;
        listener.onPaused(reason);
        listener.onState("recovering", reason);
    }

    private void fail(String reason) {
        disconnect(reason);
        // fatal is set after disconnect has reported recovering, then failed is reported. tick
        // stops acting from here on.
        fatal = reason;
        pauseCapture(reason);
        listener.onState("failed", reason);
    }

    private void send(JSONObject message) {
        WebSocket current = socket;
        // Messages are dropped without a socket. The next handshake restores state instead.
        if (current != null) current.send(message.toString());
    }

    /**
     * Takes alternating key and value arguments.
     */
    private static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                result.put((String) values[index], values[index + 1]);
            }
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }

    synchronized void updateUrl(String rawUrl, String rawCookie) {
        cookie = rawCookie == null ? "" : rawCookie;
        String trustedUrl = uploadUrl(rawUrl);
        if (!trustedUrl.equals(url)) {
            url = trustedUrl;
        }
        // Only reconnects right away when there is no socket. An open socket keeps the old URL
        // until its next connect.
        if (socket == null) retry();
    }

    synchronized void dispose() {
        disposed = true;
        WebSocket current = socket;
        socket = null;
        if (current != null) current.cancel();
        timer.shutdownNow();
        // Shuts down the client's dispatcher and pool, so the client cannot be reused. notifyAll
        // lets waiters see disposed and throw.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
        notifyAll();
    }

    /**
     * Callbacks run while this object's monitor is held, on the timer, socket or caller thread.
     */
    interface Listener {
        void onPaused(String reason);

        void onState(String state, String message);

        void onFinished();
    }

    /**
     * seq, cumulative samples through this batch, and its framed bytes.
     */
    private static final class Batch {
        final int seq;
        final int samples;
        final byte[] bytes;

        Batch(int seq, int samples, byte[] bytes) {
            this.seq = seq;
            this.samples = samples;
            this.bytes = bytes;
        }
    }
}
