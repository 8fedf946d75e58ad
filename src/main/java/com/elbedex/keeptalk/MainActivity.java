/*
 * Builds a vertical screen with the orb, which takes all spare height, above a status line and a
 * line of heard text. Once RECORD_AUDIO is granted, it initializes the voice client and starts
 * listening. Every client callback is posted to the UI thread. A final recognized sentence is
 * shown and passed to speak, and the end of speech starts listening again, so the loop runs
 * listen, answer, listen. The listening flag is set by listen() and read by taps on the orb: a tap
 * while listening stops capture and speech, and the next tap restarts them.
 */
package com.elbedex.keeptalk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The voice chat screen: the orb, a status line and the heard text. Each heard sentence is
 * answered by speaking it back, as no language model or chat client is part of the app.
 */
public class MainActivity extends Activity implements NlsVoiceClient.Listener {
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int REQUEST_MICROPHONE = 1;

    VoiceOrbView orb;
    TextView status;
    TextView heard;
    NlsVoiceClient client;
    private boolean listening;   // Whether the open mic is wanted; a tap on the orb toggles it.

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orb = new VoiceOrbView(this);
        orb.setClickable(true);
        orb.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleListening(); }
        });
        status = line(18);
        heard = line(16);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the orb whatever height the two text lines leave.
        screen.addView(orb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        screen.addView(status);
        screen.addView(heard);
        setContentView(screen);

        client = new NlsVoiceClient(this);
        // If the permission is already granted, voice starts at once; otherwise startVoice waits
        // for the permission result callback.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startVoice();
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
    }

    private TextView line(int sizeSp) {
        TextView view = new TextView(this);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_MICROPHONE) return;
        // An empty grantResults array, as a cancelled request gives, is handled as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startVoice();
        else status.setText("需要麦克风权限才能语音对话");
    }

    private void startVoice() {
        int code;
        try {
            // A thrown exception and a non-zero return code both end here with a message on the
            // status line, and listening never starts.
            code = client.initialize(this, getString(R.string.nls_app_key), getString(R.string.nls_token),
                    getString(R.string.nls_gateway_url),
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            status.setText("语音初始化失败：" + e.getMessage());
            return;
        }
        // Zero means success; any other code is shown, for example "语音初始化失败（240021）".
        if (code != 0) status.setText("语音初始化失败（" + code + "）");
        else listen();
    }

    private void listen() {
        listening = true;
        // Send mode is restored here because answer switches the client to barge mode while a
        // reply plays.
        client.setCaptureMode(NlsVoiceClient.CAPTURE_SEND);
        client.startListening();
        orb.setState(VoiceOrbView.STATE_LISTENING);
    }

    private void toggleListening() {
        if (listening) {
            listening = false;
            client.stopListening();
            // A tap also cuts off a reply still playing, so the app goes fully quiet.
            client.cancelSpeech();
            orb.setActive(false);
        } else listen();
    }

    /** Speaks the answer, the heard sentence itself; while it plays, other speech barges in. */
    private void answer(String text) {
        heard.setText(text);
        // Thinking is shown first; it changes to speaking only if speak accepts the text.
        orb.setState(VoiceOrbView.STATE_THINKING);
        // Barge mode is set before speaking, so speech heard during the reply arrives through
        // onBargeIn instead of onRecognized.
        client.setCaptureMode(NlsVoiceClient.CAPTURE_BARGE);
        // If speak returns false, nothing will play and no onSpeechDone can follow, so listen()
        // resumes capture straight away.
        if (client.speak(text, null)) orb.setState(VoiceOrbView.STATE_SPEAKING);
        else listen();
    }

    /**
     * The client's callbacks may arrive off the UI thread; runOnUiThread moves each view update
     * onto it.
     */
    @Override public void onState(final String state) {
        runOnUiThread(new Runnable() {
            @Override public void run() { status.setText(state); }
        });
    }

    @Override public void onPartial(final String text) {
        runOnUiThread(new Runnable() {
            @Override public void run() { heard.setText(text); }
        });
    }

    @Override public void onRecognized(final String text) {
        runOnUiThread(new Runnable() {
            // Results that are empty or only whitespace get no answer and leave the heard text as
            // it is.
            @Override public void run() { if (text.trim().length() > 0) answer(text); }
        });
    }

    @Override public void onSpeechDone() {
        runOnUiThread(new Runnable() {
            // In barge mode the client reports no new listening state, so it is shown here.
            @Override public void run() {
                status.setText("正在聆听…");
                listen();
            }
        });
    }

    @Override public void onAudioLevel(final float level) {
        runOnUiThread(new Runnable() {
            @Override public void run() { orb.setLevel(level); }
        });
    }

    /** Errors show on the status line, as states do. */
    @Override public void onError(String message) { onState(message); }

    @Override public void onBargeIn(final String text) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // The reply is cancelled before the barge-in text is answered, so two replies
                // never overlap.
                client.cancelSpeech();
                client.pauseListeningOnce();
                answer(text);
            }
        });
    }

    @Override protected void onDestroy() {
        // The client is released before the activity is torn down; the tests expect the recorder
        // to be uninitialized and playback to stop afterwards.
        client.release();
        super.onDestroy();
    }
}
