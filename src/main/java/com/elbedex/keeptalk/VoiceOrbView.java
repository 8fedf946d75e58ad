/*
 * Draws an animated orb centred in the view. Each frame computes a wobbling outline, clips to it,
 * and layers a base gradient, orbiting colour washes, shading, a highlight and a double rim.
 * setState, setLevel, setBaseColor and setPressed only store values or request a redraw. onDraw
 * reads those values, eases the displayed level toward the target, and rebuilds the cached
 * gradients only when the state or base colour has changed. Each onDraw ends by scheduling the
 * next frame, so animation continues while the view is visible. All geometry lives in a model
 * space of radius R that is scaled to fit the view.
 */
package com.elbedex.keeptalk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Procedural “voice orb”: a sine‑deformed sphere filled with drifting colour washes, with a palette per state.
 * Idle: gentle breathing; listening: reacts to setLevel; pressed: slight squish for tactile press.
 */
public class VoiceOrbView extends View {
    /**
     * Any value other than 1, 2 or 3 falls through to the idle palette in ensurePalette, unless a
     * base colour override is set.
     */
    public static final int STATE_IDLE     = 0;
    public static final int STATE_LISTENING = 1;
    public static final int STATE_THINKING  = 2;
    public static final int STATE_SPEAKING  = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path orbPath = new Path();
    /**
     * Number of outline vertices; px and py are reused by buildOrb on every frame rather than
     * reallocated.
     */
    private static final int SEG = 72;
    private final float[] px = new float[SEG];
    private final float[] py = new float[SEG];

    /**
     * Model radius. Shaders and shapes are built in units of R, and onDraw divides its pixel scale
     * by R so that R maps to the orb's on-screen radius.
     */
    private static final float R = 150f;

    private Shader shBase;
    private Shader shInk;
    private Shader shSpec;
    private Shader shHalo;
    private Shader cWash0, cWash1, cWash2, cWash3;

    private int cTop, cBottom, cWhite, cPale, cLilac, cDeep, cInk;
    /**
     * Zero means "no override", so setBaseColor(0) returns the orb to the per-state palettes.
     */
    private int baseColorOverride = 0;

    private int state = STATE_IDLE;
    private float targetLevel = 0f;
    private float level = 0f;
    private boolean pressed = false;
    private long startAt = SystemClock.uptimeMillis();

    /**
     * -1 matches no built-in state, so the first ensurePalette call rebuilds the shaders.
     */
    private int cachedState = -1;
    private int cachedOverride = 0;

    /**
     * Each row holds the wash radius factor, the orbit distance factor, the angular speed in
     * radians per second (the sign sets direction), the start phase, and the colour index 0–3 that
     * selects cWash0–cWash3.
     */
    private static final float[][] WASHES = new float[][] {
            {0.95f,  0.22f,  0.17f,  0,   0},
            {0.80f,  0.34f, -0.13f,  1.9f, 1},
            {0.72f,  0.40f,  0.21f,  3.7f, 2},
            {0.62f,  0.30f, -0.27f,  5.2f, 3},
            {0.58f,  0.46f,  0.11f,  2.6f, 0},
    };

    public VoiceOrbView(Context c) { super(c); }
    public VoiceOrbView(Context c, AttributeSet a) { super(c, a); }

    public void setState(int s) {
        // When leaving listening, the target drops to zero, and the displayed level then decays
        // over the following frames instead of snapping.
        if (state == s) return;
        state = s;
        if (s != STATE_LISTENING) targetLevel = 0f;
        postInvalidate();
    }

    public void setActive(boolean a) { setState(a ? STATE_LISTENING : STATE_IDLE); }

    public void setLevel(float value) {
        // Clamped to 0..1 with no invalidate; the running frame loop picks the value up, within 40
        // ms even in the steady cadence.
        targetLevel = Math.max(0f, Math.min(1f, value));
    }

