/*
 * Bitmap helpers for the widget: decode a Base64 image, shrink a bitmap by a whole-number factor,
 * and draw text into a bitmap sized to fit it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

public class BitmapUtils {

    /**
     * @param base64 Base64 text of an image
     */
    public static Bitmap decodeBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Shrinks the bitmap n times, so that RemoteViews stay small.
     */
    public static Bitmap processBitmap(Bitmap bitmap, int n) {
        // Integer division: a 301×200 bitmap with n = 2 becomes 150×100. n must not be zero, and
        // an n larger than a side gives that side 0, which createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / n, bitmap.getHeight() / n, true);
    }

    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Width is the text's measured advance and height runs from ascent to descent, each
        // rounded up with one spare pixel.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + 1,
                (int) Math.ceil(metrics.descent - metrics.ascent) + 1, Bitmap.Config.ARGB_8888);
        // ascent is negative, so drawing the baseline at y = -ascent puts the top of the tallest
        // glyph at the bitmap's top edge.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
