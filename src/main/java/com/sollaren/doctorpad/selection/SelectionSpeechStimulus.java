/*
 * Plays a fixed Chinese prompt through the platform text-to-speech engine on the built-in speaker,
 * repeats it after each completion, and records every step in a JSON state object that callers
 * read through snapshot. start creates the engine. Its init callback picks an offline zh voice,
 * sets media audio attributes, installs progress listeners and a two-second audio watchdog, then
 * speak submits the prompt under a 30-second deadline. Public calls must run on the main thread,
 * and engine callbacks are reposted to the main handler, so state changes happen on one thread. A
 * generation counter bumped by stop and fail makes callbacks from an older run do nothing, and any
 * failure ends the run through fail.
 */
package com.sollaren.doctorpad.selection;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * After stop or a failure, start may be called again and builds fresh state; after close, start
 * throws.
 */
public final class SelectionSpeechStimulus implements AutoCloseable {
  private static final String PROMPT =
      "这是一段虚构测试语音。测试纸上有红色圆形、蓝色方形和数字一二三。请记录设备运行情况。";

  /**
   * Counted from onDone, not from submission, so one cycle lasts the playback time plus ten
   * seconds.
   */
  private static final long REPEAT_DELAY_MS = 10_000;
  /**
   * If the engine's init listener has not arrived by then, the run ends as unavailable.
   */
  private static final long INITIALIZATION_TIMEOUT_MS = 15_000;
  /**
   * Measured per utterance from submission in speak until onDone, so it covers both engine start
   * and playback.
   */
  private static final long UTTERANCE_TIMEOUT_MS = 30_000;
  /**
   * Appended to every failure message and also kept in state under manualFallback.
   */
  private static final String MANUAL_FALLBACK = "请面向当前麦克风说一句虚构测试语音；本轮听译是否收到由 ASR 数据确认。";

  private final Context context;
  private final AudioManager audio;
  /**
   * All timers and reposted engine callbacks run on this handler, so the fields need no locking
   * while public methods stay on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private TextToSpeech tts;
  /**
   * One slot serves first the init timeout and then each utterance timeout; clearDeadline cancels
   * whichever is pending.
   */
  private Runnable deadline;
  /**
   * Pending repeat posted by onDone; disposeEngine removes it.
   */
  private Runnable next;
  private Runnable audioWatchdog;
  /**
   * Replaced on each start, so counts restart from zero per run.
   */
  private JSONObject state = initialState();
  /**
   * Incremented by start, stop and fail; closures capture the value at start and current compares
   * against it.
   */
  private long generation;
  /**
   * Id of the utterance in flight. It is cleared on completion and on disposal, which makes later
   * callbacks for it no-ops.
   */
  private String utteranceId;
  /**
   * Keeps a repeated onStart for the same id from counting twice.
   */
  private boolean utteranceStarted;
  private boolean active;
  private boolean closed;

