/*
 * Stand-in for the transcription endpoint of the user's device (speech recognition itself can't
 * be had here). It takes a POST of audio/wav, checks the RIFF/WAVE header (tags, PCM, 16 kHz,
 * mono, 16-bit, chunk lengths) and the headers the page asked for, and answers
 * {"ok":true,"text":...} with a text computed from the audio it got, {"ok":false,"error":...} for a
 * malformed file, or an HTTP status it is told to give (401, 404, 502).
 */
package standins;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class TranscriptionDevice extends Dispatcher implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> requiredHeaders = new ConcurrentHashMap<>();
    private final AtomicInteger failWith = new AtomicInteger();
    /** The PCM of the last valid file received. */
    public volatile byte[] lastPcm;
    public final AtomicInteger requests = new AtomicInteger();

    public TranscriptionDevice() throws Exception {
        server.setDispatcher(this);
        server.start();
    }

    public String endpoint() {
        return server.url("/api/asr").toString();
    }

    public void requireHeader(String name, String value) {
        requiredHeaders.put(name, value);
    }

    /** The next request is answered with this HTTP status. */
    public void failNextWith(int status) {
        failWith.set(status);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.incrementAndGet();
        int status = failWith.getAndSet(0);
        if (status != 0) return new MockResponse().setResponseCode(status).setBody("{}");
        if (!"POST".equals(request.getMethod()) || !"/api/asr".equals(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        for (Map.Entry<String, String> header : requiredHeaders.entrySet()) {
            if (!header.getValue().equals(request.getHeader(header.getKey()))) {
                return new MockResponse().setResponseCode(401).setBody("{}");
            }
        }
        try {
            if (!"audio/wav".equals(request.getHeader("Content-Type"))) throw new IllegalArgumentException("不是 WAV 音频");
            byte[] pcm = pcm(request.getBody().readByteArray());
            lastPcm = pcm;
            long millis = pcm.length / 32L;
            return reply(new JSONObject().put("ok", true).put("text", "收到 " + millis + " 毫秒音频"));
        } catch (Exception malformed) {
            try { return reply(new JSONObject().put("ok", false).put("error", malformed.getMessage())); }
            catch (Exception impossible) { throw new IllegalStateException(impossible); }
        }
    }

    private static byte[] pcm(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 44 || !tag(wav, 0, "RIFF") || in.getInt(4) != wav.length - 8 || !tag(wav, 8, "WAVE")
                || !tag(wav, 12, "fmt ") || in.getInt(16) != 16 || in.getShort(20) != 1 || in.getShort(22) != 1
                || in.getInt(24) != 16000 || in.getInt(28) != 32000 || in.getShort(32) != 2
                || in.getShort(34) != 16 || !tag(wav, 36, "data") || in.getInt(40) != wav.length - 44) {
            throw new IllegalArgumentException("WAV 文件头无效");
        }
        byte[] pcm = new byte[wav.length - 44];
        System.arraycopy(wav, 44, pcm, 0, pcm.length);
        return pcm;
    }

    private static boolean tag(byte[] data, int offset, String tag) {
        return new String(data, offset, 4, StandardCharsets.US_ASCII).equals(tag);
    }

    private static MockResponse reply(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    @Override public void close() throws Exception {
        server.shutdown();
    }
}
