/*
 * Binds fragment_scene_eleven by walking the inflated tree once to find the root and the bg11
 * image, then keeps a dirty-flag word that hasPendingBindings reads. Construction maps the views,
 * retags the root and marks the binding dirty; executeBindings later zeroes the flags.
 */
package com.valvator.applications.chronometer.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.valvator.applications.chronometer.R;

public class BgLinearElevenBindingImpl extends BgLinearElevenBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View id to slot in the bindings array: bg11 goes to slot 1, and slot 0 holds the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * -1 sets all 64 bits, so the binding counts as pending from creation until executeBindings
     * zeroes it.
     */
    private long mDirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.bg11, 1);
    }

    public BgLinearElevenBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Two slots: the root and bg11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private BgLinearElevenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageView) bindings[1], (LinearLayout) bindings[0]);
        // Clears the root's tag once mapping is done; setRootTag then links the root back to this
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

    /**
     * Zeroing the flags under the lock is what turns hasPendingBindings false until the next
     * invalidateAll.
     */
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    /**
     * Always false, matching the 0 observable fields handed to the super constructor.
     */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
