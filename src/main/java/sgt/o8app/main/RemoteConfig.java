package sgt.o8app.main;

import android.content.Context;

import data.AppConfigData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**用來儲存遠端APP Config設定的類別
 *
 */
public class RemoteConfig
{
	private Context context;
	
	private RemoteConfig(Context ctx)
	{
		this.context = ctx;
	}
	
	public static void init(Context ctx)
	{
		if(instance == null)
		{
			instance = new RemoteConfig(ctx);
		}
	}
	
	private static final Map<String, String> values = new HashMap<String, String>();
	
	private static long updateTime = 0;
	
	private static RemoteConfig instance;
	
	public static boolean getBoolean(String key, boolean defaultValue)
	{	
		String value = values.get(key);
		
		// Only "true" or "false" count, in any case. A missing key or a value like "1" or "yes"
		// returns defaultValue.
		if(value == null 
		|| !value.toLowerCase().matches("true|false"))
		{
			return defaultValue;
		}
		
		return Boolean.parseBoolean(value);
	}
	
	
	public static String getString(String key, String defaultValue)
	{
		String value = values.get(key);
		return value == null ? defaultValue : value;
	}

	public static int getInt(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(values.get(key).trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Load timeout in ms of a web dialog: index 0 the bulletin and bankruptcy dialogs, 1 the
	 * recharge dialog ("web_dialog_timeouts", comma separated); 10 s when unset.
	 */
	public static int getTimeout(int index)
	{
		String[] timeouts = getString("web_dialog_timeouts", "").split(",");
		try
		{
			return Integer.parseInt(timeouts[index].trim());
		}
		catch (RuntimeException e)
		{
			return DEFAULT_WEB_TIMEOUT;
		}
	}

	private static final int DEFAULT_WEB_TIMEOUT = 10000;

	/** Reserved-seat reminders: 1 = off, else on (see getExcludedMemberIds). */
	public static int getNotificationMode()
	{
		return getInt("reserve_seat_notify_mode", 0);
	}

	/** Seconds a web game's page may take to load before the player is told it timed out. */
	public static int getGameTimeout()
	{
		return getInt("game_load_timeout", 30);
	}

	/** The support condition shown in the transfer-freeze notice. */
	public static String getSupportValue()
	{
		return getString("support_value", "");
	}

	/** The store-review state; 297 while the app is under review. */
	public static int getReviewState()
	{
		return getInt("review_state", 0);
	}

	/** Members whose reserved seats are traced in the remote log. */
	public static List<Integer> getTrackedMemberIds()
	{
		return getIds("reserve_seat_tracked_ids");
	}

	/** Members the reserved-seat reminders leave out. */
	public static List<Integer> getExcludedMemberIds()
	{
		return getIds("reserve_seat_excluded_ids");
	}

	/** A comma-separated list of member ids; what isn't a number is skipped. */
	private static List<Integer> getIds(String key)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (String id : getString(key, "").split(","))
		{
			try
			{
				ids.add(Integer.parseInt(id.trim()));
			}
			catch (NumberFormatException e)
			{
				// not an id
			}
		}
		return ids;
	}

	//更新Remote Config值
	public static void update(List<AppConfigData.ConfigItem> configItem)
	{
		// Clearing first means keys absent from the new list fall back to defaults. A repeated key
		// keeps its last value.
		values.clear();
		
		updateTime = System.currentTimeMillis();
		
		for(int i=0; i < configItem.size(); i++)
		{
			values.put(configItem.get(i).key, configItem.get(i).value);
		}
	}
	
}
