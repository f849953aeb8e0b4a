/*
 * Checks ImageLoader against a real HTTP server on localhost that serves one PNG. One test checks
 * that a fetched picture is scaled to the requested box and cached under its URL. The other checks
 * that a path with no content on the server shows the error drawable. Volley delivers results
 * through the main looper, so waitFor advances Robolectric's clock and also sleeps, giving the
 * network threads real time to finish.
 */
package sgt.o8app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric really encode and decode bitmaps, so the PNG round trip
 * and the scaled size can be measured.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    private HttpServer server;
    private String baseUrl;

    @Before
    public void servePicture() throws Exception {
        // A 40 x 20 picture, wider than tall, so that fitting it into a square box shows whether
        // the ratio is kept.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, and baseUrl reads the actual port back once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /pic.png has a context, so the server answers 404 for /none.png, which the second
        // test relies on.
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Runs before every test, so each test works against a loader initialised with the test
        // application.
        ImageLoader.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Stops as soon as the view's drawable is no longer the one passed in, or after 200 rounds.
     * Each round advances the main looper 100 ms of virtual time and sleeps 20 ms of real time, so
     * the wait ends after about 4 seconds of real time at most.
     */
    private static void waitFor(ImageView view, Drawable before) throws InterruptedException {
        for (int i = 0; i < 200 && view.getDrawable() == before; i++) {
            // Volley's image loader hands responses over in batches, 100 ms after they arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void pictureIsScaledToFitTheTargetAndCached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(app);
        String url = baseUrl + "/pic.png";
        // scale mode 2: 40 x 20 fitted into 20 x 20 keeps the ratio
        ImageLoader.loadImage(url, view, 20, 20, 0, 2, "avatar");
        waitFor(view, null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The factor is min(20/40, 20/20) = 0.5, so 40 x 20 becomes 20 x 10.
        assertEquals(20, shown.getWidth());
        assertEquals(10, shown.getHeight());
        // The decoded bitmap is expected to be retrievable afterwards by the same URL it was
        // loaded from.
        assertNotNull(ImageLoader.getBitmap(url));
    }

    @Test
    public void missingPictureShowsTheErrorImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(app);
        ImageLoader.loadImage(baseUrl + "/none.png", view, 20, 20, 0, 1,
                0, android.R.drawable.ic_delete, null);
        waitFor(view, null);
        // The shadow records which resource a drawable was inflated from, which identifies the
        // error image without comparing pixels.
        assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
