/*
 * Holds typed references to a confirm dialog's title, message, button group and three image
 * buttons, and binds no variables. The public constructor maps the inflated tree into a seven-slot
 * array. The private constructor casts each slot into the base constructor, and invalidateAll then
 * marks the binding dirty. executeBindings only clears the dirty mask, so hasPendingBindings is
 * true only from an invalidation until the next rebind pass.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sgt.apk.R;

public class ConfirmDialogBinding extends ConfirmDialogBindingBase {
    /**
     * Maps each view id to its slot in the bindings array. Slot 0 is reserved for the root, so
     * these six ids plus the root make the seven slots requested below.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tvDialogTitle, 1);
        sViewsWithIds.put(R.id.tvDialogMessage, 2);
        sViewsWithIds.put(R.id.group_btn, 3);
        sViewsWithIds.put(R.id.btnDialogSingle, 4);
        sViewsWithIds.put(R.id.btnDialogLeft, 5);
        sViewsWithIds.put(R.id.btnDialogRight, 6);
    }

    private long mDirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout mRootLayout;

    public ConfirmDialogBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private ConfirmDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots go in the base constructor's parameter order, not slot order. For example,
        // btnDialogLeft (slot 5) is passed first and btnDialogSingle (slot 4) third.
        super(bindingComponent, root, 0, (ImageButton) bindings[5], (ImageButton) bindings[6], (ImageButton) bindings[4], (Group) bindings[3], (TextView) bindings[2], (TextView) bindings[1]);
        mRootLayout = (ConstraintLayout) bindings[0];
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
        return false;
    }
}