  public SelectionSpeechStimulus(Activity activity) {
    requireMain();
    // Only the application context is kept; the activity reference itself is not stored.
    context = activity.getApplicationContext();
    // May be null; checkAudio turns that into an unavailable failure.
    audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public void start() {
    requireMain();
    if (closed) throw new IllegalStateException("Speech stimulus is closed");
    // A second start while running is ignored and keeps the current token.
    if (active) return;
    // Drops any engine or timers left from a previous run before state is reset.
    disposeEngine();
    state = initialState();
    active = true;
    final long token = ++generation;
    put(state, "status", "starting");
    put(state, "requestedAt", Instant.now().toString());
    put(state, "startedElapsedMs", SystemClock.elapsedRealtime());
    // On a bad output checkAudio has already called fail, which ends the run, so returning is
    // enough.
    if (!checkAudio()) return;
    deadline = () -> {
      if (current(token)) fail("unavailable", "tts_initialization_timeout",
          "系统语音引擎初始化超时。" + MANUAL_FALLBACK);
    };
    // Posted before the engine is built, so an engine that never calls back still ends the run.
    main.postDelayed(deadline, INITIALIZATION_TIMEOUT_MS);
    try {
      // The init listener may run off the main thread; posting it keeps state on the main handler,
      // and the token drops it if the run ended meanwhile.
      tts = new TextToSpeech(context, status -> main.post(() -> initialized(token, status)));
    } catch (RuntimeException failure) {
      // fail also cancels the init timeout through disposeEngine.
      fail("unavailable", "tts_initialization_failed",
          "无法启动系统语音引擎。" + MANUAL_FALLBACK);
    }
  }

  public JSONObject snapshot() {
    requireMain();
    try {
      // Round-trips through JSON text for a deep copy, so callers cannot change the nested reason
      // or audioOutput objects.
      return new JSONObject(state.toString());
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  public void stop() {
    requireMain();
    if (closed || !active) return;
    // Keeps the status seen at stop time, such as starting or running.
    final String beforeStop = state.optString("status");
    put(state, "stateBeforeStop", beforeStop);
    put(state, "status", "stopped");
    put(state, "reason", reason("caller_stopped", "自动测试语音已停止。"));
    put(state, "stoppedAt", Instant.now().toString());
    // Counts only an utterance in flight; during the ten-second repeat wait utteranceId is null
    // and nothing is counted.
    if (utteranceId != null) increment("interruptedCount");
    put(state, "playbackStatus", "stopped");
    active = false;
    // Invalidates the token before disposal, so callbacks already posted fall through.
    generation++;
    disposeEngine();
  }

  @Override
  public void close() {
    requireMain();
    if (closed) return;
    // stop does nothing when already inactive, yet the closed flag and disposal below still run.
    stop();
    closed = true;
    put(state, "closed", true);
    disposeEngine();
  }

  private void initialized(long token, int status) {
    // A callback from an engine of an earlier or ended run is ignored.
    if (!current(token)) return;
    // Cancels the init timeout; speak later posts a new deadline for each utterance.
    clearDeadline();
    if (status != TextToSpeech.SUCCESS || tts == null) {
      fail("unavailable", "tts_engine_unavailable",
          "系统语音引擎不可用。" + MANUAL_FALLBACK);
      return;
    }
    try {
      put(state, "engine", tts.getDefaultEngine());
      put(state, "engineBasis",
          "Configured default package; framework engine fallback is not independently observable");
      // Keeps only zh voices that are local and not flagged notInstalled; a null feature set
      // counts as installed.
      Set<Voice> voices = tts.getVoices();
      List<Voice> chinese = new ArrayList<>();
      if (voices != null) {
        for (Voice voice : voices) {
          if (voice != null && voice.getLocale() != null &&
              "zh".equals(voice.getLocale().getLanguage()) &&
              !voice.isNetworkConnectionRequired() &&
              (voice.getFeatures() == null || !voice.getFeatures().contains("notInstalled"))) {
            chinese.add(voice);
          }
        }
      }
      // Voices with country CN come first, then by name, so the choice is stable: zh-CN "b" sorts
      // before zh-TW "a".
      chinese.sort(Comparator
          .comparingInt((Voice voice) -> "CN".equals(voice.getLocale().getCountry()) ? 0 : 1)
          .thenComparing(Voice::getName));
      Voice selected = null;
      for (Voice candidate : chinese) {
        // A successful setVoice is not taken alone; the voice the engine then reports must pass
        // the same filter, and the first that does wins.
        if (tts.setVoice(candidate) == TextToSpeech.SUCCESS) {
          Voice active = tts.getVoice();
          if (active != null && active.getLocale() != null &&
              "zh".equals(active.getLocale().getLanguage()) &&
              !active.isNetworkConnectionRequired() &&
              (active.getFeatures() == null || !active.getFeatures().contains("notInstalled"))) {
            selected = active;
            break;
          }
        }
      }
      // No candidate passed, and the run does not fall back to network synthesis or a download.
      if (selected == null) {
        fail("unavailable", "local_chinese_voice_unavailable",
            "系统没有可用的本地中文语音；不会下载语音包或改用网络合成。" + MANUAL_FALLBACK);
        return;
      }
      put(state, "language", selected.getLocale().toLanguageTag());
      put(state, "voice", selected.getName());
      put(state, "networkSynthesisRequired", selected.isNetworkConnectionRequired());
      // Media usage ties playback to the music stream volume that checkAudio samples.
      int attributes = tts.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build());
      if (attributes != TextToSpeech.SUCCESS) {
        fail("unavailable", "media_output_configuration_failed",
            "系统语音引擎未接受媒体音频输出设置。" + MANUAL_FALLBACK);
        return;
      }
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        // Listener methods may run on an engine thread; each reposts to the main handler and
        // rechecks token and utterance id.
        @Override public void onStart(String id) {
          main.post(() -> {
            if (!currentUtterance(token, id) || utteranceStarted) return;
            utteranceStarted = true;
            increment("startedCount");
            put(state, "status", "running");
            put(state, "playbackStatus", "engine_started");
            put(state, "lastStartedElapsedMs", SystemClock.elapsedRealtime());
          });
        }
        @Override public void onDone(String id) {
          main.post(() -> {
            if (!currentUtterance(token, id)) return;
            // Cancels the utterance timeout before the repeat is scheduled; the next speak posts a
            // fresh one.
            clearDeadline();
            utteranceId = null;
            increment("completedCount");
            put(state, "status", "running");
            put(state, "playbackStatus", "engine_completed_waiting_to_repeat");
            put(state, "lastCompletedElapsedMs", SystemClock.elapsedRealtime());
            // Reuses the same token, so a stop or failure during the wait cancels the repeat both
            // by removal and by the token check.
            next = () -> speak(token);
            main.postDelayed(next, REPEAT_DELAY_MS);
          });
        }
        @Override public void onError(String id) {
          // The one-argument form has no code and reports it as -1.
          playbackFailed(token, id, -1);
        }
        @Override public void onError(String id, int code) {
          playbackFailed(token, id, code);
        }
        // Any stop of the current utterance counts as a failure whatever the interrupted flag
        // says; stop and fail clear utteranceId first, so stops they cause are ignored here.
        @Override public void onStop(String id, boolean interrupted) {
          main.post(() -> {
            if (!currentUtterance(token, id)) return;
            increment("interruptedCount");
            fail("failed", "tts_playback_interrupted",
                "系统中断了自动语音播放。" + MANUAL_FALLBACK);
          });
        }
      });
      // Re-checks the media output periodically while the stimulus runs.
      audioWatchdog = new Runnable() {
        @Override public void run() {
          // Reschedules only while checks pass; a failed check has already ended the run, and fail
          // removes the watchdog.
          if (current(token) && checkAudio()) main.postDelayed(this, 2_000);
        }
      };
      main.postDelayed(audioWatchdog, 2_000);
      // The first utterance goes out at once; the watchdog first runs two seconds later.
      speak(token);
    } catch (RuntimeException failure) {
      fail("unavailable", "tts_configuration_failed",
          "系统中文语音配置不可用。" + MANUAL_FALLBACK);
    }
  }

