package codec;

import android.util.Base64;

/** Base64 of the website's encrypted replies and requests (standard alphabet, no line breaks). */
public final class Base64Codec {
    private Base64Codec() {
    }

    /** Null or text that isn't Base64 gives null. */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
