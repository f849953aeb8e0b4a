/*
 * Turns ping notifications from WebsiteFacade into an app-wide broadcast. init creates the single
 * instance and its observer, registerObserver and unregisterObserver attach and detach that
 * observer, and each ping sends the ping-timing action through the context given to init.
 */
package sgt.o8app.main;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.observer.PingObserver;

public class PingBroadcaster 
{
	private static PingBroadcaster instance;
	
	private final Context context;
	
	private PingObserver observer = null;
	
	private PingBroadcaster(Context ctx)
	{
		this.context = ctx;
		observer = new PingObserver(observerListener);
	}
	
	/**
	 * Any earlier instance is released first, so only the newest context is used.
	 */
	public static void init(Context ctx)
	{
		release();
		
		instance = new PingBroadcaster(ctx);
	}
	
	/**
	 * clearObserver only drops the reference, so unregisterObserver has to run before this;
	 * afterwards the observer can no longer be removed from the facade.
	 */
	public static void release()
	{
		if(instance != null)
		{
			instance.clearObserver();
			instance = null;
		}
	}
	
	/**
	 * Does nothing until init has run or when WebsiteFacade has no instance.
	 */
	public static void registerObserver()
	{
		if(instance != null)
		{
			WebsiteFacade facade = WebsiteFacade.getInstance();
			
			if(facade != null)
			{
				try 
				{
					facade.addObserver(instance.observer);
				} 
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void unregisterObserver()
	{
		if(instance != null)
		{
			WebsiteFacade facade = WebsiteFacade.getInstance();
			
			if(facade != null)
			{
				try 
				{
					facade.removeObserver(instance.observer);
				} 
				catch(RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
		
	}


	private PingObserver.PingListener observerListener = new PingObserver.PingListener()
	{

		@Override
		public void onPing()
		{
			Intent intent = new Intent(AppConstants.BroadcastActions.pingTimingNotificationAction);
			
			context.sendBroadcast(intent);
		}

	};
	
	private void clearObserver()
	{
		this.observer = null;
	}

}
