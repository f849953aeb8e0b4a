/*
 * Wraps a game activity icon and its dot indicator, inside a ConstraintLayout root, as typed
 * references and binds no variables. The three-slot array from mapBindings goes into the base
 * constructor with the root first, then the icon, then the dot. The inherited root field is then
 * cleared of its tag, and the binding is marked dirty for one rebind pass.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sgt.apk.R;

public class GameActivityOpBinding extends GameActivityOpBindingBase {
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.game_activity_op_icon, 1);
        sViewsWithIds.put(R.id.game_activity_op_icon_dot, 2);
    }

    private long mDirtyFlags = -1L;

    public GameActivityOpBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: the root at 0, game_activity_op_icon at 1 and its dot at 2.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private GameActivityOpBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ConstraintLayout) bindings[0], (ImageView) bindings[1], (ImageView) bindings[2]);
        mRootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable variables exist here, so no field change ever triggers a rebind.
        return false;
    }
}
