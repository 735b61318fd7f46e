/*
 * Slides the top child sideways to uncover what lies beneath it, by setting its translationX. The
 * slide is clamped between zero and minus the width of the first child. onInterceptTouchEvent
 * records where the finger went down and the starting translation, and takes the gesture only
 * after a sideways move of more than 16 px. onTouchEvent then follows the finger and, on release,
 * snaps the row fully open or shut.
 */
package com.valvator.applications.chronometer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a secondary view under a main view (its last child); swiping the main view sideways
 * reveals the secondary one, and close() covers it again.
 */
public class SwipeRevealLayout extends FrameLayout {

    /**
     * These hold the touch x at ACTION_DOWN and the main view's translation at that moment. Every
     * move is measured from both, so a drag that starts on an open row continues from its open
     * position.
     */
    private float downX;
    private float startTranslation;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View mainView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * This is zero with a single child, which clamps every drag to zero so nothing is ever
     * revealed.
     */
    private int revealWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            startTranslation = mainView() == null ? 0 : mainView().getTranslationX();
            return false;
        }
        // Children keep receiving events until a move strays more than 16 px horizontally from the
        // down point. Vertical motion alone never triggers interception.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > 16;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = mainView();
        if (main == null) {
            return false;
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = main.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The translation is clamped to the range from -revealWidth to 0. For example,
                // with a reveal width of 120, a start of 0 and dx of -200, the result is -120. A
                // rightward drag from closed stays at 0.
                main.setTranslationX(Math.max(-revealWidth(), Math.min(0, startTranslation + dx)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The row opens only past half the width. With a width of 120, a translation of
                // -70 animates to -120, while -50 closes. CANCEL settles exactly as UP does.
                if (main.getTranslationX() < -revealWidth() / 2f) {
                    main.animate().translationX(-revealWidth());
                } else {
                    close(true);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers the secondary view again.
     */
    public void close(boolean animation) {
        View main = mainView();
        if (main == null) {
            return;
        }
        if (animation) {
            main.animate().translationX(0);
        } else {
            main.setTranslationX(0);
        }
    }
}
