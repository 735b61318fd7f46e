/*
 * Shows one onboarding page from its own scene layout whose bg5 view fades as the page leaves,
 * plus a method that only writes a debug log line. newInstance puts the position into the
 * arguments, onCreateView inflates and tags the root, and exitScene sets bg5's alpha.
 */
package com.c.a.onboarding.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.binding.ButtonBarBinding;

public class DebugLogPageFragment extends SceneFragment
{

    private ButtonBarBinding binding;

    public DebugLogPageFragment()
    {
    }

    public static DebugLogPageFragment newInstance(int i)
    {
        DebugLogPageFragment debuglogpagefragment = new DebugLogPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_POSITION", i);
        debuglogpagefragment.setArguments(bundle);
        return debuglogpagefragment;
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
        // Alpha equals 1 + f: f = 0 leaves bg5 opaque and f = -1 makes it fully transparent.
        binding.bg5.setAlpha(1.0F + f);
    }

    public void myFancyMethod(View view)
    {
        // Logs a fixed tag and message and changes no state.
        Log.d("etetete", "etetete");
    }

    @Override
    public void notInScene()
    {
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // attachToRoot is false, so the container that receives the returned root attaches it.
        binding = (ButtonBarBinding)DataBindingUtil.inflate(layoutinflater, R.layout.fragment_scene_five, viewgroup, false);
        setRootPositionTag(binding.root);
        return binding.getRoot();
    }


}
