/*
 * Turns the "Items" arrays of two extra-gift replies into lists of plain records.
 * GetExtraGiftByEvent.parse gives a group's running events with their present value and count.
 * GetExtraGiftLog.parse gives the won gifts with seat, member, nickname and amounts. Both read the
 * items in array order and keep that order.
 */
package sgt.utils.website.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The extra gifts of a game's group: the events running now and the seats that won them. */
public final class ExtraGift {
    private ExtraGift() {
    }

    /** One running extra-gift event of a group ("Items" of GetExtraGiftByEvent.ashx). */
    public static final class GetExtraGiftByEvent {
        public static final class Data {
            public int GameID;
            public int GroupID;
            public int EventID;
            public long PresentValue;
            public int CountNo;
        }

        /**
         * Every field is required: getInt and getLong throw JSONException on a missing or
         * non-numeric field, so one bad item fails the whole list. An empty array gives an empty
         * list.
         */
        public static ArrayList<Data> parse(JSONArray items) throws JSONException {
            ArrayList<Data> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Data data = new Data();
                data.GameID = item.getInt("GameID");
                data.GroupID = item.getInt("GroupID");
                data.EventID = item.getInt("EventID");
                // Read as a long, so amounts beyond the int range keep their value.
                data.PresentValue = item.getLong("PresentValue");
                data.CountNo = item.getInt("CountNo");
                list.add(data);
            }
            return list;
        }
    }

    /** One won extra gift of a group's seat ("Items" of GetExtraGiftLog.ashx), newest first. */
    public static final class GetExtraGiftLog {
        public static final class Data {
            public int GameID;
            public int GroupID;
            public int SeatNo;
            public int MemberID;
            public String NickName;
            /**
             * Kept as the text the website sent; nothing here parses the date.
             */
            public String CreateDate;
            public long Winlose;
            public long EventValue;
            public String YearMonth;
            public int EventID;
        }

        /**
         * Same rules as GetExtraGiftByEvent.parse: all ten fields must be present or JSONException
         * ends the parse. The array order is kept, so the website's newest-first order carries
         * through to the list.
         */
        public static ArrayList<Data> parse(JSONArray items) throws JSONException {
            ArrayList<Data> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Data data = new Data();
                data.GameID = item.getInt("GameID");
                data.GroupID = item.getInt("GroupID");
                data.SeatNo = item.getInt("SeatNo");
                data.MemberID = item.getInt("MemberID");
                data.NickName = item.getString("NickName");
                data.CreateDate = item.getString("CreateDate");
                data.Winlose = item.getLong("Winlose");
                data.EventValue = item.getLong("EventValue");
                data.YearMonth = item.getString("YearMonth");
                data.EventID = item.getInt("EventID");
                list.add(data);
            }
            return list;
        }
    }
}
