/*
 * Shows a list of campaign entries as RecyclerView rows, each with a main image and an optional
 * tag image drawn over it. Rows are inflated from a fixed layout and scaled once, at creation, by
 * the factor given to the constructor. The click listener is attached only to rows created after
 * setClickListener is called. setItems only swaps the list reference, so the caller triggers the
 * refresh itself.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sgt.apk.R;

import model.CampaignData;

import sgt.o8app.main.ImageLoader;

import java.util.List;

public class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.CampaignViewHolder> {
    private Context context;
    private List<CampaignData.Item> items;
    /**
     * Factor handed to ViewScaler for every row this adapter inflates.
     */
    private double scale;

    private CampaignClickListener clickListener;

    public CampaignAdapter(Context context, List<CampaignData.Item> items, double scale) {
        super();
        this.context = context;
        this.items = items;
        this.scale = scale;
    }

    @Override
    public void onBindViewHolder(@NonNull CampaignViewHolder holder, int position) {
            // Both views start hidden because holders are recycled; without this a row whose item
            // has an empty tagImageUrl would keep the tag of the item it showed before.
            holder.iconView.setVisibility(View.INVISIBLE);
            holder.tagView.setVisibility(View.INVISIBLE);

            // Glide is given the application context, so the request follows the application's
            // lifecycle rather than a single screen's.
            Glide.with(context.getApplicationContext()).load(items.get(position).imageUrl).into(holder.iconView);
            holder.iconView.setVisibility(View.VISIBLE);
            if (!items.get(position).tagImageUrl.isEmpty()) {
                // Dimension resources come back in pixels as floats; the cast truncates them.
                int w = (int) context.getResources().getDimension(R.dimen.op_bar_tag_w);
                int h = (int) context.getResources().getDimension(R.dimen.op_bar_tag_h);
                ImageLoader.loadImage(items.get(position).tagImageUrl, holder.tagView, w, h,
                        0, 1);

                holder.tagView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Defers to the superclass default, so every row has the same view type and any holder can be
     * reused for any position.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public CampaignViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with no parent, so the layout's root attributes are not turned into
        // LayoutParams for this list.
        View itemView = LayoutInflater.from(context).inflate(R.layout.op_campaign_swipe_layout, null);
        CampaignViewHolder holder = new CampaignViewHolder(itemView);
        // The check happens once per row, at creation; the click handler then reads the field each
        // time it fires.
        if (clickListener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(v);
                }
            });
        }
        // Scaling runs here rather than in onBindViewHolder, so a recycled row is never scaled a
        // second time.
        ViewScaler.scaleViewHierarchy(itemView, scale);
        return holder;
    }

    public void setItems(List<CampaignData.Item> items) {
        this.items = items;
    }

    public void setClickListener(CampaignClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The row count is read straight from the current list, so items must not be null.
        return items.size();
    }

    class CampaignViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private ImageView tagView;

        CampaignViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.newGameMenu_btn_pic_icon);
            tagView = itemView.findViewById(R.id.newGameMenu_iv_tag);
        }
    }

    public interface CampaignClickListener {
        void onItemClick(View view);
    }
}
