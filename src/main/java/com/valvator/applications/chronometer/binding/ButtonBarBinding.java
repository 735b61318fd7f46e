/*
 * Gives typed access to the eleven views of the fragment_scene_five layout: six ImageButtons, the
 * bg5 image, three LinearLayout groups and the RelativeLayout at the top. Its static factories
 * either inflate that layout or wrap a view already inflated from it, and each overload without a
 * DataBindingComponent forwards to its twin with DataBindingUtil.getDefaultComponent(). A concrete
 * subclass supplies every view to the protected constructor.
 */
package com.valvator.applications.chronometer.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.valvator.applications.chronometer.R;

public abstract class ButtonBarBinding extends ViewDataBinding {

    public final ImageButton bAl;

    public final ImageButton bFc;

    public final ImageButton bHe;

    public final ImageButton bMo;

    public final ImageButton bMov;

    public final ImageButton bSf;

    public final ImageView bg5;

    public final LinearLayout layoutA1;

    public final LinearLayout layoutA2;

    public final LinearLayout layoutA3;

    /**
     * Top view of the layout, held with its RelativeLayout type.
     */
    public final RelativeLayout root;

    /**
     * View parameters are sorted by field name, not by their place in the layout, and are matched
     * only by position; six share the ImageButton type, so passing two of them in swapped order
     * still compiles but binds the wrong buttons.
     */
    protected ButtonBarBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageButton bAl, ImageButton bFc, ImageButton bHe, ImageButton bMo, ImageButton bMov, ImageButton bSf, ImageView bg5, LinearLayout layoutA1, LinearLayout layoutA2, LinearLayout layoutA3, RelativeLayout root) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bAl = bAl;
        this.bFc = bFc;
        this.bHe = bHe;
        this.bMo = bMo;
        this.bMov = bMov;
        this.bSf = bSf;
        this.bg5 = bg5;
        this.layoutA1 = layoutA1;
        this.layoutA2 = layoutA2;
        this.layoutA3 = layoutA3;
        this.root = root;
    }

    public static ButtonBarBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ButtonBarBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // With attachToRoot true the view is added to root; with false, root only supplies layout
        // parameters and the caller adds the view.
        return (ButtonBarBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_scene_five, root, attachToRoot, bindingComponent);
    }

    public static ButtonBarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ButtonBarBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Passes no parent and false, so the view comes back detached and without parent layout
        // parameters.
        return (ButtonBarBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_scene_five, null, false, bindingComponent);
    }

    public static ButtonBarBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ButtonBarBinding bind(View view, DataBindingComponent bindingComponent) {
        // The cast holds only when the view was inflated from fragment_scene_five.
        return (ButtonBarBinding) bind(bindingComponent, view, R.layout.fragment_scene_five);
    }
}
