/*
 * Shows a cover image fetched from a url on a background thread and spins it with a Runnable that
 * reposts itself on the view's queue. start removes any pending turn before posting, so repeated
 * calls keep a single spin going.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrevik.diypi.plugin.http.HttpUtils;

/**
 * A radio's cover that turns while it plays.
 */
public class MusicPlayerView extends ImageView {
    /** A turn every 10 s, a step every 100 ms. */
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // Turning 3.6 degrees every 100 ms makes one full turn in 10 s; the modulo keeps the
            // angle between 0 and 360.
            setRotation((getRotation() + 3.6f) % 360);
            postDelayed(this, 100);
        }
    };

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the cover in the background. */
    public void setCoverURL(final String url) {
        new Thread(() -> {
            byte[] image = HttpUtils.request(url, null);
            // A failed request or undecodable data leaves the current image unchanged.
            final Bitmap cover = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
            if (cover != null) {
                // The bitmap is set through post because views may only be changed on the UI
                // thread.
                post(() -> setImageBitmap(cover));
            }
        }).start();
    }

    public void start() {
        removeCallbacks(turn);
        post(turn);
    }
}
