/*
 * Turns each connectivity broadcast into one of two app broadcasts, has-connectivity or
 * no-connectivity, chosen by isNetworkAvailable, which other code can also call directly.
 */
package sgt.o8app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.Logger;

import sgt.o8app.main.AppConstants;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo[] info = cm.getAllNetworkInfo();
		if (info != null) {
			for (NetworkInfo anInfo : info) {
				int type = anInfo.getType();
				boolean connected = false;
				if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE) {
					connected = anInfo.isConnected();
				}
				if (connected) {

					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		handleIntent(intent);
		// This manager is only checked for null; the availability test gets its own through the
		// application context.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			Logger.info("NetworkConnectivityReceiver", "Connectivity Manager is null!");
			return;
		}
		Intent connectivityIntent;
		if (isNetworkAvailable(context)) {
			connectivityIntent = new Intent(AppConstants.BroadcastActions.hasConnectivityAction);
		} else {
			connectivityIntent = new Intent(AppConstants.BroadcastActions.noConnectivityAction);
		}
		// Sent for every received broadcast, so listeners can receive the same state several times
		// in a row.
		context.sendBroadcast(connectivityIntent);
	}

	private void handleIntent(Intent intent) {
	}
}
