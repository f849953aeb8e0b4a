/*
 * Keeps the gift item rules in a static list that init fills once and reset empties, and answers
 * lookups by rule id. The loaded flag records whether init has run since the last reset.
 */
package sgt.o8app.main;

import app.util.Logger;
import data.ItemRule.ItemRuleEntry;

import java.util.ArrayList;
import java.util.List;

import sgt.utils.website.WebsiteFacade;

public class GiftItemRuleManager {
    private static GiftItemRuleManager instance;
    /**
     * The list object is never replaced, only cleared and refilled, so it can also serve as the
     * lock for those updates.
     */
    private static List<ItemRuleEntry> rules = new ArrayList<>();
    public static final String websiteKey = WebsiteFacade.getInstance().getUrl(2);
    public static boolean loaded = false;

    /**
     * A second call before reset only logs a warning and leaves the earlier rules in place.
     */
    public static void init(List<ItemRuleEntry> rli) {
        if (instance == null) {
            instance = new GiftItemRuleManager(rli);
        } else {
            Logger.warn("GiftItemRuleManager has already been created.");
        }
    }

    private GiftItemRuleManager(List<ItemRuleEntry> rli) {
        synchronized (GiftItemRuleManager.rules) {
            GiftItemRuleManager.rules.clear();
            GiftItemRuleManager.rules.addAll(rli);
        }
        GiftItemRuleManager.loaded = true;
    }

    /**
     * Scans the list in order and returns the first entry whose id matches; returns null when no
     * entry matches, including when nothing is loaded.
     */
    public static ItemRuleEntry getRule(int ruleId) {
        for (ItemRuleEntry entry : rules) {
            if (ruleId == entry.id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Clearing the instance lets a later init build the list again from fresh rules.
     */
    public static void reset() {
        synchronized (GiftItemRuleManager.rules) {
            GiftItemRuleManager.rules.clear();
            GiftItemRuleManager.instance = null;
            GiftItemRuleManager.loaded = false;
        }
    }

    public static boolean isLoaded() {
        return GiftItemRuleManager.loaded;
    }
}
