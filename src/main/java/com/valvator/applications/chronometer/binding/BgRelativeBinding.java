/*
 * Gives typed access to the views of the fragment_scene_two layout, the bg2 ImageView and the
 * RelativeLayout at its top, plus static factories that either inflate that layout or wrap a view
 * already inflated from it. Every overload without a DataBindingComponent forwards to its twin
 * with DataBindingUtil.getDefaultComponent(). A concrete subclass fills the final fields from the
 * views it finds.
 */
package com.valvator.applications.chronometer.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.valvator.applications.chronometer.R;

public abstract class BgRelativeBinding extends ViewDataBinding {

    public final ImageView bg2;

    /**
     * Top view of the layout, held with its RelativeLayout type.
     */
    public final RelativeLayout root;

    protected BgRelativeBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView bg2, RelativeLayout root) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bg2 = bg2;
        this.root = root;
    }

    public static BgRelativeBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static BgRelativeBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // With attachToRoot true the view is added to root; with false, root only supplies layout
        // parameters and the caller adds the view.
        return (BgRelativeBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_scene_two, root, attachToRoot, bindingComponent);
    }

    public static BgRelativeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static BgRelativeBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Passes no parent and false, so the view comes back detached and without parent layout
        // parameters.
        return (BgRelativeBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_scene_two, null, false, bindingComponent);
    }

    public static BgRelativeBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static BgRelativeBinding bind(View view, DataBindingComponent bindingComponent) {
        // The cast holds only when the view was inflated from fragment_scene_two.
        return (BgRelativeBinding) bind(bindingComponent, view, R.layout.fragment_scene_two);
    }
}
