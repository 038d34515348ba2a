/*
 * Stand-in for the user's device that receives meeting recordings: a WebSocket server (on
 * MockWebServer) speaking the upload protocol MeetingReliableUplink speaks. It greets with the
 * protocol version, hands out and checks upload leases, opens streams on "begin", checks each MMA2
 * batch (magic, CRC32, stream, sequence, sample offset), acknowledges what it keeps, and closes
 * streams on "drain"/"finish". What it received stays readable: each stream's OpusHead and packets.
 * A slow link can be set: the reply to "finish" then arrives that many milliseconds late.
 */
package standins;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;

public final class MeetingDevice implements AutoCloseable {
    /** One uploaded stream: its head, its packets and where the durable position stands. */
    public static final class Stream {
        public final int number;
        public final String id;
        public final byte[] opusHead;
        public final List<byte[]> packets = new ArrayList<>();
        public int durableSeq;
        public int samples;
        public boolean finished;

        Stream(int number, String id, byte[] opusHead) {
            this.number = number;
            this.id = id;
            this.opusHead = opusHead;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> leases = new LinkedHashMap<>();
    /** The Cookie header of each connection, in order. */
    public final List<String> cookies = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Connections open now. */
    public final java.util.concurrent.atomic.AtomicInteger connected = new java.util.concurrent.atomic.AtomicInteger();
    /** How long the reply to "finish" takes to arrive. */
    public volatile long finishedDelayMillis;
    private final List<Stream> streams = new ArrayList<>();
    private Stream open;
    private JSONObject lastFinished;
    private long revision = 1;
    private int nextStream = 1;
    private long totalSamples;

    public MeetingDevice() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                cookies.add(String.valueOf(request.getHeader("Cookie")));
                return new MockResponse().withWebSocketUpgrade(new Connection());
            }
        });
        server.start();
    }

    /** The page's upload address for this device, with the account the uplink keys its lease by. */
    public String url(String account) {
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/meeting/upload?expectedAccountUuid=" + account;
    }

    public synchronized List<Stream> streams() {
        return new ArrayList<>(streams);
    }

    /** Leaves a stream open as an earlier run that died would have left it. */
    public synchronized void leaveOpenStream(byte[] opusHead) {
        open = new Stream(nextStream++, UUID.randomUUID().toString(), opusHead);
        streams.add(open);
        revision++;
    }

    @Override public void close() throws Exception {
        server.shutdown();
    }

    private final class Connection extends WebSocketListener {
        @Override public void onOpen(WebSocket socket, Response response) {
            connected.incrementAndGet();
            socket.send("{\"type\":\"protocol\",\"protocolVersion\":2}");
        }

        @Override public void onMessage(WebSocket socket, String text) {
            String reply;
            synchronized (MeetingDevice.this) {
                try {
                    reply = answer(new JSONObject(text)).toString();
                } catch (Exception bad) {
                    reply = "{\"type\":\"error\",\"code\":\"bad_request\",\"message\":\"" + bad.getMessage() + "\"}";
                }
            }
            if (reply.contains("\"type\":\"finished\"") && finishedDelayMillis > 0) {
                try { Thread.sleep(finishedDelayMillis); } catch (InterruptedException stopped) { return; }
            }
            socket.send(reply);
        }

        @Override public void onClosed(WebSocket socket, int code, String reason) {
            connected.decrementAndGet();
        }

        @Override public void onFailure(WebSocket socket, Throwable failure, Response response) {
            connected.decrementAndGet();
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            synchronized (MeetingDevice.this) {
                try {
                    batch(bytes.toByteArray());
                    socket.send(state("ack").toString());
                } catch (Exception bad) {
                    socket.send("{\"type\":\"error\",\"code\":\"bad_batch\",\"message\":\"" + bad.getMessage() + "\"}");
                }
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, reason);
        }
    }

    private JSONObject answer(JSONObject message) throws Exception {
        switch (message.getString("type")) {
            case "hello": {
                String uploadId = message.getString("uploadId");
                String lease = message.optString("uploadLease");
                String known = leases.get(uploadId);
                if (known == null && lease.isEmpty()) leases.put(uploadId, lease = known = UUID.randomUUID().toString());
                if (known == null || !known.equals(lease)) {
                    return new JSONObject().put("type", "error").put("code", "upload_lease_invalid")
                            .put("message", "lease");
                }
                return state("ready").put("uploadLease", known);
            }
            case "status":
                return state("status");
            case "begin": {
                if (open != null || message.getInt("stream") != nextStream
                        || message.getLong("expectedRevision") != revision) {
                    return new JSONObject().put("type", "error").put("code", "stream_conflict").put("message", "begin");
                }
                open = new Stream(nextStream++, message.getString("streamId"),
                        Base64.getDecoder().decode(message.getString("opusHead")));
                streams.add(open);
                revision++;
                return state("started");
            }
            case "drain":
                check(message);
                return state("draining");
            case "finish": {
                check(message);
                if (message.getInt("seq") != open.durableSeq || message.getInt("samples") != open.samples) {
                    throw new IllegalStateException("finish before every batch is durable");
                }
                open.finished = true;
                totalSamples += open.samples;
                lastFinished = new JSONObject().put("stream", open.number)
                        .put("seq", open.durableSeq).put("samples", open.samples);
                open = null;
                revision++;
                return state("finished");
            }
            default:
                throw new IllegalArgumentException("unknown message");
        }
    }

    private void check(JSONObject message) throws Exception {
        if (open == null || message.getInt("stream") != open.number) throw new IllegalStateException("no such stream");
    }

    private void batch(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        if (buffer.getInt() != 0x4d4d4132) throw new IllegalArgumentException("magic");
        int stream = buffer.getInt();
        int seq = buffer.getInt();
        int firstSample = buffer.getInt();
        int samples = buffer.getInt();
        buffer.getInt();
        int payloadLength = buffer.getInt();
        int crc = buffer.getInt();
        CRC32 check = new CRC32();
        check.update(frame, 32, frame.length - 32);
        if (payloadLength != frame.length - 32 || (int) check.getValue() != crc) throw new IllegalArgumentException("crc");
        if (open == null || stream != open.number) throw new IllegalArgumentException("stream");
        if (seq <= open.durableSeq) return;
        if (seq != open.durableSeq + 1 || firstSample != open.samples) throw new IllegalArgumentException("sequence");
        while (buffer.hasRemaining()) {
            byte[] packet = new byte[buffer.getShort() & 0xffff];
            buffer.get(packet);
            open.packets.add(packet);
        }
        open.durableSeq = seq;
        open.samples += samples;
    }

    private JSONObject state(String type) throws Exception {
        JSONObject state = new JSONObject().put("type", type).put("protocolVersion", 2)
                .put("recordRevision", revision).put("nextStream", nextStream)
                .put("totalSamples", totalSamples).put("paused", false);
        if (open != null) {
            state.put("stream", new JSONObject().put("stream", open.number).put("streamId", open.id))
                    .put("durableSeq", open.durableSeq).put("samples", open.samples);
        }
        if (lastFinished != null) state.put("lastFinished", lastFinished);
        return state;
    }
}
