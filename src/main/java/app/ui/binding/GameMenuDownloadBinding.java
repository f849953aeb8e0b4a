/*
 * Maps the download layout's root and its three views with ids into fixed slots, casts them into
 * final fields and then tracks a single dirty flag, since the layout binds no variables. The
 * public constructor must run mapBindings before the private one reads the slots; invalidateAll
 * sets the flag and executeBindings only clears it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sgt.apk.R;

import sgt.o8app.ui.common.LabelAtlasText;

/** Binding of layout_game_menu_download: a game's download progress bar and its atlas number. */
public class GameMenuDownloadBinding extends ViewDataBinding {
    /** Slot 0 is the root; the three ids take slots 1 to 3. */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.downloadLayout, 1);
        sViewsWithIds.put(R.id.progressBar, 2);
        sViewsWithIds.put(R.id.numberView, 3);
    }

    @NonNull
    public final ConstraintLayout downloadLayout;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final LabelAtlasText numberView;

    private long mDirtyFlags = -1L;

    public GameMenuDownloadBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 4 is the root plus the three ids of sViewsWithIds; the private constructor
        // then reads slots 0 to 3.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private GameMenuDownloadBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means the binding observes nothing, which fits onFieldChange always
        // returning false.
        super(bindingComponent, root, 0);
        this.downloadLayout = (ConstraintLayout) bindings[1];
        this.progressBar = (ProgressBar) bindings[2];
        this.numberView = (LabelAtlasText) bindings[3];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        // Sets the flag to 1 and schedules a rebind, so hasPendingBindings stays true until
        // executeBindings runs and clears it.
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
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
