/*
 * Streams audio packets to a device over an OkHttp WebSocket, keeping every sent packet until a
 * ready or ack message from the device counts it, so a replacement socket can resend that tail.
 * send queues packets and a handler on the main looper flushes them in 100 ms batches; flush moves
 * them into the unacknowledged list and writes raw PCM frames or length-prefixed Opus batches,
 * preceded once per socket by a head message. A socket failure, a close, or 6 s without acks after
 * the first one triggers backoff reconnects. A five-minute disconnection, a queue over 2 MiB or a
 * device error message ends the uplink through onLost. All state is guarded by the object's
 * monitor, and socket callbacks ignore any socket but the current one.
 */
package com.ralbenix.longmini;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/** Reliable, reconnecting audio uplink for meeting mode. */
final class MeetingUplink {
    /**
     * Callbacks run while the uplink's lock is held, on whichever thread triggered them. onState
     * reports connecting, recovering, streaming or failed.
     */
    interface Listener {
        void onState(String state, String detail);

        /**
         * Both values are the cumulative totals the device last reported.
         */
        void onAck(int packets, long bytes);

        void onLost(String reason);
    }

    /**
     * Caps an Opus batch frame including its 2-byte prefixes; a single larger packet is still sent
     * alone in its own frame.
     */
    private static final int MAX_FRAME_BYTES = 16384;
    private static final long BATCH_INTERVAL_MS = 100L;
    private static final long ACK_TIMEOUT_MS = 6000L;
    private static final long RESUME_WINDOW_MS = 5L * 60L * 1000L;
    private static final int MAX_QUEUE_BYTES = 2 * 1024 * 1024;
    /**
     * Indexed by attempt: 1 s, 2 s, 5 s, then 10 s for the fourth and every later retry.
     */
    private static final long[] BACKOFF_MS = {1000L, 2000L, 5000L, 10000L};

    /**
     * A read timeout of 0 disables it, so a quiet socket stays open; silence is caught by the ack
     * timeout in flush instead.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Packets waiting to be written; queuedBytes counts only their payload bytes, not those held
     * in unacked.
     */
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    /** Sent packets the device has not acknowledged yet; a new socket sends them again. */
    private final ArrayDeque<byte[]> unacked = new ArrayDeque<>();
    private final Listener listener;

    private String url = "";
    private String cookie = "";
    private String codec = "opus";
    private String opusHead = "";
    private WebSocket socket;
    private volatile boolean closed;
    /**
     * Keeps at most one delayed flush posted at a time.
     */
    private boolean flushPending;
    /**
     * Reset in connect so each new socket gets the head again.
     */
    private boolean headSent;
    private int queuedBytes;
    private int ackedPackets;
    private long ackedBytes;
    private long lastAckAt;
    /**
     * Time of the first failure in the current run of reconnects, zero while streaming; the resume
     * window is measured from it.
     */
    private long disconnectedAt;
    private int attempt;
    /**
     * Held so a pending delayed connect can be removed before another is posted.
     */
    private Runnable reconnect;

