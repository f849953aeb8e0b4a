/*
 * Binds a list of FloatItems to picture items in a RecyclerView. Each item view is inflated and
 * scaled once by the given scale. Each bind clears the image and then loads the item's URL at the
 * image view's layout size. setItems only replaces the list, so the caller must notify the adapter
 * afterwards. A click passes the item's view, not its position, to the listener.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sgt.apk.R;

import java.util.List;

import data.OpActivityData;
import sgt.o8app.main.ImageLoader;

/** OpActivityBar's list: one picture per activity; an item without a picture (the blank tail) shows none. */
public class OpActivityAdapter extends RecyclerView.Adapter<OpActivityAdapter.ItemHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    private final Context context;
    private final double scale;
    private List<OpActivityData.FloatItem> items;
    private OnItemClickListener clickListener;

    public OpActivityAdapter(Context context, List<OpActivityData.FloatItem> items, double scale) {
        this.context = context;
        this.items = items;
        this.scale = scale;
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setItems(List<OpActivityData.FloatItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.op_activity_bar_item, parent, false);
        ViewScaler.scaleViewHierarchy(view, scale);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        OpActivityData.FloatItem item = items.get(position);
        // A recycled holder may still show an earlier item's picture, so the image is cleared
        // first; an empty URL then leaves it blank.
        holder.image.setImageDrawable(null);
        if (!item.imageUrl.isEmpty()) {
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            // The picture is requested at the width and height from the image view's layout
            // parameters.
            ImageLoader.loadImage(item.imageUrl, holder.image, params.width, params.height, 0, 0);
        }
        // The listener is read at click time, so a listener set after binding still applies.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.opActivityBar_iv_item);
        }
    }
}
