/*
 * Renders a detached VoiceOrbView into a 300 × 300 bitmap with native graphics and checks its
 * pixels. The checks cover smooth colour blending, a distinct image for each state, a base colour
 * that overrides the state palettes, a smaller covered area while pressed, and a larger one at
 * full level. The tests share one orb, so state set by one step, such as the base colour or
 * pressed flag, carries into the next draw.
 */
package com.elbedex.keeptalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The orb's drawing, rendered for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceOrbViewTest {
    private final VoiceOrbView orb = new VoiceOrbView(RuntimeEnvironment.getApplication());

    private Bitmap draw() {
        // Exact 300 px specs fix the size, so pixel coordinates and counts stay the same from run
        // to run.
        orb.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        orb.layout(0, 0, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        orb.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Bitmap drawIn(int state) {
        orb.setState(state);
        return draw();
    }

    /** Pixels the orb covers, halo included. */
    private static int covered(Bitmap bitmap) {
        // Counts every pixel with any alpha, so the faint halo counts as covered too.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) if (Color.alpha(bitmap.getPixel(x, y)) > 0) count++;
        }
        return count;
    }

    @Test public void theColourWashesBlendWithoutHardEdges() {
        Bitmap idle = drawIn(VoiceOrbView.STATE_IDLE);
        int largestStep = 0;
        // Scans a disc of radius 85 around the centre (150, 150), comparing each pixel with its
        // right-hand neighbour channel by channel.
        for (int y = 65; y <= 235; y++) {
            for (int x = 65; x < 235; x++) {
                if ((x - 150) * (x - 150) + (y - 150) * (y - 150) > 85 * 85) continue;   // inside the outline
                int a = idle.getPixel(x, y), b = idle.getPixel(x + 1, y);
                largestStep = Math.max(largestStep, Math.max(Math.abs(Color.red(a) - Color.red(b)),
                        Math.max(Math.abs(Color.green(a) - Color.green(b)), Math.abs(Color.blue(a) - Color.blue(b)))));
            }
        }
        // A colour jump of more than 8 between neighbouring pixels would count as a hard edge.
        assertTrue("step " + largestStep, largestStep <= 8);
    }

    @Test public void eachStateHasItsOwnPaletteUnlessABaseColorIsSet() {
        Bitmap idle = drawIn(VoiceOrbView.STATE_IDLE);
        Bitmap listening = drawIn(VoiceOrbView.STATE_LISTENING);
        Bitmap thinking = drawIn(VoiceOrbView.STATE_THINKING);
        Bitmap speaking = drawIn(VoiceOrbView.STATE_SPEAKING);
        Bitmap[] all = {idle, listening, thinking, speaking};
        for (int i = 0; i < all.length; i++) {
            // Every pair of the four states is compared, six pairs in all.
            for (int j = i + 1; j < all.length; j++) assertFalse(i + " and " + j + " look alike", all[i].sameAs(all[j]));
        }

        orb.setBaseColor(0xFFE53935);
        Bitmap red = drawIn(VoiceOrbView.STATE_LISTENING);
        int centre = red.getPixel(150, 150);
        assertTrue(Integer.toHexString(centre), Color.red(centre) > Color.blue(centre));
        // With a base colour set, listening and thinking render the same image.
        assertTrue(red.sameAs(drawIn(VoiceOrbView.STATE_THINKING)));
        orb.setBaseColor(0);
        // Setting the base colour to 0 brings back the thinking state's own palette.
        assertTrue(thinking.sameAs(drawIn(VoiceOrbView.STATE_THINKING)));
    }

    @Test public void pressingSquishesTheOrbAndLevelSwellsIt() {
        int rest = covered(drawIn(VoiceOrbView.STATE_LISTENING));
        orb.setPressed(true);
        assertTrue(covered(draw()) < rest);
        orb.setPressed(false);
        // Releasing the press restores exactly the resting pixel count.
        assertEquals(rest, covered(draw()));

        orb.setLevel(1f);
        Bitmap loud = null;
        // Ten frames are drawn, so a level that eases toward its target has time to swell the orb.
        for (int frame = 0; frame < 10; frame++) loud = draw();
        assertTrue(covered(loud) > rest);
    }
}