    MeetingUplink(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Any codec other than "pcm" is treated as Opus; packets already in the queue are kept and
     * sent on the new socket.
     */
    synchronized void start(final String url, final String cookie, final String codec,
            final String opusHead) {
        this.url = url;
        this.cookie = cookie == null ? "" : cookie;
        this.codec = "pcm".equals(codec) ? "pcm" : "opus";
        this.opusHead = opusHead == null ? "" : opusHead;
        closed = false;
        // A new session does not resend the previous session's unacknowledged tail.
        unacked.clear();
        attempt = 0;
        disconnectedAt = 0L;
        connect();
    }

    /**
     * The old socket is cancelled; its later callbacks no longer match socket and are ignored.
     * disconnectedAt is not reset here.
     */
    synchronized void updateUrl(final String nextUrl) {
        if (nextUrl == null || nextUrl.isEmpty()
                || nextUrl.equals(url)) return;
        url = nextUrl;
        attempt = 0;
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
        connect();
    }

    /**
     * Only the first non-empty value is kept; set after connecting, it still goes out at the next
     * flush because headSent is still false.
     */
    synchronized void setOpusHead(final String value) {
        if (value != null && !value.isEmpty() && opusHead.isEmpty()) {
            opusHead = value;
        }
    }

    synchronized void send(final byte[] packet) {
        if (closed || packet == null || packet.length == 0) return;
        // The whole uplink fails rather than dropping a packet: with 2,097,000 bytes queued, a
        // 200-byte packet exceeds 2,097,152 bytes.
        if (queuedBytes + packet.length > MAX_QUEUE_BYTES) {
            fail("网络中断时间过长");
            return;
        }
        queue.addLast(packet);
        queuedBytes += packet.length;
        scheduleFlush();
    }

    private void scheduleFlush() {
        if (closed || flushPending) return;
        flushPending = true;
        // The delay lets packets that arrive in the next 100 ms share one flush.
        handler.postDelayed(() -> {
            synchronized (this) {
                flushPending = false;
                flush();
            }
        }, BATCH_INTERVAL_MS);
    }

    /**
     * The final flush writes only what the current socket accepts; with no socket, queued packets
     * stay unsent.
     */
    synchronized void stop() {
        if (closed) return;
        flush();
        // Setting closed right after the last flush blocks further sends, flushes and reconnects.
        // This socket gets a normal close (1000) 1.5 s later, even if start has opened a new one.
        closed = true;
        final WebSocket last = socket;
        handler.postDelayed(() -> {
            synchronized (this) {
                if (last != null) last.close(1000, "done");
                if (socket == last) socket = null;
            }
        }, 1500L);
    }

    /**
     * Unlike stop, the socket is cancelled at once, nothing is flushed, and the listener is not
     * told.
     */
    synchronized void dispose() {
        closed = true;
        queue.clear();
        queuedBytes = 0;
        if (reconnect != null) handler.removeCallbacks(reconnect);
        reconnect = null;
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
    }

    synchronized int ackedPackets() {
        return ackedPackets;
    }

    synchronized long ackedBytes() {
        return ackedBytes;
    }

    synchronized int pendingPackets() {
        return queue.size();
    }

    private void connect() {
        if (closed || url.isEmpty()) return;
        // A pending reconnect would open a second socket over this one.
        if (reconnect != null) handler.removeCallbacks(reconnect);
        reconnect = null;
        // Unacknowledged packets go back in front of the queue, in order.
        while (!unacked.isEmpty()) {
            final byte[] packet = unacked.pollLast();
            queue.addFirst(packet);
            queuedBytes += packet.length;
        }
        listener.onState(ackedPackets > 0 ? "recovering" : "connecting", "");
        final Request.Builder request = new Request.Builder().url(url);
        if (!cookie.isEmpty()) request.addHeader("Cookie", cookie);
        headSent = false;
        // Restarting the ack clock here keeps a slow handshake from counting as ack silence.
        lastAckAt = System.currentTimeMillis();
        socket = client.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket webSocket, final Response response) {
                synchronized (MeetingUplink.this) {
                    if (closed || socket != webSocket) return;
                    lastAckAt = System.currentTimeMillis();
                    flush();
                }
            }

            @Override
            public void onMessage(final WebSocket webSocket, final String text) {
                synchronized (MeetingUplink.this) {
                    if (closed || socket != webSocket) return;
                    handleMessage(text);
                }
            }

            @Override
            public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
                synchronized (MeetingUplink.this) {
                    if (closed || socket != webSocket) return;
                    scheduleReconnect("与设备的连接中断");
                }
            }

