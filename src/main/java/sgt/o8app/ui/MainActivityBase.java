package sgt.o8app.ui;

import app.base.BaseActivity;

/**
 * Base for full-screen pages: BaseActivity's contract (layout id, page tag, lifecycle hooks, common
 * dialog, progress, screen logging, disconnect handling) with the subclass layout as the whole
 * content view and no top bar.
 */
public abstract class MainActivityBase extends BaseActivity {
    public MainActivityBase() {
        setFullScreen(true);
    }
}
