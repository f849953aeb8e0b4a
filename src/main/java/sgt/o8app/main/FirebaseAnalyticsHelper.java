/*
 * Sends analytics events to Firebase Analytics through static methods that share static state. The
 * constructor sets up the shared FirebaseAnalytics instance once, and every call that would send
 * to Firebase is skipped while that instance is still null. loadEvents parses a JSON event
 * catalogue into two lookup maps. logEventSimple, logEventWithValue, logEventWithParams and
 * logBetTabEvent resolve a screen name and event id against that catalogue, send the configured
 * event name with its Message, and drop any id the catalogue lacks. The other log methods take
 * event names from the caller, and logScreenView also keeps a timestamped screen history that
 * getRecentScreens formats.
 */
package sgt.o8app.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.ui.game.GameMenuFragment;

import app.util.Logger;

public class FirebaseAnalyticsHelper 
{
    static FirebaseAnalytics firebase;
    public static boolean isEnabled = true;
    public static boolean isTest = false;
    public static boolean isDebug = false;

    private static String appsFlyerId = "";
    private static String instanceId = "";

    /**
     * Appended as text to the bet-tab event ids that logBetTabEvent builds.
     */
    public static GameMenuFragment.GameMenuTabDefine tabDefine = GameMenuFragment.GameMenuTabDefine.One2Hundred;
    public static boolean isLogging = true;
    public static boolean isSilent = false;
    public static boolean isTracking = true;
    /** The app runs for the first time since it was installed: the next successful login reports it (once). */
    public static boolean firstLoginAfterInstall = false;

    /**
     * Maps a screen name to event id to a data map with the keys eventName, Message, parameter and
     * paramValue; it stays null until loadEvents has parsed a catalogue.
     */
    private static Map<String, Map<String, Map<String, String>>> eventMapByScreen = null;
    // Store event details for lookup

    private static Map<String, Map<String, String>> eventMap = null;
    /**
     * Holds "time screenName" entries from logScreenView; the list is also the lock for every read
     * and write of it.
     */
    private static final List<String> screenHistory = new ArrayList<String>();

    /**
     * Only the first construction does any work; later instances find firebase set and change
     * nothing.
     */
    public FirebaseAnalyticsHelper(Context ctx)
    {
        if (firebase == null) {
            firebase = FirebaseAnalytics.getInstance(ctx);
            AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
            appsFlyerId = appsFlyer.getAppsFlyerUID(ctx);
            android.content.SharedPreferences prefs = ctx.getSharedPreferences("analytics", Context.MODE_PRIVATE);
            // The "launched" flag is missing only on the first run after install, so this is true
            // then and false on every later run once the flag has been written.
            firstLoginAfterInstall = !prefs.getBoolean("launched", false);
            prefs.edit().putBoolean("launched", true).apply();
        }
    }

