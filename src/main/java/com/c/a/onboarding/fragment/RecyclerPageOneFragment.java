/*
 * Shows one onboarding page from its scene layout and carries four layout values across
 * instance-state saves. newInstance puts the position into the arguments; onCreateView inflates
 * the scene, tags the root and, on re-creation, reads transitionDistance, finishWidth,
 * finishHeight and scrollOffsetX from the saved bundle; onSaveInstanceState writes them under the
 * same keys. exitScene fades bg8 as the page scrolls away.
 */
package com.c.a.onboarding.fragment;

import android.content.res.TypedArray;
import android.databinding.DataBindingUtil;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.binding.BgLinearEightBinding;
import com.c.a.onboarding.adapter.ImageListAdapter;

public class RecyclerPageOneFragment extends SceneFragment
{

    private static final int SCROLL_OFFSET = 200;
    private BgLinearEightBinding binding;
    /**
     * These four values are only read from and written to instance state; on a first creation they
     * keep the defaults of 0 and null.
     */
    private int finishHeight;
    private int finishWidth;
    private int scrollOffsetX;
    private Point transitionDistance;

    public RecyclerPageOneFragment()
    {
    }

    public static RecyclerPageOneFragment newInstance(int i)
    {
        RecyclerPageOneFragment recyclerpageonefragment = new RecyclerPageOneFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_POSITION", i);
        recyclerpageonefragment.setArguments(bundle);
        return recyclerpageonefragment;
    }

    private void setRecyclerView(RecyclerView recyclerview, TypedArray typedarray)
    {
        // Lays items out horizontally in forward order and fills them from the given TypedArray
        // through ImageListAdapter.
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerview.setAdapter(new ImageListAdapter(typedarray));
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
        // f = -0.5 gives bg8 an alpha of 0.5.
        binding.bg8.setAlpha(1.0F + f);
    }

    @Override
    public void notInScene()
    {
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        binding = (BgLinearEightBinding)DataBindingUtil.inflate(layoutinflater, R.layout.fragment_scene_eight, viewgroup, false);
        setRootPositionTag(binding.root);
        // The saved bundle is null on a first creation, so the fields are read only on
        // re-creation; the keys must match those in onSaveInstanceState.
        if (bundle != null)
        {
            transitionDistance = (Point)bundle.getParcelable("transitionDistance");
            finishWidth = bundle.getInt("finishWidth");
            finishHeight = bundle.getInt("finishHeight");
            scrollOffsetX = bundle.getInt("scrollOffsetX");
        }
        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // super runs first so the base class's own state is kept.
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("transitionDistance", transitionDistance);
        bundle.putInt("scrollOffsetX", scrollOffsetX);
        bundle.putInt("finishWidth", finishWidth);
        bundle.putInt("finishHeight", finishHeight);
    }


}
