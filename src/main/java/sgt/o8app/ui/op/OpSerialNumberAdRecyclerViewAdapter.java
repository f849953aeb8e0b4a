/*
 * Binds the task items to cards and adds one extra card at the end that shows only an event button
 * image. Each task card chooses its texts, progress bar and reward display from the item's type
 * string and reward type. It also shows one top icon for each known channel name in the item. The
 * list held here is the one passed to the constructor; replaceItems changes that list in place,
 * and the caller must then notify the adapter. Clicks go to a single listener that receives only
 * the clicked view, not its position.
 */
package sgt.o8app.ui.op;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sgt.apk.R;

import data.GetTaskListData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import sgt.o8app.ui.common.LabelAtlasText;

public class OpSerialNumberAdRecyclerViewAdapter extends RecyclerView.Adapter<OpSerialNumberAdRecyclerViewAdapter.ItemViewHolder> {
    private List<GetTaskListData.TaskItem> items;
    private Context context;
    private DecimalFormat priceFormat;
    private double sizeRatio;
    private OnItemClickListener onItemClickListener;

    enum ChannelName {
        funpay,
        gash,
        iwin,
        mycard
    }

    /**
     * This order must match the order of signIcons in ItemViewHolder, because the index found here
     * selects the icon to show.
     */
    private static final String[] channelNames = {
            ChannelName.funpay.toString(),
            ChannelName.gash.toString(),
            ChannelName.iwin.toString(),
            ChannelName.mycard.toString()
    };

