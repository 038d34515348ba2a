package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standins.TranscriptionDevice;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * All bytes the fake microphone has handed out in this test, in order. Reads happen off the
     * test thread, so access locks on this stream.
     */
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    /** Bytes the microphone still gives; it then gives nothing. */
    private volatile int budget = Integer.MAX_VALUE;
    private TranscriptionDevice device;
    private MainActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        device = new TranscriptionDevice();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int sample;
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(5); } catch (InterruptedException ignored) { }
                // Hands out at most 1600 bytes per read and no more than the budget, rounded down
                // to an even count so only whole 16-bit samples pass. A 4096-byte buffer with a
                // budget of 3200 gets 1600, and a budget of 1 gets 0.
                int count = Math.min(size, Math.min(budget, 1600)) & ~1;
                for (int i = offset; i < offset + count; i += 2, sample++) {
                    // The sample counter lives on across reads, so the signal continues between
                    // buffers and any reordered or dropped chunk changes the bytes.
                    data[i] = (byte) (sample * 7); data[i + 1] = (byte) (sample >> 5);
                }
                synchronized (recorded) { recorded.write(data, offset, count); }
                budget -= count;
                return count;
            }
        });
        // Grants the microphone permission in advance, so recording starts without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = launch().get();
        web = mainWebView(activity);
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    private byte[] recorded() {
        synchronized (recorded) { return recorded.toByteArray(); }
    }

    private String dictate(String endpoint) {
        // Scripts are counted first, so only a resolve or reject evaluated after this start is
        // counted.
        int before = scripts(web).size();
        int start = recorded().length;
        call(activity, "AndroidVoice", "start", endpoint, "{\"X-Device-Token\":\"t-1\"}");
        // Stops after at least 16000 new bytes, which is 500 ms at 32 bytes per millisecond, or
        // once the budget is spent.
        await(() -> recorded().length >= start + 16_000 || budget <= 0);
        call(activity, "AndroidVoice", "stop");
        await(() -> scripts(web).subList(before, scripts(web).size()).stream()
                .anyMatch(x -> x.contains("__nativeVoice__.resolve(") || x.contains("__nativeVoice__.reject(")));
        return lastScript(web, "__nativeVoice__.re");
    }

    @Test
    public void dictationPostsTheRecordingAsWavAndResolvesTheText() {
        device.requireHeader("X-Device-Token", "t-1");
        String script = dictate(device.endpoint());
        byte[] pcm = device.lastPcm;
        assertNotNull(script, pcm);
        // The uploaded PCM must equal the start of the recording, so nothing was skipped or
        // reordered before the upload.
        assertArrayEquals(Arrays.copyOf(recorded(), pcm.length), pcm);
        assertTrue(pcm.length >= 16_000);
        assertTrue(script, script.contains("resolve(\"收到 " + pcm.length / 32 + " 毫秒音频\")"));
    }

    @Test
    public void shortRecordingResolvesEmptyWithoutARequest() {
        // 3200 bytes is 100 ms of audio. A recording this short resolves with empty text, and no
        // request reaches the device.
        budget = 3200;
        assertTrue(dictate(device.endpoint()).contains("resolve(\"\")"));
        assertEquals(0, device.requests.get());
    }

    @Test
    public void statusesAndMissingEndpointReject() {
        device.failNextWith(401);
        // Status 401 rejects with the device-login-expired message and 502 with the device-offline
        // message. An empty endpoint rejects with the connect-a-device-first message.
        assertTrue(dictate(device.endpoint()).contains("reject(\"设备登录状态已失效，请在设备上重新登录\")"));
        device.failNextWith(502);
        assertTrue(dictate(device.endpoint()).contains("reject(\"设备离线，暂无法进行语音转文字\")"));
        assertTrue(dictate("").contains("reject(\"请先连接设备，再使用语音转文字\")"));
    }

    private JSONObject read(String session, int offset) throws Exception {
        return new JSONObject((String) call(activity, "AndroidVoice", "readStreaming", session, offset));
    }

    @Test
    public void streamingChunksEqualTheRecordingAndDiscardInvalidates() throws Exception {
        String session = "stream-0001";
        call(activity, "AndroidVoice", "startStreaming", session);
        await(() -> recorded().length >= 20_000);
        call(activity, "AndroidVoice", "stopStreaming", session);
        await(() -> { try { return read(session, 0).getString("phase").equals("stopped"); } catch (Exception e) { throw new AssertionError(e); } });
        int total = read(session, 0).getInt("total");
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // Each read asks from the offset already gathered, so the decoded chunks join to exactly
        // total bytes, which must equal the start of the recording.
        while (chunks.size() < total) {
            chunks.write(Base64.decode(read(session, chunks.size()).getString("audio"), Base64.DEFAULT));
        }
        assertArrayEquals(Arrays.copyOf(recorded(), total), chunks.toByteArray());
        // Offset 1, inside the data, and total + 2, past the end, both answer failed.
        assertEquals("failed", read(session, 1).getString("phase"));
        assertEquals("failed", read(session, total + 2).getString("phase"));
        call(activity, "AndroidVoice", "discardStreaming", session);
        // After discard, the same session has no audio left and reads give the
        // recording-cache-expired error.
        assertEquals("录音缓存已失效，请重新录音", read(session, 0).getString("error"));
    }
}
