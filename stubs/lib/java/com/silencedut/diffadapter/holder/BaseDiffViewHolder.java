// Stand-in for the view holder base of SilenceDut's DiffAdapter (not served by any registry).
package com.silencedut.diffadapter.holder;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Set;

import adapter.BaseDiffAdapter;
import adapter.DiffItem;

public abstract class BaseDiffViewHolder<T extends DiffItem<?>> extends RecyclerView.ViewHolder {

    public BaseDiffViewHolder(View itemView, BaseDiffAdapter adapter) {
        super(itemView);
    }

    /** The layout this holder shows, the view type it is registered under. */
    public abstract int getItemViewId();

    public abstract void updateItem(@NonNull T data, int position);

    /** Rebinds the parts that payload names; by default the whole item. */
    public void updatePartWithPayload(T data, @NonNull Set<String> payload, int position) {
        updateItem(data, position);
    }

    public Context getContext() {
        return itemView.getContext();
    }
}