    /**
     * Expects {screen: {eventId: {"eventData": {"eventName", "eventValue": {"Message",
     * "parameter"?, "paramValue"?}}}}}.
     */
    private static void parseEventJson(String jsonString) 
    {
        try 
        {
            // Both maps are replaced before parsing, so a reload drops the old entries; after a
            // JSONException the maps keep whatever was parsed before the failure.
            eventMapByScreen = new HashMap<>();
            eventMap = new HashMap<>();

            JSONObject jsonObject = new JSONObject(jsonString);

            // Loop through each top-level key (screen name)
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) 
            {
                String screenName = keys.next();
                JSONObject eventsObject = jsonObject.getJSONObject(screenName);

                // Loop through each event ID within the top-level key
                Iterator<String> eventIds = eventsObject.keys();
                Map<String, Map<String, String>> eventDataMapByScreen = new HashMap<>();

                while (eventIds.hasNext()) 
                {
                    String eventId = eventIds.next();
                    JSONObject eventObject = eventsObject.getJSONObject(eventId);
                    JSONObject eventData = eventObject.getJSONObject("eventData");

                    // Extract data from "eventData"
                    JSONObject eventValue = eventData.getJSONObject("eventValue");
                    // Message is required here because getString throws when it is missing, while
                    // parameter and paramValue fall back to "".
                    String message = eventValue.getString("Message");

                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("eventName", eventData.getString("eventName"));
                    dataMap.put("Message", message);
                    dataMap.put("parameter", eventValue.optString("parameter", ""));
                    dataMap.put("paramValue",  eventValue.optString("paramValue", ""));

                    // Store eventId and corresponding data (nested inside screenName)
                    eventDataMapByScreen.put(eventId, dataMap);
                    // The flat map spans all screens, so an event id listed under two screens
                    // keeps the entry parsed last; both maps hold the same dataMap object.
                    eventMap.put(eventId, dataMap);
                }

                // Store the event map inside the screen map
                eventMapByScreen.put(screenName, eventDataMapByScreen);
            }

        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads firebase on a background thread, so the constructor must have run first; until the
     * thread finishes, getInstanceId returns "".
     */
    public static void fetchInstanceId()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                FirebaseAnalyticsHelper.instanceId = firebase.getFirebaseInstanceId();
            }
        }).start();
    }

    /**
     * Returns the catalogue entry or null; screenName must not be null.
     */
    private static Map<String, String> findEventData(String screenName, String eventId) {
        // Ensure screenName is stripped down to the class name if it contains anonymous inner class info
        if (screenName.contains("$")) {
            // For example, "LobbyActivity$2" becomes "LobbyActivity".
            screenName = screenName.split("\\$")[0];  // Strip anonymous inner class part
        }

        // Names that are not activities or fragments are looked up by eventId only
        if (!screenName.endsWith("Activity") && !screenName.endsWith("Fragment"))
        {
            // Names such as a helper class fall back to the flat map, which looks the id up across
            // all screens.
            if (FirebaseAnalyticsHelper.eventMap != null) {
                return FirebaseAnalyticsHelper.eventMap.get(eventId);  // Return event data from eventMap if eventId matches
            }
        }
        else {
            // An Activity or Fragment name only matches events listed under that exact screen; an
            // unknown screen gives null.
            if (FirebaseAnalyticsHelper.eventMapByScreen != null && FirebaseAnalyticsHelper.eventMapByScreen.get(screenName) != null) {
                return FirebaseAnalyticsHelper.eventMapByScreen.get(screenName).get(eventId);  // Return event data if found by screenName
            }
        }

        // If no match is found, return null
        return null;
    }


    public static String getInstanceId()
	{
        return TextUtils.isEmpty(instanceId) ? "" : instanceId;
    }
    
    /**
     * Formats the last num entries as "1.x 2.y ", or all of them when num is -1; num 0 gives "".
     */
    public static String getRecentScreens(int num)
    {
    	synchronized (screenHistory) 
		{
			if (num < -1)
			{
				throw new IllegalArgumentException("param size must >= -1");
			}
        	
    		StringBuilder result = new StringBuilder("");
    		
    		List<String> screens;
    		
    		// When num exceeds the history size, the whole history is used as well.
    		if(screenHistory.size() < num || num == -1)
            {
                if (num == -1)
                {
                    screens = FirebaseAnalyticsHelper.screenHistory;
                }
                else
                {
                    screens = FirebaseAnalyticsHelper.screenHistory;
                }
            }
            else
            {
                // For history [a, b, c] and num 2 this takes subList(1, 3), giving "1.b 2.c ".
                screens = FirebaseAnalyticsHelper.screenHistory.subList(screenHistory.size() - num, FirebaseAnalyticsHelper.screenHistory.size());
            }
    		
    		for (int i = 0; i < screens.size(); i++) 
    		{
    			result.append(i + 1);
    			result.append(".");
    			result.append(screens.get(i));
    			result.append(" ");
			}
    		
    		return result.toString();
		}
	}


    /**
     * Copies every top-level key as a string value; keys copied before a JSONException stay in the
     * bundle.
     */
    public static Bundle toBundle(JSONObject json)
    {
        Bundle bundle = new Bundle();
        try
        {
            for (Iterator it = json.keys(); it.hasNext();)
            {
                String key = (String) it.next();
                bundle.putString(key, json.getString(key));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * Logs under the caller's event id and adds the AppsFlyer id, which is "" when none was read.
     */
    public static void logEvent(String message, String eventId)
    {
        if(firebase != null) {
            Bundle params = new Bundle();
            params.putString("Message", message);
            params.putString("appsflyer_id", FirebaseAnalyticsHelper.appsFlyerId);
            firebase.logEvent(eventId, params);
        }
    }

    private static void logEventMap(Map<String,String> eventDataMap)
    {
        if(firebase != null) {
            Bundle params = new Bundle();
            params.putString("Message", eventDataMap.get("Message"));
            // The extra parameter is sent only when both its name and its value are non-empty.
            if (!TextUtils.isEmpty(eventDataMap.get("parameter")) && !TextUtils.isEmpty(eventDataMap.get("paramValue")))
            {
                params.putString(eventDataMap.get("parameter"), eventDataMap.get("paramValue"));
            }
            Logger.error("Morgan", "FirebaseAnalyticsHelper eventDataMap: " + eventDataMap.toString());
            firebase.logEvent(eventDataMap.get("eventName"), params);
        }
    }

    public static void logEventWithValue(String screenName, String eventId, String paramValue) 
    {
        Map<String,String> eventDataMap = FirebaseAnalyticsHelper.findEventData(screenName, eventId);
        if (eventDataMap == null)
        {
            return;
        }
        // This writes into a copy, so the stored map shared by both lookups keeps its configured
        // value, and a later call passing null uses that value.
        eventDataMap = new HashMap<String, String>(eventDataMap);
        eventDataMap.put("paramValue", paramValue != null ? paramValue : eventDataMap.get("paramValue"));

        logEventMap(eventDataMap);
    }

    /**
     * Here message is used as the event id for the catalogue lookup, and the caller's params
     * replace the configured parameter and paramValue.
     */
    public static void logEventWithParams(String screenName, String message, Map<String ,String> params)
    {
        Map<String,String> eventDataMap = FirebaseAnalyticsHelper.findEventData(screenName, message);
        if (eventDataMap == null)
        {
            return;
        }
        if(firebase != null) {
            Bundle firebaseParam = new Bundle();
            firebaseParam.putString("Message", eventDataMap.get("Message"));
            for (Map.Entry<String,String> param : params.entrySet())
            {
                firebaseParam.putString(param.getKey(), param.getValue());
            }
            firebase.logEvent(eventDataMap.get("eventName"), firebaseParam);
        }
    }


    /**
     * Adds game_id and group_id as ints next to Message and the AppsFlyer id.
     */
    public static void logGameEvent(String message,
                                    int gameId,
                                    int roomType,
                                    String eventId)
    {
        if(firebase != null) {
            Bundle params = new Bundle();
            params.putString("Message", message);
            params.putInt("game_id", gameId);
            params.putInt("group_id", roomType);
            params.putString("appsflyer_id", FirebaseAnalyticsHelper.appsFlyerId);
            firebase.logEvent(eventId, params);
        }
    }

    public static void logNoteEvent(String message,
                                    String eventId,
                                    int gameId)
    {
        // Only game id 1240 is logged; the text goes under the key "note".
        if(firebase != null && gameId == 1240)
        {
            Bundle params = new Bundle();
            params.putString("note", message);
            firebase.logEvent(eventId, params);
        }
    }


    /**
     * Maps a bet tab to one of the four catalogued event ids and logs it through logEventSimple;
     * any other game or tab logs nothing.
     */
    public static void logBetTabEvent(String screenName, int gameId,int betTabId)
    {
        String eventId = "";
        String[] betTabEventId = {"event_label_chess_experience_bet_tab_",
                "event_label_chess_junior_bet_tab_",
                "event_label_chess_intermediate_bet_tab_",
                "event_label_chess_high_bet_tab_"};
        if (gameId == 1234 ||
            gameId == 1202 ||
            gameId == 1013 ||
            gameId == 1009 ||
            gameId == 1210)
    {
            // For these games tabs 5 to 7 are used: betTabId 6 becomes index 2, the intermediate
            // id, while 4 gives 0 and is skipped.
            betTabId = betTabId - 4;
            if (betTabId < 4 && betTabId > 0) {
                eventId = betTabEventId[betTabId] + FirebaseAnalyticsHelper.tabDefine;
            }
        }
        else if (gameId == 1193 ||
                gameId == 1232)
        {
            // For these games tab 22 maps to index 0; otherwise betTabId minus 3 must fall in 1 to
            // 3, so 5 gives index 2.
            int tabIndex = betTabId - 22;
            if (tabIndex == 0) {
                eventId = betTabEventId[tabIndex] + FirebaseAnalyticsHelper.tabDefine;
            }
            else
            {
                tabIndex = betTabId - 3;
                if (tabIndex < 4 && tabIndex > 0) {
                    eventId = betTabEventId[tabIndex] + FirebaseAnalyticsHelper.tabDefine;
                }
            }
        }

        // Also reached when no game branch or tab range matched.
        if (TextUtils.isEmpty(eventId))
        {
            return;
        }
        logEventSimple(screenName, eventId);
    }

    public static void setUserId(String uid)
    {
        if (firebase != null)
        {
            firebase.setUserId(uid);
        }

    }

    /**
     * The value is sent as String.valueOf(value), so a null value becomes the text "null".
     */
    public static void setUserProperty(@NonNull String property, Object value) 
    {
        if (firebase != null) 
        {
            firebase.setUserProperty(property, String.valueOf(value));
        }
    }

    public static void logJsonEvent(String jsonString) 
    {
        if (firebase != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                FirebaseAnalyticsHelper.logEventObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects {"eventName": ..., "eventParams": {...}}; the params are copied through toBundle.
     */
    public static void logEventObject(JSONObject jsonObject)
    {
        if (firebase == null)
        {
            return;
        }
        try
        {
            String eventId = jsonObject.getString("eventName");  // Get the eventName
            JSONObject eventParams = jsonObject.getJSONObject("eventParams");  // Get the eventParams JSON object

            Bundle firebaseParams = FirebaseAnalyticsHelper.toBundle(eventParams);
            firebase.logEvent(eventId, firebaseParams);
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The history entry is added even when firebase is null, so getRecentScreens still works then.
     */
    public static void logScreenView(String screenName)
    {
        synchronized (screenHistory)
		{
	        // SimpleDateFormat with no pattern uses the locale's default short date and time
	        // style.
	        String time = new SimpleDateFormat().format(Calendar.getInstance().getTime());

	        FirebaseAnalyticsHelper.screenHistory.add(time + " " + screenName);
		}

        if (firebase != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", screenName);
            firebase.logEvent("screen_view", bundle);
        }
    }

    public static void logEventSimple(String screenName, String eventId)
    {
        FirebaseAnalyticsHelper.logEventWithValue(screenName, eventId, null);
    }
    /**
     * A null string keeps the current catalogue.
     */
    public static void loadEvents(String jsonString)
    {
        if (jsonString != null)
        {
            FirebaseAnalyticsHelper.parseEventJson(jsonString);
        }
    }
}
