/*
 * Decorative view that draws the palette's backdrop bitmap scaled to cover the view. On top it
 * draws two gradients in the palette background colour: a horizontal band behind the centre and
 * solid fades at the top and bottom. onSizeChanged computes the crop rectangle and both shaders.
 * onDraw draws nothing until that has happened with a decoded image and a non-zero size. The view
 * is hidden from accessibility services.
 */
package ru.alderia.fm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class PaletteBackdrop extends View {
    private final Bitmap image;
    private final Paint artwork = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shade = new Paint();
    private final int background;
    private final boolean light;
    private final RectF crop = new RectF();
    private Shader centerShade;
    private Shader edgeFade;

    PaletteBackdrop(Context context, FmPalette palette) {
        super(context);
        image = BitmapFactory.decodeResource(getResources(), palette.backdrop);
        background = palette.background;
        light = palette.light;
        artwork.setAlpha(light ? 174 : 168);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (image == null || width == 0 || height == 0) return;
        // Centre-crop: the larger scale factor makes the image cover both dimensions and overflow
        // one. A 1000×500 image in a 400×800 view scales by 1.6 to 1600×800, giving left = -600,
        // so the crop spans -600..1000 horizontally.
        float scale = Math.max(width / (float) image.getWidth(), height / (float) image.getHeight());
        float left = (width - image.getWidth() * scale) / 2f;
        float top = (height - image.getHeight() * scale) / 2f;
        crop.set(left, top, width - left, height - top);
        // Same RGB with zero alpha, so the gradients fade to transparent without a colour shift.
        int clear = background & 0x00FFFFFF;
        int full = clear | ((light ? 216 : 204) << 24);
        // Partly opaque (alpha 216 or 204) from 29% to 71% of the width, and transparent at the
        // left and right edges.
        centerShade = new LinearGradient(0, 0, width, 0,
                new int[] {clear, full, full, clear},
                new float[] {0f, .29f, .71f, 1f}, Shader.TileMode.CLAMP);
        // The solid top band covers 30dp, capped at 30% of the height. At density 3 on a 900px
        // view, edge is 0.10: solid to 10%, transparent from 19% to 95%, then solid again at the
        // bottom.
        float edge = Math.min(.30f, 30f * getResources().getDisplayMetrics().density / height);
        edgeFade = new LinearGradient(0, 0, 0, height,
                new int[] {background, background, clear, clear, background},
                new float[] {0f, edge, edge + .09f, .95f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (centerShade == null) return;
        canvas.drawBitmap(image, null, crop, artwork);
        shade.setShader(centerShade);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shade);
        shade.setShader(edgeFade);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shade);
    }
}
