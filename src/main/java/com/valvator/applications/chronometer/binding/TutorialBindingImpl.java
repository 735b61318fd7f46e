/*
 * Binds the intro layout by walking the inflated tree once into a 21-slot array, then casting each
 * slot to its view type and passing it to the matching field in the base constructor. Construction
 * maps the views, retags the root and marks the binding dirty. The flag word is read by
 * hasPendingBindings and zeroed by executeBindings under the same lock.
 */
package com.valvator.applications.chronometer.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvator.applications.chronometer.R;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialBindingImpl extends TutorialBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives each id its slot in the bindings array, 1 through 20, with slot 0 left for the root;
     * the constructor reads slots by these numbers, so a change here needs the matching cast
     * changed too.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * -1 sets all 64 bits, so the binding is pending from creation until executeBindings zeroes
     * it.
     */
    private long mDirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.tutorial_pager, 1);
        sViewsWithIds.put(R.id.layouthybrid, 2);
        sViewsWithIds.put(R.id.text_pager, 3);
        sViewsWithIds.put(R.id.indicator, 4);
        sViewsWithIds.put(R.id.layoutalpinerx, 5);
        sViewsWithIds.put(R.id.text_pager_alpinerx, 6);
        sViewsWithIds.put(R.id.indicator_alpinerx, 7);
        sViewsWithIds.put(R.id.touch_interceptor_layout, 8);
        sViewsWithIds.put(R.id.logommt, 9);
        sViewsWithIds.put(R.id.logofc, 10);
        sViewsWithIds.put(R.id.logoalpina, 11);
        sViewsWithIds.put(R.id.startbuckle, 12);
        sViewsWithIds.put(R.id.startmmt, 13);
        sViewsWithIds.put(R.id.demommt, 14);
        sViewsWithIds.put(R.id.starthybrid, 15);
        sViewsWithIds.put(R.id.demohybrid, 16);
        sViewsWithIds.put(R.id.startalpinerx, 17);
        sViewsWithIds.put(R.id.demoalpinerx, 18);
        sViewsWithIds.put(R.id.startfc, 19);
        sViewsWithIds.put(R.id.demofc, 20);
    }

    public TutorialBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 21 slots: the root plus the twenty ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }

    private TutorialBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's field order, not slot order: demoalpinerx comes
        // first from slot 18 because R.id.demoalpinerx was put at 18, the root is twelfth from
        // slot 0, and tutorialPager is last from slot 1.
        super(bindingComponent, root, 0, (Button) bindings[18], (Button) bindings[20], (Button) bindings[16], (Button) bindings[14], (CirclePageIndicator) bindings[4], (CirclePageIndicator) bindings[7], (RelativeLayout) bindings[5], (RelativeLayout) bindings[2], (ImageView) bindings[11], (ImageView) bindings[10], (ImageView) bindings[9], (RelativeLayout) bindings[0], (Button) bindings[17], (Button) bindings[12], (Button) bindings[19], (Button) bindings[15], (Button) bindings[13], (ViewPager) bindings[3], (ViewPager) bindings[6], (RelativeLayout) bindings[8], (ViewPager) bindings[1]);
        // Clears the root's tag after mapping; setRootTag then links the root back to this
        // binding.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Zeroing the flags under the lock is what makes hasPendingBindings false until
            // invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }

    /**
     * Always false, in line with the 0 observable fields given to the super constructor.
     */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
