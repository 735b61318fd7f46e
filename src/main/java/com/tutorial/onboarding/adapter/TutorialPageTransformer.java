/*
 * Routes each scroll frame of the tutorial pager to the page's SceneFragment, chosen by the
 * Integer tag on the page view and the scenes that TutorialFragmentAdapter registered. The pager's
 * float offset picks one of four scene calls.
 */
package com.tutorial.onboarding.adapter;

import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.c.a.onboarding.fragment.SceneFragment;

/**
 * Hands each tutorial page its place in the pager: entering from the right (0 to 1), centred,
 * leaving to the left (-1 to 0), or out of view.
 */
public class TutorialPageTransformer implements ViewPager.PageTransformer {

    /**
     * Keyed by pager position; a second registration for the same position replaces the first.
     */
    private final SparseArray<SceneFragment> scenes = new SparseArray<>();

    void addScene(int position, SceneFragment scene) {
        scenes.put(position, scene);
    }

    @Override
    public void transformPage(View page, float position) {
        Object tag = page.getTag();
        // Pages without an Integer tag, or with a tag no scene was registered for, are left
        // untouched.
        if (!(tag instanceof Integer)) {
            return;
        }
        SceneFragment scene = scenes.get((Integer) tag);
        if (scene == null) {
            return;
        }
        // Scenes receive null when the page view itself is not an ImageView.
        ImageView image = page instanceof ImageView ? (ImageView) page : null;
        // For example, -0.3 goes to exitScene(image, -0.3) and 0.5 to enterScene(image, 0.5);
        // exactly -1 or 1 counts as out of view.
        if (position <= -1f || position >= 1f) {
            scene.notInScene();
        } else if (position == 0f) {
            scene.centerScene(image);
        } else if (position < 0f) {
            scene.exitScene(image, position);
        } else {
            scene.enterScene(image, position);
        }
    }
}
