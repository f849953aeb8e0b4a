/*
 * Fills a caller's TransferInfo from the transfer info JSON. The figures are copied field by
 * field, then each Roster element is turned into a roster item through TransferRosterData.read.
 * The holder is reused, so a second parse overwrites the figures and replaces the roster.
 */
package app.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.TransferRosterData;

/** TransferInfo.ashx: the member's transfer figures and roster. */
public final class TransferInfoResponse {
    private TransferInfoResponse() {
    }

    public static class TransferInfo {
        public double totalPoint;
        public double freePoint;
        public double transferMax;
        public double lockPoint;
        public String lockDate = "";
        public double transFee;
        public int transferCountLimit;
        public int transferCount;
        public int lockThreshold;
        public String transferHint = "";
        public int noFeeCount;
        public List<TransferRosterData.RosterItem> roster = new ArrayList<>();
    }

    public static void parse(JSONObject json, TransferInfo r) throws JSONException {
        // TotalPoint and FreePoint are required, and getDouble throws without them. The other
        // fields fall back to optDouble's NaN, optInt's 0 or an empty string.
        r.totalPoint = json.getDouble("TotalPoint");
        r.freePoint = json.getDouble("FreePoint");
        r.transferMax = json.optDouble("TransferMax");
        r.lockPoint = json.optDouble("LockPoint");
        r.lockDate = json.optString("LockDate");
        r.transFee = json.optDouble("TransFee");
        r.transferCountLimit = json.optInt("TransferCntLimit");
        r.transferCount = json.optInt("TransferCnt");
        r.lockThreshold = json.optInt("LockThreshold");
        r.transferHint = json.optString("TransferHint");
        r.noFeeCount = json.optInt("TransferNofeeCnt");
        JSONArray roster = json.optJSONArray("Roster");
        // Cleared first so items from an earlier parse don't stay; a missing Roster leaves the
        // list empty.
        r.roster.clear();
        // An element that isn't an object throws midway and leaves the roster partly filled.
        for (int i = 0; roster != null && i < roster.length(); i++) {
            r.roster.add(TransferRosterData.read(roster.getJSONObject(i)));
        }
    }
}