  /**
   * Audio is checked again before each repeat, so a headset connected during the wait ends the
   * run.
   */
  private void speak(long token) {
    if (!current(token) || !checkAudio() || tts == null) return;
    increment("submittedCount");
    // With token 3 and the third submission this gives "selection-speech-3-3", so callbacks for an
    // earlier utterance never match.
    utteranceId = "selection-speech-" + token + "-" + state.optInt("submittedCount");
    // Reset so onStart for the new id counts once.
    utteranceStarted = false;
    put(state, "playbackStatus", "queued");
    deadline = () -> {
      // Fires only when no onDone has cleared utteranceId.
      if (current(token) && utteranceId != null) {
        increment("failedCount");
        fail("failed", "tts_playback_timeout",
            "自动语音未在 30 秒内收到播放完成回调。" + MANUAL_FALLBACK);
      }
    };
    main.postDelayed(deadline, UTTERANCE_TIMEOUT_MS);
    try {
      Bundle parameters = new Bundle();
      // QUEUE_FLUSH drops anything queued before this prompt.
      int submitted = tts.speak(PROMPT, TextToSpeech.QUEUE_FLUSH, parameters, utteranceId);
      // fail clears the deadline posted above.
      if (submitted != TextToSpeech.SUCCESS) {
        increment("failedCount");
        fail("failed", "tts_speak_rejected",
            "系统拒绝了自动语音播放。" + MANUAL_FALLBACK);
      }
    } catch (RuntimeException failure) {
      increment("failedCount");
      fail("failed", "tts_playback_failed",
          "自动语音播放异常。" + MANUAL_FALLBACK);
    }
  }

  /**
   * Shared by both onError forms; reposted to the main handler and dropped for a stale token or
   * id.
   */
  private void playbackFailed(long token, String id, int code) {
    main.post(() -> {
      if (!currentUtterance(token, id)) return;
      increment("failedCount");
      put(state, "ttsErrorCode", code);
      fail("failed", "tts_playback_error",
          "系统语音播放失败，错误码 " + code + "。" + MANUAL_FALLBACK);
    });
  }

