package sgt.o8app.main;

import android.content.Context;

import data.AppConfigData;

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

	/** A missing key or a value that is not a whole number returns defaultValue. */
	public static int getInt(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(values.get(key));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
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
