/*
 * Abstract page fragment for the tutorial pager: subclasses move an ImageView as their page
 * enters, sits centred or exits, and tag their root view with the page position.
 */
package com.c.a.onboarding.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

/**
 * Base of the tutorial pages. The page transformer finds a page's fragment through the position
 * tag on its root view and tells it how far it is from the centre of the pager.
 */
public abstract class SceneFragment extends Fragment {

    public abstract void enterScene(ImageView imageview, float f);

    public abstract void centerScene(ImageView imageview);

    public abstract void exitScene(ImageView imageview, float f);

    public abstract void notInScene();

    /**
     * Tags the root with the page position from the "KEY_POSITION" argument.
     */
    protected void setRootPositionTag(View root) {
        // Throws if the fragment was created without arguments; a missing key yields 0, which tags
        // the root as the first page.
        root.setTag(getArguments().getInt("KEY_POSITION"));
    }
}
