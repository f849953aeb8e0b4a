/*
 * Parses the country code list reply so that each array element becomes one CountryCode; parseList
 * fills a caller's list by way of parseAll.
 */
package parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GetCountryCodeList.ashx: the countries and their phone codes (a JSON array). */
public final class CountryCodeParser {
    private CountryCodeParser() {
    }

    public static class CountryCode {
        public String name = "";
        public String code = "";
        public String phoneCode = "";
    }

    static void read(JSONObject json, CountryCode r) throws JSONException {
        r.name = json.optString("Name");
        r.code = json.optString("Code");
        r.phoneCode = json.optString("PhoneCode");
    }

    public static void parseList(JSONArray array, List<CountryCode> list) throws JSONException {
        // This appends rather than replaces: entries already in the list stay, and nothing is
        // added if parsing any element throws, because parseAll finishes first.
        list.addAll(parseAll(array));
    }

    public static List<CountryCode> parseAll(JSONArray array) throws JSONException {
        List<CountryCode> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            CountryCode item = new CountryCode();
            // getJSONObject throws when an element is not an object; keys absent inside an element
            // just give empty strings.
            read(array.getJSONObject(i), item);
            list.add(item);
        }
        return list;
    }
}
