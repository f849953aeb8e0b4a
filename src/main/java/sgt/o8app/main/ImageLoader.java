package sgt.o8app.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;

import sgt.o8app.ui.common.ImageViewLoadTarget;

/**
 * Loads pictures from the web into views through Volley's image loader, with a memory cache of an
 * eighth of the heap. ImageViewLoadTarget sizes, rounds and sets each picture. init(Context) runs
 * before the first load (the Application, or a service started on its own). Calls come on the main
 * thread.
 */
public final class ImageLoader {
    private static com.android.volley.toolbox.ImageLoader loader = null;

    private ImageLoader() {
    }

    public static synchronized void init(Context context) {
        if (loader != null)
            return;
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        loader = new com.android.volley.toolbox.ImageLoader(Volley.newRequestQueue(context.getApplicationContext()),
                new com.android.volley.toolbox.ImageLoader.ImageCache() {
                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    public static void loadImage(String url, ImageView view, int width, int height, int cornerRadius, int scaleMode) {
        loadImage(url, view, width, height, cornerRadius, scaleMode, 0, 0, null);
    }

    public static void loadImage(String url, ImageView view, int width, int height, int cornerRadius, int scaleMode, String tag) {
        loadImage(url, view, width, height, cornerRadius, scaleMode, 0, 0, tag);
    }

    public static void loadImage(String url, ImageView view, int width, int height, int cornerRadius, int scaleMode,
                                 int placeholderRes, int errorRes) {
        loadImage(url, view, width, height, cornerRadius, scaleMode, placeholderRes, errorRes, null);
    }

    /**
     * Sets the placeholder (when given), then the picture fitted to width x height by scaleMode (0:
     * as it is unless larger than the target, 1: stretched to the target, 2: scaled to fit) with
     * round corners; the error image when it cannot be had. With a tag, the view is tagged with it
     * and a picture arriving after the view was given another tag is dropped.
     */
    public static void loadImage(String url, ImageView view, int width, int height, int cornerRadius, int scaleMode,
                                 int placeholderRes, int errorRes, String tag) {
        if (tag != null)
            view.setTag(tag);
        if (placeholderRes != 0)
            view.setImageResource(placeholderRes);
        ImageViewLoadTarget target = new ImageViewLoadTarget(view, width, height, cornerRadius, scaleMode,
                placeholderRes, errorRes, 1, tag, false);
        if (url == null || url.isEmpty()) {
            target.onErrorResponse(new VolleyError("no picture url"));
            return;
        }
        loader.get(url, target);
    }

    /** Hands the picture (full size) to the listener. */
    public static void loadImage(String url, ImageListener listener) {
        loader.get(url, listener);
    }

    /** Fetches the picture into the cache. */
    public static void preload(String url) {
        preload(url, null);
    }

    /** Fetches the picture into the cache, then runs done (also when it cannot be had). */
    public static void preload(String url, final Runnable done) {
        loader.get(url, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // The immediate answer of a picture not yet cached carries no bitmap; the real one follows.
                if (done != null && (response.getBitmap() != null || !isImmediate))
                    done.run();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (done != null)
                    done.run();
            }
        });
    }

    /** The cached picture of url, or null when it is not cached. */
    public static Bitmap getBitmap(String url) {
        return loader.isCached(url, 0, 0) ? loader.get(url, NO_LISTENER).getBitmap() : null;
    }

    /** The factor that fits width x height inside maxWidth x maxHeight, keeping the aspect ratio. */
    public static double computeScale(int width, int height, int maxWidth, int maxHeight) {
        return Math.min((double) maxWidth / width, (double) maxHeight / height);
    }

    private static final ImageListener NO_LISTENER = new ImageListener() {
        @Override
        public void onResponse(ImageContainer response, boolean isImmediate) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
}
