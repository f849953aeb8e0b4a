/*
 * Shows a vertical list of promotional entries in a RecyclerView, filled by setData with the items
 * whose displayFlag is 1. Tapping an entry appends the activity flag to its URL and logs an
 * analytics event. The entry then opens in a PurchaseDialog fragment when linkType is 1, or in a
 * WebViewActivity otherwise. On API 23 and up, a scroll listener notices when the list reaches its
 * bottom and jumps back to the top two seconds later. At most one PurchaseDialog is held at a
 * time, because showing a new one first dismisses the old one.
 */
package sgt.o8app.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.sgt.apk.R;

import data.OpActivityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.binding.OpActivityBarBinding;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.op.PurchaseDialog;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import app.util.ClickGuard;
import app.util.ScreenScale;

public class OpActivityBar extends ConstraintLayout {
    private OpActivityBarBinding binding;
    private OpActivityAdapter adapter;

    private PurchaseDialog purchaseDialog = null;
    private WebViewDialogDismissListener dismissListener;

    private List<OpActivityData.FloatItem> items;

    @SuppressLint("NewApi")
    private View.OnScrollChangeListener scrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // canScrollVertically(1) false means the list is at its bottom; the two-second delay
            // keeps the last entries on screen before returning to position 0.
            if(!binding.recyclerView.canScrollVertically(1)) {
                binding.recyclerView.stopScroll();
                binding.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        binding.recyclerView.scrollToPosition(0);
                        binding.recyclerView.stopScroll();
                    }
                }, 2000);
            }

        }
    };

    /**
     * Always reports that vertical scrolling is possible.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
        @Override
        public boolean canScrollVertically() {
            return true;
        }
    };

    private OpActivityAdapter.OnItemClickListener itemClickListener = new OpActivityAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view) {
            // Ignores taps that ClickGuard reports as too fast, and taps on views no longer bound
            // to a position (-1).
            if (ClickGuard.isFastClick()) return;
            int position = binding.recyclerView.getChildAdapterPosition(view);
            if (position == -1) return;

            // The padding entry added by addVisibleItems has an empty imageUrl, so tapping it does
            // nothing.
            if (items.get(position).imageUrl.isEmpty()) return;

            String url = items.get(position).url;
            // Appended with '&', so the url is expected to carry a query string already; the value
            // sent is the stored IS_ACTIVITY minus 1, e.g. a stored 1 sends isActivity=0.
            url += "&isActivity=" + (ModelHelper.getInt(GlobalModel.GameFields.IS_ACTIVITY) - 1);
            if (items.get(position).linkType == 1) {
                showPurchaseDialog(url);
            } else {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("title", items.get(position).title);
                intent.putExtra("url", url);
                getContext().startActivity(intent);
            }

            final Map<String, String> event = new HashMap<>();
            event.put("EventName", items.get(position).title);
            // Records the entry title under a fixed screen name and event name.
            FirebaseAnalyticsHelper.logEventWithParams("sgt.o8app.ui.game.GameMenuFragment", "Lobby_Click_RightFloatGoEvent", event);
        }
    };

    private PurchaseDialog.OnCloseListener purchaseListener = new PurchaseDialog.OnCloseListener() {
        @Override
        public void onClose() {
            dismissPurchaseDialog();
        }
    };

    //region lifecycle

    public OpActivityBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.op_activity_bar_layout, this);

        // The binding inflates and attaches the layout; its recyclerView is the one the layout
        // manager, listeners and adapter are bound to.
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.op_activity_bar_layout, this, true);
        binding.recyclerView.setLayoutManager(layoutManager);


        items = new ArrayList<>();

        // setOnScrollChangeListener exists only from API 23, so older devices don't get the
        // automatic return to the top.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.recyclerView.setOnScrollChangeListener(scrollListener);
        }
        binding.recyclerView.stopScroll();
    }

    public void setWebViewDialogDismissListener(WebViewDialogDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Rebuilds the list on every call; the adapter is created on the first call and reused
     * afterwards, being handed the same list again.
     */
    public void setData(List<OpActivityData.FloatItem> items) {
        this.items.clear();

        addVisibleItems(items);

        if (this.adapter == null) {
            this.adapter = new OpActivityAdapter(getContext(), this.items, ScreenScale.getScale());
            this.adapter.setClickListener(itemClickListener);
            binding.recyclerView.setAdapter(adapter);
        } else {
            this.adapter.setItems(this.items);
            adapter.notifyDataSetChanged();
        }
    }

    //endregion

    //region task

    /**添加顯示的 item*/
    private void addVisibleItems(List<OpActivityData.FloatItem> items) {
        for (int i=0;i<items.size();i++) {
            if (items.get(i).displayFlag == 1) {
                this.items.add(items.get(i));
            }
        }

        //超過 4 項時在尾端加入一個空白項
        if(this.items.size() > 4) {
            OpActivityData.FloatItem item = new OpActivityData.FloatItem();
            item.imageUrl = "";
            item.linkType = 999;
            item.content = "";
            item.title = "";
            this.items.add(item);
        }
    }

    public void dismissPurchaseDialog() {
        if (purchaseDialog != null) {
            // dismissAllowingStateLoss lets the dialog close even after the Activity has saved its
            // state, where a plain dismiss would throw.
            purchaseDialog.dismissAllowingStateLoss();
            purchaseDialog = null;
        }
    }

    public void showPurchaseDialog(String url) {
        dismissPurchaseDialog();
        purchaseDialog = new PurchaseDialog("", url, false);
        purchaseDialog.setCloseListener(purchaseListener);

        // Requires the view's context to be a FragmentActivity; the dialog is added under the tag
        // "OpGameDialog".
        FragmentManager manager = ((FragmentActivity)getContext()).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        purchaseDialog.show(transaction, "OpGameDialog");
    }

    //endregion

    //region inner class + interface

    public interface WebViewDialogDismissListener {
    }

    //endregion
}
