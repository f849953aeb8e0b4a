package codec;

import android.util.Base64;

/** Base64 of the website's encrypted replies and requests (standard alphabet, no line breaks). */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
