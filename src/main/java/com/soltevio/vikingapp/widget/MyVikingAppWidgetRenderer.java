/*
 * Draws a string into a bitmap cropped tightly to its glyphs, using a bundled bold font, the
 * widget text colour and a size read from a dimension resource, so widgets can show the text as an
 * image. The size is read first, the paint is configured next, and the measured bounds then fix
 * both the bitmap size and the draw offset.
 */
package com.soltevio.vikingapp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.soltevio.vikingapp.R;

abstract class MyVikingAppWidgetRenderer {
    protected static final String EMPTY_USAGE_VALUE = "-";

    /**
     * A DecimalFormat pattern that groups thousands and keeps two decimals, so 1234.5 becomes
     * 1,234.50.
     */
    protected static final String READABLE_DOUBLE_FORMAT = "#,##0.00";

    protected static Bitmap getTextInMobileVikingsFont(Context context, String text, int textSizeId) {
        final Resources res = context.getResources();
        final Typeface mobileVikingsTypeface = ResourcesCompat.getFont(context, R.font.mralex_bold);

        // getDimension already holds the display density. The size is cut to whole pixels, so
        // 14.6 px gives 14.0.
        final float textSize = (int) res.getDimension(textSizeId);

        final Rect bounds = new Rect();

        Paint textPaint = new Paint();
        {
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setSubpixelText(true);
            textPaint.setColor(ContextCompat.getColor(context, R.color.widgetText));
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(mobileVikingsTypeface);
        }

        // Get the tight bounds for this text.
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // Empty or whitespace-only text gives zero-sized bounds, which Bitmap.createBitmap rejects
        // with an IllegalArgumentException.
        Bitmap textImage = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(textImage);

        // Offset so the text's bounds start at the bitmap's origin
        canvas.drawText(text, -bounds.left, -bounds.top, textPaint);
        return textImage;
    }

}
