/*
 * Runs a voice conversation over one microphone and one speaker, using two NativeNui engines: one
 * for speech recognition and one for speech synthesis. For recognition, the SDK pulls microphone
 * PCM through onNuiNeedAudioData from a lazily created AudioRecord and reports results to
 * onNuiEventCallback, which routes text by captureMode and schedules asrRestart so listening
 * reopens after each utterance. For synthesis, speak splits the reply into segments and starts the
 * first one. TtsCallback queues the PCM chunks, and the daemon player thread writes them to the
 * shared AudioTrack and starts each later segment once the previous one has ended and drained.
 * Callers construct the client, call initialize before anything else (it also starts the player),
 * and call release last.
 */
package com.elbedex.keeptalk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.INativeTtsCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Full-duplex voice client: speech recognition on an open microphone plus
 * segmented text-to-speech playback.
 *
 * Text is split into sentence segments that are synthesized one at a time.
 * While the assistant speaks, recognized speech is either ignored or treated as a
 * barge-in depending on the capture mode, and text resembling the assistant's own
 * speech is discarded as echo.
 */
final class NlsVoiceClient implements INativeNuiCallback {

    /**
     * onSpeechDone and some onError calls come from the player thread, and the rest come from SDK
     * callbacks, so implementations must not assume the main thread.
     */
    interface Listener {
        void onState(String state);
        void onPartial(String text);
        void onRecognized(String text);
        void onSpeechDone();
        void onAudioLevel(float level);
        void onError(String message);
        void onBargeIn(String text);
    }

    /**
     * In CAPTURE_SEND, partial and final text go to onPartial and onRecognized. In CAPTURE_IGNORE,
     * recognized text is dropped. In CAPTURE_BARGE, only text that isBargeIn accepts reaches
     * onBargeIn.
     */
    static final int CAPTURE_SEND = 0;
    static final int CAPTURE_IGNORE = 1;
    static final int CAPTURE_BARGE = 2;

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO;
    private static final int PCM = AudioFormat.ENCODING_PCM_16BIT;
    private static final int SEGMENT_MAX = 80;       // Max chars per segment.
    private static final long SEGMENT_GAP_MS = 120;  // Quiet time after a segment ends before the next one starts.
    /**
     * Recognized text within this many milliseconds of speak() starting a reply is never treated
     * as a barge-in.
     */
    private static final long BARGE_GRACE_MS = 500;
    /**
     * Bigram similarity at or above this value marks recognized text as echo of the assistant's
     * own speech.
     */
    private static final float ECHO_SIMILARITY = 0.62f;

    private final NativeNui asr = new NativeNui();
    private final NativeNui tts = new NativeNui(Constants.ModeType.MODE_TTS);
    private final Listener listener;
    private final Object audioLock = new Object();
    /**
     * Holds PCM chunks from onTtsDataCallback, which the player thread drains into audioTrack.
     */
    private final LinkedBlockingQueue<byte[]> playbackQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * Holds the text segments of the current reply that have not been synthesized yet.
     */
    private final ConcurrentLinkedDeque<String> speakQueue = new ConcurrentLinkedDeque<String>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AudioTrack audioTrack;

    /**
     * Set from the initialize result codes; every speech path checks these flags before touching
     * the engines.
     */
    private volatile boolean asrReady;
    private volatile boolean ttsReady;
    private volatile boolean keepListening;   // Desired open-mic state.
    private volatile boolean listening;       // Current ASR session state.
    private volatile AudioRecord audioRecord;
    private final List<AudioEffect> effects = new ArrayList<AudioEffect>();   // Bound to audioRecord; guarded by audioLock.
    private volatile int captureMode = CAPTURE_SEND;

    private volatile boolean playbackActive;  // Any queued/current assistant speech.
    private volatile boolean segmentsStarted;
    /**
     * Read by isBargeIn for the grace window.
     */
    private volatile long speakStartedAt;
    /**
     * Zero means the current segment is still being synthesized, so segmentReady stays false until
     * TTS end, error or a failed start sets a time.
     */
    private volatile long segmentEndedAt;
    /**
     * Holds the whole current reply, against which recognized text is compared for echo; it is
     * emptied when speech finishes or is cancelled.
     */
    private volatile String playingText = "";

