package sgt.o8app.main;

import android.content.Context;

import com.sgt.apk.R;

/**
 * A member's appraisal (rating) as the screens show it: 0 is unrated (an old account, blue), below
 * 0 a warning (red), above 0 normal.
 */
public final class AppraisalColorUtil {
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_WARNING = 1;
    public static final int RESULT_NORMAL = 2;

    private static int[] colors = null;

    private AppraisalColorUtil() {
    }

    /** Drops the cached colours; they are read again from the resources at the next use. */
    public static synchronized void init() {
        colors = null;
    }

    public static int getAppraisalResult(int appraisal) {
        if (appraisal == 0) {
            return RESULT_UNKNOWN;
        }
        return appraisal < 0 ? RESULT_WARNING : RESULT_NORMAL;
    }

    public static synchronized int getAppraisalColor(Context context, int appraisal) {
        if (colors == null) {
            colors = new int[]{context.getResources().getColor(R.color.c17_blue_02),
                    context.getResources().getColor(R.color.c8_red_01),
                    context.getResources().getColor(R.color.c2_black_01)};
        }
        return colors[getAppraisalResult(appraisal)];
    }
}
