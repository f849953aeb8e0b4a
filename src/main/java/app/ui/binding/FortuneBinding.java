/*
 * Exposes typed references to a fortune item's background, Lottie icon, icon image, money and time
 * texts, button and red-point image, and binds no variables. This class declares no root field of
 * its own. The ConstraintLayout root goes to the base constructor as slot 0, and the mRootLayout
 * used after that call is the inherited field.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.sgt.apk.R;

public class FortuneBinding extends FortuneBindingBase {
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bg, 1);
        sViewsWithIds.put(R.id.fortuneIcon, 2);
        sViewsWithIds.put(R.id.fortuneIconImg, 3);
        sViewsWithIds.put(R.id.money, 4);
        sViewsWithIds.put(R.id.time, 5);
        sViewsWithIds.put(R.id.btn, 6);
        sViewsWithIds.put(R.id.red_point, 7);
    }

    private long mDirtyFlags = -1L;

    public FortuneBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }

    private FortuneBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3 (fortuneIconImg) is passed as a plain View, while slot 6 (btn) and slot 7
        // (red_point) are cast to ImageView. The layout must therefore supply ImageViews for both,
        // or construction throws ClassCastException.
        super(bindingComponent, root, 0, (View) bindings[1], (ImageView) bindings[6], (LottieAnimationView) bindings[2], (View) bindings[3], (TextView) bindings[4], (ConstraintLayout) bindings[0], (ImageView) bindings[7], (TextView) bindings[5]);
        mRootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        // requestRebind queues a later executeBindings pass rather than binding now, so
        // hasPendingBindings stays true until that pass runs.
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
