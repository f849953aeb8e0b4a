package sgt.o8app.main;

/**
 * The bits of MemberFields.AWARD_TYPE: which reel-game award the member has (ReelGameWebViewActivity
 * sends the highest one it finds).
 */
public final class AwardHelper {
    private AwardHelper() {
    }

    public static boolean isType1(long awardType) {
        return (awardType & 1L) != 0;
    }

    public static boolean isType2(long awardType) {
        return (awardType & 2L) != 0;
    }

    public static boolean isType16(long awardType) {
        return (awardType & 16L) != 0;
    }

    public static boolean isType32(long awardType) {
        return (awardType & 32L) != 0;
    }
}
