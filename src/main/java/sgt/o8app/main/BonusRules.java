package sgt.o8app.main;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's bonus rules kept in MemberFields.BONUS_RULES: a JSON array of objects, each with
 * its "ExpireTime" in seconds. Other fields of an entry are kept as they are.
 */
public final class BonusRules {
    public static class Entry {
        public long expireTime;
        final JSONObject json;

        Entry(JSONObject json) {
            this.json = json;
            this.expireTime = json.optLong("ExpireTime");
        }
    }

    private BonusRules() {
    }

    /** Null when the text is not a JSON array. */
    public static List<Entry> parse(String text) {
        try {
            JSONArray array = new JSONArray(text);
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                entries.add(new Entry(array.getJSONObject(i)));
            }
            return entries;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String serialize(List<Entry> entries) {
        JSONArray array = new JSONArray();
        for (Entry entry : entries) {
            array.put(entry.json);
        }
        return array.toString();
    }
}
