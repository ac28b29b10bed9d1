/*
 * Sets single line, marquee ellipsis and endless repeat (-1) in the constructor, then overrides
 * isFocused to return true so the scrolling starts without real focus.
 */
package com;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text that scrolls when it is too long.
 */
public class MarqueTextView extends TextView {
    public MarqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    /** The marquee runs only in a focused view. */
    @Override
    public boolean isFocused() {
        return true;
    }
}
