package com.milavio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.Button;

public class UiUtils {

    public static void styleEnabledButton(Button button, int color) {
        button.setBackgroundColor(color);
        button.setTextColor(Color.WHITE);
    }

    /**
     * The same color at a third of its opacity with dark text, so a disabled button looks faded.
     */
    public static void styleDisabledButton(Button button, int color) {
        button.setBackgroundColor(Color.argb(Color.alpha(color) / 3, Color.red(color), Color.green(color), Color.blue(color)));
        button.setTextColor(Color.DKGRAY);
    }

    /**
     * Scales the bitmap to cover newWidth x newHeight and crops the overflow evenly from both
     * sides.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
        return dest;
    }
}
