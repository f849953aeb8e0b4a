package sgt.o8app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat's stickers from the app's assets: listed, and a sent sticker's code shows its image again. */
@RunWith(RobolectricTestRunner.class)
public class StickerManagerTest {
    @Test
    public void aStickersCodeLeadsBackToItsImageOnAPhoneWhoseLanguageHasItsOwnDigits() throws Exception {
        Locale phone = Locale.getDefault();
        Locale.setDefault(new Locale("fa")); // Persian: formatted numbers come out as ۰۱۲…
        try {
            // the manager lives as long as the process: a test JVM keeps the one an earlier test's app made
            java.lang.reflect.Field instance = StickerManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            StickerManager.init(RuntimeEnvironment.getApplication());
            for (int i = 0; i < 200 && StickerManager.getStickerCount() == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, StickerManager.getStickerCount());
            assertEquals(2, StickerManager.getImageCount(0));

            String code = StickerManager.getStickerCode(0, 1);
            assertEquals("[S_01_0002]", code);
            assertTrue(StickerManager.isSpecialCode(code));
            assertNotNull(StickerManager.getStaticStickerBitmap(code));
        } finally {
            Locale.setDefault(phone);
        }
    }
}
