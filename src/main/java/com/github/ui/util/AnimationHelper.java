/*
 * Plays a two-stage pulse on an image: a zoom-in animation loaded from resources, then a zoom-out
 * animation started from the zoom-in's end callback.
 */
package com.github.ui.util;

import android.content.Context;

import com.valvator.applications.chronometer.R;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

class AnimationHelper {

    static void zoomInAndOutAnimation(Context context, final ImageView image) {
        // Load the zoom in and out animations
        Animation zoomInAnimation = AnimationUtils.loadAnimation(context, R.anim.md_styled_zoom_in);
        // Declared final so the anonymous listener below can capture it and start it later.
        final Animation zoomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.md_styled_zoom_out);

        // The zoom-out starts from the end callback, so the two animations run one after the other
        // rather than together; the start and repeat callbacks do nothing.
        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Start the zoom out animation
                image.startAnimation(zoomOutAnimation);
            }
        });

        // Start the animation
        image.startAnimation(zoomInAnimation);
    }
}
