/*
 * Finds the rank row's three views once and keeps them in fields. mapBindings fills a four-slot
 * array from the id table, with slot 0 for the root, and the private constructor casts each slot.
 * The binding has no variables, so its update methods do nothing.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sgt.apk.R;

/** Views of item_fish_lobby_rank (one row of the fish lobby's ranking): medal, player, score. */
public class FishLobbyRankBinding extends ViewDataBinding {
    /**
     * The ids map to slots 1 to 3, matching the indexes read in the private constructor.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ivRank, 1);
        sViewsWithIds.put(R.id.tvPlayerName, 2);
        sViewsWithIds.put(R.id.tvScore, 3);
    }

    @NonNull
    public final ImageView ivRank;
    @NonNull
    public final TextView tvPlayerName;
    @NonNull
    public final TextView tvScore;

    public FishLobbyRankBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 slots: the root plus the three views with ids.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private FishLobbyRankBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ivRank = (ImageView) bindings[1];
        tvPlayerName = (TextView) bindings[2];
        tvScore = (TextView) bindings[3];
        ((View) bindings[0]).setTag(null);
        // Tags the root with this binding so the binding can be found again from the view.
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Nothing is bound to data, so nothing is ever pending.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
