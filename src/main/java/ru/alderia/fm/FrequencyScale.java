/*
 * Draws a horizontal frequency ruler, inset by 22dp on each side, and maps touches and D-pad keys
 * to frequencies snapped to the step. update() pushes the band, the limits and the current value
 * from outside. While a drag is active, the external value is ignored so the pointer follows the
 * finger. Touch down and move report preview values, lift reports commit, and an aborted gesture
 * reports cancel. Left and right keys commit one step at once through Tuning.step.
 */
package ru.alderia.fm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Broadcast frequency scale: minor ticks, labelled major ticks, and a
 * full-height pointer at the current tuning choice.
 */
final class FrequencyScale extends View {
    /**
     * Called from the touch and key handlers on the UI thread: preview during a drag, commit on
     * lift or a key step, and cancel when the gesture is aborted.
     */
    interface Listener { void preview(int frequency); void commit(int frequency);
                         void cancel(); }

    private final FmPalette colors;
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * These defaults apply only until the first update() call.
     */
    private int band, min = 8750, max = 10800, step = 5, value = 8750;
    private boolean dragging;

    FrequencyScale(Context context, FmPalette palette, Listener listener) {
        super(context);
        colors = palette;
        this.listener = listener;
        density = getResources().getDisplayMetrics().density;
        setContentDescription("Шкала частот. Перемещайте указатель для настройки");
        setFocusable(true);
    }

    void update(int band, int min, int max, int step, int value) {
        // max is forced above min so the (max - min) divisions in drawing and hit-testing never
        // divide by zero. step is kept at least 1 for frequencyAt's division.
        this.band = band; this.min = min; this.max = Math.max(min + 1, max);
        this.step = Math.max(1, step);
        if (!dragging) this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    private float pad() { return density * 22f; }

    int frequencyAt(float x) {
        // x becomes a 0..1 fraction of the inner width, then a rounded whole number of steps, and
        // the top is clamped to the last full step. For example, min 8750, max 10800, step 5 and
        // fraction 0.5 give round(2050*0.5/5)=205 steps, which is 9775. With step 7, the last
        // reachable value is 8750+292*7=10794.
        double fraction = Math.max(0, Math.min(1, (x - pad()) / Math.max(1, getWidth() - pad() * 2)));
        int raw = (int) Math.round((max - min) * fraction / step);
        return Math.max(min, Math.min(min + ((max - min) / step) * step, min + raw * step));
    }

    @Override protected void onDraw(Canvas canvas) {
        float inner = getWidth() - pad() * 2;
        float ruleY = density * 8;
        // Ticks fall every 50 units outside band 2. In band 2 they fall every step, but never
        // closer than 45. The loop starts at the first multiple of detailStep not below min, so
        // 8750 starts at 8750 and 8760 starts at 8800.
        int detailStep = band == 2 ? Math.max(step, 45) : 50;
        paint.setStrokeWidth(density);
        paint.setTextSize(11 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int f = ((min + detailStep - 1) / detailStep) * detailStep; f <= max; f += detailStep) {
            float x = pad() + inner * (f - min) / (max - min);
            // Only major ticks get a Tuning.format label. In band 2 these are multiples of 300.
            // Otherwise they are values with remainder 100 mod 300, such as 8800, 9100 and 10600.
            boolean major = band == 2 ? f % 300 == 0 : f % 300 == 100;
            paint.setColor(colors.secondary);
            paint.setAlpha(major ? 210 : 105);
            canvas.drawLine(x, ruleY, x, ruleY + (major ? 14 : 6) * density, paint);
            if (major) {
                paint.setAlpha(255);
                canvas.drawText(Tuning.format(band, f), x, ruleY + 32 * density, paint);
            }
        }
        paint.setAlpha(255); paint.setColor(colors.line);
        canvas.drawLine(pad(), ruleY + 15 * density, getWidth() - pad(), ruleY + 15 * density, paint);
        // The pointer is drawn last so it sits over the ticks and the baseline.
        float x = pad() + inner * (value - min) / (max - min);
        paint.setColor(colors.accent); paint.setStrokeWidth(2 * density);
        canvas.drawLine(x, ruleY - 4 * density, x, getHeight() - 4 * density, paint);
        Path pointer = new Path();
        pointer.moveTo(x - 5 * density, ruleY - 4 * density);
        pointer.lineTo(x + 5 * density, ruleY - 4 * density);
        pointer.lineTo(x, ruleY + 2 * density);
        pointer.close();
        canvas.drawPath(pointer, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parent containers from taking over the gesture until lift or cancel
                // releases it.
                dragging = true; getParent().requestDisallowInterceptTouchEvent(true);
                value = frequencyAt(event.getX()); listener.preview(value); invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                value = frequencyAt(event.getX()); listener.preview(value); invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The final value is recomputed from the lift x. dragging is cleared before
                // commit, so an update() made in response can set value again.
                value = frequencyAt(event.getX()); dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                listener.commit(value); performClick(); invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false; getParent().requestDisallowInterceptTouchEvent(false);
                // Cancel leaves value at the last previewed position until the next update()
                // replaces it.
                listener.cancel(); invalidate();
                return true;
            default: return true;
        }
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // A key step commits at once with the current limits and step, without a preview.
            // Other keys fall through to View's handling.
            value = Tuning.step(value, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, min, max, step);
            listener.commit(value); invalidate(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
