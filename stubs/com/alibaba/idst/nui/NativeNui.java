// Stand-in for the NUI speech SDK (not served by any registry). No cloud recognizer or synthesizer
// can be had here, so it hears and speaks a plain coding: 16 kHz 16-bit little-endian mono PCM in
// which every non-zero sample is one UTF-16 code unit of the text and zero samples are silence.
// Spoken text puts one character every 100 ms (the code, then silence).
package com.alibaba.idst.nui;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NativeNui {
    /** Returned when app_key, token or url is missing, or the call comes before initialization. */
    private static final int ERROR_PARAMS = 240001;
    /** Returned by startTts for empty text. */
    private static final int ERROR_TEXT = 240002;

    private INativeNuiCallback callback;
    private INativeTtsCallback ttsCallback;
    private JSONObject nlsConfig = new JSONObject();
    private final Map<String, String> ttsParams = new HashMap<String, String>();
    private Worker dialog;
    private Worker synthesis;

    public NativeNui() {}

    public NativeNui(Constants.ModeType mode) {}

    public int initialize(INativeNuiCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        if (!complete(parameters)) return ERROR_PARAMS;
        this.callback = callback;
        return 0;
    }

    public int tts_initialize(INativeTtsCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        if (!complete(parameters)) return ERROR_PARAMS;
        ttsCallback = callback;
        return 0;
    }

    private static boolean complete(String parameters) {
        try {
            JSONObject json = new JSONObject(parameters);
            return json.optString("app_key").length() > 0 && json.optString("token").length() > 0
                    && json.optString("url").length() > 0;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized int setParams(String parameters) {
        try {
            JSONObject nls = new JSONObject(parameters).optJSONObject("nls_config");
            nlsConfig = nls == null ? new JSONObject() : nls;
            return 0;
        } catch (JSONException e) {
            return ERROR_PARAMS;
        }
    }

    public synchronized int startDialog(Constants.VadMode vadMode, String parameters) {
        if (callback == null) return ERROR_PARAMS;
        stop(dialog);
        final INativeNuiCallback cb = callback;
        final JSONObject config = nlsConfig;
        dialog = new Worker() {
            @Override public void run() {
                try {
                    listen(cb, config, this);
                } finally {
                    cb.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
                }
            }
        };
        dialog.start();
        return 0;
    }

    /** One dialog: reads 20 ms frames and decodes them until the sentence ends, the mic fails or it is stopped. */
    private static void listen(INativeNuiCallback cb, JSONObject config, Worker self) {
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_STARTED, 0, 0, null, null);
        int rate = config.optInt("sample_rate", 16000);
        boolean partials = config.optBoolean("enable_intermediate_result", false);
        long startSilence = rate * config.optLong("max_start_silence", 10000) / 1000;
        long endSilence = rate * config.optLong("max_end_silence", 800) / 1000;
        byte[] frame = new byte[rate / 50 * 2];
        StringBuilder text = new StringBuilder();
        long silent = 0;
        while (!self.stopped) {
            int read = cb.onNuiNeedAudioData(frame, frame.length);
            if (self.stopped) return;
            if (read < 0) {
                cb.onNuiEventCallback(Constants.NuiEvent.EVENT_MIC_ERROR, read, 0, null, null);
                return;
            }
            int heard = text.length();
            double squares = 0;
            for (int i = 0; i + 1 < read; i += 2) {
                short sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
                squares += (double) sample * sample;
                if (sample == 0) silent++;
                else {
                    text.append((char) sample);
                    silent = 0;
                }
            }
            if (read >= 2) cb.onNuiAudioRMSChanged((float) Math.sqrt(squares / (read / 2)));
            if (partials && text.length() > heard) {
                cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0, 0, null, result(text));
            }
            if (silent >= (text.length() > 0 ? endSilence : startSilence)) {
                cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_RESULT, 0, 0, null, result(text));
                return;
            }
        }
    }

    private static AsrResult result(CharSequence text) {
        AsrResult result = new AsrResult();
        try {
            result.asrResult = new JSONObject().put("payload", new JSONObject().put("result", text.toString())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Stops the dialog; the audio is closed (STATE_CLOSE) before this returns. */
    public synchronized int cancelDialog() {
        stop(dialog);
        dialog = null;
        return 0;
    }

    public synchronized int release() {
        cancelDialog();
        callback = null;
        return 0;
    }

    public synchronized int setparamTts(String name, String value) {
        ttsParams.put(name, value);
        return 0;
    }

    public synchronized String getparamTts(String name) {
        return ttsParams.get(name);
    }

    public int getUtf8CharsNum(String text) {
        return text.codePointCount(0, text.length());
    }

    /** Streams the text in the coding at real-time pace; a new call replaces a stream still running. */
    public synchronized int startTts(String priority, final String taskId, final String text) {
        if (ttsCallback == null) {
            ttsParams.put("error_msg", "tts not initialized");
            return ERROR_PARAMS;
        }
        if (text == null || text.length() == 0) {
            ttsParams.put("error_msg", "empty text");
            return ERROR_TEXT;
        }
        stop(synthesis);
        final INativeTtsCallback cb = ttsCallback;
        final int samplesPerChar = Integer.parseInt(ttsParams.containsKey("sample_rate") ? ttsParams.get("sample_rate") : "16000") / 10;
        synthesis = new Worker() {
            @Override public void run() {
                cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, taskId, 0);
                for (int i = 0; i < text.length(); i++) {
                    byte[] chunk = new byte[samplesPerChar * 2];
                    chunk[0] = (byte) text.charAt(i);
                    chunk[1] = (byte) (text.charAt(i) >> 8);
                    if (stopped) return;
                    cb.onTtsDataCallback(taskId, chunk.length, chunk);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!stopped) cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, taskId, 0);
            }
        };
        synthesis.start();
        return 0;
    }

    /** Stops the stream and reports TTS_EVENT_CANCEL before it returns. */
    public synchronized int cancelTts(String taskId) {
        stop(synthesis);
        synthesis = null;
        if (ttsCallback != null) ttsCallback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, taskId, 0);
        return 0;
    }

    public synchronized int tts_release() {
        stop(synthesis);
        synthesis = null;
        ttsCallback = null;
        return 0;
    }

    /** Stops a worker and waits for it, unless it is the caller itself. */
    private static void stop(Worker worker) {
        if (worker == null) return;
        worker.stopped = true;
        if (worker == Thread.currentThread()) return;
        worker.interrupt();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static class Worker extends Thread {
        volatile boolean stopped;
    }
}
