/*
 * Holds up to 10 pending notify-box items in a static first-in, first-out list and shows them one
 * at a time. The head item is sent as an opNotifyBoxAction broadcast with "picture_url" and "text"
 * extras. advance drops the head and sends the next one. init must supply the context before any
 * broadcast.
 */
package sgt.o8app.main;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class NotificationQueue {
	public static final class NotificationItem {
		public String pictureUrl;
		public String text;
	}
	
	private static List<NotificationItem> queue = new ArrayList<NotificationItem>();
	/**
	 * An item that arrives while 10 are already held is dropped without notice.
	 */
	private static int maxSize = 10;
	private static Context context;
	private static String pendingId = null;
	/** Local class name of the screen that shows the notify box (the lobby or game screen last resumed). */
	private static String currentPage = "";
	
	private static NotificationQueue instance;
	
	private NotificationQueue(Context context) {
		NotificationQueue.context = context;
	}
	
	/**
	 * Later calls keep the first context until release clears instance. release leaves the context
	 * in place.
	 */
	public static void init(Context context) {
		if(instance == null) {
			instance = new NotificationQueue(context);
		}
	}
	
	public static void advance() {
		// Removes the item that was shown. If the notify box is disabled, all pending items are
		// discarded and nothing is broadcast.
		if(!queue.isEmpty()) queue.remove(0);
		
		if (!ModelHelper.getBoolean(GlobalModel.MemberFields.NOTIFY_BOX_ENABLED)) {
			queue.clear();
			return;
		}
		
		broadcastHead();
	}
	
	public static void broadcastHead() {
		if(!queue.isEmpty()) {
			Intent intent = new Intent(AppConstants.BroadcastActions.opNotifyBoxAction);
			intent.putExtra("picture_url", queue.get(0).pictureUrl);
			intent.putExtra("text", queue.get(0).text);
			context.sendBroadcast(intent);
		}
	}
	
	public static void enqueue(String pictureUrl, String text) {
		NotificationItem item = new NotificationItem();
		item.pictureUrl = pictureUrl;
		item.text = text;
		
		// An item added to an empty queue is broadcast at once. Otherwise it waits behind the
		// head, and its picture is preloaded so it is ready when advance shows it.
		if(queue.isEmpty()) {
			queue.add(item);
			broadcastHead();
		}else {
			if(queue.size() < maxSize) {
				queue.add(item);
				ImageLoader.preload(pictureUrl);
			}			
		}
	}
	
	public static void release() {
		instance = null;
	}

	/**
	 * Only stores the id for getPendingId and does not change the queue.
	 */
	public static void setPendingId(String messageId) {
		pendingId = messageId;
	}

	public static void setCurrentPage(String page) {
		currentPage = page;
	}

	public static String getCurrentPage() {
		return currentPage;
	}

	public static String getPendingId() {
		return pendingId;
	}
}
