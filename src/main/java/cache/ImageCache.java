package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Bitmaps kept in memory by key (e.g. an asset path), up to an eighth of the heap, least recently used dropped first. */
public class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache() {
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }
}