    public OpSerialNumberAdRecyclerViewAdapter(Context context, List<GetTaskListData.TaskItem> items, double sizeRatio) {
        // Groups thousands with commas, so 1234567 becomes "1,234,567". The card's atlas text is
        // given a comma glyph to draw these.
        priceFormat = new DecimalFormat("#,###");
        this.context = context;
        // The reference is kept as given, so replaceItems later clears and refills the caller's
        // list.
        this.items = items;
        this.sizeRatio = sizeRatio;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    @NonNull
    public OpSerialNumberAdRecyclerViewAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // A click handler is attached only when a listener is already set. Holders created
            // before setOnItemClickListener stay unclickable, even after it is called.
            View view = LayoutInflater.from(context).inflate(R.layout.op_serial_number_ad_list_item, null);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            if (onItemClickListener != null)
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view){
                        onItemClickListener.onItemClick(view);
                    }
            });
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // The extra last item only shows the event button.
        if (position == getItemCount()-1) {
            // Each of the four channel icons is hidden on both paths, because recycled holders may
            // still show icons from an earlier item.
            holder.topIconFunpay.setVisibility(View.GONE);
            holder.topIconGash.setVisibility(View.GONE);
            holder.topIconIwin.setVisibility(View.GONE);
            holder.topIconMycard.setVisibility(View.GONE);

            holder.infoText02.setVisibility(View.GONE);
            holder.infoText03.setVisibility(View.GONE);
            holder.infoText04.setVisibility(View.GONE);
            holder.infoText05.setVisibility(View.GONE);
            holder.infoText06.setVisibility(View.GONE);

            holder.infoText07.setVisibility(View.GONE);
            holder.text07Group.setVisibility(View.GONE);
            holder.percentBar.setVisibility(View.GONE);

            // The middle group is set INVISIBLE rather than GONE, so it keeps its space and the
            // button card matches the size of the task cards.
            holder.midGroup.setVisibility(View.INVISIBLE);
            holder.eventButton.setVisibility(View.VISIBLE);

            Glide.with(holder.eventButton)
                    .load("https://cdn.gameportal.example//Html/Images/DynamicPages/MobileApp/bank/PointBuy/eventBtn.png")
                    .placeholder(R.drawable.serial_number_ad_event_btn)
                    .error(R.drawable.serial_number_ad_event_btn)
                    .into(holder.eventButton);
        } else {
            holder.topIconFunpay.setVisibility(View.GONE);
            holder.topIconGash.setVisibility(View.GONE);
            holder.topIconIwin.setVisibility(View.GONE);
            holder.topIconMycard.setVisibility(View.GONE);

            // Before it is read below, a task card must undo the state a recycled button card
            // left.
            holder.midGroup.setVisibility(View.VISIBLE);
            holder.eventButton.setVisibility(View.INVISIBLE);
            GetTaskListData.TaskItem item = items.get(position);
            // The progress value is scaled by 100 and truncated to an int.
            holder.percentBar.setProgress((int)(item.progress*100));
            holder.percentBar.setVisibility(item.type.equals("累積")  ? View.VISIBLE : View.GONE);

            holder.infoText03.setVisibility(item.type.equals("累積") ? View.VISIBLE : View.GONE);
            holder.infoText03.setText(item.progressText);
            // Reward type 6 shows the comma-formatted count in the atlas text. Any other reward
            // type shows the plain count with an "x" prefix instead; exactly one of the two is
            // visible.
            holder.infoText04.setVisibility(item.rewardType == 6 ? View.VISIBLE : View.GONE);
            holder.infoText04.setText(priceFormat.format(item.rewardCount));
            holder.infoText05.setVisibility(item.rewardType == 6 ? View.GONE : View.VISIBLE);
            holder.infoText05.setText("x"+item.rewardCount);
            // The "單筆" type fills the template with item.amount, while the other types use
            // item.targetAmount. The result is hidden for "累積", which shows progressText instead.
            if (item.type.equals("單筆"))
                holder.infoText06.setText(Html.fromHtml(context.getString(R.string.bank_serial_number_text05, item.amount)));
            else
                holder.infoText06.setText(Html.fromHtml(context.getString(R.string.bank_serial_number_text05, item.targetAmount)));
            holder.infoText06.setVisibility(item.type.equals("累積")  ? View.GONE : View.VISIBLE);

            holder.text07Group.setVisibility(item.type.equals("累積群組") ? View.VISIBLE : View.GONE);
            holder.infoText07.setText(item.groupAmount+"元");

            if (item.type.equals("單筆群組")) {
                holder.infoText.setText(Html.fromHtml(context.getString(R.string.bank_serial_number_text01)));
            } else if (item.type.equals("單筆")) {
                holder.infoText.setText(Html.fromHtml(context.getString(R.string.bank_serial_number_text02)));
            } else if (item.type.equals("累積群組")) {
                holder.infoText.setText(Html.fromHtml(context.getString(R.string.bank_serial_number_text03)));
            } else if (item.type.equals("累積")) {
                holder.infoText.setText(Html.fromHtml(context.getString(R.string.bank_serial_number_text04, item.type, item.amount)));
            }

            holder.infoText02.setText(item.description);
            // A completed task hides its description with INVISIBLE, keeping the layout steady,
            // and shows the completed icon in place of the normal one.
            holder.infoText02.setVisibility(item.completedCount > 0 ? View.INVISIBLE : View.VISIBLE);
            Glide.with(holder.icon)
                .load(item.completedCount > 0 ? item.completedIconUrl : item.iconUrl)
                .into(holder.icon);

            // Channel names are lower-cased with Locale.ROOT before lookup, so a name in upper or
            // mixed case still matches. A name not in channelNames gives index -1 and is skipped.
            for (GetTaskListData.Channel sign : item.channels) {
                int index = Arrays.asList(channelNames).indexOf(sign.name.toLowerCase(Locale.ROOT));
                if (index >= 0)
                    holder.signIcons.get(index)
                            .setVisibility(View.VISIBLE);
            }
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ArrayList<ImageView> signIcons;
        private Group midGroup;
        private ProgressBar percentBar;
        private ImageView eventButton;

        private TextView infoText;
        private TextView infoText02;
        private TextView infoText03;
        private LabelAtlasText infoText04;
        private TextView infoText05;
        private TextView infoText06;
        private TextView infoText07;
        private Group text07Group;
        private ImageView icon;

        private ImageView topIconFunpay;
        private ImageView topIconGash;
        private ImageView topIconIwin;
        private ImageView topIconMycard;

        ItemViewHolder(View itemView) {
            super(itemView);

            signIcons = new ArrayList<>();
            midGroup = itemView.findViewById(R.id.mid_group);
            percentBar = itemView.findViewById(R.id.percent);
            eventButton = itemView.findViewById(R.id.event_btn);

            infoText = itemView.findViewById(R.id.info_text);
            infoText02 = itemView.findViewById(R.id.info_text02);
            infoText03 = itemView.findViewById(R.id.info_text03);
            infoText04 = itemView.findViewById(R.id.info_text04);
            infoText05 = itemView.findViewById(R.id.info_text05);
            infoText06 = itemView.findViewById(R.id.info_text06);
            infoText07 = itemView.findViewById(R.id.info_text07);
            text07Group = itemView.findViewById(R.id.text07_group);
            icon = itemView.findViewById(R.id.icon);

            topIconFunpay = itemView.findViewById(R.id.top_icon_funpay);
            topIconGash = itemView.findViewById(R.id.top_icon_gash);
            topIconIwin = itemView.findViewById(R.id.top_icon_iwin);
            topIconMycard = itemView.findViewById(R.id.top_icon_mycard);

            // Indexes 0 to 3 follow the order of channelNames. Changing either list alone would
            // light up the wrong channel icon.
            signIcons.add(0, topIconFunpay);
            signIcons.add(1, topIconGash);
            signIcons.add(2, topIconIwin);
            signIcons.add(3, topIconMycard);

            // The atlas text is given its drawable, glyph sizes from dimension resources, and ','
            // as a special char with its own width. This lets it draw the comma-grouped amounts
            // from priceFormat.
            infoText04.setAtlasWithSpecialChar("0", R.drawable.op_serial_number_ad_point,
                    (int)context.getResources().getDimension(R.dimen.op_serial_number_ad_width),
                    (int)context.getResources().getDimension(R.dimen.op_serial_number_ad_height), ',',
                    (int)context.getResources().getDimension(R.dimen.op_serial_number_ad_sign_width));
        }

    }

    /**
     * The list is emptied and refilled but the view is not notified, so callers must call a notify
     * method afterward, as OpSerialNumberAd does.
     */
    public void replaceItems(List<GetTaskListData.TaskItem> tabNumDatas) {
        items.clear();
        items.addAll(tabNumDatas);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view);
    }

    @Override
    public int getItemCount() {
        // The extra item is the trailing event button, so an empty task list still yields one
        // item, the button alone.
        return items.size() + 1;
    }
}
