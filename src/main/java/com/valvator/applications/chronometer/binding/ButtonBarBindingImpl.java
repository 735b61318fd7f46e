/*
 * Binds fragment_scene_five by walking the inflated tree once into an eleven-slot array and
 * handing each slot, cast to its view type, to the matching field. Construction maps the views,
 * retags the root and marks the binding dirty; the flag word is read by hasPendingBindings and
 * zeroed by executeBindings.
 */
package com.valvator.applications.chronometer.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.valvator.applications.chronometer.R;

public class ButtonBarBindingImpl extends ButtonBarBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives each id its slot in the bindings array, 1 through 10, with slot 0 left for the root;
     * the constructor reads slots by these same numbers, so changing one means changing the
     * matching cast.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * -1 sets all 64 bits, so the binding is pending from creation until executeBindings zeroes
     * it.
     */
    private long mDirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.bg5, 1);
        sViewsWithIds.put(R.id.layout_a1, 2);
        sViewsWithIds.put(R.id.b_mov, 3);
        sViewsWithIds.put(R.id.b_he, 4);
        sViewsWithIds.put(R.id.layout_a2, 5);
        sViewsWithIds.put(R.id.b_fc, 6);
        sViewsWithIds.put(R.id.b_sf, 7);
        sViewsWithIds.put(R.id.layout_a3, 8);
        sViewsWithIds.put(R.id.b_al, 9);
        sViewsWithIds.put(R.id.b_mo, 10);
    }

    public ButtonBarBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 11 slots: the root plus the ten ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private ButtonBarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's field order, not slot order: bAl comes first
        // from slot 9 because R.id.b_al was put at 9, bMov reads slot 3, and the root comes last
        // from slot 0.
        super(bindingComponent, root, 0, (ImageButton) bindings[9], (ImageButton) bindings[6], (ImageButton) bindings[4], (ImageButton) bindings[10], (ImageButton) bindings[3], (ImageButton) bindings[7], (ImageView) bindings[1], (LinearLayout) bindings[2], (LinearLayout) bindings[5], (LinearLayout) bindings[8], (RelativeLayout) bindings[0]);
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
            // Zeroing the flags under the lock is what turns hasPendingBindings false until the
            // next invalidateAll.
            mDirtyFlags = 0;
        }
    }

    /**
     * Always false, matching the 0 observable fields given to the super constructor.
     */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
