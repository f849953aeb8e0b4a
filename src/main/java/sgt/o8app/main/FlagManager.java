/*
 * Keeps a static map from flag name to on/off, filled from FlagItem lists, where only value 1
 * counts as on and any name never loaded reads as on.
 */
package sgt.o8app.main;

import data.FlagModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlagManager {

    private static Map<String, Boolean> flags = new HashMap<>();

    public static boolean isEnabled(String name) {
        if (flags.containsKey(name)) {
            return flags.get(name);
        } else {
            return true;
        }
    }

    public static void loadFlags(List<FlagModel.FlagItem> list) {
        for (FlagModel.FlagItem item : list) {
            flags.put(item.name, item.value == 1);
        }
    }
}
