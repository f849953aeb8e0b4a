/*
 * Holds a static in-memory map of contact entries keyed by sid, plus the time of the last store.
 * Entries come from UserInfo through CacheEntry and can be looked up, listed, removed one at a
 * time or cleared together.
 */
package sgt.o8app.main;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.UserInfo;

public class ItemCache {
    private static Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
    private static long lastUpdate = 0;

    public static void store(CacheEntry entry) {
        // Removing before putting has the same result as a plain put: an entry with the same sid
        // is replaced.
        if(entries.containsKey(entry.sid)) {
            remove(entry.sid);
        }
        entries.put(entry.sid, entry);
        // Only store updates lastUpdate; remove and clear leave it unchanged.
        lastUpdate = System.currentTimeMillis();
    }

    public static CacheEntry get(String id) {
        if(entries.containsKey(id)) return entries.get(id);
        return null;
    }

    public static Collection<CacheEntry> all() {
        // Returns the map's live values view, so later changes to the cache show through it.
        return entries.values();
    }

    public static long getLastUpdate() {
        return lastUpdate;
    }

    public static void clear() {
        entries.clear();
    }
  
    public static void remove(String id) {
    	entries.remove(id);
    }
    
	public static final class CacheEntry extends ContactInfo {
	    public boolean selected = false;

	    /**
	     * The sid is the name part of the jid taken by Smack's StringUtils.parseName. Category and
	     * friendState are set to fixed values, and every entry starts unselected.
	     */
	    public CacheEntry(UserInfo user) {
	        jid = user.jid;
	        sid = StringUtils.parseName(user.jid);
	        friendId = user.memberId;
	        nickname = user.nickname;
	        avatarUrl = user.avatarUrl;
	        category = 1;
	        friendState = 2;

	        selected = false;
	    }
	}
}
