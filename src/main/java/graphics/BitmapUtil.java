package graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.List;

/** Bitmap drawing for the loaded pictures: layering, round corners, blur. */
public final class BitmapUtil {
    private static final int BLUR_RADIUS = 8;

    private BitmapUtil() {
    }

    /**
     * Draws the bitmaps one over the other, in list order, on a new width x height bitmap. With
     * style 3 (the one the pages use) each layer is stretched over the whole target; any other
     * style draws each layer at its own size, centred.
     */
    public static Bitmap combineBitmaps(List<Bitmap> layers, int width, int height, int style) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (Bitmap layer : layers) {
            Rect dst;
            if (style == 3) {
                dst = new Rect(0, 0, width, height);
            } else {
                int left = (width - layer.getWidth()) / 2;
                int top = (height - layer.getHeight()) / 2;
                dst = new Rect(left, top, left + layer.getWidth(), top + layer.getHeight());
            }
            canvas.drawBitmap(layer, null, dst, paint);
        }
        return result;
    }

    /** A copy with corners of the given radius cut round; radius 0 or less returns the bitmap itself. */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (radius <= 0)
            return bitmap;
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return result;
    }

    /** A blurred copy: a box blur of BLUR_RADIUS pixels, across then down. */
    public static Bitmap blur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] across = new int[w * h];
        for (int y = 0; y < h; y++)
            boxBlur(pixels, across, y * w, 1, w);
        int[] down = new int[w * h];
        for (int x = 0; x < w; x++)
            boxBlur(across, down, x, w, h);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(down, 0, w, 0, 0, w, h);
        return result;
    }

    /** Averages each of count pixels (start, start + step, ...) with its neighbours within BLUR_RADIUS. */
    private static void boxBlur(int[] in, int[] out, int start, int step, int count) {
        for (int i = 0; i < count; i++) {
            int a = 0, r = 0, g = 0, b = 0, n = 0;
            for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(count - 1, i + BLUR_RADIUS); k++) {
                int p = in[start + k * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
                n++;
            }
            out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
        }
    }
}
