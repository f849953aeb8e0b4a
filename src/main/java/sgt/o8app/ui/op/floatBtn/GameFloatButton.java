package sgt.o8app.ui.op.floatBtn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import api.FloatButtonInfoParser;
import app.util.ScreenScale;
import sgt.o8app.ui.common.WebViewActivity;

/**
 * The floating button over a game screen: the first item's icon, dragged within the game's area;
 * a tap opens the list of items (FloatAdapter), an item opens its link and tells the listener.
 */
public class GameFloatButton {
    public interface FloatButtonListener {
        void onClick();
    }

    public static class FloatButtonBuilder {
        private int gameId;
        private List<FloatButtonInfoParser.FloatButton> items = new ArrayList<>();
        private int width;
        private int height;

        public FloatButtonBuilder setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public FloatButtonBuilder setItems(List<FloatButtonInfoParser.FloatButton> items) {
            this.items = items;
            return this;
        }

        public FloatButtonBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public GameFloatButton build(Activity activity) {
            GameFloatButton button = new GameFloatButton(activity, items);
            button.applySize(gameId, width, height);
            return button;
        }
    }

    private static final int ICON_SIZE = 96;

    private final Activity activity;
    private final LinearLayout root;
    private final ImageView icon;
    private final RecyclerView list;
    private final FloatAdapter adapter;
    private final List<FloatButtonInfoParser.FloatButton> items = new ArrayList<>();
    private FloatButtonListener listener;
    private int gameId;
    private int width;
    private int height;
    private int sizeMode;
    private boolean draggable = true;
    private boolean showable = true;
    private float downX, downY, startX, startY;
    private boolean moved;

    private GameFloatButton(Activity activity, List<FloatButtonInfoParser.FloatButton> items) {
        this.activity = activity;
        int iconSize = (int) (ICON_SIZE * ScreenScale.getScale());
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        icon = new ImageView(activity);
        icon.setImageResource(R.drawable.float_icon_default);
        root.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new FloatAdapter(new ArrayList<>());
        adapter.setOnItemClickListener((v, position) -> openItem(position));
        list.setAdapter(adapter);
        list.setVisibility(View.GONE);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        icon.setOnTouchListener(this::onIconTouch);
        root.setVisibility(View.GONE);
        updateItems(items);
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onIconTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = root.getX();
                startY = root.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (draggable && (moved || Math.abs(dx) + Math.abs(dy) > icon.getWidth() / 4f)) {
                    moved = true;
                    moveTo(startX + dx, startY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved)
                    list.setVisibility(list.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            default:
                return false;
        }
    }

    private void moveTo(float x, float y) {
        root.setX(Math.max(0, Math.min(x, width - icon.getWidth())));
        root.setY(Math.max(0, Math.min(y, height - icon.getHeight())));
    }

    private void openItem(int position) {
        list.setVisibility(View.GONE);
        FloatButtonInfoParser.FloatButton item = items.get(position);
        if (!TextUtils.isEmpty(item.linkUrl)) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", item.linkUrl);
            activity.startActivity(intent);
        }
        if (listener != null)
            listener.onClick();
    }

    public void setListener(FloatButtonListener listener) {
        this.listener = listener;
    }

    public void updateItems(List<FloatButtonInfoParser.FloatButton> newItems) {
        items.clear();
        items.addAll(newItems);
        adapter.setItems(items);
        if (!items.isEmpty())
            Glide.with(icon).load(items.get(0).imageUrl).error(R.drawable.float_icon_default).into(icon);
    }

    /** Puts the button on the screen (once), at the right edge, a third of the area down. */
    public void show() {
        if (root.getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            moveTo(width, height / 3f);
        }
        root.setVisibility(showable ? View.VISIBLE : View.GONE);
    }

    public void remove() {
        if (root.getParent() != null)
            ((ViewGroup) root.getParent()).removeView(root);
    }

    public void applySize(int gameId, int width, int height) {
        this.gameId = gameId;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (root.getParent() != null)
            moveTo(root.getX(), root.getY());
    }

    public Pair<Integer, Integer> getSizes() {
        return new Pair<>(width, height);
    }

    public void setSizeMode(int sizeMode) {
        this.sizeMode = sizeMode;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /** A button that may not be shown stays built (and updated) but hidden. */
    public void setShowable(boolean showable) {
        this.showable = showable;
        if (!showable)
            root.setVisibility(View.GONE);
    }
}
