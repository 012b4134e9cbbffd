/*
 * Draws a decorative animated background behind the player, either a row of pulsing bars or
 * drifting soft glows, chosen once by `style`. `setPlaying` starts and stops the motion, and
 * `onDraw` keeps redrawing itself on a delay while playing and visible. The aura keeps its own
 * clock from the summed play time, so it pauses and resumes smoothly. The bars follow absolute
 * uptime and fall back to a fixed low height when stopped.
 */
package ru.alderia.fm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

final class WaveBackdrop extends View {

    static final int BARS = 0;
    static final int AURA = 1;
    static final int OFF = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int style;
    /**
     * `started` is the uptime at which playback last began, and `elapsed` sums all earlier play
     * spans, so aura time stands still while paused.
     */
    private long started;
    private long elapsed;
    private boolean playing;
    private boolean enabled = true;

    WaveBackdrop(Context context, int color, int style) {
        super(context);
        this.style = style;
        paint.setColor(color);
        // Alpha is set after the color, overriding the color's own alpha, so the bars are always
        // faint (28 of 255).
        paint.setAlpha(28);
        // The gradient reuses only the RGB part and fades from partial opacity at the centre to
        // fully transparent at radius 1; `drawGlow` scales that unit circle into each ellipse.
        int base = color & 0xffffff;
        glow.setShader(new RadialGradient(0, 0, 1, new int[]{
                0x56000000 | base,
                0x34000000 | base,
                0x11000000 | base,
                base
        }, new float[]{0f, .38f, .70f, 1f}, Shader.TileMode.CLAMP));
        // The view is purely visual, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setPlaying(boolean playing) {
        // Ignoring a repeated value matters: a second start would reset `started`, and a second
        // stop would add the same span to `elapsed` twice.
        if (this.playing == playing) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (playing) {
            started = now;
        } else {
            // For example, starting at 1000 ms and stopping at 4000 ms adds 3000 ms to `elapsed`.
            elapsed += now - started;
        }
        this.playing = playing;
        invalidate();
    }

    void setEnabledAnimation(boolean enabled) {
        this.enabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled || style == OFF) {
            return;
        }
        if (style == AURA) {
            // Aura time advances by one unit per 2100 ms of play; 4200 ms gives a time of 2.0.
            long animated = elapsed + (playing ? SystemClock.uptimeMillis() - started : 0);
            drawAura(canvas, animated / 2100.0);
        } else {
            drawBars(canvas);
        }
        // The redraw loop only continues while playing and on screen; after a pause or hide, it
        // restarts only through `setPlaying` or `setEnabledAnimation`, which call `invalidate`.
        if (playing && isShown() && getWindowVisibility() == VISIBLE) {
            postInvalidateDelayed(style == AURA ? 50L : 80L);
        }
    }

    private void drawBars(Canvas canvas) {
        int count = 25;
        float slot = getWidth() / (float) count;
        float baseline = getHeight() * 0.74f;
        double time = playing ? SystemClock.uptimeMillis() / 700.0 : 0.0;
        for (int i = 0; i < count; i++) {
            // A sine envelope makes the middle bars tallest: bar 12 gets sin(13π/26) = 1, and the
            // edge bars get about 0.12.
            float shape = (float) Math.sin((i + 1) * Math.PI / (count + 1));
            float maxHeight = getHeight() * shape;
            float pulse;
            if (playing) {
                // sin·0.5·cos + 0.5 stays between 0 and 1, so pulse ranges from 0.1 to 0.4 of each
                // bar's maximum height.
                pulse = 0.1f + 0.30f * (float) (Math.sin(time + i * 0.83) * 0.5
                        * Math.cos(time * 0.63 - i * 0.37) + 0.5);
            } else {
                pulse = 0.045f;
            }
            float top = baseline - maxHeight * pulse;
            // Each bar fills the middle 56% of its slot with 22% gaps on both sides, and its
            // corner radius equals one gap.
            float left = i * slot + slot * 0.22f;
            float width = slot * 0.56f;
            canvas.drawRoundRect(left, top, left + width, baseline, slot * 0.22f,
                    slot * 0.22f, paint);
        }
    }

    private void drawAura(Canvas canvas, double time) {
        float width = getWidth();
        float height = getHeight();
        // Five pairs of glows are spread across the width, each with a different phase; the two
        // layers move at different speeds and opacities.
        for (int i = 0; i < 5; i++) {
            double phase = i * 1.35;
            float centerWave = (float) Math.sin(time * 0.72 + phase);
            drawGlow(canvas, width * (0.12f + 0.19f * i + 0.08f * centerWave),
                    height * (0.54f + 0.20f * (float) Math.sin(time + phase)),
                    width * 0.28f, height * 0.34f, 155);
            drawGlow(canvas, width * (0.10f + 0.20f * i
                            + 0.07f * (float) Math.sin(phase - time * 0.55)),
                    height * (0.51f + 0.16f * (float) Math.cos(phase - time * 0.78)),
                    width * 0.26f, height * 0.27f, 115);
        }
    }

    /**
     * The shared `glow` paint's alpha is changed on each call. `restoreToCount` undoes the
     * translate and scale, so the next glow starts from the untransformed canvas.
     */
    private void drawGlow(Canvas canvas, float x, float y, float rx, float ry, int alpha) {
        glow.setAlpha(alpha);
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.scale(rx, ry);
        canvas.drawCircle(0, 0, 1f, glow);
        canvas.restoreToCount(save);
    }
}
