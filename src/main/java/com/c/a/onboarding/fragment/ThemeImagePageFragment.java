/*
 * Shows one onboarding page whose bg image gets a theme drawable as background and fades as the
 * page leaves. newInstance saves the position in the arguments, onCreateView inflates, tags the
 * root and sets the drawable, and exitScene changes the background alpha while the other callbacks
 * do nothing.
 */
package com.c.a.onboarding.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.binding.BgLinearBinding;

public class ThemeImagePageFragment extends SceneFragment
{

    private BgLinearBinding binding;

    public ThemeImagePageFragment()
    {
    }

    public static ThemeImagePageFragment newInstance(int i)
    {
        ThemeImagePageFragment themeimagepagefragment = new ThemeImagePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_POSITION", i);
        themeimagepagefragment.setArguments(bundle);
        return themeimagepagefragment;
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
        // Alpha is 1 + f; for example f = -0.1 gives 0.9.
        binding.bg.setAlpha(1.0F + f);
    }

    @Override
    public void notInScene()
    {
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Not attached here; the returned root is added by the container.
        binding = (BgLinearBinding)DataBindingUtil.inflate(layoutinflater, R.layout.fragment_scene, viewgroup, false);
        setRootPositionTag(binding.root);
        ((ImageView)binding.root.findViewById(R.id.bg)).setBackground(getResources().getDrawable(R.drawable.intro_page_theme));
        return binding.getRoot();
    }


}
