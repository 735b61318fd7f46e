/*
 * Gives typed access to the views of the fragment_scene_eleven layout, the bg11 ImageView and the
 * LinearLayout at its top, plus static factories that either inflate that layout or wrap a view
 * already inflated from it. Each overload lacking a DataBindingComponent forwards to its twin with
 * DataBindingUtil.getDefaultComponent(). A concrete subclass fills the final fields from the views
 * it finds.
 */
package com.valvator.applications.chronometer.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.valvator.applications.chronometer.R;

public abstract class BgLinearElevenBinding extends ViewDataBinding {

    public final ImageView bg11;

    /**
     * Top view of the layout, kept with its LinearLayout type.
     */
    public final LinearLayout root;

    protected BgLinearElevenBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView bg11, LinearLayout root) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bg11 = bg11;
        this.root = root;
    }

    public static BgLinearElevenBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static BgLinearElevenBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // With attachToRoot true the view is added to root; with false, root only supplies layout
        // parameters and adding the view is left to the caller.
        return (BgLinearElevenBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_scene_eleven, root, attachToRoot, bindingComponent);
    }

    public static BgLinearElevenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static BgLinearElevenBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Passes no parent and false, so the view comes back detached and without parent layout
        // parameters.
        return (BgLinearElevenBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_scene_eleven, null, false, bindingComponent);
    }

    public static BgLinearElevenBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static BgLinearElevenBinding bind(View view, DataBindingComponent bindingComponent) {
        // The cast holds only when the view was inflated from fragment_scene_eleven.
        return (BgLinearElevenBinding) bind(bindingComponent, view, R.layout.fragment_scene_eleven);
    }
}
