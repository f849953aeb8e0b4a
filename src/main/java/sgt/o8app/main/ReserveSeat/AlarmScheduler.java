/*
 * Turns the list of reserved seats into reminder groups and arms one wake-up alarm for the
 * earliest group. onSeatsUpdated drops seats with under five minutes left and seats whose game is
 * not on the menu. It sorts the rest by remaining time and groups seats that lie within 8 minutes
 * of each group's first seat. It then stores the groups in ReserveSeatRegistry and schedules the
 * alarm five minutes before the first group's earliest seat. AlarmReceiver receives that broadcast
 * and calls scheduleAlarm again for later groups. init must run before getInstance, which
 * otherwise returns null.
 */
package sgt.o8app.main.ReserveSeat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.util.Logger;

import data.ReserveSeatInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sgt.o8app.main.RemoteConfig;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import reserve.ReserveSeatLog;

public class AlarmScheduler {

    /**
     * init stores only the application context, which is why the static-field lint warning is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static AlarmScheduler instance;

    private final Context context;
    private final AlarmManager alarmManager;

    private AlarmScheduler(Context context) {
        this.context = context;
        // Initialising the registry here means it exists before onSeatsUpdated or AlarmReceiver
        // reads it.
        ReserveSeatRegistry.init(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent createPendingIntent(Context context) {
        // Request code 878 and the same receiver intent always yield one PendingIntent. Setting a
        // new alarm with it replaces any pending one, and cancelAlarm matches it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 878, intent, flags);
    }

    public static void init(Context context) {
        // Only the first call builds the scheduler; later calls keep the existing instance.
        if (instance == null) {
            instance = new AlarmScheduler(context.getApplicationContext());
        }
    }

    private boolean isTrackedMember(int memberId) {
        List<Integer> trackedIds = RemoteConfig.getTrackedMemberIds();
        return trackedIds.contains(memberId);
    }

    private List<SeatGroup.SeatReservation> buildSeatReservations(List<ReserveSeatInfo.ReserveSeatItem> items) {
        List<SeatGroup.SeatReservation> reservations = new ArrayList<>();

        for (ReserveSeatInfo.ReserveSeatItem item : items) {
            // The threshold is 300000 ms, so a seat with 299999 ms left is dropped.
            if (item.remainTime < 5 * 60 * 1000) continue; // 5 分鐘內到期的訂位不提醒

            SeatGroup.SeatReservation reservation = new SeatGroup.SeatReservation();
            reservation.setGameId(item.gameId);
            // Seat numbers are stored one higher than the item's value, so 0 is shown as 1.
            reservation.setSeatNumber(item.seatNumber + 1);
            reservation.setGameSubId(item.groupId);
            reservation.setRemainingMs(item.remainTime);

            GameMenuItem menuItem = GameMenuManager.getInstance().getItem(item.gameId, item.groupId);
            // A seat whose game is missing from the menu is skipped, and the rest are kept.
            if (menuItem == null) continue;
            reservation.setGameName(menuItem.gameName);
            reservations.add(reservation);
        }
        return reservations;
    }

    /**
     * The window is 480000 ms. curr joins only if its remaining time is no earlier than prev's
     * and no more than 8 minutes after it.
     */
    private boolean isWithinGroupWindow(SeatGroup.SeatReservation prev, SeatGroup.SeatReservation curr) {
        long windowMs = 8 * 60 * 1000;
        // This assumes ascending input. For example, prev 600000 and curr 1080000 differ by
        // 480000, so curr joins; 1080001 would start a new group.
        return prev.getRemainingMs() <= curr.getRemainingMs() && (curr.getRemainingMs() - prev.getRemainingMs() <= windowMs);
    }

