/*
 * Handles the broadcast that fires a seat-reservation reminder. It subtracts the registry's base
 * elapsed time from the current elapsed time and compares the result with each stored group's
 * notify delay. For each group that is due, it builds a seat list, logs it and posts a
 * notification, unless NewMainActivity has a live instance. It then keeps only the groups after
 * the last due one in ReserveSeatRegistry, the list AlarmScheduler fills sorted by remaining time.
 * Finally it asks AlarmScheduler to arm the next alarm for the first remaining group.
 */
package sgt.o8app.main.ReserveSeat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.sgt.apk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.NewMainActivity;
import reserve.ReserveSeatLog;

public class AlarmReceiver extends BroadcastReceiver {

    // ==========================================
    // 組建座位號的字串
    // ==========================================
    private String buildSeatNumbers(Context context, SeatGroup group) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Each reservation becomes game name, the seat-number label and the seat number, with
        // entries separated by "、". A group with no seats yields an empty string.
        for (SeatGroup.SeatReservation r : group.getSeats()) {
            if (!first) sb.append("、");
            sb.append(r.getGameName())
              .append(context.getString(R.string.seat_number))
              .append(r.getSeatNumber());
            first = false;
        }
        return sb.toString();
    }

    // ==========================================
    // 組建通知內文
    // ==========================================
    private String buildMessage(Context context, String seatNumbers) {
        return context.getString(R.string.reserve_seat_notification_msg, seatNumbers);
    }

    private void showNotification(Context context, int notificationId, String title, String message, long groupStartTime) {
        // Notification channels exist only from API 26, and a notification on channel "878" needs
        // that channel to exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        // FLAG_IMMUTABLE exists only from API 23, so older releases get FLAG_ONE_SHOT alone.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_ONE_SHOT;

        Intent intent = new Intent(context, PreloadActivity.class);
        // The request code 88 is fixed and the intent is plain, so every notification from here
        // resolves to the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 88, intent, flags);

        SpannableString boldTitle = new SpannableString(title);
        // The span covers the whole title so that it renders bold.
        boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "878")
                .setSmallIcon(R.drawable.ic_stat_fcm_large)
                .setLargeIcon(largeIcon)
                .setWhen(groupStartTime)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setContentText(message)
                .setContentTitle(boldTitle);

        // Posting with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    // ==========================================
    // 寫入 Log
    // ==========================================
    private void logNotification(long targetTime, long timeDiff, String seatNumbers) {
        // The key is the wall-clock send time in ms. The value records that time, how many ms past
        // due the group was, and its seats.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        Date targetDate = new Date(targetTime);
        long logKey = targetTime;
        String logValue = "sendTime:" + sdf.format(targetDate) + ", offset:" + timeDiff + ", seat:" + seatNumbers;
        
        ReserveSeatLog.getInstance().putPushEntry(logKey, logValue);
    }

    // ==========================================
    // 尋找下一個群組，並只保留之後的群組
    // ==========================================
    private SeatGroup findNextGroup(List<SeatGroup> groups, SeatGroup firedGroup) {
        List<SeatGroup> remainingGroups = new ArrayList<>();
        // The index comes from the list the fired group came from, so only later groups are kept.
        // For example, with [A, B, C] and B fired, the registry becomes [C] and C is returned. If
        // the last group fired, the registry is emptied and null comes back.
        int firedIndex = groups.indexOf(firedGroup);
        for (int i = 0; i < groups.size(); i++) {
            if (i > firedIndex) {
                remainingGroups.add(groups.get(i));
            }
        }
        ReserveSeatRegistry.getInstance().setGroups(remainingGroups);
        return remainingGroups.isEmpty() ? null : remainingGroups.get(0);
    }

    public void createNotificationChannel(Context context) {
        String channelName = context.getString(R.string.reserve_seat_channel_name);
        // The id "878" must match the channel id given to the notification builder in
        // showNotification.
        NotificationChannel channel = new NotificationChannel("878", channelName, NotificationManager.IMPORTANCE_MAX);
        channel.enableLights(true);
        channel.enableVibration(true);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    // ==================================
    // 主流程
    // ==================================
    @Override
    public void onReceive(Context context, Intent intent) {
        // The reserve screen is checked once per broadcast, and every due group is handled in the
        // same pass.
        ReserveSeatRegistry registry = ReserveSeatRegistry.getInstance();
        List<SeatGroup> groups = registry.getGroups();

        if (groups.isEmpty()) {
            return;
        }

        boolean usingApp = isReserveScreenOpen();
        // The elapsed-realtime clock keeps counting through deep sleep and ignores wall-clock
        // changes, matching the ELAPSED_REALTIME_WAKEUP alarms AlarmScheduler sets.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long elapsedDiff = elapsedRealtime - registry.getBaseElapsed();
        SeatGroup triggeredGroup = null;

        for (SeatGroup group : groups) {
            // countdown is how far past its notify delay a group is. For example, elapsedDiff
            // 600000 and notifyDelay 540000 give 60000, so the group is 60 s late. A negative
            // value means the group is not due yet.
            long countdown = elapsedDiff - group.getNotifyDelay();
            if (countdown < 0) {
                continue;
            }

            // After the loop, this holds the last due group in list order.
            triggeredGroup = group;

            // While the reserve screen is open, nothing is logged or shown, yet the group still
            // counts as triggered and is dropped below.
            if (!usingApp) {
                String seatNumbers = buildSeatNumbers(context, group);
                long targetTime = System.currentTimeMillis();
                logNotification(targetTime, countdown, seatNumbers);
                
                String title = getNotificationTitle(context);
                String message = buildMessage(context, seatNumbers);
                // targetTime - countdown gives the wall-clock moment the group became due.
                showNotification(context, registry.getNotificationId(), title, message, targetTime - countdown);
            }
        }

        if (triggeredGroup == null) {
            return;
        }

        SeatGroup nextGroup = findNextGroup(groups, triggeredGroup);
        if (nextGroup == null) {
            return;
        }

        // The next group's delay is measured from the same base. For example, notifyDelay 900000
        // and elapsedDiff 600000 arm an alarm 300000 ms from now.
        long diff = nextGroup.getNotifyDelay() - elapsedDiff;
        AlarmScheduler.getInstance().scheduleAlarm(context, diff);
    }

    private String getNotificationTitle(Context context) {
        return context.getString(R.string.reserve_seat_notification_title);
    }

    private boolean isReserveScreenOpen() {
        return NewMainActivity.getInstance() != null;
    }
}
