/*
 * Shows a reward panel for a finished battle sub-game as an overlay on the hosting activity,
 * sliding it in and out with animations. The constructor attaches an empty full-screen
 * RelativeLayout to the activity and prepares the panel, so the context must be an Activity.
 * Callers fill the texts with setResult, then call show or startCountdown. The close button,
 * dismiss or the end of the countdown start the out animation. When that animation ends,
 * removeViews is posted to the main-thread handler; it empties the overlay and lets show add the
 * panel again.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sgt.apk.R;

import java.text.DecimalFormat;

import app.util.ScreenScale;

public class BattleSubGameRewardView {

	public interface RewardCallback {
	}

	private RelativeLayout rootLayout = null;
	private View rewardView = null;
	private LinearLayout rewardLayout = null;
	private RelativeLayout.LayoutParams layoutParams = null;
	private TextView rankText = null;
	private TextView hintText = null;
	private TextView goBankText = null;
	private ImageButton closeButton = null;

	private Animation inAnimation = null;
	private Animation outAnimation = null;

	private Handler handler = null;

	/**
	 * Guards show against adding rewardView twice, since a view that already has a parent cannot
	 * be added again; it stays true until removeViews clears it.
	 */
	private boolean isShowing = false;

	private final Context context;

	private Animation.AnimationListener outAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeViews();
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	private long remainingMillis;

	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// Ticks run once a second: from 15000 they leave 14000, 13000 … 0, and each of those
			// reposts; the sixteenth tick drops to -1000 and dismisses, about sixteen seconds
			// after startCountdown.
			remainingMillis -= 1000;
			if (remainingMillis >= 0) {
				handler.postDelayed(countdownTask, 1000);
			} else {
				dismiss();
			}
		}
	};

	public BattleSubGameRewardView(Context context, int position) {
		this.context = context;
		// Bound to the context's main looper, so countdown ticks and the deferred removal run on
		// the UI thread.
		handler = new Handler(context.getMainLooper());
		handler.removeCallbacks(countdownTask);

		rootLayout = new RelativeLayout(context);
		((Activity)context).addContentView(rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		rewardView = View.inflate(context, R.layout.battle_sub_game_reward_swipe_layout, null);
		rewardLayout = (LinearLayout)rewardView.findViewById(R.id.battle_sub_game_reward_layout);
		rankText = (TextView)rewardView.findViewById(R.id.battle_sub_game_reward_rank);
		hintText = (TextView)rewardView.findViewById(R.id.battle_sub_game_reward_hint);
		goBankText = (TextView)rewardView.findViewById(R.id.battle_sub_game_reward_gobank);
		closeButton = (ImageButton)rewardView.findViewById(R.id.battle_sub_game_reward_close);

		ViewScaler.scaleViewHierarchy(rewardView, ScreenScale.getScale());

		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Position 1 pushes the panel down by the common 50dp height times ScreenScale; any other
		// value leaves it at the top-left of the overlay.
		if (position == 1) {
			layoutParams.topMargin = (int)(context.getResources().getDimension(R.dimen.common_50dp_height)
					* ScreenScale.getScale());
		}

		goBankText.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);

		inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		outAnimation.setAnimationListener(outAnimationListener);
	}

	public void removeViews() {
		isShowing = false;
		rootLayout.removeAllViews();
	}

	// 設定比賽結果
	public void setResult(int maxRank, int rank, int gold, int point, String gameName) {
		// Gold is grouped by thousands, so 1234567 appears as 1,234,567.
		rankText.setText(String.format("第%d名", rank));
		hintText.setText(String.format("恭喜您~\n參加%s\n獲得獎金%s老幣",
				gameName, new DecimalFormat(",###").format(gold)));
	}

	public void show() {
		if (!isShowing) {
			rootLayout.addView(rewardView, layoutParams);
			rootLayout.startAnimation(inAnimation);
			isShowing = true;
		}
	}

	public void startCountdown() {
		// Clearing a pending tick first means a second call restarts the full countdown instead of
		// running two tick chains at once.
		handler.removeCallbacks(countdownTask);

		show();
		remainingMillis = 15000; // 15秒
		handler.postDelayed(countdownTask, 1000);
	}

	public void dismiss() {
		handler.removeCallbacks(countdownTask);

		playOutAnimation();
	}

	public void playOutAnimation() {
		// Animates rootLayout rather than the panel; the views are removed only when
		// outAnimationListener sees the animation end.
		rootLayout.startAnimation(outAnimation);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// goBankText shares this listener, but its id matches no branch, so only the close
			// button acts here.
			if (v.getId() == R.id.battle_sub_game_reward_close) {
				dismiss();
			}
		}
	};

}
