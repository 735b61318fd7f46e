/*
 * Gives typed access to the views of the fragment_scene layout, an ImageView and the LinearLayout
 * at its top, plus static factories that either inflate that layout or wrap a view already
 * inflated from it. Each factory without a DataBindingComponent argument forwards to its twin with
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

public abstract class BgLinearBinding extends ViewDataBinding {

    public final ImageView bg;

    /**
     * Top view of the layout, kept with its LinearLayout type.
     */
    public final LinearLayout root;

    protected BgLinearBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView bg, LinearLayout root) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bg = bg;
        this.root = root;
    }

    public static BgLinearBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static BgLinearBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // With attachToRoot true the new view is added to root; with false, root only supplies
        // layout parameters and the caller must add the view itself.
        return (BgLinearBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_scene, root, attachToRoot, bindingComponent);
    }

    public static BgLinearBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static BgLinearBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // No parent and false, so the view comes back detached and without parent layout
        // parameters.
        return (BgLinearBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_scene, null, false, bindingComponent);
    }

    public static BgLinearBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static BgLinearBinding bind(View view, DataBindingComponent bindingComponent) {
        // The cast holds only when the view was inflated from fragment_scene.
        return (BgLinearBinding) bind(bindingComponent, view, R.layout.fragment_scene);
    }
}