    private String appKey;
    private volatile String token;
    private String gatewayUrl;
    private String deviceId;
    private String ttsFont = "xiaoyun";
    private String ttsSpeechRate = "0";
    private String ttsPitchRate = "0";

    private volatile boolean playerClosed;
    private Thread playerThread;

    NlsVoiceClient(Listener listener) {
        this.listener = listener;
        // Worked example: SAMPLE_RATE * 2 / 5 = 6400 bytes, which is 200 ms of 16-bit mono. The
        // larger of that and the platform minimum is doubled, so the buffer is at least 12800
        // bytes.
        int minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, PCM);
        int bytesPerFrame = 2;
        int buffer = Math.max(minimum, SAMPLE_RATE * bytesPerFrame / 5) * 2;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(PCM)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(CHANNEL_OUT)
                .build();
        // Built once and reused for every reply; only release() releases it.
        audioTrack = new AudioTrack(attributes, format, buffer, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    /**
     * Returns the ASR init code, so 0 can come back even when TTS failed, and callers check
     * isTtsReady separately. An asset copy failure returns early and reports through onError.
     */
    int initialize(Context context, String appKey, String token, String gatewayUrl, String deviceId) throws Exception {
        this.appKey = appKey;
        this.token = token;
        this.gatewayUrl = gatewayUrl;
        this.deviceId = deviceId;

        // The model workspace path used by both engines exists only after the assets are copied.
        if (!CommonUtils.copyAssetsData(context)) {
            listener.onError("语音资源拷贝失败，请重装应用");
            return 240021;
        }

        String modelPath = CommonUtils.getModelPath(context);
        File debugDir = new File(context.getFilesDir(), "nui_debug");
        debugDir.mkdirs();
        String debugPath = debugDir.getAbsolutePath();

        JSONObject asrConfig = new JSONObject();
        asrConfig.put("app_key", appKey);
        asrConfig.put("token", token);
        asrConfig.put("url", gatewayUrl);
        asrConfig.put("device_id", deviceId);
        asrConfig.put("workspace", modelPath);
        asrConfig.put("debug_path", debugPath);
        asrConfig.put("service_mode", "4");
        // Passing this wires all recognition and audio events to the INativeNuiCallback methods
        // below.
        int asrCode = asr.initialize(this, asrConfig.toString(), Constants.LogLevel.LOG_LEVEL_NONE, false);
        asrReady = (asrCode == 0);
        // On ASR failure, TTS is never initialized and the player thread is not started, so speak
        // returns false.
        if (!asrReady) return asrCode;

        JSONObject ttsConfig = new JSONObject();
        ttsConfig.put("app_key", appKey);
        ttsConfig.put("token", token);
        ttsConfig.put("url", gatewayUrl);
        ttsConfig.put("device_id", deviceId);
        ttsConfig.put("workspace", modelPath);
        ttsConfig.put("debug_path", debugPath);
        ttsConfig.put("mode_type", "2");
        int ttsCode = tts.tts_initialize(new TtsCallback(), ttsConfig.toString(), Constants.LogLevel.LOG_LEVEL_NONE, false);
        ttsReady = (ttsCode == 0);
        // Synthesis is set to raw PCM at SAMPLE_RATE, matching audioTrack's format, so chunks can
        // be written without conversion.
        if (ttsReady) {
            tts.setparamTts("font_name", ttsFont);
            tts.setparamTts("speech_rate", ttsSpeechRate);
            tts.setparamTts("pitch_rate", ttsPitchRate);
            tts.setparamTts("sample_rate", String.valueOf(SAMPLE_RATE));
            tts.setparamTts("encode_type", "pcm");
            tts.setparamTts("enable_audio_decoder", "0");
            tts.setparamTts("volume", "1.0");
        }
        startPlayer();
        return asrCode;
    }

    /**
     * A null or empty argument keeps the current value. New values reach the engine at the next
     * speak, which resends them.
     */
    void setTtsVoice(String font, String speechRate, String pitchRate) {
        if (font != null && font.length() > 0) ttsFont = font;
        if (speechRate != null && speechRate.length() > 0) ttsSpeechRate = speechRate;
        if (pitchRate != null && pitchRate.length() > 0) ttsPitchRate = pitchRate;
    }

    /**
     * The stored token is sent by the next startListeningInternal and speak.
     */
    void updateToken(String newToken) {
        if (newToken == null || newToken.length() == 0) return;
        token = newToken;
    }

    /**
     * Read on every ASR event, so a change takes effect for the very next partial or final result.
     * The value is not validated.
     */
    void setCaptureMode(int mode) { captureMode = mode; }

    /**
     * A failed start is retried on the main looper through asrRestart, which tries again every 500
     * ms until it succeeds or a guard stops it.
     */
    void startListening() {
        keepListening = true;
        ui.removeCallbacks(asrRestart);
        int code = startListeningInternal();
        if (code != 0) ui.post(asrRestart);
    }

    private final Runnable asrRestart = new Runnable() {
        @Override public void run() {
            // Stops retrying once listening was turned off, ASR is not ready, the client was
            // released, or a dialog is already open.
            if (!keepListening || !asrReady || playerClosed || listening) return;
            if (startListeningInternal() != 0) ui.postDelayed(this, 500);
        }
    };

    /**
     * Returns 0 without action when a dialog is already open, so repeated calls never start a
     * second one.
     */
    private int startListeningInternal() {
        if (!asrReady) return -1;
        if (listening) return 0;
        try {
            JSONObject nls = new JSONObject();
            nls.put("sample_rate", SAMPLE_RATE);
            nls.put("sr_format", "pcm");
            nls.put("enable_intermediate_result", true);
            nls.put("enable_punctuation_prediction", true);
            nls.put("enable_voice_detection", true);
            nls.put("max_start_silence", 60000);
            nls.put("max_end_silence", 600);
            JSONObject params = new JSONObject();
            params.put("service_type", 0);
            params.put("nls_config", nls);
            // Parameters are set before every startDialog, so each new dialog carries the current
            // token.
            asr.setParams(params.toString());
            JSONObject cfg = new JSONObject();
            cfg.put("app_key", appKey);
            cfg.put("token", token);
            int code = asr.startDialog(Constants.VadMode.TYPE_P2T, cfg.toString());
            // listening becomes true only on success. EVENT_ASR_RESULT and the error events clear
            // it again.
            listening = code == 0;
            return code;
        } catch (Exception e) {
            listener.onError("语音识别启动失败：" + safeMessage(e));
            return -1;
        }
    }

    /** Barge-in only pauses the next reconnect; keepListening remains true. */
    void pauseListeningOnce() {
        keepListening = true;
        // Removing the pending restart means nothing reopens the dialog until startListening runs
        // or a later ASR result or error event posts a restart. The AudioRecord stays open, unlike
        // in stopListening.
        ui.removeCallbacks(asrRestart);
        if (listening) {
            try { asr.cancelDialog(); } catch (Exception ignored) {}
        }
        listening = false;
    }

    /** Real stop: also stops the microphone capture stream / recording indicator. */
    void stopListening() {
        // Clearing keepListening first stops the event handlers and asrRestart from scheduling a
        // new dialog.
        keepListening = false;
        ui.removeCallbacks(asrRestart);
        if (listening) {
            try { asr.cancelDialog(); } catch (Exception ignored) {}
        }
        listening = false;
        // The lock keeps this from racing with onNuiAudioStateChanged creating a recorder. Nulling
        // the field makes onNuiNeedAudioData return -1 from then on.
        synchronized (audioLock) {
            AudioRecord record = audioRecord;
            audioRecord = null;
            if (record != null) {
                try { if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop(); } catch (Exception ignored) {}
                try { record.release(); } catch (Exception ignored) {}
            }
            // The list is cleared so the next recorder collects its own effects.
            for (AudioEffect effect : effects) try { effect.release(); } catch (Exception ignored) {}
            effects.clear();
        }
    }

    boolean isSpeaking() { return playbackActive || !speakQueue.isEmpty(); }

    /**
     * Returns false without touching current playback if TTS is not ready or the text is null or
     * blank.
     */
    boolean speak(String text, String newToken) {
        if (!ttsReady || text == null || text.trim().length() == 0) return false;
        try {
            updateToken(newToken);
            tts.setparamTts("app_key", appKey);
            tts.setparamTts("token", token);
            tts.setparamTts("font_name", ttsFont);
            tts.setparamTts("speech_rate", ttsSpeechRate);
            tts.setparamTts("pitch_rate", ttsPitchRate);
            tts.setparamTts("tts_version", tts.getUtf8CharsNum(text) > 300 ? "1" : "0");

            // A new reply replaces the previous one: its synthesis is cancelled, its audio flushed
            // and its pending segments dropped.
            if (isSpeaking()) cancelSpeech();
            // playingText is set after cancelSpeech, because cancelSpeech empties it.
            playingText = text;
            speakQueue.clear();
            for (String part : splitSegments(text)) speakQueue.add(part);
            playbackActive = true;
            speakStartedAt = System.currentTimeMillis();
            // Only the first segment is started here. The player thread polls speakQueue for the
            // rest. Non-blank text always yields at least one segment.
            startTtsSegment(speakQueue.poll());
            return true;
        } catch (Exception e) {
            // On failure the reply is abandoned, so isSpeaking becomes false.
            playbackActive = false;
            speakQueue.clear();
            listener.onError("语音合成失败：" + safeMessage(e));
            return false;
        }
    }

    private void startTtsSegment(String segment) {
        if (segment == null || segment.length() == 0) {
            segmentEndedAt = 0L;
            return;
        }
        // Clearing the end time stops the player from advancing until this segment ends or fails.
        segmentEndedAt = 0L;
        try {
            // For the first segment of a reply, leftover audio is flushed before play. Later
            // segments only resume a paused track, so queued audio is kept.
            if (!segmentsStarted) {
                segmentsStarted = true;
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) audioTrack.pause();
                audioTrack.flush();
                audioTrack.play();
            } else if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
        } catch (Exception ignored) {}
        int code = tts.startTts("1", "", segment);
        // On a failed start the error text is read back from the engine.
        if (code != 0) {
            listener.onError("语音合成启动失败：" + tts.getparamTts("error_msg"));
            // The player moves on to the next segment, or finishes the reply.
            segmentEndedAt = System.currentTimeMillis();
        }
    }

