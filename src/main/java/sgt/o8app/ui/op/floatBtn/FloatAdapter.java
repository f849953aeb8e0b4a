/*
 * RecyclerView adapter for floating buttons. Each row loads an icon with Glide, then shows either
 * a badge image or an AlphaMarqueeView that cycles through a countdown timer, text lines and a
 * progress bar. A full bind (an empty payload list or ALL) rebuilds the marquee's children; the
 * partial payloads then act on those children: MARQUEE flips to the next one, TIME refreshes or
 * drops the timer, and GONE_BADGE hides the badge. Item end times are in seconds and become
 * milliseconds before being compared with getElapsedTime. Clicks report the row's layout position
 * to one optional listener.
 */
package sgt.o8app.ui.op.floatBtn;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenScale;

import com.bumptech.glide.Glide;
import com.sgt.apk.R;

import api.FloatButtonInfoParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class FloatAdapter extends RecyclerView.Adapter<FloatAdapter.ViewHolder> {
    /**
     * onBindViewHolder casts every payload object straight to this type, so only these values may
     * be sent as payloads.
     */
    enum Payload {
        ALL,
        TIME,
        MARQUEE,
        GONE_BADGE
    }
    private final List<FloatButtonInfoParser.FloatButton> items = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * do not reach the adapter.
     */
    public FloatAdapter(List<FloatButtonInfoParser.FloatButton> initialData) {
        items.addAll(initialData);
    }
    /**
     * Gives the current time in milliseconds minus the stored TIME_OFFSET, parsed as a long. A
     * non-numeric stored value makes parseLong throw. For example, now 1,000,000 with offset
     * 200,000 gives 800,000.
     */
    private long getElapsedTime()
    {
        long opTime = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_OFFSET));
        long nowTime = (new Date()).getTime();
        return nowTime - opTime;
    }
    /**
     * Seconds are truncated and a negative gap clamps to 00:00. For example, 5,430,000 ms is 90
     * minutes, so it shows 01:30. Hours never wrap, so 100 hours shows 100:00.
     */
    private String formatTime(long startTime, long endTime)
    {   // 剩下的時間
        long t = endTime - startTime;
        long minutes = Math.max(t, 0L) / 1000L / 60L;
        long hours = minutes / 60L;
        long mins = (minutes % 60L);
        return String.format(Locale.getDefault(),"%02d:%02d", hours, mins);
    }
    /**
     * It acts only when child 0 is tagged TIME, which setupFlipper guarantees by adding the timer
     * first. After expiry the timer is removed, so later TIME payloads for this row do nothing.
     */
    private void updateTime(AlphaMarqueeView amv, long endTime)
    {   // 如果有計時器
        if( amv.getChildCount() > 0 && amv.getChildAt(0).getTag() == AlphaMarqueeView.Tag.TIME )
        {
            long nowTime = getElapsedTime();
            if( endTime <= nowTime )
            {
                amv.stopFlipping();
                amv.removeViewAt(0);
                return;
            }
            TextView timerTv =amv.getChildAt(0).findViewById(R.id.tv_time);
            timerTv.setText(formatTime(nowTime, endTime));
        }
    }
    /**
     * Children are rebuilt in a fixed order: the timer (only while endTime is still ahead), then
     * one view per text, then the progress view (skipped when progress is -1). Stopping and
     * clearing first keeps a rebound holder from piling up duplicate children.
     */
    @SuppressLint("SetTextI18n")
    private void setupFlipper(AlphaMarqueeView amv, long endTime, List<String> texts, int progress)
    {
        amv.stopFlipping();
        amv.removeAllViews();
        long opTime = getElapsedTime();
        if( endTime > opTime )
        {
            LayoutInflater inflater = LayoutInflater.from(amv.getContext());
            View timerView = inflater.inflate(R.layout.item_float_timer, null);
            ViewScaler.scaleViewHierarchy(timerView, ScreenScale.getScale());
            timerView.setTag(AlphaMarqueeView.Tag.TIME);
            TextView timerTv = timerView.findViewById(R.id.tv_time);
            timerTv.setText(formatTime(opTime, endTime));
            amv.addView(timerView);
        }
        for (String text : texts)
        {
            LayoutInflater inflater = LayoutInflater.from(amv.getContext());
            TextView tv = (TextView) inflater.inflate(R.layout.item_float_info, null);
            ViewScaler.scaleViewHierarchy(tv, ScreenScale.getScale());
            tv.setTag(AlphaMarqueeView.Tag.TEXT);
            tv.setText(text);
            amv.addView(tv);
        }
        if( progress != -1 )
        {
            LayoutInflater inflater = LayoutInflater.from(amv.getContext());
            View progressView = inflater.inflate(R.layout.item_float_progress, null);
            ViewScaler.scaleViewHierarchy(progressView, ScreenScale.getScale());
            progressView.setTag(AlphaMarqueeView.Tag.PROGRESS);
            ProgressBar progressBar = progressView.findViewById(R.id.progress);
            TextView progressTv =progressView.findViewById(R.id.tvProgress);
            progressBar.setProgress(progress);
            // A progress of 45 sets the bar to 45 and the label to "45%".
            progressTv.setText(progress + "%");
            amv.addView(progressView);
        }
    }
    /**
     * The badge path is taken only when nothing can cycle: no texts, endTime of 0 or less, and
     * progress -1. Even then the badge appears only if its URL is non-empty; otherwise both views
     * are hidden.
     */
    public void bindItem(ImageView iconIv, ImageView badgeIv, AlphaMarqueeView amv, FloatButtonInfoParser.FloatButton item, Payload payload) {
        if( payload==Payload.ALL )
        {
            if( (item.texts.isEmpty() && item.endTime<=0 && item.progress==-1) )
            {   // 顯示徽章圖
                if( item.badgeUrl!=null && !item.badgeUrl.isEmpty() )
                {
                    badgeIv.setVisibility(View.VISIBLE);
                    amv.setVisibility(View.GONE);
                    Glide.with(badgeIv).load(item.badgeUrl).into(badgeIv);
                }
                else
                {
                    badgeIv.setVisibility(View.GONE);
                    amv.setVisibility(View.GONE);
                }
            }
            else
            {   // 顯示資訊
                badgeIv.setVisibility(View.GONE);
                amv.setVisibility(View.VISIBLE);
                // endTime is in seconds and is multiplied by 1000 to match getElapsedTime; for
                // example, 1,700 becomes 1,700,000 ms.
                setupFlipper(amv, item.endTime*1000L, item.texts, item.progress);
            }
            // 預設圖
            Glide.with(iconIv)
              .load(item.imageUrl)
              .error(R.drawable.float_icon_default)
              .into(iconIv);
        }
        else if( payload==Payload.MARQUEE )
        {
            // With one child or none there is nothing to flip to, so the marquee stays still.
            if( amv.getChildCount()>1 )
                amv.showNext();
        }
        else if( payload==Payload.TIME )
        {
            updateTime(amv, item.endTime*1000L);
        }
        else if( payload==Payload.GONE_BADGE )
        {   // 隱藏徽章
            badgeIv.setVisibility(View.GONE);
        }
    }
    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final ImageView badgeView;
        private final AlphaMarqueeView marqueeView;
        public ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_float_icon);
            badgeView = itemView.findViewById(R.id.iv_float_badge);
            marqueeView = itemView.findViewById(R.id.amv);
            // The listener field is read at click time, so a listener set after the holders were
            // created still receives clicks.
            itemView.setOnClickListener(this::handleClick);
        }

        private void handleClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_float_button, parent, false);
        ViewScaler.scaleViewHierarchy(itemView, ScreenScale.getScale());
        return new ViewHolder(itemView);
    }

    /**
     * Left empty because the payload overload below does all binding, including the empty-payload
     * full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        FloatButtonInfoParser.FloatButton item = items.get(position);
        // Every payload in the batch is applied in order; an empty list means ALL.
        if (payloads.isEmpty()) {
            bindItem(holder.iconView, holder.badgeView, holder.marqueeView, item, Payload.ALL);
            return;
        }
        for (Object payload : payloads) {
            // Each payload is cast to Payload and applied to the same item, so a batch such as
            // TIME then MARQUEE updates the timer before flipping.
            bindItem(holder.iconView, holder.badgeView, holder.marqueeView, item, (Payload) payload);
        }
    }

    /**
     * Replaces the contents and redraws every row, which rebuilds each marquee through the
     * empty-payload full bind.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<FloatButtonInfoParser.FloatButton> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
