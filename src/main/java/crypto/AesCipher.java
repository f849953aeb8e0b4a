package crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session cipher of the website's encrypted posts: AES/CBC/PKCS5Padding with the key and IV
 * that the GetKey exchange hands out (text of at least 16 characters each). The key text's UTF-8
 * bytes are the AES key (cut to 32, 24 or 16 bytes, the longest that fits); the IV is the first 16
 * bytes of the IV text.
 */
public final class AesCipher implements Encryptor {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AesCipher(String aesKey, String aesIv) {
        byte[] k = aesKey.getBytes(StandardCharsets.UTF_8);
        int length = k.length >= 32 ? 32 : k.length >= 24 ? 24 : 16;
        key = new SecretKeySpec(Arrays.copyOf(k, length), "AES");
        iv = new IvParameterSpec(Arrays.copyOf(aesIv.getBytes(StandardCharsets.UTF_8), 16));
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /** Null when the data isn't ciphertext of this key (or is null). */
    public byte[] decrypt(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