    /**
     * Clearing playbackActive first makes the player's write loop stop at its next check and makes
     * onTtsDataCallback drop further chunks.
     */
    void cancelSpeech() {
        playbackActive = false;
        segmentsStarted = false;
        playingText = "";
        speakQueue.clear();
        playbackQueue.clear();
        try { if (ttsReady) tts.cancelTts(""); } catch (Exception ignored) {}
        try {
            audioTrack.pause();
            audioTrack.flush();
        } catch (Exception ignored) {}
    }

    boolean isTtsReady() { return ttsReady; }

    private void startPlayer() {
        playerClosed = false;
        playerThread = new Thread(new Runnable() {
            @Override public void run() {
                while (!playerClosed) {
                    try {
                        // The 40 ms timeout lets the loop notice playerClosed and check segment
                        // readiness even when no audio arrives.
                        byte[] pcm = playbackQueue.poll(40, TimeUnit.MILLISECONDS);
                        // Chunks taken while no reply is active are discarded.
                        if (pcm != null && playbackActive) {
                            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) audioTrack.play();
                            int offset = 0;
                            // Each blocking write returns the bytes written. A result of zero or
                            // less, or a cancel, drops the rest of the chunk.
                            while (offset < pcm.length && playbackActive) {
                                int written = audioTrack.write(pcm, offset, pcm.length - offset, AudioTrack.WRITE_BLOCKING);
                                if (written <= 0) break;
                                offset += written;
                            }
                            // Skips the next-segment check while audio is still arriving.
                            continue;
                        }

                        // Audio drained and the current segment has ended: start the next one or finish.
                        if (playbackActive && segmentReady()) {
                            String next = speakQueue.poll();
                            if (next != null) {
                                startTtsSegment(next);
                                continue;
                            }
                            // Finishing resets all reply state and pauses and flushes the track
                            // before onSpeechDone, which runs on this thread.
                            playbackActive = false;
                            segmentsStarted = false;
                            segmentEndedAt = 0L;
                            playingText = "";
                            try { audioTrack.pause(); audioTrack.flush(); } catch (Exception ignored) {}
                            listener.onSpeechDone();
                        }
                    } catch (InterruptedException e) {
                        // release() interrupts the thread to end it promptly while it waits in
                        // poll.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception e) {
                        listener.onError("语音播放失败：" + safeMessage(e));
                        playbackActive = false;
                    }
                }
            }
        }, "keeptalk-tts-player");
        playerThread.setDaemon(true);
        playerThread.start();
    }

    /**
     * Example: "你好，世界。今天天气很好！" first splits at the two strong marks into parts of 6 and 7 chars.
     * Their total of 13 is at most 48, so they merge back into one segment.
     */
    private static List<String> splitSegments(String text) {
        List<String> out = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            current.append(c);
            // Strong marks always end a part. Otherwise a part is cut once it reaches SEGMENT_MAX
            // chars, even mid-phrase.
            boolean strong = "。！？；!?;\n".indexOf(c) >= 0;
            boolean medium = "，、,：:".indexOf(c) >= 0;
            if (strong) {
                while (i + 1 < length && "”’」』）》)\"".indexOf(text.charAt(i + 1)) >= 0) current.append(text.charAt(++i));
            }
            if (strong || (medium && current.length() >= SEGMENT_MAX) || current.length() >= SEGMENT_MAX) {
                String part = current.toString().trim();
                if (part.length() > 0) out.add(part);
                current.setLength(0);
            }
        }
        String tail = current.toString().trim();
        if (tail.length() > 0) out.add(tail);
        List<String> merged = new ArrayList<String>();
        for (String part : out) {
            // Adjacent parts are joined while the combined length stays at most 48, so short
            // sentences are not synthesized one by one.
            if (!merged.isEmpty() && merged.get(merged.size() - 1).length() + part.length() <= 48) {
                merged.set(merged.size() - 1, merged.get(merged.size() - 1) + part);
            } else merged.add(part);
        }
        return merged;
    }

    /**
     * Keeps only letters and digits, so the echo comparison ignores punctuation and spacing.
     */
    private static String normalize(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) out.append(c);
        }
        return out.toString();
    }

    /**
     * Collects each two-char substring once. A one-char text becomes its own single entry.
     */
    private static Set<String> bigrams(String text) {
        Set<String> out = new HashSet<String>();
        for (int i = 0; i + 2 <= text.length(); i++) out.add(text.substring(i, i + 2));
        if (out.isEmpty() && text.length() > 0) out.add(text);
        return out;
    }

    /**
     * Returns 1 for equal or contained texts. Otherwise it returns the Dice coefficient of the
     * bigram sets. Example: "今天天气" vs "今天下雨" share 1 of 3 + 3 bigrams, giving 2/6 ≈ 0.33.
     */
    private static float similarity(String a, String b) {
        if (a.length() == 0 || b.length() == 0) return 0f;
        if (a.equals(b) || a.contains(b) || b.contains(a)) return 1f;
        Set<String> ga = bigrams(a), gb = bigrams(b);
        if (ga.isEmpty() || gb.isEmpty()) return 0f;
        int same = 0;
        for (String g : ga) if (gb.contains(g)) same++;
        return (2f * same) / (ga.size() + gb.size());
    }

    private boolean isBargeIn(String recognized) {
        String cleaned = normalize(recognized);
        // Fewer than two letters or digits is too little to count as an interruption.
        if (cleaned.length() < 2) return false;
        if (System.currentTimeMillis() - speakStartedAt < BARGE_GRACE_MS) return false;
        String spoken = normalize(playingText);
        // When playingText is empty, similarity is 0, so any long-enough text outside the grace
        // window counts as a barge-in.
        return similarity(cleaned, spoken) < ECHO_SIMILARITY;
    }

    /**
     * The next segment may start only when no PCM is waiting, the segment's end or failure has set
     * segmentEndedAt, and SEGMENT_GAP_MS has passed since then.
     */
    private boolean segmentReady() {
        if (!playbackQueue.isEmpty()) return false;
        if (segmentEndedAt == 0L) return false;
        return System.currentTimeMillis() - segmentEndedAt >= SEGMENT_GAP_MS;
    }

    /**
     * Returns the trimmed payload.result field. Missing fields or unparsable JSON give "".
     */
    private String recognizedText(AsrResult result) {
        try {
            if (result != null && result.asrResult != null) {
                JSONObject json = new JSONObject(result.asrResult);
                JSONObject payload = json.optJSONObject("payload");
                if (payload != null) return payload.optString("result", "").trim();
            }
        } catch (Exception ignored) {}
        return "";
    }

    @Override public void onNuiEventCallback(Constants.NuiEvent event, int retCode, int arg2, KwsResult kws, AsrResult asr) {
        if (event == Constants.NuiEvent.EVENT_ASR_STARTED) {
            // No status update in barge mode, where the assistant is speaking.
            if (captureMode != CAPTURE_BARGE) listener.onState("正在聆听…");
        } else if (event == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT) {
            String text = recognizedText(asr);
            if (text.length() == 0) return;
            if (captureMode == CAPTURE_SEND) listener.onPartial(text);
            else if (captureMode == CAPTURE_BARGE && isBargeIn(text)) listener.onBargeIn(text);
        } else if (event == Constants.NuiEvent.EVENT_ASR_RESULT) {
            // A final result ends the dialog, so clearing listening lets asrRestart open the next
            // one 200 ms later. In CAPTURE_IGNORE the text is simply dropped.
            listening = false;
            String text = recognizedText(asr);
            int mode = captureMode;
            if (mode == CAPTURE_BARGE) {
                if (isBargeIn(text)) listener.onBargeIn(text);
            } else if (mode == CAPTURE_SEND) listener.onRecognized(text);
            if (keepListening) ui.postDelayed(asrRestart, 200);
        } else if (event == Constants.NuiEvent.EVENT_ASR_ERROR || event == Constants.NuiEvent.EVENT_MIC_ERROR) {
            // After an error the dialog is treated as closed and reopened 600 ms later if
            // listening is still wanted.
            listening = false;
            if (keepListening) ui.postDelayed(asrRestart, 600);
            listener.onError("语音识别服务错误（" + retCode + "）");
        }
    }

    /**
     * The SDK pulls audio here. The result is -1 when no initialized recorder exists, otherwise
     * whatever AudioRecord.read returns.
     */
    @Override public int onNuiNeedAudioData(byte[] buffer, int length) {
        AudioRecord local = audioRecord;
        if (local == null || local.getState() != AudioRecord.STATE_INITIALIZED) return -1;
        return local.read(buffer, 0, length);
    }

    /**
     * Opening creates the recorder only once and reuses it across dialogs. Close and pause only
     * stop recording, and stopListening releases the recorder.
     */
    @Override public void onNuiAudioStateChanged(Constants.AudioState state) {
        if (state == Constants.AudioState.STATE_OPEN) {
            synchronized (audioLock) {
                try {
                    if (audioRecord == null) {
                        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, PCM);
                        // Example: with a small minimum, 3200 frames × 2 bytes = 6400 bytes, which
                        // is 200 ms of audio.
                        int frames = Math.max(min, SAMPLE_RATE / 5);
                        audioRecord = new AudioRecord(
                                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                SAMPLE_RATE, CHANNEL_IN, PCM, frames * 2);
                        enableEffect(audioRecord);
                    }
                    // An uninitialized recorder is reported and recording is not started.
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        listener.onError("无法启动麦克风录音");
                        return;
                    }
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.startRecording();
                    }
                } catch (Exception e) {
                    listener.onError("麦克风启动失败：" + safeMessage(e));
                }
            }
        } else if (state == Constants.AudioState.STATE_CLOSE || state == Constants.AudioState.STATE_PAUSE) {
            synchronized (audioLock) {
                AudioRecord record = audioRecord;
                if (record != null) {
                    try { if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop(); } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Runs under audioLock from onNuiAudioStateChanged. Each effect is attached to the recorder's
     * audio session, and any that are unavailable or fail to create are skipped.
     */
    private void enableEffect(AudioRecord record) {
        if (record == null) return;
        int sessionId = record.getAudioSessionId();
        // The effects are kept so that stopListening releases them with the recorder.
        try { if (AcousticEchoCanceler.isAvailable()) effects.add(AcousticEchoCanceler.create(sessionId)); } catch (Exception ignored) {}
        try { if (NoiseSuppressor.isAvailable()) effects.add(NoiseSuppressor.create(sessionId)); } catch (Exception ignored) {}
        try { if (AutomaticGainControl.isAvailable()) effects.add(AutomaticGainControl.create(sessionId)); } catch (Exception ignored) {}
        for (AudioEffect effect : effects) try { effect.setEnabled(true); } catch (Exception ignored) {}
    }

    @Override public void onNuiAudioRMSChanged(float value) {
        // Example: an RMS of 4000 gives 0.5, and 12000 or more is clamped to 1.
        float level = value / 8000f;
        if (level > 1f) level = 1f;
        if (level < 0f) level = 0f;
        listener.onAudioLevel(level);
    }

    @Override public void onNuiVprEventCallback(Constants.NuiVprEvent event) {}
    @Override public void onNuiLogTrackCallback(Constants.LogLevel level, String log) {}

    /**
     * The microphone and speech are stopped before the engines are released, so no callback feeds
     * a released engine. The ready flags then make speak and startListening return early.
     */
    void release() {
        stopListening();
        cancelSpeech();
        try { if (asrReady) asr.release(); } catch (Exception ignored) {}
        try { if (ttsReady) tts.tts_release(); } catch (Exception ignored) {}
        asrReady = false;
        ttsReady = false;
        // The player thread exits at its next loop check or at once through the interrupt.
        playerClosed = true;
        Thread thread = playerThread;
        if (thread != null) thread.interrupt();
        try { audioTrack.pause(); audioTrack.flush(); audioTrack.release(); } catch (Exception ignored) {}
    }

    private static String safeMessage(Exception e) {
        // Falls back to the exception class name when there is no message.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Handles synthesis callbacks, which set the segment timing and state that the player thread
     * reads.
     */
    private final class TtsCallback implements INativeTtsCallback {
        @Override public void onTtsEventCallback(TtsEvent event, String requestId, int code) {
            if (event == TtsEvent.TTS_EVENT_START) {
                listener.onState("AI 正在说话…");
            } else if (event == TtsEvent.TTS_EVENT_END) {
                // The player starts the next segment SEGMENT_GAP_MS after this time, once
                // playbackQueue is empty.
                segmentEndedAt = System.currentTimeMillis();
            } else if (event == TtsEvent.TTS_EVENT_CANCEL) {
                // A cancel drops queued audio and ends the reply without calling onSpeechDone.
                playbackQueue.clear();
                playbackActive = false;
                segmentsStarted = false;
            } else if (event == TtsEvent.TTS_EVENT_ERROR) {
                listener.onError("阿里云语音合成错误（" + code + "）");
                playbackQueue.clear();
                // The failed segment counts as ended, so the player goes on to the next one.
                segmentEndedAt = System.currentTimeMillis();
            }
        }
        @Override public void onTtsDataCallback(String requestId, int length, byte[] data) {
            // A copy is queued so that later changes to the callback's array cannot alter queued
            // audio. Chunks are dropped when no reply is active.
            if (data != null && data.length > 0 && playbackActive) playbackQueue.offer(data.clone());
        }
        @Override public void onTtsVolCallback(int value) {}
        @Override public void onTtsLogTrackCallback(Constants.LogLevel level, String log) {}
    }
}
