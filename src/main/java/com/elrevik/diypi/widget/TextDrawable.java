/*
 * Draws an oval filled with the given colour, with a white string centred on it and sized from the
 * bounds at each draw. The builder only carries the intrinsic size. An unset width or height stays
 * -1, which Drawable reads as no intrinsic size, so the drawable fills whatever bounds it gets.
 */
package com.elrevik.diypi.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A coloured disc with a short text in its middle.
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width;
    private final int height;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        this.text = text;
        width = builder.width;
        height = builder.height;
        // The shape's own paint fills the oval; textPaint is separate so the text stays white.
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // Text size follows the shorter side: bounds of 80×60 give size 30.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // ascent is negative and descent positive, so subtracting half their sum from the centre
        // puts the glyphs' vertical middle on the centre line.
        canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        private int width = -1;
        private int height = -1;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
