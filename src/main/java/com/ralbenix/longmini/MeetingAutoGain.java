/*
 * Keeps one gain value across calls, so each instance should process the consecutive buffers of
 * one stream in order. Each apply call measures the RMS, nudges the gain, rewrites the samples in
 * place and records the peaks that level() and rawPeak() return.
 */
package com.ralbenix.longmini;

/**
 * 会议录音自动增益控制（AGC）。
 *
 * 只检测输入 PCM 的 RMS，并就地调整放大倍率，再对“倍率*采样”做软压缩，避免
 * 直接硬削顶造成破音。处于静音/底噪时不更新倍率，防止把底噪一起拉高。
 */
final class MeetingAutoGain {

  // 静音门限：RMS 低于该值（约 -54 dBFS）视为底噪，AGC 保持当前倍率不动。
  private static final float NOISE_GATE = 0.002f;
  // 目标响度：语音理想 RMS（约 -20 dBFS）。
  private static final float TARGET_RMS = 0.10f;
  // 倍率上下限：最多 20 倍（约 +26 dB），最少 1 倍。
  private static final float MAX_GAIN = 20.0f;
  private static final float MIN_GAIN = 1.0f;
  // 压缩拐点（归一化）：超过它才开始软压缩；留出 headroom。
  private static final float KNEE = 0.85f;
  // 增益平滑系数：降低快、抬升慢。
  private static final float ATTACK = 0.7f;
  private static final float RELEASE = 1.08f;

  // 最近一帧输出峰值、输入峰值（归一化 0~1）与当前倍率；供电平/调试展示读取。
  private float lastLevel;
  private float lastRawPeak;
  /**
   * Starting gain, used until a speech frame has been measured.
   */
  private float gain = 4.0f;

  float level() { return lastLevel; }
  float rawPeak() { return lastRawPeak; }
  float gain() { return gain; }

  /** 就地修改 16 位小端 PCM 字节缓冲，前 byteCount 字节。 */
  void apply(byte[] pcm, int byteCount) {
    // An odd trailing byte is ignored. Fewer than two bytes leaves both the buffer and the peaks
    // untouched.
    int samples = byteCount / 2;
    if (samples <= 0) {
      return;
    }

    // 1) 测量输入 RMS，并在非静音帧把目标倍率轻量平滑。
    double sumSq = 0;
    for (int i = 0; i < samples; i++) {
      // The low byte is masked to unsigned and the high byte keeps its sign, which rebuilds a
      // signed little-endian sample.
      short s = (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8));
      float f = s / 32768f;
      sumSq += f * f;
    }
    float rms = (float) Math.sqrt(sumSq / samples);
    // 静音门限：只在有人说话时收敛倍率，避免底噪把倍率顶满。
    if (rms > NOISE_GATE) {
      float target = TARGET_RMS / rms;
      float current = gain;
      // 不对称平滑：降低快防爆音，抬升慢防呼吸感。
      if (target < current) {
        // For example, gain 4 and RMS 0.05 give a target of 2, but the drop is limited to 4*0.7 =
        // 2.8 for this frame.
        current = Math.max(current * ATTACK, Math.max(target, MIN_GAIN));
      } else {
        // For example, gain 2.8 and RMS 0.01 give a target of 10, but the rise is limited to
        // 2.8*1.08 = 3.024.
        current = Math.min(current * RELEASE, Math.min(target, MAX_GAIN));
      }
      gain = Math.max(MIN_GAIN, Math.min(MAX_GAIN, current));
    }

    // 2) 放大并软压缩，同时记录输出包络用于界面展示。
    float out = 0;
    float raw = 0;
    for (int i = 0; i < samples; i++) {
      short s = (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8));
      float input = s / 32768f;
      float absRaw = Math.abs(input);
      if (absRaw > raw) {
        raw = absRaw;
      }
      // Quiet frames keep the old gain but are still amplified with it.
      float y = softClip(input * gain);
      float abs = y >= 0 ? y : -y;
      if (abs > out) out = abs;
      int v = Math.round(y * 32767f);
      // softClip keeps magnitudes below 1, so these clamps only guard rounding.
      if (v > 32767) v = 32767;
      if (v < -32768) v = -32768;
      pcm[i * 2] = (byte) (v & 0xff);
      pcm[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
    }
    lastLevel = out;
    lastRawPeak = raw;
  }

  /** 软压缩：|x| 未过 KNEE 线性直通；过线后按 over/(over+headroom) 渐近压向 ±1，限幅更平滑。 */
  private static float softClip(float x) {
    float a = Math.abs(x);
    if (a <= KNEE) {
      return x;
    }
    float headroom = 1.0f - KNEE;
    float over = a - KNEE;
    // For example, x = 1.0 gives over = 0.15 and a result of 0.85 + 0.15*0.5 = 0.925.
    float compressed = KNEE + headroom * (over / (over + headroom));
    return x > 0 ? compressed : -compressed;
  }
}
