package com;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.elrevik.diypi.plugin.http.HttpUtils;

/**
 * A radio's cover that turns while it plays.
 */
public class MusicPlayerView extends ImageView {
    private final ObjectAnimator turn = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        turn.setDuration(10000);
        turn.setRepeatCount(ValueAnimator.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
    }

    /** Loads the cover in the background. */
    public void setCoverURL(final String url) {
        new Thread(() -> {
            byte[] image = HttpUtils.request(url, null);
            final Bitmap cover = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
            if (cover != null) {
                post(() -> setImageBitmap(cover));
            }
        }).start();
    }

    public void start() {
        turn.start();
    }
}
