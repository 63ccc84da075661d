/*
 * Wraps another drawable and draws it to fill the bounds by stretching, tiling or cover-cropping.
 * The mode is fixed at construction. Geometry that depends on the bounds is computed in
 * onBoundsChange and only used in draw. Alpha and colour filter go to both the shared paint and
 * the source, so they apply whichever path draws.
 */
package com.midavel.android.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws a wrapped drawable over its bounds in one of three ways (see {@link FillMode}). Only a
 * bitmap can be tiled or cropped; any other drawable (a colour, say) is always stretched.
 */
public class BackgroundDrawable extends Drawable {

    public enum FillMode {
        /** scaled to the bounds, aspect ratio ignored */
        STRETCH,
        /** tiled from the top-left corner at its own size */
        REPEAT,
        /** scaled to cover the bounds, aspect ratio kept, centred, the overflow cut off */
        FIT_WITH_CROP
    }

    private final Resources resources;
    private final Drawable source;
    private final FillMode fillMode;
    /**
     * Used for the tiled shader and the cropped bitmap; filtering smooths scaled pixels.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /** Where a cropped bitmap is drawn, set with the bounds. */
    private Rect cropRect;

    public BackgroundDrawable(Resources resources, Drawable source, FillMode fillMode) {
        this.resources = resources;
        this.source = source;
        this.fillMode = fillMode;
        Bitmap bitmap = sourceBitmap();
        // The shader is made once. Without a bitmap no shader exists, but such a drawable always
        // takes the stretch path, so getShader() is non-null wherever it is used.
        if (bitmap != null && fillMode == FillMode.REPEAT) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
    }

    private Bitmap sourceBitmap() {
        return source instanceof BitmapDrawable ? ((BitmapDrawable) source).getBitmap() : null;
    }

    /**
     * The shader's tiling, the crop rectangle or the stretched drawable's bounds follow the bounds,
     * so draw only draws.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        if (source == null) {
            return;
        }
        Bitmap bitmap = sourceBitmap();
        if (bitmap == null || fillMode == FillMode.STRETCH) {
            source.setBounds(bounds);
        } else if (fillMode == FillMode.REPEAT) {
            // tiles keep the bitmap's size on this display's density
            Matrix matrix = new Matrix();
            if (bitmap.getDensity() != Bitmap.DENSITY_NONE) {
                // For example, a bitmap of density 160 on a 320 dpi display gives scale 2, so
                // tiles keep the same physical size; DENSITY_NONE bitmaps keep their pixel size.
                float scale = (float) resources.getDisplayMetrics().densityDpi / bitmap.getDensity();
                matrix.setScale(scale, scale);
            }
            // Translating after scaling starts the tiling at the bounds' top-left corner instead
            // of the canvas origin.
            matrix.postTranslate(bounds.left, bounds.top);
            paint.getShader().setLocalMatrix(matrix);
        } else {
            cropRect = cropRect(bitmap.getWidth(), bitmap.getHeight(), bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds also cover the time before any bounds are set, when cropRect is still null.
        if (bounds.isEmpty() || source == null) {
            return;
        }

        Bitmap bitmap = sourceBitmap();
        if (bitmap == null || fillMode == FillMode.STRETCH) {
            source.draw(canvas);
        } else if (fillMode == FillMode.REPEAT) {
            canvas.drawRect(bounds, paint);
        } else {
            canvas.save();
            // The crop rectangle overflows the bounds on one axis, and clipping cuts that overflow
            // off.
            canvas.clipRect(bounds);
            canvas.drawBitmap(bitmap, null, cropRect, paint);
            canvas.restore();
        }
    }

    /**
     * The rectangle an image of the given size is drawn into so that it covers bounds with its
     * aspect ratio kept and its centre on the centre of bounds. E.g. a 100x50 image in 100x100
     * bounds at 0,0 gives -50,0 - 150,100.
     */
    private static Rect cropRect(int imageWidth, int imageHeight, Rect bounds) {
        // The larger ratio makes the image cover both axes: a 50x100 image in 200x100 bounds at
        // 10,20 scales by 4 to 200x400, giving 10,-130 - 210,270.
        float scale = Math.max((float) bounds.width() / imageWidth, (float) bounds.height() / imageHeight);
        int width = Math.round(imageWidth * scale);
        int height = Math.round(imageHeight * scale);
        int left = bounds.left + (bounds.width() - width) / 2;
        int top = bounds.top + (bounds.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public void setAlpha(int alpha) {
        // The paint serves REPEAT and FIT_WITH_CROP and the source serves STRETCH, so both get the
        // alpha.
        paint.setAlpha(alpha);
        if (source != null) {
            source.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        if (source != null) {
            source.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Opacity is the source's own; with no source nothing is drawn, so the result is
        // TRANSPARENT.
        return source != null ? source.getOpacity() : PixelFormat.TRANSPARENT;
    }
}
