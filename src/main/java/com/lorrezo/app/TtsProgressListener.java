/*
 * Moves the read-aloud queue forward. When the engine finishes or fails a queue utterance, it
 * advances MainActivity's ttsQueueIdx and calls speakNext if reading is on and not paused. It
 * reaches the activity through the TtsInitListener that created it. These callbacks come from
 * outside the UI thread, which is why the activity's shared fields are volatile.
 */
package com.lorrezo.app;

import android.speech.tts.UtteranceProgressListener;

/**
 * 朗读进度监听：一段 "tts" 开头的话读完或出错，就往下读下一段（除非已停止或暂停）。
 */
public final class TtsProgressListener extends UtteranceProgressListener {
  public final TtsInitListener initListener;

  public TtsProgressListener(TtsInitListener initListener) {
    this.initListener = initListener;
  }

  /**
   * Nothing needs to happen when a segment starts.
   */
  @Override
  public void onStart(String utteranceId) {}
  @Override
  public void onDone(String utteranceId) {
    // Only ids starting with "tts" belong to the read-aloud queue. Any other utterance is ignored
    // here.
    if (utteranceId == null || !utteranceId.startsWith("tts")) return;
    MainActivity activity = initListener.activity;
    // The index advances even while stopped or paused. Only the next speak call is held back.
    activity.ttsQueueIdx++;
    // For example, after "tts1" finishes in a 3-segment queue, the index becomes 2 and the third
    // segment is spoken.
    if (activity.ttsReading && !activity.ttsPaused) activity.speakNext();
  }
  /**
   * The single-argument onError is deprecated but still abstract, so it has to be implemented.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onError(String utteranceId) {
    if (utteranceId == null || !utteranceId.startsWith("tts")) return;
    MainActivity activity = initListener.activity;
    // An error counts as completion, so a failing segment is skipped, not retried.
    activity.ttsQueueIdx++;
    if (activity.ttsReading && !activity.ttsPaused) activity.speakNext();
  }
}
