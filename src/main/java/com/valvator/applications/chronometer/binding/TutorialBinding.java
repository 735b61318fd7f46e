/*
 * Gives typed access to the 21 views of the intro layout: three ViewPagers, two
 * CirclePageIndicators, three ImageViews, nine Buttons and four RelativeLayouts, one of them the
 * root. Static factories either inflate intro or wrap a view already inflated from it. Overloads
 * without a DataBindingComponent pass DataBindingUtil.getDefaultComponent() to their twins. A
 * concrete subclass finds every view once and hands it to the protected constructor, after which
 * the fields never change.
 */
package com.valvator.applications.chronometer.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvator.applications.chronometer.R;
import com.viewpagerindicator.CirclePageIndicator;

public abstract class TutorialBinding extends ViewDataBinding {

    public final Button demoalpinerx;

    public final Button demofc;

    public final Button demohybrid;

    public final Button demommt;

    public final CirclePageIndicator indicator;

    public final CirclePageIndicator indicatorAlpinerx;

    public final RelativeLayout layoutalpinerx;

    public final RelativeLayout layouthybrid;

    public final ImageView logoalpina;

    public final ImageView logofc;

    public final ImageView logommt;

    /**
     * Top view of the layout, held with its RelativeLayout type.
     */
    public final RelativeLayout root;

    public final Button startalpinerx;

    public final Button startbuckle;

    public final Button startfc;

    public final Button starthybrid;

    public final Button startmmt;

    public final ViewPager textPager;

    public final ViewPager textPagerAlpinerx;

    public final RelativeLayout touchInterceptorLayout;

    public final ViewPager tutorialPager;

    /**
     * After the three base arguments come 21 views sorted by field name and matched only by
     * position; nine are Buttons and four are RelativeLayouts, so two of the same type passed in
     * swapped order still compile but bind the wrong views.
     */
    protected TutorialBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, Button demoalpinerx, Button demofc, Button demohybrid, Button demommt, CirclePageIndicator indicator, CirclePageIndicator indicatorAlpinerx, RelativeLayout layoutalpinerx, RelativeLayout layouthybrid, ImageView logoalpina, ImageView logofc, ImageView logommt, RelativeLayout root, Button startalpinerx, Button startbuckle, Button startfc, Button starthybrid, Button startmmt, ViewPager textPager, ViewPager textPagerAlpinerx, RelativeLayout touchInterceptorLayout, ViewPager tutorialPager) {
        // _localFieldCount is the number of observable fields the binding tracks; the subclass
        // passes 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.demoalpinerx = demoalpinerx;
        this.demofc = demofc;
        this.demohybrid = demohybrid;
        this.demommt = demommt;
        this.indicator = indicator;
        this.indicatorAlpinerx = indicatorAlpinerx;
        this.layoutalpinerx = layoutalpinerx;
        this.layouthybrid = layouthybrid;
        this.logoalpina = logoalpina;
        this.logofc = logofc;
        this.logommt = logommt;
        this.root = root;
        this.startalpinerx = startalpinerx;
        this.startbuckle = startbuckle;
        this.startfc = startfc;
        this.starthybrid = starthybrid;
        this.startmmt = startmmt;
        this.textPager = textPager;
        this.textPagerAlpinerx = textPagerAlpinerx;
        this.touchInterceptorLayout = touchInterceptorLayout;
        this.tutorialPager = tutorialPager;
    }

    public static TutorialBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static TutorialBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // With attachToRoot true the view is added to root; with false, root only supplies layout
        // parameters and the caller must add the view.
        return (TutorialBinding) DataBindingUtil.inflate(inflater, R.layout.intro, root, attachToRoot, bindingComponent);
    }

    public static TutorialBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static TutorialBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Passes no parent and false, so the view comes back detached and without parent layout
        // parameters.
        return (TutorialBinding) DataBindingUtil.inflate(inflater, R.layout.intro, null, false, bindingComponent);
    }

    public static TutorialBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static TutorialBinding bind(View view, DataBindingComponent bindingComponent) {
        // The cast holds only when the view was inflated from intro.
        return (TutorialBinding) bind(bindingComponent, view, R.layout.intro);
    }
}
