/*
 * Holds the activity bar's one list view, which OpActivityBarBindingImpl passes in after it maps
 * the layout; this base only stores it and adds no binding logic.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** Views of op_activity_bar_layout (OpActivityBar): the activity list. */
public abstract class OpActivityBarBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView recyclerView;

    protected OpActivityBarBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView recyclerView) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
    }
}