    public void setBaseColor(int c) {
        baseColorOverride = c;
        // Forces a rebuild even when the same colour is set again.
        cachedState = -1;
        postInvalidate();
    }

    @Override
    public void setPressed(boolean p) {
        if (pressed != p) {
            pressed = p;
            postInvalidate();
        }
        super.setPressed(p);
    }

    private int dp(float v) {
        // Converts dp to pixels, rounding half up.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int withAlpha(int color, int a) {
        // Alpha is clamped to 0..255, so the computed alphas in onDraw cannot overflow.
        return Color.argb(Math.max(0, Math.min(255, a)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Per-channel linear interpolation; the result is always opaque. Example: red 0x3E (62) toward
     * white at t 0.62 gives 62 + 193 × 0.62 = 181.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.rgb(r, g, bl);
    }

    private void ensurePalette() {
        // Shaders are allocated only when the state or override differs from the cached pair, not
        // on every frame.
        if (cachedState != state || cachedOverride != baseColorOverride) {
            cachedState = state;
            cachedOverride = baseColorOverride;

            // An override derives the whole palette from one colour by blending it toward white or
            // black.
            if (baseColorOverride != 0) {
                cTop = baseColorOverride;
                cBottom = mix(baseColorOverride, 0xFFFFFFFF, 0.62f);
                cWhite = 0xFFFFFFFF;
                cPale = mix(baseColorOverride, 0xFFFFFFFF, 0.48f);
                cLilac = mix(baseColorOverride, 0xFFFFFFFF, 0.30f);
                cDeep = mix(baseColorOverride, 0xFF000000, 0.18f);
            } else if (state == STATE_LISTENING) {
                cTop = 0xFF3E8BFF; cBottom = 0xFFD6F0FF; cWhite = 0xFFFFFFFF;
                cPale = 0xFF9FE0FF; cLilac = 0xFFBBD4FF; cDeep = 0xFF1E6BE8;
            } else if (state == STATE_THINKING) {
                cTop = 0xFF7B5CFF; cBottom = 0xFFEADFFF; cWhite = 0xFFFFF9F0;
                cPale = 0xFFC9B8FF; cLilac = 0xFFE0C8FF; cDeep = 0xFF5B32D8;
            } else if (state == STATE_SPEAKING) {
                cTop = 0xFF6B7BFF; cBottom = 0xFFFFF0E6; cWhite = 0xFFFFFFFF;
                cPale = 0xFFFFD9C2; cLilac = 0xFFE3CDFF; cDeep = 0xFF5B3FE0;
            } else { // idle
                cTop = 0xFF5E7BFF; cBottom = 0xFFD9D3FF; cWhite = 0xFFFFFFFF;
                cPale = 0xFFAFC6FF; cLilac = 0xFFC9B8FF; cDeep = 0xFF3F5BE8;
            }

            cInk = mix(cTop, 0xFF000000, 0.30f);

            // Diagonal from the upper right (+x, -y) to the lower left, so the top colour sits
            // upper right.
            shBase = new LinearGradient(
                    +R * 0.72f, -R * 0.72f, -R * 0.80f, +R * 0.92f,
                    new int[]{cTop, mix(cTop, cBottom, 0.55f), cBottom},
                    new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP);

            // Stops begin at 0.74 of 1.3R, about 0.96R, so the coloured ring lies mostly just
            // outside the orb's edge.
            shHalo = new RadialGradient(0, 0, R * 1.30f,
                    new int[]{withAlpha(cTop, 58), withAlpha(cLilac, 30), withAlpha(cLilac, 0)},
                    new float[]{0.74f, 0.88f, 1f}, Shader.TileMode.CLAMP);
            shInk = new RadialGradient(+R * 0.40f, +R * 0.50f, R * 1.18f,
                    new int[]{withAlpha(cInk, 0), withAlpha(cInk, 96)},
                    new float[]{0.30f, 1f}, Shader.TileMode.CLAMP);
            shSpec = new RadialGradient(-R * 0.34f, -R * 0.44f, R * 0.82f,
                    new int[]{withAlpha(cWhite, 236), withAlpha(cWhite, 96), withAlpha(cWhite, 0)},
                    new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP);

            // Wash gradients are centred on the origin; onDraw moves and scales the canvas to
            // place each one.
            float w = R * 1.06f;
            cWash0 = new RadialGradient(0, 0, w, new int[]{withAlpha(cWhite, 168), withAlpha(cWhite, 0)}, null, Shader.TileMode.CLAMP);
            cWash1 = new RadialGradient(0, 0, w, new int[]{withAlpha(cPale, 172), withAlpha(cPale, 0)}, null, Shader.TileMode.CLAMP);
            cWash2 = new RadialGradient(0, 0, w, new int[]{withAlpha(cLilac, 166), withAlpha(cLilac, 0)}, null, Shader.TileMode.CLAMP);
            cWash3 = new RadialGradient(0, 0, w, new int[]{withAlpha(cDeep, 120), withAlpha(cDeep, 0)}, null, Shader.TileMode.CLAMP);
        }
    }

    private void buildOrb(float t, float lvl) {
        // The radius is R × (1 + v) with |v| ≤ 1.55 × amp. At level 0 this gives ±1.9% (three- and
        // five-lobed ripples); at level 1, amp is 0.082, which allows up to ±12.7%.
        float amp = 0.012f + lvl * 0.070f;
        for (int i = 0; i < SEG; i++) {
            double a = Math.PI * 2 * i / SEG;
            double w = 0.62f * t;
            double n1 = Math.sin(3 * a + w);
            double n2 = Math.sin(5 * a - 0.41f * t) * 0.55f;
            double v = (n1 + n2) * amp;
            float r = R * (1.0f + (float) v);
            px[i] = (float) Math.cos(a) * r;
            py[i] = (float) Math.sin(a) * r;
        }
        // The path is rebuilt and closed so clipPath gets a single closed outline.
        orbPath.reset();
        orbPath.moveTo(px[0], py[0]);
        for (int i = 1; i < SEG; i++) orbPath.lineTo(px[i], py[i]);
        orbPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minDim = Math.min(getWidth(), getHeight());
        float baseScale = minDim / 2f;
        // Skips drawing before layout, when the width or height is zero.
        if (baseScale <= 0) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // Seconds since the view was attached; every animation phase derives from it.
        float t = (SystemClock.uptimeMillis() - startAt) / 1000f;

        ensurePalette();

        // smooth level toward target (fast attack, slow decay)
        if (targetLevel > level) level += (targetLevel - level) * 0.35f;
        else                     level += (targetLevel - level) * 0.07f;

        // global breathing (gentle)
        float restSize = 0.66f + 0.055f * level;
        // The weights 0.72 + 0.28 keep breath within 0..1. The orb radius therefore stays between
        // 66% and 76% of half the smaller side, times 0.955 while pressed.
        double breath = 0.5 * (1.0 + (0.72 * Math.sin(0.78f * t) + 0.28 * Math.sin(1.31f * t + 0.9f)));
        float s = baseScale * (restSize + 0.045f * (float) breath) * (pressed ? 0.955f : 1f);
        s /= R;

        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(s, s);

        // soft outer halo
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shHalo);
        paint.setAlpha(255);
        canvas.drawCircle(0, 0, R * 1.30f, paint);

        // build deformed mask path
        buildOrb(t, level);

        // base fill (clipped)
        canvas.save();
        // Everything drawn until the matching restore is confined to the wobbling outline.
        canvas.clipPath(orbPath);
        paint.setShader(shBase);
        canvas.drawCircle(0, 0, R, paint);

        // drifting color washes (circular orbits, sped up by level)
        float pulse = 1.0f + 1.8f * level;
        canvas.save();
        // A slow sway of up to ±14° for the whole wash layer.
        canvas.rotate((float)Math.sin(t * 0.13f) * 14f);
        for (int i = 0; i < WASHES.length; i++) {
            float wt = t * WASHES[i][2] * pulse + WASHES[i][3];
            float ox = (float) Math.cos(wt) * R * WASHES[i][1];
            float oy = (float) Math.sin(wt) * R * WASHES[i][1];
            // Each wash radius pulses by ±12%, with phase offset by its index.
            float rr = R * WASHES[i][0] * (1f + 0.12f * (float)Math.sin(t * 0.5f + i));
            // Example: row 0 at t = 0 has rr = 0.95R, so sx = 0.95 / 1.06 ≈ 0.896.
            float sx = rr / (R * 1.06f);        // shader is radius w=R*1.06
            canvas.save();
            // The wash's gradient is centred on the canvas origin, so the origin is moved onto the
            // orbit before scaling.
            canvas.translate(ox, oy);
            canvas.scale(sx, sx);
            int c = (int) WASHES[i][4];
            paint.setShader(c == 0 ? cWash0 : c == 1 ? cWash1 : c == 2 ? cWash2 : cWash3);
            // Alpha oscillates between 0.6 and 1.0 of full (153–255), modulating the wash shader.
            paint.setAlpha((int)((0.8f + 0.2f * (float)Math.sin(t * (0.33f + i * 0.07f) + i)) * 255f));
            canvas.drawCircle(0, 0, R * 1.06f, paint);
            canvas.restore();
        }
        canvas.restore(); // rotate

        // shaded sphere overlay
        paint.setAlpha(255);
        paint.setShader(shInk);
        canvas.drawCircle(0, 0, R, paint);
        paint.setShader(shSpec);
        // Drawn as a circle matching the highlight gradient's own centre and radius.
        canvas.drawCircle(-R * 0.34f, -R * 0.44f, R * 0.82f, paint);

        // light voice energy wash
        if (level > 0.02f) {
            // Allocated per frame only while level exceeds 0.02. Its radius grows from 0.55R to
            // 1.1R and its centre alpha up to 120 as level rises.
            paint.setShader(new RadialGradient(0, 0, R * (0.55f + 0.55f * level),
                    new int[]{withAlpha(0xFFFFFFFF, (int)(120f * level)), withAlpha(0xFFFFFFFF, 0)},
                    null, Shader.TileMode.CLAMP));
            canvas.drawCircle(0, 0, R, paint);
        }
        canvas.restore(); // clip

        // double rim
        paint.setStyle(Paint.Style.STROKE);
        // The shader is cleared so the plain stroke colour takes effect.
        paint.setShader(null);
        // Dividing by the canvas scale keeps the strokes 10 dp and 4 dp wide on screen.
        paint.setStrokeWidth(dp(10) / s);
        paint.setColor(withAlpha(cBottom, 40));
        // The rim follows the undeformed circle, not the wobbling outline.
        canvas.drawCircle(0, 0, R - 0.75f, paint);
        paint.setStrokeWidth(dp(4) / s);
        paint.setColor(withAlpha(cWhite, 54));
        canvas.drawCircle(0, 0, R - 1.5f, paint);
        canvas.restore();

        scheduleNextFrame();
    }

    private void scheduleNextFrame() {
        // A hidden view stops the loop. onAttachedToWindow and onVisibilityChanged restart it with
        // postInvalidate.
        boolean visible = isShown() && getVisibility() == View.VISIBLE && getWindowVisibility() == View.VISIBLE;
        if (!visible) return;

        // Idle, unpressed and silent frames redraw about 25 times a second; all other cases redraw
        // on every display frame.
        boolean steady = state == STATE_IDLE && !pressed && level < 0.02f && targetLevel < 0.02f;
        if (steady) postInvalidateDelayed(40);
        else        postInvalidateOnAnimation();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the time origin, so every wave phase begins again at zero.
        startAt = SystemClock.uptimeMillis();
        postInvalidate();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) postInvalidate();
    }
}
