/*
 * Abstract data-binding type for the fragment_scene_twelve layout, exposing its bg12 ImageView and
 * root LinearLayout as final fields. The inflate overloads with and without a parent fall back to
 * the default DataBindingComponent and delegate to DataBindingUtil.inflate. The bind overloads
 * cast the binding DataBindingUtil creates for an already inflated view. RecordingsBase supplies
 * the concrete implementation that fills both fields.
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

public abstract class Summary extends ViewDataBinding {
    public final ImageView bg12;
    public final LinearLayout root;

    /**
     * root_ is the view passed to ViewDataBinding, while root is the mapped LinearLayout; the
     * subclass passes the same tree for both.
     */
    protected Summary(DataBindingComponent bindingComponent, View root_, int localFieldCount, ImageView bg12, LinearLayout root) {
        super(bindingComponent, root_, localFieldCount);
        this.bg12 = bg12;
        this.root = root;
    }

    public static Summary inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static Summary inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // When attachToRoot is true, the inflated layout is added to the given parent.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_scene_twelve, root, attachToRoot, bindingComponent);
    }

    public static Summary inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static Summary inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, so the caller must add the returned root
        // itself.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_scene_twelve, null, false, bindingComponent);
    }

    public static Summary bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static Summary bind(View view, DataBindingComponent bindingComponent) {
        // The cast relies on the view having been inflated from fragment_scene_twelve.
        return (Summary) bind(bindingComponent, view, R.layout.fragment_scene_twelve);
    }
}
