package router;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Hands an activity result that its screen doesn't handle on to the handler registered for its
 * request code. One router for the app, reached through RouterHolder.
 */
public class ResultRouter {

    public interface ResultHandler {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static final class RouterHolder {
        private static final ResultRouter INSTANCE = new ResultRouter();

        private RouterHolder() {
        }

        public static ResultRouter getInstance() {
            return INSTANCE;
        }
    }

    private final SparseArray<ResultHandler> handlers = new SparseArray<>();

    private ResultRouter() {
    }

    public synchronized void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Passes the result to the handler for requestCode, if one is registered; true when one was. */
    public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(requestCode, resultCode, data);
        return true;
    }
}
