package com.ralbenix.longmini;

/**
 * Fixed audio format and session caps: 16 kHz mono 16-bit PCM in 20 ms frames, with limits on
 * bitrate, poll size, buffered bytes and duration.
 */
final class MeetingRecordingLimits {
  static final int SAMPLE_RATE = 16_000;
  static final int CHANNELS = 1;
  static final int FRAME_MILLIS = 20;
  static final int BYTES_PER_SAMPLE = 2;
  /**
   * 16000*20/1000*1*2 = 640 bytes per frame.
   */
  static final int FRAME_PCM_BYTES =
      SAMPLE_RATE * FRAME_MILLIS / 1000 * CHANNELS * BYTES_PER_SAMPLE;
  static final int OPUS_BITRATE = 32_000;
  static final int MAX_POLL_BYTES = 64 * 1024;
  static final long MAX_BUFFER_BYTES = 80L * 1024 * 1024;
  static final long MAX_DURATION_MILLIS = 4L * 60 * 60 * 1000;

  private MeetingRecordingLimits() {}
}
