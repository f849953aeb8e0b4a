package sgt.o8app.main;

/**
 * The bits of MemberFields.BONUS_FLAGS: each marks a bonus or notice still due to the member. A
 * bit is cleared once its BonusPointRequest answers 301.
 */
public final class VipFlags {
    /** The VIP level changed (VipLevelChangeDialog). */
    public static final long VIP_LEVEL_CHANGED = 32768L;
    /** The first-login bonus (TeachingActivity, the lobby's resume). */
    public static final long MINUTE_BONUS = 65536L;
    /** The daily bonus, checked only while BONUS_CHECK_ENABLED. */
    public static final long DAILY_BONUS = 131072L;

    private VipFlags() {
    }

    public static boolean isVipLevelChanged(long flags) {
        return (flags & VIP_LEVEL_CHANGED) != 0;
    }

    public static boolean needsMinuteBonus(long flags) {
        return (flags & MINUTE_BONUS) != 0;
    }

    public static boolean needsDailyBonus(long flags) {
        return (flags & DAILY_BONUS) != 0;
    }
}