  /**
   * Samples the music stream and connected outputs, stores the sample under audioOutput in place
   * of the last one, and returns true only with nonzero volume, no mute, no external output and a
   * listed built-in speaker; on false it has already called fail.
   */
  private boolean checkAudio() {
    if (audio == null) {
      fail("unavailable", "audio_manager_unavailable",
          "无法查询媒体输出。" + MANUAL_FALLBACK);
      return false;
    }
    try {
      int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
      boolean muted = audio.isStreamMute(AudioManager.STREAM_MUSIC);
      JSONArray outputs = new JSONArray();
      boolean external = false;
      boolean speaker = false;
      // Any external output fails the run even when the built-in speaker is also listed.
      for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        JSONObject output = new JSONObject();
        put(output, "type", device.getType());
        put(output, "typeName", outputType(device.getType()));
        outputs.put(output);
        if (isExternal(device.getType())) external = true;
        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
            device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE) speaker = true;
      }
      JSONObject observation = new JSONObject();
      put(observation, "sampleElapsedMs", SystemClock.elapsedRealtime());
      put(observation, "mediaVolume", volume);
      put(observation, "mediaVolumeMax", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      put(observation, "mediaMuted", muted);
      put(observation, "availableOutputs", outputs);
      put(observation, "externalOutputAvailable", external);
      put(observation, "builtInSpeakerAvailable", speaker);
      // The active route is recorded as not measured rather than inferred from the device list.
      put(observation, "activePlaybackRoute", JSONObject.NULL);
      put(observation, "activePlaybackRouteStatus", "not_measured");
      put(observation, "routeBasis",
          "Connected output enumeration is not the active TTS playback route");
      // getCommunicationDevice needs API level 31; on older releases these keys are absent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        AudioDeviceInfo communication = audio.getCommunicationDevice();
        put(observation, "communicationDeviceType",
            communication == null ? JSONObject.NULL : outputType(communication.getType()));
        put(observation, "communicationDeviceBasis",
            "Communication route only; not proof of media/TTS route");
      }
      put(state, "audioOutput", observation);
      // Checked in order: mute or zero volume, then external output, then missing speaker; the
      // first failing check sets the reason.
      if (muted || volume == 0) {
        fail("unavailable", "media_muted",
            "媒体音量为零或已静音；本工具不会调整系统音量。" + MANUAL_FALLBACK);
        return false;
      }
      if (external) {
        fail("unavailable", "external_output_available",
            "检测到外接音频输出，无法确认测试语音会从平板扬声器播放；不会强制切换路由。" +
                MANUAL_FALLBACK);
        return false;
      }
      if (!speaker) {
        fail("unavailable", "built_in_speaker_unobservable",
            "系统未列出可用的内置扬声器，无法执行自动声学回放。" + MANUAL_FALLBACK);
        return false;
      }
      return true;
    } catch (RuntimeException failure) {
      fail("unavailable", "audio_output_unobservable",
          "无法安全确认媒体音量与可用输出。" + MANUAL_FALLBACK);
      return false;
    }
  }

  // Outputs that may take the media route away from the built-in speaker.
  private static boolean isExternal(int type) {
    // Built-in earpiece and speakers, and any type not listed, return false.
    switch (type) {
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case AudioDeviceInfo.TYPE_LINE_ANALOG:
      case AudioDeviceInfo.TYPE_LINE_DIGITAL:
      case AudioDeviceInfo.TYPE_USB_HEADSET:
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
      case AudioDeviceInfo.TYPE_HDMI:
      case AudioDeviceInfo.TYPE_HDMI_ARC:
      case AudioDeviceInfo.TYPE_DOCK:
      case AudioDeviceInfo.TYPE_USB_ACCESSORY:
      case AudioDeviceInfo.TYPE_USB_DEVICE:
      case AudioDeviceInfo.TYPE_AUX_LINE:
      case AudioDeviceInfo.TYPE_IP:
      case AudioDeviceInfo.TYPE_HEARING_AID:
      case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
      case AudioDeviceInfo.TYPE_DOCK_ANALOG:
      case AudioDeviceInfo.TYPE_BLE_BROADCAST:
      case AudioDeviceInfo.TYPE_HDMI_EARC:
        return true;
      default:
        return false;
    }
  }

  private static String outputType(int type) {
    // Readable names for the JSON report; a type with no case here, including several external
    // ones, is named by appending its numeric value.
    switch (type) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "built_in_earpiece";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "built_in_speaker";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE: return "built_in_speaker_safe";
      case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired_headset";
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired_headphones";
      case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb_headset";
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetooth_sco";
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetooth_a2dp";
      case AudioDeviceInfo.TYPE_HDMI: return "hdmi";
      case AudioDeviceInfo.TYPE_USB_DEVICE: return "usb_device";
      case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "usb_accessory";
      case AudioDeviceInfo.TYPE_DOCK: return "dock";
      case AudioDeviceInfo.TYPE_BLE_HEADSET: return "ble_headset";
      case AudioDeviceInfo.TYPE_BLE_SPEAKER: return "ble_speaker";
      default: return "android_output_type_" + type;
    }
  }

  /**
   * Baseline before any run. language holds the requested tag until initialized writes the chosen
   * voice's tag.
   */
  private static JSONObject initialState() {
    JSONObject value = new JSONObject();
    put(value, "status", "not_started");
    put(value, "reason", JSONObject.NULL);
    put(value, "source", "android_tts");
    put(value, "method", "speaker_to_microphone");
    put(value, "prompt", PROMPT);
    put(value, "language", Locale.SIMPLIFIED_CHINESE.toLanguageTag());
    put(value, "engine", JSONObject.NULL);
    put(value, "additionalTtsLoad", true);
    put(value, "repeatDelayAfterCompletionMs", REPEAT_DELAY_MS);
    put(value, "submittedCount", 0);
    put(value, "startedCount", 0);
    put(value, "completedCount", 0);
    put(value, "failedCount", 0);
    put(value, "interruptedCount", 0);
    put(value, "playbackStatus", "not_started");
    put(value, "playbackTimingBasis",
        "Engine progress callbacks only; audible playback and ASR reception remain unconfirmed");
    put(value, "asrReceptionAssessment", "not_assessed_by_stimulus");
    // Set to true only by fail; stop leaves it false.
    put(value, "requiresManualSpeech", false);
    put(value, "manualFallback", MANUAL_FALLBACK);
    put(value, "limitations", new JSONArray()
        .put("TTS start/completion callbacks do not prove audible output, microphone reception or ASR recognition.")
        .put("Media route and speaker-to-microphone acoustic coupling are not directly measured.")
        .put("Echo cancellation, headphones, mute, low volume or placement may prevent ASR reception.")
        .put("Local TTS synthesis/playback adds load beyond ordinary human speech; compare runs with the same stimulus.")
        .put("No language download, system-volume change, forced route, audio-focus request or PCM injection."));
    return value;
  }

  /**
   * Ends the run. Callers pass "unavailable" for setup or environment problems and "failed" for
   * playback problems. It does not check the token itself and overwrites any earlier reason.
   */
  private void fail(String status, String code, String message) {
    put(state, "status", status);
    put(state, "reason", reason(code, message));
    put(state, "requiresManualSpeech", true);
    put(state, "endedAt", Instant.now().toString());
    active = false;
    // Invalidates every closure of the ending run, including ones already posted.
    generation++;
    disposeEngine();
  }

  private void disposeEngine() {
    // Cancels the deadline, the repeat and the watchdog, then releases the engine; with nothing
    // held it only resets the fields.
    clearDeadline();
    if (next != null) main.removeCallbacks(next);
    if (audioWatchdog != null) main.removeCallbacks(audioWatchdog);
    next = null;
    audioWatchdog = null;
    utteranceId = null;
    // stop then shutdown, each with its exceptions swallowed, so the reference is always dropped.
    if (tts != null) {
      try {
        tts.stop();
      } catch (RuntimeException ignored) {
      }
      try {
        tts.shutdown();
      } catch (RuntimeException ignored) {
      }
      tts = null;
    }
  }

  private void clearDeadline() {
    if (deadline != null) main.removeCallbacks(deadline);
    deadline = null;
  }

  private boolean current(long token) {
    // False after stop, fail, close or a newer start.
    return active && !closed && token == generation;
  }

  private boolean currentUtterance(long token, String id) {
    // A null id never matches, even when no utterance is in flight.
    return current(token) && id != null && id.equals(utteranceId);
  }

  private void increment(String name) {
    // A missing key counts as zero, so the first increment stores 1.
    put(state, name, state.optInt(name) + 1);
  }

  private static JSONObject reason(String code, String message) {
    JSONObject value = new JSONObject();
    put(value, "code", code);
    put(value, "message", message);
    return value;
  }

  private static void put(JSONObject target, String name, Object value) {
    try {
      // A null is stored as JSONObject.NULL so the key stays present, since putting a plain null
      // would remove it.
      target.put(name, value == null ? JSONObject.NULL : value);
    } catch (JSONException invalid) {
      throw new IllegalStateException(invalid);
    }
  }

  private static void requireMain() {
    // The constructor and every public method call this first.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Speech stimulus must be used on the main thread");
    }
  }
}
