// Stand-in for androidx.databinding.ViewDataBinding (data-binding runtime, not served by any
// registry): the base of the app's bindings in app.ui.binding. It finds the layout's views by id
// (mapBindings), keeps the root, and runs a binding's pending executeBindings on the root's next
// main-loop turn after requestRebind.
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private final View mRoot;
    private boolean mRebindPosted;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Runs executeBindings now if anything is pending. */
    public void executePendingBindings() {
        mRebindPosted = false;
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected void requestRebind() {
        synchronized (this) {
            if (mRebindPosted) {
                return;
            }
            mRebindPosted = true;
        }
        mRoot.post(this::executePendingBindings);
    }

    /** Marks the root as this binding's view. */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /**
     * Slot 0 holds the root; every view below it whose id viewsWithIds maps gets that slot.
     * includes (included layouts) is null for every binding of this app.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          Object includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        if (root instanceof ViewGroup) {
            mapChildren((ViewGroup) root, bindings, viewsWithIds);
        }
        return bindings;
    }

    private static void mapChildren(ViewGroup parent, Object[] bindings, SparseIntArray viewsWithIds) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int slot = viewsWithIds == null ? -1 : viewsWithIds.get(child.getId(), -1);
            if (slot > 0 && slot < bindings.length && bindings[slot] == null) {
                bindings[slot] = child;
            }
            if (child instanceof ViewGroup) {
                mapChildren((ViewGroup) child, bindings, viewsWithIds);
            }
        }
    }
}
