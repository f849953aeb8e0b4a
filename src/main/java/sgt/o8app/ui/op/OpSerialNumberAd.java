/*
 * Shows a horizontally scrolling strip of top-up task cards with a countdown, loaded through two
 * chained requests. An outside caller starts it with loadEventData, which asks for event data at a
 * URL built from the current year and month. Only when that reply has code 1 is the task list
 * requested at the same URL. The task list reply fills the shared items, event URL and countdown
 * timer, and it also creates or refreshes the adapter. A click on any card opens that one stored
 * event URL in a web view.
 */
package sgt.o8app.ui.op;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.bumptech.glide.Glide;
import com.sgt.apk.R;

import data.GetTaskListData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import websitedata.EventData;

import app.ui.binding.SerialNumberAdBindingBase;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.utils.website.request.GetEventDataRequest;
import sgt.utils.website.request.GetTaskListRequest;

public class OpSerialNumberAd extends ConstraintLayout {
    private SerialNumberAdBindingBase binding;
    private List<GetTaskListData.TaskItem> items;
    private OpSerialNumberAdRecyclerViewAdapter adapter;
    private String eventUrl = "";
    private CountDownTimer countDownTimer;

    public OpSerialNumberAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The bar layout is inflated into this view first, and then the bound ad layout is
        // attached on top of it.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.op_activity_bar_layout, this);

        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.op_serial_number_ad_layout, this, true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        binding.recyclerView.setLayoutManager(layoutManager);

        items = new ArrayList<>();
        // The local title box drawable is used as both placeholder and error image, so the box
        // still shows when the remote image cannot be loaded.
        Glide.with(binding.titleBox)
                .load("https://cdn.gameportal.example//Html/Images/DynamicPages/MobileApp/bank/PointBuy/SNTitleBox.png")
                .placeholder(getResources().getDrawable(R.drawable.serial_number_ad_title_box))
                .error(getResources().getDrawable(R.drawable.serial_number_ad_title_box))
                .into(binding.titleBox);
    }

    /**
     * The year path segment uses four digits. The event segment joins the two-digit year and the
     * two-digit month, then adds the fixed suffix, so both requests always point at the current
     * month's page.
     */
    private String getEventDataUrl() {
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
        SimpleDateFormat shortYearFormat = new SimpleDateFormat("yy", Locale.US);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
        Date date = new Date(System.currentTimeMillis());
        String month = monthFormat.format(date);
        return String.format("https://static.gameportal.example/Event/AT/%s/E02_%s0101/?tabNum=0&isNone=0", yearFormat.format(date), shortYearFormat.format(date) + month);
    }


    private void setTimer(long time) {
        // Any running timer is cancelled first, so a repeated task list reply never leaves two
        // timers writing to the same text.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // The text is refreshed once per second, and onFinish does nothing, so the text keeps
        // whatever the last tick wrote.
        countDownTimer = new CountDownTimer(time, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                binding.countText.setText(formatCountdown(millisUntilFinished));
            }

            @Override
            public void onFinish() {

            }

        }.start();
    }

    /**
     * This entry point must be called from outside. Nothing in this view loads data by itself.
     */
    public void loadEventData() {
        GetEventDataRequest request = new GetEventDataRequest(eventDataCallback);
        request.setParameter(getEventDataUrl());
        request.send();
    }

    GetEventDataRequest.GetEventDataListener eventDataCallback = new GetEventDataRequest.GetEventDataListener() {

        @Override
        public void onGetEventDataSuccess(EventData.Result result) {
            // The task list is requested only after the event data reports code 1. Any other code
            // hides the view and stops the chain.
            if (result.code == 1) {
                GetTaskListRequest taskListRequest = new GetTaskListRequest(taskListCallback);
                taskListRequest.setParameter(getEventDataUrl());
                taskListRequest.send();
            }

            // This runs right after the task list request is sent, so the view becomes visible
            // before the cards arrive.
            setVisibility(result.code == 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onGetEventDataError(String error) {
            Logger.debug("GetEventDataRequest response Error:\n" + error);
            setVisibility(View.GONE);
        }
    };

    // Formats the remaining milliseconds as days plus hh:mm:ss.
    public String formatCountdown(long ms) {
        // Each unit subtracts the larger units already counted. For example, 90061000 ms gives
        // d=1, h=25-24=1, m=1501-1440-60=1 and s=90061-86400-3600-60=1, which formats as "
        // 1天01:01:01", with the day padded to width 2.
        int d = (int)(ms/86400000);
        int h = (int)(ms/3600000 - d*24);
        int m = (int)(ms/60000 - d*60*24 - h*60);
        int s = (int)(ms/1000 - d*60*24*60 - h*60*60 - m*60);
        return String.format(Locale.getDefault(), "%2d天%02d:%02d:%02d", d, h, m, s);
    }

    GetTaskListRequest.GetTaskListListener taskListCallback = new GetTaskListRequest.GetTaskListListener() {

        @Override
        public void onGetTaskListError(String error) {
            Logger.debug("GetTaskListRequest response Error:\n" + error);
            setVisibility(View.GONE);
        }

        @Override
        public void onGetTaskListSuccess(GetTaskListData.TaskListResult result) {
            // A reply with a code other than 1 leaves the items, timer and visibility as they
            // were.
            if (result.code == 1) {
                items = result.tasks;
                eventUrl = result.eventUrl;
                // The reply gives seconds, and the timer needs milliseconds.
                setTimer(result.remainingSeconds*1000L);

                // The adapter is built on the first reply only. The click listener is set before
                // setAdapter, because the adapter attaches it only to holders created after it is
                // set.
                if (adapter == null) {
                    adapter = new OpSerialNumberAdRecyclerViewAdapter(getContext(), items, ScreenScale.getScale());
                    adapter.setOnItemClickListener(itemClickListener);
                    binding.recyclerView.setAdapter(adapter);
                } else
                    adapter.replaceItems(items);

                adapter.notifyDataSetChanged();
                // The adapter always adds one trailing button item, so its count is never zero.
                // Visibility is therefore decided from the task list itself.
                setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    };

    private OpSerialNumberAdRecyclerViewAdapter.OnItemClickListener itemClickListener = new OpSerialNumberAdRecyclerViewAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(View view) {
            // Rapid repeat taps are dropped, so only one web view opens.
            if (ClickGuard.isFastClick()) {
                return;
            }

            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("title", "序號儲值活動");
            // Every card, including the trailing event button, opens this same URL taken from the
            // last task list reply.
            intent.putExtra("url", eventUrl);
            getContext().startActivity(intent);
        }
    };
}
