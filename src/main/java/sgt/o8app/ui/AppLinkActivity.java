/*
 * Entry point for app links: it parses the incoming Uri, records a pending table-game join when
 * the link asks for one, and forwards the link data before finishing and killing the process it
 * runs in. The target depends on whether a running process with the app's fixed process name is
 * found. If none is found, the launch is treated as cold and goes through PreloadActivity;
 * otherwise an existing NewMainActivity is reused. Deep-link parameters take priority over scheme
 * and host data in both paths.
 */
package sgt.o8app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.Logger;

import java.util.Arrays;
import java.util.List;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.common.ShareLinkHelper;

public class AppLinkActivity extends Activity {
	/**
	 * Stays true unless onCreate finds a matching process.
	 */
	private boolean isColdStart = true;

	/**
	 * These start empty, but query parameters missing from the Uri become null, so later checks
	 * test for null or emptiness.
	 */
	String scheme = "";
	String host = "";
	String params = "";
	String gameId = "";
	String groupId = "";
	String shareLinkParams = "";
	String deepLinkSub1 = "";
	String deepLinkValue = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		scheme = data.getScheme();
		host = data.getHost();
		params = data.getQueryParameter("params");
		deepLinkSub1 = data.getQueryParameter("deep_link_sub1");
		deepLinkValue = data.getQueryParameter("deep_link_value");

		// Only joinTableGame links read game and group ids, and a missing or empty group id
		// becomes 4. A missing or non-numeric game id, such as gameid=abc, makes parseInt throw
		// and lands in the catch below.
		if (params != null && params.equals("joinTableGame")) {
			gameId = data.getQueryParameter("gameid");
			groupId = data.getQueryParameter("groupid");

			if (TextUtils.isEmpty(groupId))
				groupId = "4";

			shareLinkParams = data.getQueryParameter("shareLinkParamsString");
			try {
				ShareLinkHelper.INSTANCE.setPendingLink(Integer.parseInt(gameId), Integer.parseInt(groupId), shareLinkParams, true);
			} catch (NumberFormatException e) {
				Logger.info("IsAppLink", Arrays.toString(e.getStackTrace()));
				params = null; // no game to join: the app opens as from a plain link
			}
		}

		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		// A null process list skips the loop, so the launch is treated as cold.
		if (procInfos != null) {
			for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.processName.equals("com.sgt.apk")) {
					isColdStart = false;
					break;
				}
			}
		}

		launchApp(isColdStart);
	}

	private void launchApp(boolean isColdStart) {

		Intent intent = null;
		// Cold path: logs two analytics events and sends PreloadActivity the IsAppLink flag, plus
		// either the deep-link extras with NEW_TASK or, when scheme and host are both non-empty,
		// the raw link parts and any game extras.
		if (isColdStart) {
			FirebaseAnalyticsHelper.logEventSimple(AppLinkActivity.this.getClass().getName(), "push_notification_link_success");
			FirebaseAnalyticsHelper.logEvent("AppLink", "AppLink");
			intent = new Intent(AppLinkActivity.this, PreloadActivity.class);
			intent.putExtra("IsAppLink", true);

			if (!TextUtils.isEmpty(deepLinkSub1)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				putDeepLinkExtras(intent);
			} else if (!scheme.isEmpty() && !host.isEmpty()) {
				intent.putExtra("scheme", scheme);
				intent.putExtra("host", host);
				intent.putExtra("params", params);
				if (params != null && params.equals("joinTableGame")) {
					putGameExtras(intent);
				}
			}
		} else {
			// Warm path: brings an existing NewMainActivity forward instead of stacking another,
			// passing params and the app-link marker.
			intent = new Intent(AppLinkActivity.this, NewMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("params", params);
			intent.putExtra("is_from_app_link", true);
			if (!TextUtils.isEmpty(deepLinkSub1)) {
				putDeepLinkExtras(intent);
				// With deep-link data the intent is delivered through a PendingIntent and the
				// process is killed right here, so the startActivity below runs only in the other
				// cases.
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
				try {
					pendingIntent.send(getApplicationContext(), 0, intent);
				} catch (Exception e) {
					Logger.info("IsAppLink", Arrays.toString(e.getStackTrace()));
				}
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());

			} else if (params != null && params.equals("joinTableGame")) {
				putGameExtras(intent);
			}
		}
		// This activity is finished and its process killed right after the hand-off, so it never
		// remains in the back stack.
		startActivity(intent);

		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void putDeepLinkExtras(Intent intent) {

		intent.putExtra(PreloadActivity.EXTRA_DEEP_LINK_SUB1, deepLinkSub1);
		intent.putExtra(PreloadActivity.EXTRA_DEEP_LINK_VALUE, deepLinkValue);
		intent.putExtra(PreloadActivity.EXTRA_DEEP_LINK_SOURCE, "AppLinkActivity");
	}

	/**
	 * Game and group ids are passed as the raw Uri strings, with the group id already defaulted.
	 */
	private void putGameExtras(Intent intent) {
		intent.putExtra("applink_gameid", gameId);
		intent.putExtra("applink_groupid", groupId);
		intent.putExtra("shareLinkParamsString", shareLinkParams);
	}
}
