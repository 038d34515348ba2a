/*
 * Holds the recording limits: a 300 s ceiling minus a 5 s margin, and a 10,000,000-byte WAV file.
 */
package com.ralbenix.longmini;

/** Size and duration limits for 16-bit PCM voice recordings. */
final class VoiceRecordingLimits {
    static final int SAMPLE_RATE = 16000;
    static final int BYTES_PER_SAMPLE = 2;
    static final int MAX_SECONDS = 300;
    static final int BUFFER_SECONDS = 5;
    static final int MAX_FILE_BYTES = 10_000_000;
    static final int WAV_HEADER_BYTES = 44;
    static final int MAX_PCM_BYTES = maxPcmBytes(SAMPLE_RATE);
    static final int STOP_AFTER_MILLIS =
            (MAX_SECONDS - BUFFER_SECONDS) * 1000;

    private VoiceRecordingLimits() {
    }

    static int maxPcmBytes(int sampleRate) {
        int byRate = sampleRate * (MAX_SECONDS - BUFFER_SECONDS) * BYTES_PER_SAMPLE;
        int byBytes = MAX_FILE_BYTES - WAV_HEADER_BYTES
                - sampleRate * BUFFER_SECONDS * BYTES_PER_SAMPLE;
        // At 16,000 Hz, byRate is 9,440,000 and byBytes is 9,839,956, so the cap is 9,440,000
        // bytes, rounded down to whole samples.
        return Math.min(byRate, byBytes) / BYTES_PER_SAMPLE * BYTES_PER_SAMPLE;
    }

    /**
     * Trims a read to the space left and to an even count; 9,439,000 bytes held plus a 3,200-byte
     * read accepts 1,000, and a negative read accepts 0.
     */
    static int acceptedPcmBytes(int currentBytes, int readBytes) {
        int remaining = Math.max(0, MAX_PCM_BYTES - currentBytes);
        int accepted = Math.min(readBytes, remaining);
        return Math.max(0, accepted) / BYTES_PER_SAMPLE * BYTES_PER_SAMPLE;
    }
}