    public void cancelAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(createPendingIntent(context));
        }
    }

    public void scheduleAlarm(Context context, long delayMs) {
        PendingIntent pending = createPendingIntent(context);
        // The delay is added to the current elapsed time. A delay that is already past gives a
        // trigger time in the past, and AlarmManager fires such alarms at once.
        long triggerAtElapsed = SystemClock.elapsedRealtime() + delayMs;

        // From API 31, exact alarms depend on canScheduleExactAlarms. Without it the alarm is
        // inexact and may fire later than the delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtElapsed, pending);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtElapsed, pending);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, the alarm uses the variant that still fires in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtElapsed, pending);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtElapsed, pending);
        }
    }

    public boolean isNotificationEnabled() {
        // Mode 1 disables reminders outright. With mode 2 only listed members pass, with mode 3
        // only unlisted members pass, and any other mode lets everyone through. For example, mode
        // 3 with the member in the list returns false.
        int mode = RemoteConfig.getNotificationMode();
        if (mode == 1) return false; // OFF

        List<Integer> blackListIds = RemoteConfig.getExcludedMemberIds();
        int memberId = ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID);

        boolean inList = blackListIds.contains(memberId);

        // mode 2：只通知名單內的會員；mode 3：只通知名單外的會員；其他：全部通知
        boolean shouldSendOn = (mode != 2) || inList;
        boolean shouldSendOff = (mode != 3) || !inList;

        return shouldSendOn && shouldSendOff;
    }

    public List<SeatGroup> groupSeats(List<SeatGroup.SeatReservation> seatReservationList) {
        List<SeatGroup> groups = new ArrayList<>();

        for (int i = 0; i < seatReservationList.size(); i++) {
            SeatGroup.SeatReservation curr = seatReservationList.get(i);
            SeatGroup group;

            // Each seat is compared with the first seat of the latest group, not with the seat
            // before it. For example, seats at 600000, 900000 and 1100000: the third is 500000
            // past the first, so it starts a new group.
            if (groups.isEmpty() || !isWithinGroupWindow(groups.get(groups.size() - 1).getSeats().get(0), curr)) {
                group = new SeatGroup();
                // The notify delay is fixed by the group's first seat, so a seat with 600000 ms
                // left gives a delay of 300000.
                group.setNotifyDelay(curr.getRemainingMs() - (5 * 60 * 1000));
                group.setSeats(new ArrayList<>());
                groups.add(group);
            } else {
                group = groups.get(groups.size() - 1);
            }
            group.getSeats().add(curr);
        }

        return groups;
    }

    public void onSeatsUpdated(List<ReserveSeatInfo.ReserveSeatItem> seats, int memberId) {
        boolean enabled = ModelHelper.getBoolean(GlobalModel.UserKeys.reserveSeatEnabled);

        // When the user setting is off, neither the registry nor any pending alarm is touched.
        if (!enabled) {
            return;
        }

        boolean isTracked = isTrackedMember(memberId);
        if (isTracked) {
            String debugMemInfo = "MemberID:" + memberId + "," + ReserveSeatLog.getInstance().toJson(seats);
            Logger.debug("ReserveSeat", debugMemInfo);
        }

        ReserveSeatRegistry registry = ReserveSeatRegistry.getInstance();

        List<SeatGroup.SeatReservation> seatReservations = buildSeatReservations(seats);
        // Grouping relies on ascending remaining time.
        Collections.sort(seatReservations, (o1, o2) -> compareBySeatTime(o1, o2));

        List<SeatGroup> groups = groupSeats(seatReservations);

        // An empty result still replaces the stored groups, so a later broadcast returns at once.
        registry.setGroups(groups)
                .setLastUpdated(SystemClock.elapsedRealtime());

        if (isTracked) {
            String msg = "MemberID:" + memberId + "," + ReserveSeatRegistry.getInstance().formatGroups(groups);
            Logger.debug("ReserveSeatGroup", msg);
        }

        if (groups.isEmpty()) {
            return;
        }

        // The delay counts from now because the remaining times were just read. For example, an
        // earliest seat with 900000 ms left arms the alarm in 600000 ms.
        long diff = groups.get(0).getNotifyDelay();
        scheduleAlarm(context, diff);
    }

    public static AlarmScheduler getInstance() {
        return instance;
    }

    private static int compareBySeatTime(SeatGroup.SeatReservation o1, SeatGroup.SeatReservation o2) {
        return Long.compare(o1.getRemainingMs(), o2.getRemainingMs());
    }
}
