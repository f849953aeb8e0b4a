/*
 * Provides a full-window RelativeLayout over an Activity's content for subclasses to fill through
 * the protected fields, plus a close click listener that forwards to the CloseCallback. The
 * container is attached by a post to the main-thread Handler, so it is not yet in the window when
 * the constructor returns.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class OverlayContainer {
	
	public interface CloseCallback {
		void onClose();
	}
	
	private Context context = null;
	private RelativeLayout contentLayout = null;
	protected RelativeLayout containerLayout = null;
	protected Handler mainHandler = null;
	private Button closeButton = null;
	protected CloseCallback callback = null;

	//region Initialization
	public OverlayContainer(Context c, CloseCallback callback) {
		this.context = c;
		this.callback = callback;
		//init handler
		mainHandler = new Handler(context.getMainLooper());
		//init container
		containerLayout = new RelativeLayout(c);
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				((Activity) context).addContentView(containerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}
	//endregion

	//region Event Methods
	protected View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			callback.onClose();
		}
	};
	//endregion
}
