/*
 * Gets a Firebase Cloud Messaging token on a background thread and stores it in private
 * SharedPreferences together with the app's version code. It makes up to three attempts one second
 * apart and reports the result through a static callback. A stored id counts as missing once the
 * version code changes.
 */
package sgt.o8app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;

import app.util.Logger;

public class FcmHelper
{
	public static interface RegistrationCallback
	{
		public void onRegistered(String id);

		public void onFailed();
	}

	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns "" when no id is stored or when the stored version differs from the running app's
	 * version code.
	 */
	public static String getStoredRegistrationId(Context context)
	{
		SharedPreferences pref = getPrefs(context);
		String id = pref.getString("registration_id", "");
		if (id.isEmpty())
		{
			Logger.warn("FCM Helper", "Fcm registration id does not exist.");
			return "";
		}

		// Integer.MIN_VALUE as the default means a missing stored version is taken as a mismatch.
		int version = pref.getInt("app_version", Integer.MIN_VALUE);
		if (version != getAppVersion(context))
		{
			Logger.warn("FCM Helper", "Application version has been changed.");
			return "";
		}

		return id;
	}

	private FcmHelper()
	{
	}

	/**
	 * The context and callback are static, so a second call replaces the callback that retries of
	 * an earlier request will report to. retryCount starts over at 0.
	 */
	public static void requestRegistrationId(Context context, RegistrationCallback callback)
	{
		FcmHelper.context = context;
		FcmHelper.listener = callback;

		retryCount = 0;
		new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static RegistrationCallback listener;
	private static Context context;

	private static int retryCount;

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(FcmHelper.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static void onRegistrationDone()
	{
	}

	@SuppressWarnings("deprecation")
	private static class RegisterTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Counts attempts before each try; onPostExecute reads this count to decide whether to
			// retry.
			retryCount++;

			try
			{
				// This task's own thread (off the app's serial AsyncTask queue) waits for the token, so
				// onPostExecute reports the stored id or, on a failure, retries and then calls onFailed.
				String id = Tasks.await(FirebaseMessaging.getInstance().getToken());
				Logger.debug("FCM Helper", "Fcm registration id received.");
				storeRegistrationId(context, id);

				onRegistrationDone();
				return true;
			}
			catch (ExecutionException | InterruptedException e)
			{
				Logger.warn("getInstanceId failed", String.valueOf(e));
				return false;
			}
			catch (NullPointerException e)
			{
				Logger.info("FCM Helper", "Fcm registration failed !!");
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				// The id is read back from preferences, so it passes the version check before it
				// is reported.
				listener.onRegistered(getStoredRegistrationId(context));
			}
			else
			{
				// Attempts 1 and 2 that fail schedule a new task after 1000 ms, and a failure on
				// attempt 3 calls onFailed. new Handler() binds to the looper of the thread
				// running onPostExecute.
				if (retryCount >= 3)
				{
					listener.onFailed();
				}
				else
				{
					(new Handler()).postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}, 1000);
				}
			}
		}
	}

	private static void storeRegistrationId(Context context, String registrationId)
	{
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("registration_id", registrationId);
		editor.putInt("app_version", getAppVersion(context));
		// commit writes synchronously, so the id is saved before onPostExecute reads it back.
		editor.commit();
	}
}
