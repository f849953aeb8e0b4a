/*
 * Fetches a loading bulletin for a service and zone. If the server marks it active and it was not
 * ticked away today, a BulletinView is added over the activity's decor view. The constructor
 * starts the request; show() later starts a countdown of about three seconds that ends in
 * dismiss(). Ticked bulletin ids are kept as a comma-separated list in the shared model, and that
 * list is cleared whenever the stored month/day differs from today. The activity is held weakly,
 * so each view operation returns early once it is gone.
 */
package sgt.o8app.main;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import protocol.BulletinModel;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sgt.o8app.customUI.BulletinView;
import sgt.utils.website.model.DataEntry;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GetGameLoadingBulletinRequest;

public class PopupController {

    private BulletinView popupView = null;
    private CountDownTimer countDownTimer = null;
    /**
     * Set by the first show() call, so every later call returns at once.
     */
    private boolean shown = false;
    /**
     * Holds the last response with status 1; shouldShow, showPopup and the checkbox handler all
     * read it.
     */
    private BulletinModel.BulletinItem adData = null;
    // The request holds its listener weakly: the listener in flight is held here.
    private GetGameLoadingBulletinRequest.GetGameLoadingBulletinCallback bulletinCallback;
    private WeakReference<Activity> activityRef = null;

    public PopupController(Activity activity, int service_id, int zone_code) {
        activityRef = new WeakReference<>(activity);
        requestAd(service_id, zone_code);
    }

    private void requestAd(int service_id, int zone_code) {
        GetGameLoadingBulletinRequest req = new GetGameLoadingBulletinRequest(bulletinCallback = new GetGameLoadingBulletinRequest.GetGameLoadingBulletinCallback() {
            @Override
            public void onSuccess(BulletinModel.BulletinItem data) {
                // Only status 1 bulletins are kept; other statuses and errors leave no popup at
                // all.
                if (data.status == 1) {
                    adData = data;
                    if (shouldShow()) {
                        showPopup();
                    }
                }
            }

            @Override
            public void onError(String errMsg) {

            }
        });
        req.setParams(service_id, zone_code);
        req.send();
    }

    private void showPopup() {
        Activity activity = activityRef.get();
        if(activity == null) return;
        ViewGroup viewRoot = getRootView(activity);
        if(viewRoot == null) return;

        Window window = activity.getWindow();
        // The window's own attributes object is given MATCH_PARENT width and height and then used
        // as the popup's layout params, so the popup covers the whole decor view.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        popupView = new BulletinView(activity, null, adData);
        viewRoot.addView(popupView, layoutParams);
        // Ticking the box records the bulletin id so it is skipped for the rest of the day;
        // unticking removes it again.
        popupView.setCheckBtnListener((checked) -> {
            onCheckChanged(checked);
        });
        popupView.setCancelBtnListener(this::dismiss);
    }

    /**
     * Returns false only when the stored date is today and the bulletin id is in the ticked list.
     * On first use it stores today's date and shows; on a new day it also empties the list and
     * shows.
     */
    private boolean shouldShow() {
        boolean isShow = true;
        String nowDate = ModelHelper.getString(GlobalModel.UserKeys.LAST_BULLETIN_DATE);
        // The stored key holds month and day only, with no year.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd");
        String formattedDate = df.format(System.currentTimeMillis());

        if (nowDate == null) {
            ModelHelper.setString(GlobalModel.UserKeys.LAST_BULLETIN_DATE, formattedDate);
        } else if (!nowDate.equals(formattedDate)) {
            ModelHelper.setString(GlobalModel.UserKeys.SHOWN_BULLETIN_IDS, "");
            ModelHelper.setString(GlobalModel.UserKeys.LAST_BULLETIN_DATE, formattedDate);
        } else {
            String shownBulletins = ModelHelper.getString(GlobalModel.UserKeys.SHOWN_BULLETIN_IDS);
            if (!TextUtils.isEmpty(shownBulletins)) {
                // Splits on ", ", the separator List.toString leaves, then trims each piece before
                // parsing; for example, "12, 40" gives ids 12 and 40.
                List<String> bulletinIds = new ArrayList<>(Arrays.asList(shownBulletins.split(", ")));
                for (String id : bulletinIds) {
                    if (Integer.parseInt(id.trim()) == adData.id) {
                        isShow = false;
                    }
                }
            }
        }

        if (adData == null) isShow = false;

        return isShow;
    }

