/*
 * Checks and packs Opus audio for upload. frame builds a batch of length-prefixed 20 ms packets
 * behind a 32-byte big-endian header that carries a CRC32 of the payload, and samples48k reads
 * each packet's duration from its TOC byte. opusHead turns encoder header data into a one-channel
 * OpusHead and takes the pre-skip from a delay chunk or from extra data when one is given. preSkip
 * then checks that header and converts its pre-skip to 16 kHz samples. Every rejected input throws
 * IllegalArgumentException with a short code string.
 */
package com.ralbenix.longmini;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

final class MeetingAudioProtocol {
  /**
   * 10 seconds at the sample rate, which is 160000 samples.
   */
  static final int MAX_PENDING_SAMPLES = 10 * MeetingRecordingLimits.SAMPLE_RATE;

  static byte[] frame(
      int sessionId,
      int batchId,
      int firstSample,
      int samples,
      boolean endOfStream,
      List<byte[]> packets) {
    if (sessionId <= 0 || batchId <= 0 || firstSample < 0 || samples < 0
        || packets.isEmpty() || packets.size() > 50) {
      throw new IllegalArgumentException("invalid_audio_batch");
    }
    int payloadLength = 0;
    for (byte[] packet : packets) {
      // Each packet must last exactly 960 samples at 48 kHz, which is 20 ms, and must fit the
      // 1275-byte Opus packet maximum.
      if (packet.length < 1 || packet.length > 1275 || samples48k(packet) != 960) {
        throw new IllegalArgumentException("unsupported_opus_packet");
      }
      payloadLength += packet.length + 2;
    }
    int totalLength = 32 + payloadLength;
    // For example, 50 packets of 300 bytes give 50*302 = 15100 payload bytes plus 32, which fits.
    // 50 full 1275-byte packets would need 63882 bytes and are refused.
    if (totalLength > 16 * 1024) throw new IllegalArgumentException("audio_batch_too_large");
    ByteBuffer buffer = ByteBuffer.allocate(totalLength).order(ByteOrder.BIG_ENDIAN);
    ((Buffer) buffer).position(32);
    for (byte[] packet : packets) buffer.putShort((short) packet.length).put(packet);
    CRC32 crc = new CRC32();
    crc.update(buffer.array(), 32, payloadLength);
    ((Buffer) buffer).position(0);
    // 包头魔数 "MMA2"
    buffer.putInt(0x4d4d4132)
        .putInt(sessionId)
        .putInt(batchId)
        .putInt(firstSample)
        .putInt(samples)
        .putInt(endOfStream ? 1 : 0)
        .putInt(payloadLength)
        .putInt((int) crc.getValue());
    return buffer.array();
  }

  static int samples48k(byte[] packet) {
    int toc = packet[0] & 0xff;
    int samplesPerFrame;
    int frameCount;
    if ((toc & 0x80) != 0) {
      // High bit set means a CELT-only config, with 120, 240, 480 or 960 samples per frame chosen
      // by bits 3-4.
      samplesPerFrame = 120 << ((toc >> 3) & 3);
    } else if ((toc & 0x60) == 0x60) {
      // Hybrid configs use 10 ms or 20 ms frames, chosen by bit 3. For example, TOC 0x78 lands
      // here with bit 3 set, so 960, and code 0 returns 960.
      samplesPerFrame = (toc & 8) != 0 ? 960 : 480;
    } else {
      // SILK-only configs use 10, 20, 40 or 60 ms frames. 480 << 3 would give 3840, but 60 ms is
      // 2880.
      samplesPerFrame = 480 << ((toc >> 3) & 3);
      if (samplesPerFrame == 3840) samplesPerFrame = 2880;
    }
    int code = packet[0] & 3;
    if (code == 0) return samplesPerFrame;
    if (code == 3) {
      // 缺少帧数字节时视为 0 帧
      frameCount = packet.length > 1 ? packet[1] & 0x3f : 0;
    } else {
      // Codes 1 and 2 both carry two frames.
      frameCount = 2;
    }
    return samplesPerFrame * frameCount;
  }

  static int preSkip(byte[] head) {
    if (head.length != 19 || !marker(head, 0).equals("OpusHead")
        || head[8] != 1 || head[9] != 1
        || head[16] != 0 || head[17] != 0 || head[18] != 0) {
      throw new IllegalArgumentException("unsupported_opus_head");
    }
    // Pre-skip is stored little-endian at bytes 10-11 and counted at 48 kHz. The checks above
    // require version 1, one channel, zero output gain and mapping family 0.
    int value = (head[10] & 0xff) | ((head[11] & 0xff) << 8);
    if (value > 5760) throw new IllegalArgumentException("unsupported_opus_head");
    // Rounds to 16 kHz samples: 312 becomes (312+2)/3 = 104. The 5760 cap is 120 ms, so the result
    // is at most 1920.
    return (value + 2) / 3;
  }

  private static String marker(byte[] bytes, int offset) {
    if (offset + 8 > bytes.length) return "";
    return new String(bytes, offset, 8, StandardCharsets.US_ASCII);
  }

  static byte[] opusHead(byte[] data, ByteBuffer processorPrivateData) {
    byte[] head = null;
    long delayNanos = -1L;
    if (marker(data, 0).equals("OpusHead")) {
      // Copied so the pre-skip patch below does not write into the caller's array.
      head = data.clone();
    } else {
      if (data.length > 512) throw new IllegalArgumentException("unsupported_opus_head");
      int offset = 0;
      // Otherwise the data is a run of chunks, each an 8-byte ASCII id, an 8-byte little-endian
      // length and that many bytes. The loop must end exactly at the end of the array.
      while (offset + 16 <= data.length) {
        String id = marker(data, offset);
        long length = ByteBuffer.wrap(data, offset + 8, 8)
            .order(ByteOrder.LITTLE_ENDIAN).getLong();
        if (length < 0 || length > data.length - offset - 16) {
          throw new IllegalArgumentException("unsupported_opus_head");
        }
        int payload = offset + 16;
        if (id.equals("AOPUSHDR")) head = Arrays.copyOfRange(data, payload, payload + (int) length);
        else if (id.equals("AOPUSDLY") && length == 8) {
          delayNanos = ByteBuffer.wrap(data, payload, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } else if (!id.equals("AOPUSPRL")) {
          throw new IllegalArgumentException("unsupported_opus_head");
        }
        offset = payload + (int) length;
      }
      if (offset != data.length) throw new IllegalArgumentException("unsupported_opus_head");
    }
    // Eight remaining bytes of extra data override any delay chunk. duplicate leaves the caller's
    // buffer position unchanged.
    if (processorPrivateData != null && processorPrivateData.remaining() == 8) {
      delayNanos = processorPrivateData.duplicate().order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
    if (head == null || head.length != 19) throw new IllegalArgumentException("unsupported_opus_head");
    if (delayNanos >= 0) {
      if (delayNanos > 120_000_000L) throw new IllegalArgumentException("unsupported_opus_delay");
      // Converts nanoseconds to 48 kHz samples with rounding: 6500000 ns gives 312.
      int preSkip = (int) ((delayNanos * 48_000L + 500_000_000L) / 1_000_000_000L);
      head[10] = (byte) preSkip;
      head[11] = (byte) (preSkip >> 8);
    }
    // Called only to check the patched header; its return value is not needed here.
    preSkip(head);
    return head;
  }
}
