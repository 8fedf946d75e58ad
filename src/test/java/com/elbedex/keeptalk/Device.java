package com.elbedex.keeptalk;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric, in the NUI stand-in's speech coding (16 kHz 16-bit mono PCM,
 * each non-zero sample one UTF-16 code unit, one character every 100 ms): a microphone that says
 * text at real-time pace, a speaker whose output is decoded, and the main looper pumped in step
 * with real time.
 */
final class Device implements ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener {
    /**
     * Longer than the gap between two characters of one segment (100 ms), shorter than between
     * segments (100 ms, then the client's 120 ms quiet time).
     */
    private static final long SEGMENT_GAP_MS = 200;

    private short[] speech = new short[0];
    private int position;
    private final List<StringBuilder> segments = new ArrayList<StringBuilder>();
    private long lastPlayedAt;
    volatile boolean micBroken;
    volatile AudioRecord recorder;

    Device() {
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder = record;
            return this;
        });
        ShadowAudioTrack.addAudioDataListener(this);
    }

    void close() {
        ShadowAudioTrack.removeAudioDataListener(this);
    }

    /** Queues the text on the microphone, after whatever it still has to say. */
    synchronized void say(String text) {
        short[] more = new short[speech.length - position + text.length() * 1600];
        System.arraycopy(speech, position, more, 0, speech.length - position);
        for (int i = 0; i < text.length(); i++) more[speech.length - position + i * 1600] = (short) text.charAt(i);
        speech = more;
        position = 0;
    }

    boolean micOpen() {
        AudioRecord record = recorder;
        return record != null && record.getState() == AudioRecord.STATE_INITIALIZED
                && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        if (micBroken) return AudioRecord.ERROR_INVALID_OPERATION;
        try {
            Thread.sleep(size / 32);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (int i = 0; i + 1 < size; i += 2) {
                short sample = position < speech.length ? speech[position++] : 0;
                data[offset + i] = (byte) sample;
                data[offset + i + 1] = (byte) (sample >> 8);
            }
        }
        return size;
    }

    @Override public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        long now = System.currentTimeMillis();
        for (int i = 0; i + 1 < data.length; i += 2) {
            char c = (char) ((data[i] & 0xff) | (data[i + 1] << 8));
            if (c == 0) continue;
            if (segments.isEmpty() || now - lastPlayedAt > SEGMENT_GAP_MS) segments.add(new StringBuilder());
            segments.get(segments.size() - 1).append(c);
            lastPlayedAt = now;
        }
    }

    /** The speaker's output so far, one string per segment (told apart by the pause between them). */
    synchronized List<String> segments() {
        List<String> out = new ArrayList<String>();
        for (StringBuilder segment : segments) out.add(segment.toString());
        return out;
    }

    synchronized String played() {
        return String.join("", segments());
    }

    synchronized String takePlayed() {
        String played = played();
        segments.clear();
        return played;
    }

    /** Runs the main looper in step with real time until done, or for at most timeoutMs. */
    static boolean pumpUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    static void pump(long ms) throws InterruptedException {
        pumpUntil(() -> false, ms);
    }
}
