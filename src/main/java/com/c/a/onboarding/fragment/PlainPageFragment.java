/*
 * Shows one onboarding page from a relative-layout scene whose bg4 view fades as the page scrolls
 * out. newInstance records the position in the arguments, onCreateView inflates and tags the root,
 * and exitScene sets bg4's alpha; the other scene callbacks are empty.
 */
package com.c.a.onboarding.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.binding.Bg4RelativeBinding;

public class PlainPageFragment extends SceneFragment
{

    private Bg4RelativeBinding binding;

    public PlainPageFragment()
    {
    }

    public static PlainPageFragment newInstance(int i)
    {
        PlainPageFragment plainpagefragment = new PlainPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_POSITION", i);
        plainpagefragment.setArguments(bundle);
        return plainpagefragment;
    }

    @Override
    public void centerScene(ImageView imageview)
    {
    }

    @Override
    public void enterScene(ImageView imageview, float f)
    {
    }

    @Override
    public void exitScene(ImageView imageview, float f)
    {
        // Alpha is 1 + f, so f = -0.2 gives 0.8; binding comes from onCreateView.
        binding.bg4.setAlpha(1.0F + f);
    }

    @Override
    public void notInScene()
    {
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Not attached here; the caller adds the returned root.
        binding = (Bg4RelativeBinding)DataBindingUtil.inflate(layoutinflater, R.layout.fragment_scene_four, viewgroup, false);
        setRootPositionTag(binding.root);
        return binding.getRoot();
    }


}
