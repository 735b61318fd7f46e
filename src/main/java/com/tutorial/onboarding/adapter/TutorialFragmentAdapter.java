/*
 * Supplies the four tutorial image pages to a ViewPager and registers each one with a shared
 * TutorialPageTransformer so that the transformer can animate it. getItem picks a fragment type by
 * position. instantiateItem records the fragment under its position in the transformer, whose
 * scene map is then read on every scroll frame. The same transformer instance must also be the one
 * installed on the pager; otherwise no page ever finds its scene.
 */
package com.tutorial.onboarding.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.c.a.onboarding.fragment.AltImagePageFragment;
import com.c.a.onboarding.fragment.GradientImagePageFragment;
import com.c.a.onboarding.fragment.SceneFragment;
import com.c.a.onboarding.fragment.StaticImagePageFragment;
import com.c.a.onboarding.fragment.ThemeImagePageFragment;

/**
 * The tutorial's image pages, one for each text page of the newFc TextPagerAdapter.
 */
public class TutorialFragmentAdapter extends FragmentPagerAdapter {

    private final TutorialPageTransformer transformer;

    public TutorialFragmentAdapter(FragmentManager fm, TutorialPageTransformer transformer) {
        super(fm);
        this.transformer = transformer;
    }

    @Override
    public Fragment getItem(int position) {
        SceneFragment scene;
        // Positions 0 to 2 each get their own fragment type, and every other position, including
        // the last page at 3, falls through to ThemeImagePageFragment.
        switch (position) {
            case 0:
                scene = StaticImagePageFragment.newInstance(position);
                break;
            case 1:
                scene = AltImagePageFragment.newInstance(position);
                break;
            case 2:
                scene = GradientImagePageFragment.newInstance(position);
                break;
            default:
                scene = ThemeImagePageFragment.newInstance(position);
                break;
        }
        return scene;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns the fragment already held by the FragmentManager or else creates one
        // through getItem, so registering here also covers restored fragments that getItem never
        // built; the cast relies on getItem only returning SceneFragment subclasses.
        Object item = super.instantiateItem(container, position);
        transformer.addScene(position, (SceneFragment) item);
        return item;
    }

    @Override
    public int getCount() {
        // Fixed page count; getItem's default branch serves every position from 3 up.
        return 4;
    }
}
