package report;

import app.util.Logger;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * Why the lobby logged the member out, kept for the remote log: a two-digit code ("01" network or
 * maintenance, "02" card upgrade, "03" register, "04" recycled by the system) and its text.
 */
public final class LogoutReason {
    private LogoutReason() {
    }

    public static void record(String code, String reason) {
        Logger.report("LogoutReason", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                + " code: " + code + " reason: " + reason);
    }
}
