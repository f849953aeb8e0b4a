/*
 * Listens for the system broadcast sent when system dialogs close and turns its reason extra into
 * page callbacks for the home key and the recent-apps list. The owner calls register and
 * unregister around the page's active time. The registered flag turns repeated calls of either
 * into no-ops, so an unregister with no earlier register never reaches Context.unregisterReceiver.
 * The listener can be set or replaced at any time, and events that arrive while it is null are
 * dropped.
 */
package sgt.o8app.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ChatPageHelper {
	
	public interface PageCallback {
		void onRecentAppsPressed();
		void onHomeKeyPressed();
	}
	
	private final Context context;
	private IntentFilter filter = null;
	private PageCallback listener = null;
	private SystemDialogReceiver receiver = null;
	private boolean registered = false;
	
	public ChatPageHelper(Context c) {
		this.context = c;
		// The receiver and filter are built once here and reused by every register call, so the
		// same instance can be unregistered later.
		this.receiver = new SystemDialogReceiver();
		this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public void register() {
		if (this.receiver != null && !registered) {
			context.registerReceiver(receiver, filter);
			registered = true;
		}
	}
	
	public void unregister() {
		if (this.receiver != null && registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}
	
	public void setListener(PageCallback listener) {
		this.listener = listener;
	}
	
	class SystemDialogReceiver extends BroadcastReceiver {
		final String SYSTEM_REASON ="reason";
		final String SYSTEM_HOME_KEY ="homekey";
		final String SYSTEM_RECENT_APPS ="recentapps";
		final String SYSTEM_GLOBAL_ACTIONS ="globalactions";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// Broadcasts without a reason extra are ignored. Reasons other than the two
				// matched below, such as the global actions one, reach no callback.
				if (reason != null){
					String debugLog = "action:" + action + "," + "reason:" + reason;
					if (listener != null) {
						if(reason.equals(SYSTEM_HOME_KEY)){// 表示按了home键,程序到了后台
							listener.onHomeKeyPressed();
						}else if(reason.equals(SYSTEM_RECENT_APPS)){ // 表示长按home键,显示最近使用的程序列表
							listener.onRecentAppsPressed();
						}
					}
					
				}
			}
		}
	}
	
}
