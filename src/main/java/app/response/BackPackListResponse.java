/*
 * Reads the bag response into a Data holder: the required Status number and the new items, built
 * by BagItem.parseList.
 */
package app.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sgt.utils.website.model.BagItem;

/** GetBackPack.ashx: the items got since the bag was last looked at (SetBackPackTime.ashx). */
public final class BackPackListResponse {
    private BackPackListResponse() {
    }

    public static class Data {
        public int status;
        public List<BagItem> newItems = new ArrayList<>();
    }

    public static Data parse(JSONObject json) throws JSONException {
        Data data = new Data();
        // getInt throws JSONException when Status is missing, so the whole parse fails.
        data.status = json.getInt("Status");
        data.newItems = BagItem.parseList(json.optJSONArray("NewItems"));
        return data;
    }
}
