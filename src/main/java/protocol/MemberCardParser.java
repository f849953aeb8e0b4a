/*
 * Copies the member card reply into a MemberCardData tree. The tree holds the top-level VIP
 * fields, the current card, two Progress blocks, a yearly Record of monthly levels and a
 * LevelProgress. The nested objects are allocated with the result, so read only overwrites their
 * fields, and a missing block leaves the earlier values in place. parse delegates to read, and
 * only Code is required.
 */
package protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** MemberCardDataNew2.ashx: the member's card (VIP) data, decrypted. */
public final class MemberCardParser {
    private MemberCardParser() {
    }

    public static class MemberCardData {
        public int code;
        public String message = "";
        public int vipLevel;
        public long vipPoints;
        public long nextLevelPoints;
        public String cardName = "";
        /** 1: the member may enter the black lobby. */
        public int blackLobbyState;
        /**
         * Never null: it is created with the result and filled in place by read.
         */
        public Card currentCard = new Card();
        /** Stored value (charge) and bets (spin) towards the next card, in three phases. */
        public Progress charge = new Progress();
        public Progress spin = new Progress();
        public String chargeMarqueeText = "";
        public String spinMarqueeText = "";
        public Record record = new Record();
        public LevelProgress levelProgress = new LevelProgress();
    }

    public static class Card {
        public int level;
        public String expireDate = "";
    }

    public static class Progress {
        public String summary = "";
        public int phase1Level;
        public int phase2Level;
        public int phase3Level;
        public String count2 = "";
        public String count3 = "";
        /** 0 to 100. */
        public double percent;
        public String value = "";
        public String marqueeText = "";
        public boolean full;
    }

    /** The card level of each month of one year, January first. */
    public static class Record {
        public String year = "";
        /**
         * Fixed at twelve slots. read writes at most the first twelve months, and slots past a
         * shorter array keep their earlier values.
         */
        public int[] monthLevels = new int[12];
    }

    public static class LevelProgress {
        public int level;
        public int nextLevel;
        public double progress;
    }

    /**
     * A null block returns early, so a reply without Charge or Spin keeps p as it was instead of
     * resetting it. Missing keys inside the block become "", 0 or false, and Percent's explicit 0
     * default keeps it from turning NaN.
     */
    private static void readProgress(JSONObject json, Progress p) {
        if (json == null) {
            return;
        }
        p.summary = json.optString("Summary");
        p.phase1Level = json.optInt("Phase1Level");
        p.phase2Level = json.optInt("Phase2Level");
        p.phase3Level = json.optInt("Phase3Level");
        p.count2 = json.optString("Count2");
        p.count3 = json.optString("Count3");
        p.percent = json.optDouble("Percent", 0);
        p.value = json.optString("Value");
        p.marqueeText = json.optString("MarqueeText");
        p.full = json.optBoolean("Full");
    }

    static void read(JSONObject json, MemberCardData r) throws JSONException {
        // Read first, so a missing Code throws before any field changes.
        r.code = json.getInt("Code");
        r.message = json.optString("Message");
        r.vipLevel = json.optInt("VipLevel");
        r.vipPoints = json.optLong("VipPoints");
        r.nextLevelPoints = json.optLong("NextLevelPoints");
        r.cardName = json.optString("CardName");
        r.blackLobbyState = json.optInt("BlackLobbyState");
        JSONObject card = json.optJSONObject("CurrentCard");
        if (card != null) {
            r.currentCard.level = card.optInt("Level");
            r.currentCard.expireDate = card.optString("ExpireDate");
        }
        readProgress(json.optJSONObject("Charge"), r.charge);
        readProgress(json.optJSONObject("Spin"), r.spin);
        r.chargeMarqueeText = json.optString("ChargeMarquee");
        r.spinMarqueeText = json.optString("SpinMarquee");
        JSONObject record = json.optJSONObject("Record");
        if (record != null) {
            r.record.year = record.optString("Year");
            JSONArray months = record.optJSONArray("MonthLevels");
            // The loop stops at the shorter of the array and twelve; for example, a 14-entry array
            // fills January to December and ignores the last two. An entry that can't be read as a
            // number makes getInt throw, and the months already written stay written.
            for (int i = 0; months != null && i < months.length() && i < 12; i++) {
                r.record.monthLevels[i] = months.getInt(i);
            }
        }
        JSONObject progress = json.optJSONObject("LevelProgress");
        if (progress != null) {
            r.levelProgress.level = progress.optInt("Level");
            r.levelProgress.nextLevel = progress.optInt("NextLevel");
            // The explicit 0 default avoids NaN when Progress is missing from the block.
            r.levelProgress.progress = progress.optDouble("Progress", 0);
        }
    }

    public static void parse(JSONObject json, MemberCardData result) throws JSONException {
        read(json, result);
    }
}
