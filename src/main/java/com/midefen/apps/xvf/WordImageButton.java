package com.midefen.apps.xvf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

// An ImageButton that writes its contentDescription (a word) over its image, shrunk to fit the button:
// the button says what it does whatever its image shows
public class WordImageButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() == null) return;
        String word = getContentDescription().toString();
        // Starts at 12 sp so the word scales with the user's font size.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // Shrinks the text only when the word is wider than 90% of the button; it never grows. At
        // 100 px wide, a word 120 px wide at 12 px gets 12 * 100 * 0.9 / 120 = 9 px.
        paint.setTextSize(Math.min(paint.getTextSize(), paint.getTextSize() * getWidth() * 0.9f / paint.measureText(word)));
        // ascent is negative, so this baseline puts the middle of the text at the middle of the
        // button.
        canvas.drawText(word, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
