/*
 * Exercises MainActivity's meeting recording through the AndroidVoice bridge. PCM from a shadowed
 * microphone passes through a fake Opus encoder and is streamed to a MeetingDevice, which records
 * each stream's head, packets, sample count and whether it finished. setUp installs the encoder,
 * its codec-list entry, the microphone source, the permission and the microphone feature before
 * launch; tearDown discards m-1 and then closes the device. The tests start, pause, resume and
 * stop a meeting by id, poll meetingStatus for phase and seconds, and compare the seconds
 * multiplied by 16 000 with the samples the device received.
 */
package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import standins.MeetingDevice;

@RunWith(RobolectricTestRunner.class)
public class MeetingRecordingTest {
    /** A 19-byte OpusHead: version 1, mono, pre-skip 0, 16 kHz, gain 0, mapping family 0. */
    static final byte[] HEAD = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', 1, 1, 0, 0, (byte) 0x80, 0x3e, 0, 0, 0, 0, 0};

    private MeetingDevice device;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh device per test keeps streams, cookies and connection counts from leaking
        // between tests.
        device = new MeetingDevice();
        // The platform's Opus encoder is the host's part: a fake one that wraps each 20 ms frame in
        // a one-frame CELT packet (TOC 0x98) and reports its head as csd-0.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, new ShadowMediaCodec.CodecConfig(
                MeetingRecordingLimits.FRAME_PCM_BYTES, MeetingRecordingLimits.FRAME_PCM_BYTES + 1,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Prepends the 0x98 byte to the whole input frame; an empty input, such as at
                    // end of stream, yields no output.
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        if (in.hasRemaining()) out.put((byte) 0x98).put(in);
                    }
                    @Override public void onConfigured(MediaFormat format, android.view.Surface surface,
                                                       android.media.MediaCrypto crypto, int flags) {
                        // Putting HEAD in csd-0 lets tests compare stream.opusHead with it byte
                        // for byte.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(HEAD));
                    }
                }));
        // 16 kHz mono matches the 16000 samples per second used in the sample checks below.
        MediaFormat opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.opus.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(opus).setIsEncoder(true).build()).build());
        // The microphone: a quiet tone at about four times real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The phase persists across reads, so the tone runs on without a jump between buffers.
            int phase;
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(5); } catch (InterruptedException ignored) { }
                // Writes little-endian 16-bit samples of amplitude up to 1000; an odd trailing
                // byte is left untouched.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short value = (short) (1000 * Math.sin(phase++ / 8.0));
                    data[i] = (byte) value; data[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        // The granted permission and the microphone feature together let meetingAvailable answer
        // true and let recording start without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        activity = launch().get();
    }

    @After
    public void tearDown() throws Exception {
        // m-1 is discarded whatever state the test left it in, so the recording stops before the
        // device closes.
        call(activity, "AndroidVoice", "discardMeeting", "m-1");
        device.close();
    }

    /**
     * meetingStatus returns a JSON string with phase, seconds, totalSamples and error.
     */
    private JSONObject status(String id) throws Exception {
        return new JSONObject((String) call(activity, "AndroidVoice", "meetingStatus", id));
    }

    private void awaitPhase(String id, String phase) {
        await(() -> {
            try { return phase.equals(status(id).getString("phase")); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test
    public void recordsUploadsAndFinishesOneStream() throws Exception {
        assertEquals(true, call(activity, "AndroidVoice", "meetingAvailable"));
        String url = device.url("account-1");
        assertEquals("{\"ok\":true}", call(activity, "AndroidVoice", "startMeeting", "m-1", url, "0"));
        // Waits for half a second of audio, which is 8000 samples or 25 packets of 320.
        await(() -> { try { return status("m-1").getDouble("seconds") >= 0.5; } catch (Exception e) { throw new AssertionError(e); } });
        call(activity, "AndroidVoice", "stopMeeting", "m-1");
        awaitPhase("m-1", "finished");

        List<MeetingDevice.Stream> streams = device.streams();
        assertEquals(1, streams.size());
        MeetingDevice.Stream stream = streams.get(0);
        assertTrue(stream.finished);
        assertArrayEquals(HEAD, stream.opusHead);
        long captured = Math.round(status("m-1").getDouble("seconds") * 16000);
        assertEquals(captured, stream.samples);
        // Each packet holds 320 samples, which is 20 ms at 16 kHz, so the sample total must be a
        // whole number of packets.
        assertEquals(stream.packets.size() * 320, stream.samples);
        assertEquals(captured, status("m-1").getLong("totalSamples"));
        // Ownership needs both the meeting id and the URL to match.
        assertEquals(true, call(activity, "AndroidVoice", "ownsMeetingRecording", "m-1", url));
        assertEquals(false, call(activity, "AndroidVoice", "ownsMeetingRecording", "m-2", url));
    }

    private double seconds(String id) {
        try { return status(id).getDouble("seconds"); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Sums the samples across streams and fails on any stream left unfinished.
     */
    private static int samples(List<MeetingDevice.Stream> streams) {
        int total = 0;
        for (MeetingDevice.Stream stream : streams) { assertTrue(stream.finished); total += stream.samples; }
        return total;
    }

    @Test
    public void preparedMeetingSendsCookieRecoversLeftoverAndSplitsSegmentsWithoutGap() throws Exception {
        // An open, unfinished stream with HEAD is left on the device; preparing the meeting must
        // finish it before recording starts.
        device.leaveOpenStream(HEAD);
        String url = device.url("account-1");
        // The cookie is stored under the http form of the ws URL, and the device must receive it
        // on connect.
        android.webkit.CookieManager.getInstance().setCookie(url.replace("ws://", "http://"), "sid=abc");
        assertEquals("{\"ok\":true}", call(activity, "AndroidVoice", "prepareMeeting", "m-1", url, "1"));
        await(() -> device.streams().get(0).finished);
        assertEquals("preparing", status("m-1").getString("phase"));
        assertEquals("{\"ok\":true}", call(activity, "AndroidVoice", "startMeeting", "m-1", url, "1"));
        await(() -> seconds("m-1") >= 2.5);
        call(activity, "AndroidVoice", "stopMeeting", "m-1");
        awaitPhase("m-1", "finished");
        List<MeetingDevice.Stream> streams = device.streams();
        assertTrue(streams.size() >= 4);
        // Only streams after the recovered one are summed; their total must equal the captured
        // samples, so splitting into segments loses none.
        assertEquals(Math.round(seconds("m-1") * 16000), samples(streams.subList(1, streams.size())));
        assertEquals("sid=abc", device.cookies.get(0));
    }

    @Test
    public void stopWhileASegmentsFinishIsHeldKeepsEverySampleThenClosesTheConnection() throws Exception {
        // Holds each stream's finish for 1.5 s, so the stop comes while a finish is still pending.
        device.finishedDelayMillis = 1500;
        String url = device.url("account-1");
        call(activity, "AndroidVoice", "startMeeting", "m-1", url, "1");
        await(() -> seconds("m-1") >= 1.5);
        assertEquals(1, device.streams().size());
        call(activity, "AndroidVoice", "stopMeeting", "m-1");
        awaitPhase("m-1", "finished");
        assertEquals("", status("m-1").getString("error"));
        assertEquals(Math.round(seconds("m-1") * 16000), samples(device.streams()));
        // closeBy bounds the wait, so a connection that never closes fails the assertion below
        // rather than await's timeout.
        long closeBy = System.currentTimeMillis() + 3000;
        await(() -> device.connected.get() == 0 || System.currentTimeMillis() > closeBy);
        assertEquals(0, device.connected.get());
    }

    @Test
    public void pauseEndsTheStreamAndResumeBeginsANewOne() throws Exception {
        String url = device.url("account-1");
        call(activity, "AndroidVoice", "startMeeting", "m-1", url, "0");
        await(() -> seconds("m-1") >= 0.3);
        call(activity, "AndroidVoice", "pauseMeeting", "m-1");
        awaitPhase("m-1", "paused");
        await(() -> device.streams().size() == 1 && device.streams().get(0).finished);
        double paused = seconds("m-1");
        // After 200 ms in the paused phase, seconds must not have moved at all.
        Thread.sleep(200);
        assertEquals(paused, seconds("m-1"), 0.0);
        call(activity, "AndroidVoice", "resumeMeeting", "m-1");
        await(() -> seconds("m-1") >= paused + 0.3);
        call(activity, "AndroidVoice", "stopMeeting", "m-1");
        awaitPhase("m-1", "finished");
        // Pause finished the first stream, and resume opened a second.
        assertEquals(2, device.streams().size());
        assertEquals(Math.round(seconds("m-1") * 16000), samples(device.streams()));
    }

    @Test
    public void deniedMicrophoneFailsTheStartAndUnknownMeetingsSaySo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call(activity, "AndroidVoice", "startMeeting", "m-1", device.url("account-1"), "0");
        // Starting without permission asks for it with request code 1005; replaying a denial for
        // that code moves the meeting to failed.
        assertEquals(1005, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1005, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        awaitPhase("m-1", "failed");
        // An id never started reports the phase unknown.
        assertEquals("unknown", status("other").getString("phase"));
    }
}
