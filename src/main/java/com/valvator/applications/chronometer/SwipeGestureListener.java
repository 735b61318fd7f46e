/*
 * Turns fling gestures on a view into four swipe callbacks that subclasses override. onTouch
 * passes events to a GestureDetector only while the view is enabled. The detector calls the inner
 * listener's onFling, which picks the dominant axis and then the direction.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener implements View.OnTouchListener {
    final GestureListener gestureListener;
    final GestureDetector gestureDetector;

    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Both limits must be exceeded: more than 100 pixels of travel and more than 100 pixels
         * per second along the chosen axis.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY()-e1.getY();
                float diffX = e2.getX()-e1.getX();
                // The larger displacement decides the axis. For example, diffX 150, diffY 40 and
                // velocityX 300 count as horizontal, pass both limits, and with diffX positive
                // call onSwipeLeftToRight.
                if(Math.abs(diffX) > Math.abs(diffY)){
                    if ( Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0)
                            onSwipeLeftToRight();
                        else
                            onSwipeRightToLeft();
                        result = true;
                    }
                } else {
                    if  (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs ( velocityY ) > SWIPE_VELOCITY_THRESHOLD ) {
                        if (diffY > 0)
                            onSwipeTopToBottom();
                        else
                            onSwipeBottomToTop();
                        result = true;
                    }

                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            // True only when a swipe callback ran; the value goes back through onTouchEvent, so
            // the touch is consumed only in that case.
            return result;
        }
    }

    public SwipeGestureListener(final Context context) {
        this.gestureListener = new GestureListener();
        this.gestureDetector = new GestureDetector(context, gestureListener);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // A disabled view returns false without feeding the detector, so its touches are not
        // consumed.
        if(v.isEnabled()){
            return gestureDetector.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void onSwipeLeftToRight() {
    }

    public void onSwipeRightToLeft() {
    }
    public void onSwipeTopToBottom(){}
    public void onSwipeBottomToTop(){}
}
