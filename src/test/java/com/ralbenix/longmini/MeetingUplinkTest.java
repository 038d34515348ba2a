/*
 * Tests MeetingUplink against a local WebSocket server that stores each binary frame and answers
 * with JSON counts of the frames it holds. Each Device wraps a MockWebServer whose listener runs
 * on the server's threads. Its counters and frame list are therefore thread-safe, and the test
 * thread reads them through pump, which advances Robolectric's main-looper clock while real
 * sockets work. The first test drops a device holding one unacknowledged frame and checks that the
 * frame reaches the new URL exactly once over one connection. The second checks that start right
 * after stop ends with only the new socket open.
 */
package com.ralbenix.longmini;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older meeting upload, against a device that keeps PCM frames and acknowledges their count. */
@RunWith(RobolectricTestRunner.class)
public class MeetingUplinkTest {
    /** A device that keeps the frames it is sent and, unless told not to, acknowledges their count. */
    private static final class Device {
        final MockWebServer server = new MockWebServer();
        /**
         * Filled on the server's socket threads and read by the test thread, hence the
         * copy-on-write list.
         */
        final List<ByteString> kept = new CopyOnWriteArrayList<>();
        /**
         * Counts every connection ever opened, while open counts those not yet closed: onOpen
         * raises both, and onClosed lowers only open.
         */
        final AtomicInteger opened = new AtomicInteger();
        final AtomicInteger open = new AtomicInteger();
        /**
         * Volatile because the test thread sets it and the server thread reads it in onMessage.
         */
        volatile boolean acks = true;

        Device() {
            server.setDispatcher(new Dispatcher() {
                @Override public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override public void onOpen(WebSocket socket, Response response) {
                            opened.incrementAndGet();
                            open.incrementAndGet();
                            // The ready message reports how many frames this device already holds,
                            // which is zero for a fresh one.
                            socket.send("{\"type\":\"ready\",\"packets\":" + kept.size() + "}");
                        }
                        @Override public void onMessage(WebSocket socket, ByteString bytes) {
                            kept.add(bytes);
                            // The ack carries the cumulative count, so after the first frame it
                            // reads "packets":1.
                            if (acks) socket.send("{\"type\":\"ack\",\"packets\":" + kept.size() + "}");
                        }
                        // Answering the close completes the handshake, which lets onClosed run and
                        // bring open back down.
                        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, reason); }
                        @Override public void onClosed(WebSocket socket, int code, String reason) { open.decrementAndGet(); }
                    });
                }
            });
        }

        String url() {
            return server.url("/meeting").toString().replaceFirst("^http", "ws");
        }
    }

    private final Device device = new Device();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final MeetingUplink uplink = new MeetingUplink(new MeetingUplink.Listener() {
        @Override public void onState(String state, String detail) { states.add(state); }
        @Override public void onAck(int packets, long bytes) { }
        @Override public void onLost(String reason) { }
    });

    @After
    public void tearDown() throws Exception {
        // The uplink is disposed before its server shuts down.
        uplink.dispose();
        device.server.shutdown();
    }

    /** Runs the uplink's timers in 100 ms steps until the condition holds. */
    private static void pump(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Each pass advances the looper's virtual clock by 100 ms, running any uplink timers
            // now due, then sleeps 20 ms of real time so socket threads can progress; the 15 s
            // deadline is real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void framesUnacknowledgedWhenTheDeviceDropsGoToItsNewUrlAndThePendingReconnectIsCancelled() throws Exception {
        Device moved = new Device();
        byte[] packet = {1, 2, 3, 4};
        // With acks off the frame stays unacknowledged, so the uplink must still hold it when the
        // connection drops.
        device.acks = false;
        uplink.start(device.url(), "", "pcm", "");
        pump(() -> device.opened.get() == 1);
        uplink.send(packet);
        pump(() -> device.kept.size() == 1);
        // Shutting the server down drops the live connection, which the next line waits to see
        // reported as the recovering state.
        device.server.shutdown();
        pump(() -> states.contains("recovering"));
        uplink.updateUrl(moved.url());
        pump(() -> moved.kept.size() == 1);
        // Keeps pumping for 1.5 s of real time, which advances virtual time much further, so a
        // reconnect still queued for the old address would have run and shown up as a second frame
        // or connection.
        long settle = System.currentTimeMillis() + 1500;
        pump(() -> System.currentTimeMillis() > settle);
        // Comparing the whole list proves the frame arrived once and was not sent twice.
        assertEquals(List.of(ByteString.of(packet)), moved.kept);
        assertEquals(1, moved.opened.get());
        moved.server.shutdown();
    }

    @Test
    public void startingAgainRightAfterStopKeepsTheNewSocketAndClosesTheOldOne() throws Exception {
        byte[] packet = {5, 6};
        uplink.start(device.url(), "", "pcm", "");
        pump(() -> device.opened.get() == 1);
        uplink.stop();
        uplink.start(device.url(), "", "pcm", "");
        pump(() -> device.opened.get() == 2);
        // Advances 1.6 s of virtual time so timers queued around stop() run before the frame is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        uplink.send(packet);
        // One kept frame with exactly one open socket means the frame went over the new connection
        // and the old one was closed.
        pump(() -> device.kept.size() == 1 && device.open.get() == 1);
        assertEquals(ByteString.of(packet), device.kept.get(0));
    }
}
