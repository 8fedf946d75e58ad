/*
 * Drives MainActivity under Robolectric, with Device acting as microphone and speaker and the main
 * looper pumped in real time. The tests cover startup and permission denial, a failed voice start,
 * the listen–answer–listen loop, echo and barge-in handling, the splitting of long replies, taps
 * on the orb, recognition errors and teardown. Each check reads the activity's status and heard
 * views directly, and reads the orb's private fields through reflection. Each test creates a fresh
 * Device before launching and closes it in tearDown.
 */
package com.elbedex.keeptalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.idst.nui.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the app does, each through MainActivity as the app joins it, with the device's part played by Device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LISTENING = "正在聆听…";
    private static final String SPEAKING = "AI 正在说话…";

    private Device device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void setUp() {
        // The Device must exist before launch, because its constructor installs the AudioRecord
        // source provider that captures the recorder the app opens.
        device = new Device();
    }

    @After public void tearDown() {
        // Some tests destroy the activity themselves, so teardown only destroys it if it is still
        // alive.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        device.close();
    }

    private void launch(boolean microphoneGranted) {
        if (microphoneGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void launchListening() throws Exception {
        launch(true);
        // Waits for both the status text and an open recorder, since either can appear before the
        // other.
        await(() -> status().equals(LISTENING) && device.micOpen(), 3000);
        assertEquals(VoiceOrbView.STATE_LISTENING, orb("state"));
    }

    private String status() { return activity.status.getText().toString(); }
    private String heard() { return activity.heard.getText().toString(); }

    /**
     * Reads a private field of the orb; this breaks if VoiceOrbView renames that field.
     */
    private Object orb(String field) throws Exception {
        Field f = VoiceOrbView.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(activity.orb);
    }

    private static void await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        assertTrue(Device.pumpUntil(done, timeoutMs));
    }

    /** Says the sentence and waits until its answer is playing. */
    private void sayAndAwaitAnswer(String sentence) throws Exception {
        device.say(sentence);
        // Device speaks one character every 100 ms, so the timeout allows 100 ms per character
        // plus 3 s of slack.
        await(() -> status().equals(SPEAKING), sentence.length() * 100L + 3000);
    }

    @Test public void launchShowsTheScreenAndAsksForTheMicrophone() throws Exception {
        launch(false);
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals("KeepTalk", activity.getPackageManager().getApplicationLabel(app).toString());
        assertEquals(R.mipmap.ic_launcher, app.icon);
        assertEquals(R.style.AppTheme, app.theme);
        assertEquals(View.VISIBLE, activity.orb.getVisibility());
        assertTrue(activity.orb.getHeight() > activity.getWindow().getDecorView().getHeight() / 2);
        assertTrue(activity.status.isShown());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The denial is delivered by hand with the request code the activity used; a different
        // code would be ignored.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Device.pump(500);
        assertTrue(status(), status().contains("麦克风"));
        // No recorder was ever requested, because startVoice never ran.
        assertNull(device.recorder);
    }

    @Test public void aFailedVoiceStartIsShownAndNothingListens() throws Exception {
        // A file where the SDK's workspace folder belongs: its assets cannot be copied.
        assertTrue(new File(CommonUtils.getModelPath(RuntimeEnvironment.getApplication())).createNewFile());
        launch(true);
        Device.pump(800);
        assertTrue(status(), status().contains("240021"));
        assertNull(device.recorder);
    }

    @Test public void listensThenSpeaksTheHeardSentenceBackAndListensAgain() throws Exception {
        launchListening();
        String sentence = "你好，今天天气怎么样？";
        device.say(sentence);
        // A partial result: at least two characters but fewer than the whole sentence, and tested
        // below to be a prefix of it.
        await(() -> heard().length() > 1 && heard().length() < sentence.length(), 3000);
        assertTrue(sentence.startsWith(heard()));
        // The microphone's level has reached the orb while speech is being heard.
        assertTrue((Float) orb("targetLevel") > 0f);
        await(() -> status().equals(SPEAKING), 3000);
        assertEquals(sentence, heard());
        assertEquals(VoiceOrbView.STATE_SPEAKING, orb("state"));
        await(() -> status().equals(LISTENING), 5000);
        assertEquals(sentence, device.played());
        assertEquals(VoiceOrbView.STATE_LISTENING, orb("state"));
        // The level target is back to zero once the reply is over and listening resumes.
        assertEquals(0f, (Float) orb("targetLevel"), 0f);

        // The session restarted after its result: the next sentence is answered too.
        sayAndAwaitAnswer("再见");
        await(() -> status().equals(LISTENING), 3000);
        // Played output accumulates across turns, so the second reply is appended to the first.
        assertEquals(sentence + "再见", device.played());
    }

    @Test public void echoIsIgnoredAndOtherSpeechBargesIn() throws Exception {
        launchListening();
        String first = "今天天气很好我们一起出去散步吧好不好你觉得怎么样呢";
        sayAndAwaitAnswer(first);
        // The pause lets the reply run past its start before the echo is spoken.
        Device.pump(600);
        device.say("天气很好");   // The reply's own echo, heard after the grace period.
        await(() -> status().equals(LISTENING), 6000);
        // The echo neither cut the reply short nor replaced the heard text: all of first played
        // and was answered once.
        assertEquals(first, device.takePlayed());
        assertEquals(first, heard());

        String second = "请给我讲一个很长很长的故事吧";
        sayAndAwaitAnswer(second);
        Device.pump(600);
        device.say("停一下");
        // Barges in once two letters are heard: the reply stops and that text is answered.
        await(() -> heard().startsWith("停一"), 3000);
        await(() -> status().equals(LISTENING), 3000);
        String played = device.played();
        assertTrue(played, played.endsWith(heard()));
        // Whatever was played before the answer to the barge-in; for example, if 5 of the 14
        // characters of second had played, cut has 5 characters, which is under 14 and a prefix of
        // second.
        String cut = played.substring(0, played.length() - heard().length());
        assertTrue(played, cut.length() < second.length() && second.startsWith(cut));
    }

    @Test public void longRepliesAreSplitIntoSegmentsAndShortOnesMerged() throws Exception {
        launchListening();
        String sentence = "这是一个足够长的句子，它和前面两个短句加在一起会超过四十八个字，所以单独成段。";
        // speak is called on the UI thread with two short sentences, a space and the long one; the
        // expected segments drop the space and merge the short pair.
        activity.runOnUiThread(() -> assertTrue(activity.client.speak("好的。 我们开始吧！”" + sentence, null)));
        await(() -> status().equals(SPEAKING), 1000);
        await(() -> status().equals(LISTENING), 10000);
        // Device separates segments by a playback gap of more than 200 ms, so this checks where
        // the client pauses.
        assertEquals(Arrays.asList("好的。我们开始吧！”", sentence), device.segments());
    }

    @Test public void aTapStopsListeningAndSpeechAndTheNextListensAgain() throws Exception {
        launchListening();
        String sentence = "一二三四五六七八九十";
        sayAndAwaitAnswer(sentence);
        // The tap lands while the 10-character reply is still playing.
        tapOrb();
        Device.pump(500);
        int played = device.played().length();
        // The reply stopped partway, the mic is closed, and the orb is idle.
        assertTrue(played < sentence.length());
        assertFalse(device.micOpen());
        assertEquals(VoiceOrbView.STATE_IDLE, orb("state"));

        device.say("没有人听");
        Device.pump(1500);
        // While stopped, speech gets no answer and the heard text stays the same.
        assertEquals(played, device.played().length());
        assertEquals(sentence, heard());

        // A second tap reopens the mic and brings back the listening state.
        tapOrb();
        await(() -> status().equals(LISTENING) && device.micOpen(), 3000);
        assertEquals(VoiceOrbView.STATE_LISTENING, orb("state"));
    }

    private void tapOrb() throws Exception {
        long now = SystemClock.uptimeMillis();
        // Down and up are dispatched as a real touch, so both the view's pressed state and the
        // orb's own pressed field can be checked.
        activity.orb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(activity.orb.isPressed());
        assertTrue((Boolean) orb("pressed"));
        activity.orb.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The pump lets the click, which is posted after the up event, reach the activity.
        Device.pump(50);
        assertFalse((Boolean) orb("pressed"));
    }

    @Test public void recognitionErrorsReachTheStatusLineAndListeningResumes() throws Exception {
        launchListening();
        // Device's reads now return AudioRecord.ERROR_INVALID_OPERATION (-3), so the expected
        // status is "语音识别服务错误（-3）".
        device.micBroken = true;
        await(() -> status().equals("语音识别服务错误（" + AudioRecord.ERROR_INVALID_OPERATION + "）"), 2000);
        device.micBroken = false;
        // Once the mic works again, listening resumes on its own and a sentence is answered
        // normally.
        await(() -> status().equals(LISTENING), 3000);
        sayAndAwaitAnswer("你好");
    }

    @Test public void leavingReleasesTheMicrophoneAndStopsSpeech() throws Exception {
        launchListening();
        sayAndAwaitAnswer("一二三四五六七八九十");
        // The activity is destroyed mid-reply; the played length must then stay fixed and the
        // recorder must be released.
        controller.pause().stop().destroy();
        int played = device.played().length();
        Device.pump(500);
        assertEquals(played, device.played().length());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, device.recorder.getState());
    }
}
