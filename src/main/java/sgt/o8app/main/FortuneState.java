package sgt.o8app.main;

import android.view.View;

import com.sgt.apk.R;

import java.util.Locale;

import api.FortuneMoneyInfoParser;

/**
 * The member's fortune money (a red envelope growing while its event runs), as last read from the
 * website by the lobby; the bank's fortune view shows it.
 */
public final class FortuneState {
    private static final FortuneState INSTANCE = new FortuneState();

    private FortuneMoneyInfoParser.FortuneMoneyInfo info = new FortuneMoneyInfoParser.FortuneMoneyInfo();

    private FortuneState() {
    }

    public static FortuneState getInstance() {
        return INSTANCE;
    }

    public synchronized void setFortuneMoneyInfo(FortuneMoneyInfoParser.FortuneMoneyInfo info) {
        if (info != null) {
            this.info = info;
        }
    }

    /** Status 1: the event runs and the envelope grows. */
    public synchronized boolean isActive() {
        return info.status == 1;
    }

    /** The money in the envelope, as shown. */
    public synchronized String getTitle() {
        return String.format(Locale.getDefault(), "%,d", info.amount);
    }

    /** Milliseconds left in the event (0: no countdown). */
    public synchronized long getRemainingTime() {
        return isActive() ? info.remainingSeconds * 1000L : 0;
    }

    public synchronized int getImageRes() {
        return isActive() ? R.drawable.fortune_money_open : R.drawable.fortune_money_closed;
    }

    /** The "running" tag is shown while the event runs. */
    public synchronized boolean isTagVisible() {
        return isActive();
    }

    /** The red point is shown when there is money in the envelope to collect. */
    public synchronized int getBadgeVisibility() {
        return info.amount > 0 ? View.VISIBLE : View.GONE;
    }

    /** The website's fortune info asks for no notice when the countdown ends; the lobby reads it again instead. */
    public boolean shouldNotifyOnFinish() {
        return false;
    }
}
