package com.elbedex.keeptalk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the app under Robolectric, the host, on an input text file (-Dkeeptalk.input): the microphone
 * says each line, then stays silent until the app has answered and listens again. Prints the status
 * line, the heard text and what the speaker played, and saves a picture of the screen under target/.
 * Not part of the normal test run: see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeepTalkRun {
    private static final String LISTENING = "正在聆听…";

    private MainActivity activity;
    private String status = "";
    private String heard = "";

    @Test public void run() throws Exception {
        Device device = new Device();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.pumpUntil(() -> changed() && status.equals(LISTENING), 5000);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("keeptalk.input", "example/talk.txt")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            System.out.println("mic:     " + line);
            device.say(line);
            boolean answered = Device.pumpUntil(() -> changed() && !status.equals(LISTENING), line.length() * 100L + 5000)
                    && Device.pumpUntil(() -> changed() && status.equals(LISTENING), line.length() * 300L + 5000);
            System.out.println("speaker: " + device.takePlayed() + (answered ? "" : "  (no answer in time)"));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/keeptalk-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/keeptalk-screen.png");
        controller.pause().stop().destroy();
        device.close();
    }

    /** Prints each change of the status line and the heard text; always true, so it can lead a wait. */
    private boolean changed() {
        String nowStatus = activity.status.getText().toString();
        String nowHeard = activity.heard.getText().toString();
        if (!nowStatus.equals(status)) System.out.println("status:  " + nowStatus);
        if (!nowHeard.equals(heard)) System.out.println("heard:   " + nowHeard);
        status = nowStatus;
        heard = nowHeard;
        return true;
    }
}
