/*
 * Gives typed access to a limited-time gift popup. It holds the dialog and popup backgrounds, the
 * cancel image, countdown and purchase-count texts, and the gift image and frame. It also holds
 * three item columns, each with a group, image, spacer and info image, plus the plus-sign images,
 * a guideline and the buy button. Nothing is bound to variables. The 29-slot array from
 * mapBindings is cast into the base constructor, the inherited root field loses its tag, and the
 * binding registers on the root and asks for one rebind that only clears the dirty mask.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sgt.apk.R;

import sgt.o8app.ui.common.LabelAtlasText;

public class LimitGiftPopupBinding extends LimitGiftPopupBindingBase {
    private static final SparseIntArray sViewsWithIds;
    static {
        // The item columns take matching runs of four slots: mid at 13 to 16, left at 17 to 20 and
        // right at 21 to 24. Each run is ordered group, item image, space, info image.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.vDialogBg, 1);
        sViewsWithIds.put(R.id.ivDialogCancel, 2);
        sViewsWithIds.put(R.id.limit_time_bg, 3);
        sViewsWithIds.put(R.id.limit_time_textview, 4);
        sViewsWithIds.put(R.id.ivGiftImage, 5);
        sViewsWithIds.put(R.id.ivGiftImageFrame, 6);
        sViewsWithIds.put(R.id.tvLimitBuyAmount, 7);
        sViewsWithIds.put(R.id.ivLimitGiftContainer, 8);
        sViewsWithIds.put(R.id.bg_limit_time_laubi, 9);
        sViewsWithIds.put(R.id.laubi_textview, 10);
        sViewsWithIds.put(R.id.ivGiftName, 11);
        sViewsWithIds.put(R.id.guideLineV50, 12);
        sViewsWithIds.put(R.id.mid_group, 13);
        sViewsWithIds.put(R.id.ivLimitGiftItemMid, 14);
        sViewsWithIds.put(R.id.spaceMid, 15);
        sViewsWithIds.put(R.id.mid_item_info, 16);
        sViewsWithIds.put(R.id.left_group, 17);
        sViewsWithIds.put(R.id.ivLimitGiftItemLeft, 18);
        sViewsWithIds.put(R.id.spaceLeft, 19);
        sViewsWithIds.put(R.id.left_item_info, 20);
        sViewsWithIds.put(R.id.right_group, 21);
        sViewsWithIds.put(R.id.ivLimitGiftItemRight, 22);
        sViewsWithIds.put(R.id.spaceRight, 23);
        sViewsWithIds.put(R.id.right_item_info, 24);
        sViewsWithIds.put(R.id.left_plus, 25);
        sViewsWithIds.put(R.id.right_plus, 26);
        sViewsWithIds.put(R.id.tvBuyButton, 27);
        sViewsWithIds.put(R.id.vPopupWindowBg, 28);
    }

    private long mDirtyFlags = -1L;

    public LimitGiftPopupBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 29, null, sViewsWithIds));
    }

    private LimitGiftPopupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not slot order. For example, the first is
        // slot 9 (bg_limit_time_laubi), and the root from slot 0 sits twelfth, between slot 10 and
        // slot 17. Renumbering the ids above without updating these indices hands views to the
        // wrong parameters or throws ClassCastException.
        super(bindingComponent, root, 0, (ImageView) bindings[9], (Guideline) bindings[12], (ImageView) bindings[2], (ImageView) bindings[5], (ImageView) bindings[6], (ImageView) bindings[11], (ImageView) bindings[8], (ImageView) bindings[18], (ImageView) bindings[14], (ImageView) bindings[22], (LabelAtlasText) bindings[10], (ConstraintLayout) bindings[0], (Group) bindings[17], (ImageView) bindings[20], (ImageView) bindings[25], (ImageView) bindings[3], (TextView) bindings[4], (Group) bindings[13], (ImageView) bindings[16], (Group) bindings[21], (ImageView) bindings[24], (ImageView) bindings[26], (Space) bindings[19], (Space) bindings[15], (Space) bindings[23], (TextView) bindings[27], (TextView) bindings[7], (View) bindings[1], (View) bindings[28]);
        mRootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 1 is the only dirty bit used here; any nonzero value makes hasPendingBindings return
            // true.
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