    private void onCheckChanged(boolean checked) {
        if(checked) {
            addShownId(adData.id);
        } else {
            removeShownId(adData.id);
        }
    }

    private void startCountdown() {
        // Guarded so that a second call keeps the timer already running.
        if (countDownTimer == null) {
            // Uses 3010 ms with 1000 ms ticks: the first tick sees about 3010 ms, which shows as
            // 3, then 2 and 1. The last tick, under one second, writes nothing.
            countDownTimer = new CountDownTimer(3010, 1000) {
                public void onTick(long millisUntilFinished) {
                    long second = millisUntilFinished / 1000;
                    if (second > 0) {
                        if (popupView != null) {
                            popupView.setCountDownTimerText(second + "秒後關閉...");
                        }
                    }
                }

                public void onFinish() {
                    dismiss();
                }
            }.start();
        }
    }

    /**
     * Splits on commas with any spaces around them, removes the id and rejoins through toString
     * without brackets; for example, "12, 40" minus 12 is stored as "40".
     */
    private void removeShownId(int id) {
        DataEntry shownIdsEntry = GlobalModel.UserKeys.SHOWN_BULLETIN_IDS;
        String bulletinIds = ModelHelper.getString(shownIdsEntry);
        if (TextUtils.isEmpty(bulletinIds)) return;
        List<String> bulletinIdList = new ArrayList<>(Arrays.asList(bulletinIds.trim().split("\\s*,\\s*")));
        if (!bulletinIdList.contains(id + "")) return;
        // List.remove(Object) drops only the first matching piece.
        bulletinIdList.remove(id + "");
        bulletinIds = bulletinIdList.toString().replaceAll("[\\[\\]]", "");
        ModelHelper.setString(shownIdsEntry, bulletinIds);
    }

    /**
     * Appends the id even if it is already listed. Splitting on a bare comma keeps the leading
     * spaces of earlier pieces. This is harmless because shouldShow trims each piece and
     * removeShownId splits around spaces.
     */
    private void addShownId(int id) {
        DataEntry shownIdsEntry = GlobalModel.UserKeys.SHOWN_BULLETIN_IDS;
        String bulletinIds = ModelHelper.getString(shownIdsEntry);
        List<String> bulletinIdList;
        if (!TextUtils.isEmpty(bulletinIds)) {
            bulletinIdList = new ArrayList<>(Arrays.asList(bulletinIds.split(",")));
        } else {
            bulletinIdList = new ArrayList<>();
        }
        bulletinIdList.add(id + "");
        bulletinIds = bulletinIdList.toString().replaceAll("[\\[\\]]", "");
        ModelHelper.setString(shownIdsEntry, bulletinIds);
    }

    /**
     * Runs from the cancel button, from the countdown's end, and from outside callers. A second
     * call finds both fields null and does nothing.
     */
    public void dismiss() {
        if (popupView != null) {
            Activity activity = activityRef.get();
            if(activity == null) return;
            ViewGroup viewRoot = getRootView(activity);
            if(viewRoot == null) return;
            viewRoot.removeView(popupView);
            popupView = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void refresh() {
        Activity activity = activityRef.get();
        if(activity == null) return;
        ViewGroup viewRoot = getRootView(activity);
        if(viewRoot == null) return;

        // Nothing happens unless the popup is currently attached to the decor view.
        if (popupView == null || viewRoot.indexOfChild(popupView) == -1) {
            return;
        }

        // showPopup builds a new BulletinView and reassigns popupView, so the old view's countdown
        // text and checkbox state are read before it is replaced.
        String time = popupView.getCountDownTimerText();
        boolean isChecked = popupView.isChecked();

        viewRoot.removeView(popupView);
        showPopup();

        // The running timer's ticks write to popupView, which now points at the new view.
        popupView.setCountDownTimerText(time);
        popupView.setCheck(isChecked);
    }

    public void show() {
        if (shown) {
            return;
        }
        shown = true;

        // If the bulletin has not arrived yet, no countdown starts. Because shown is already true,
        // a later call will not start one either.
        if(popupView == null) return;
        // The countdown start is queued on the view's message queue rather than run directly.
        popupView.post(() -> startCountdown());
    }

    private ViewGroup getRootView(Activity activity){
        // The decor view is the window's top-level view, so the popup is layered over all activity
        // content.
        Window window = activity.getWindow();
        View v = window.getDecorView();
        return (ViewGroup) v;
    }
}
