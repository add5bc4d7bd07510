/*
 * Receives the TextToSpeech engine's init result and turns it into MainActivity's ttsLoading and
 * ttsOk flags, which ttsState and speak read. On success with usable Simplified Chinese, it sets
 * rate and pitch and attaches a TtsProgressListener. That listener keeps a reference to this
 * object to reach the activity. Any other status, an unsupported language or an exception leaves
 * reading unavailable.
 */
package com.lorrezo.app;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * TTS 引擎初始化回调：成功且支持简体中文时设好语速、音调和进度监听；失败不报错，只记 ttsOk=false。
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
  public final MainActivity activity;

  public TtsInitListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onInit(int status) {
    // Cleared before anything else, so loading ends even when init fails or throws.
    activity.ttsLoading = false;
    try {
      // activity.tts may already be null if onDestroy ran before this callback arrived.
      if (status == TextToSpeech.SUCCESS && activity.tts != null) {
        int r = activity.tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
        // Any result other than missing data or unsupported counts as usable, including a
        // country-variant fallback.
        activity.ttsOk = (r != TextToSpeech.LANG_MISSING_DATA
            && r != TextToSpeech.LANG_NOT_SUPPORTED);
        if (activity.ttsOk) {
          activity.tts.setSpeechRate(1.0f);
          activity.tts.setPitch(1.06f);
          // The progress listener is attached only when Chinese is usable, so the queue never
          // auto-advances otherwise.
          activity.tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
        }
      } else {
        activity.ttsOk = false;
      }
    } catch (Throwable ignored) { activity.ttsOk = false; }
  }
}
