/*
 * Splits each virtual treasure push into up to three listener calls, one per key present, each
 * list built by a VirtualTreasure reader from the UTF-8 JSON. The keys are tested separately, so
 * one payload can carry items, expired items and types together.
 */
package sgt.utils.website.observer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.fdsapi.VirtualTreasure;

/**
 * The virtual treasure push (command 1025): a JSON object holding the member's "Items", the
 * "ExpiredItems" that just expired, or the item "Types" with their "Titles".
 */
public class VirtualTreasureObserver extends NativeObserver {
    public static final int COMMAND = 1025;

    public interface VirtualTreasureListener {
        void onItems(ArrayList<VirtualTreasure.ItemInfo> items);

        void onItemTypes(ArrayList<VirtualTreasure.ItemTypeInfo> types, ArrayList<VirtualTreasure.TitleInfo> titles);

        void onExpiredItems(ArrayList<VirtualTreasure.ItemInfo> items);
    }

    private final VirtualTreasureListener listener;

    public VirtualTreasureObserver(VirtualTreasureListener listener) {
        super(COMMAND);
        this.listener = listener;
    }

    @Override
    public boolean onPush(int cmd, byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // Calls run in the order Items, ExpiredItems, Types. If a later array fails to parse,
            // the earlier callbacks have already run before onError and the false result.
            if (json.has("Items"))
                listener.onItems(VirtualTreasure.readItems(json.getJSONArray("Items")));
            if (json.has("ExpiredItems"))
                listener.onExpiredItems(VirtualTreasure.readItems(json.getJSONArray("ExpiredItems")));
            // Types is required for this call, but Titles is read with optJSONArray, which yields
            // null when it is absent, and that null is passed to readTitles.
            if (json.has("Types"))
                listener.onItemTypes(VirtualTreasure.readTypes(json.getJSONArray("Types")),
                        VirtualTreasure.readTitles(json.optJSONArray("Titles")));
            // A payload with none of the three keys still returns true, with no callback.
            return true;
        } catch (JSONException e) {
            onError(e.getMessage());
            return false;
        }
    }
}