            @Override
            public void onClosed(final WebSocket webSocket, final int code, final String reason) {
                synchronized (MeetingUplink.this) {
                    if (closed || socket != webSocket) return;
                    scheduleReconnect("与设备的连接已断开");
                }
            }
        });
    }

    /**
     * ready and ack carry the device's cumulative packet count; the difference from ackedPackets
     * is dropped from the front of unacked. Example: ackedPackets 10, reported 13, unacked holding
     * 5 leaves 2. A lower count is not taken, while bytes is copied as given. Malformed text and
     * other message types return early without refreshing lastAckAt.
     */
    private void handleMessage(final String text) {
        try {
            final JSONObject json = new JSONObject(text);
            final String type = json.optString("type", "");
            if ("error".equals(type)) {
                fail(json.optString("message", "设备拒绝了音频上行"));
                return;
            }
            if (!"ready".equals(type) && !"ack".equals(type)) return;
            final int acknowledged = json.optInt("packets", ackedPackets);
            for (int i = ackedPackets; i < acknowledged && !unacked.isEmpty(); i++) unacked.pollFirst();
            if (acknowledged >= ackedPackets) ackedPackets = acknowledged;
            ackedBytes = json.optLong("bytes", ackedBytes);
        } catch (Exception ignored) {
            return;
        }
        // A valid ack ends any recovery: the backoff restarts and the resume window clears.
        lastAckAt = System.currentTimeMillis();
        attempt = 0;
        disconnectedAt = 0L;
        listener.onState("streaming", "");
        listener.onAck(ackedPackets, ackedBytes);
        flush();
    }

    private void flush() {
        if (closed || socket == null) return;
        // Silence only counts once the device has acknowledged at least one packet.
        if (ackedPackets > 0 && System.currentTimeMillis() - lastAckAt > ACK_TIMEOUT_MS) {
            scheduleReconnect("设备长时间没有回应");
            return;
        }
        // If building or sending the head throws, headSent stays false and the next flush tries
        // again.
        if (!headSent && "opus".equals(codec) && !opusHead.isEmpty()) {
            try {
                socket.send(new JSONObject()
                        .put("type", "head").put("csd", opusHead).toString());
                headSent = true;
            } catch (Exception ignored) {
            }
        }
        while (!queue.isEmpty()) {
            if ("pcm".equals(codec)) {
                final byte[] packet = queue.pollFirst();
                queuedBytes -= packet.length;
                // The packet joins unacked before the write, so a rejected write is still resent
                // after reconnecting; send returning false means the socket is closing, so
                // flushing stops and the rest stays queued.
                unacked.addLast(packet);
                if (!socket.send(ByteString.of(packet))) return;
                continue;
            }
            // Opus packets are batched into one frame, each prefixed by a 2-byte big-endian length.
            int frameBytes = 0;
            int packets = 0;
            for (final byte[] packet : queue) {
                final int entryBytes = packet.length + 2;
                // The packets > 0 test puts at least one packet in every frame, so the loop always
                // makes progress.
                if (packets > 0 && frameBytes + entryBytes > MAX_FRAME_BYTES) break;
                frameBytes += entryBytes;
                packets++;
            }
            final byte[] frame = new byte[frameBytes];
            int cursor = 0;
            for (int i = 0; i < packets; i++) {
                final byte[] packet = queue.pollFirst();
                queuedBytes -= packet.length;
                unacked.addLast(packet);
                frame[cursor++] = (byte) ((packet.length >> 8) & 0xff);
                frame[cursor++] = (byte) (packet.length & 0xff);
                System.arraycopy(packet, 0, frame, cursor, packet.length);
                cursor += packet.length;
            }
            if (!socket.send(ByteString.of(frame))) return;
        }
    }

    private void scheduleReconnect(final String reason) {
        if (closed) return;
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
        if (disconnectedAt == 0L) disconnectedAt = System.currentTimeMillis();
        // Example: first failure at t=0, retries keep failing; the first failure at or after
        // 300,000 ms ends the uplink with that reason.
        if (System.currentTimeMillis() - disconnectedAt >= RESUME_WINDOW_MS) {
            fail(reason);
            return;
        }
        listener.onState("recovering", reason);
        // attempt returns to 0 on an ack, start or updateUrl.
        final long delay = BACKOFF_MS[Math.min(attempt, BACKOFF_MS.length - 1)];
        attempt++;
        if (reconnect != null) handler.removeCallbacks(reconnect);
        reconnect = () -> {
            synchronized (MeetingUplink.this) {
                connect();
            }
        };
        handler.postDelayed(reconnect, delay);
    }

    /**
     * The listener receives onState failed and then onLost with the same reason; after this send
     * and connect do nothing until start.
     */
    private void fail(final String reason) {
        if (closed) return;
        closed = true;
        queue.clear();
        queuedBytes = 0;
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
        listener.onState("failed", reason);
        listener.onLost(reason);
    }

    /**
     * Single-line Base64 with no line breaks, suitable for embedding in a JSON string.
     */
    static String encodeHead(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
