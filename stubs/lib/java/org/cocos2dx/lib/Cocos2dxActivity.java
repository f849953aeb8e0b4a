package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here): a plain activity
 * with the hooks a game activity overrides and the engine calls it offers. There is no renderer:
 * the "GL thread" is the main thread, and once the activity is up the engine starts the loaded
 * game library (nativeInit), which then talks to the activity. The engine's view holds the focus and
 * hands the back and menu keys to the game (nativeKeyEvent), as its GL view does.
 */
public abstract class Cocos2dxActivity extends FragmentActivity {
    /** The layout the engine draws the game in. */
    protected FrameLayout mFrameLayout;
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public interface FrameCallback {
        void onFrame(Bitmap frame);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A process restored without the app's state cannot run a game.
        if (!isAppReady()) {
            finish();
            return;
        }
        initOrientation();
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
        mFrameLayout.setFocusableInTouchMode(true);
        mFrameLayout.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
                return false;
            }
            runOnGLThread(() -> nativeKeyEvent(keyCode, event.getAction() == KeyEvent.ACTION_DOWN));
            return true;
        });
        mFrameLayout.requestFocus();
        onGameCreate();
        runOnGLThread(this::nativeInit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onGameResume();
    }

    @Override
    protected void onPause() {
        onGamePause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        onGameStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        onGameDestroy();
        super.onDestroy();
    }

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }

    protected boolean isAppReady() {
        return true;
    }

    protected void initOrientation() {
    }

    protected void onGameCreate() {
    }

    protected void onGameResume() {
    }

    protected void onGamePause() {
    }

    protected void onGameStop() {
    }

    protected void onGameDestroy() {
    }

    /** A value the game reports for its own setting. */
    protected void onGameValue(int value) {
    }

    /** The game goes on behind another screen; with no renderer there is nothing to pause. */
    protected void pauseGame() {
    }

    /** The game ends with the activity; with no renderer there is nothing to stop. */
    protected void stopGame() {
    }

    /** Hands the current frame, as drawn in mFrameLayout, to the callback. */
    protected void captureFrame(FrameCallback callback) {
        Bitmap frame = Bitmap.createBitmap(Math.max(1, mFrameLayout.getWidth()), Math.max(1, mFrameLayout.getHeight()),
                Bitmap.Config.ARGB_8888);
        mFrameLayout.draw(new Canvas(frame));
        callback.onFrame(frame);
    }

    /** Starts the game library once the activity is up. */
    private native void nativeInit();

    /** A key pressed (true) or released on the engine's view. */
    private native void nativeKeyEvent(int keyCode, boolean isPressed);
}
