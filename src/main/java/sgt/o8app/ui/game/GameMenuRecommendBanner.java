/*
 * Shows one recommended game image at a time in a full-width ImageView and cycles through the
 * games with a self-reposting task. setTabIndex reloads the list from RecommGameManager, cancels
 * any pending rotation and starts again at the first game. release stops the cycle and empties the
 * list. A click reports the game at the same index the rotation advances, so the reported game is
 * the one on screen.
 */
package sgt.o8app.ui.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.entity.RecommGameData;
import sgt.o8app.main.RecommGameManager;

/**
 * The game menu's banner of recommended games (RecommGameManager's list): one at a time, the next
 * every few seconds; a click hands the game to the menu. Hidden while there is none.
 */
public class GameMenuRecommendBanner extends FrameLayout {

    public interface RecommendBannerListener {
        void onRecommendBannerClick(int gameId, int groupId, String imageUrl);
    }

    private static final long ROTATE_MILLIS = 5000L;

    private final ImageView image;
    private final List<RecommGameData.RecommGame> games = new ArrayList<>();
    private RecommendBannerListener listener;
    private int tabIndex;
    private int current;
    /**
     * Each run shows the next game and posts itself again. It keeps going until removeCallbacks in
     * setTabIndex or release stops it.
     */
    private final Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            show(current + 1);
            postDelayed(this, ROTATE_MILLIS);
        }
    };

    public GameMenuRecommendBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        image.setOnClickListener(v -> {
            // The list is empty after release, or while nothing is recommended, so clicks then do
            // nothing.
            if (listener != null && !games.isEmpty()) {
                RecommGameData.RecommGame game = games.get(current);
                listener.onRecommendBannerClick(game.gameId, game.groupId, game.imageUrl);
            }
        });
        // Hidden until setTabIndex finds at least one game.
        setVisibility(GONE);
    }

    public void setRecommendBannerListener(RecommendBannerListener listener) {
        this.listener = listener;
    }

    /** The menu tab shown now; the banner reloads the recommended games. */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
        games.clear();
        RecommGameData data = RecommGameManager.getInstance().getRecommData();
        if (data != null) {
            games.addAll(data.getList());
        }
        // Removing the task before posting it again keeps a single rotation chain alive when the
        // tab changes often.
        removeCallbacks(rotateTask);
        setVisibility(games.isEmpty() ? GONE : VISIBLE);
        if (!games.isEmpty()) {
            show(0);
            postDelayed(rotateTask, ROTATE_MILLIS);
        }
    }

    public int getTabIndex() {
        return tabIndex;
    }

    private void show(int index) {
        if (games.isEmpty()) {
            return;
        }
        // The index wraps around: with three games, show(3) from the third game goes back to index
        // 0. Every image load also passes through here, so current always stays within the list.
        current = index % games.size();
        Glide.with(image).load(games.get(current).imageUrl).into(image);
    }

    /** Stops the rotation (the menu's view is going away). */
    public void release() {
        removeCallbacks(rotateTask);
        games.clear();
    }
}
