/*
 * Gives typed access to the nineteen id-mapped views of a fish lobby game tile: Lottie icons,
 * player and gaming groups, status and download images, atlas-text labels and plain frame views.
 * No variables are bound. Construction maps the tree into twenty slots, casts each into the base
 * constructor, clears the root's tag, attaches the binding to the root and requests an initial
 * rebind. Because executeBindings only zeroes the dirty mask, a rebind changes no view; it only
 * ends the pending state that hasPendingBindings reports.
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.sgt.apk.R;

import sgt.o8app.customUI.GameMenuDownloadView;
import sgt.o8app.ui.common.LabelAtlasText;

public class FishLobbyGameBinding extends FishLobbyGameBindingBase {
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.lottieFishGameIcon, 1);
        sViewsWithIds.put(R.id.lottieRankEvent, 2);
        sViewsWithIds.put(R.id.groupFishGamePlayer, 3);
        sViewsWithIds.put(R.id.vFishGamePlayerBg, 4);
        sViewsWithIds.put(R.id.tvFishGamePlayer, 5);
        sViewsWithIds.put(R.id.ivFishGameCollectUp, 6);
        sViewsWithIds.put(R.id.ivFishGameMask, 7);
        sViewsWithIds.put(R.id.gameMenuItem_download, 8);
        sViewsWithIds.put(R.id.ivFishGameStatus, 9);
        sViewsWithIds.put(R.id.ivFishGameDownloadIcon, 10);
        sViewsWithIds.put(R.id.vGameMaintain, 11);
        sViewsWithIds.put(R.id.groupGaming, 12);
        sViewsWithIds.put(R.id.vFishLobbyGameFrame, 13);
        sViewsWithIds.put(R.id.spaceGameFrame, 14);
        sViewsWithIds.put(R.id.vGamingIcon, 15);
        sViewsWithIds.put(R.id.tvGameArea, 16);
        sViewsWithIds.put(R.id.tvGameCountDown, 17);
        sViewsWithIds.put(R.id.vFishLobbyBonusIcon, 18);
        sViewsWithIds.put(R.id.jpFishLobbyBonus, 19);
    }

    private long mDirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout mRootLayout;

    public FishLobbyGameBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20, null, sViewsWithIds));
    }

    private FishLobbyGameBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base constructor's parameter order, so slot 8 (the download menu view)
        // comes first and slot 15 (the gaming icon) comes last. Slot 17 is cast to LabelAtlasText,
        // so the layout's tvGameCountDown must be one or construction throws ClassCastException.
        super(bindingComponent, root, 0, (GameMenuDownloadView) bindings[8], (Group) bindings[3], (Group) bindings[12], (ImageView) bindings[6], (ImageView) bindings[10], (ImageView) bindings[7], (ImageView) bindings[9], (LabelAtlasText) bindings[19], (LottieAnimationView) bindings[1], (LottieAnimationView) bindings[2], (Space) bindings[14], (TextView) bindings[5], (TextView) bindings[16], (LabelAtlasText) bindings[17], (View) bindings[4], (View) bindings[18], (View) bindings[13], (View) bindings[11], (View) bindings[15]);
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
