/*
 * Plays the website's side of the GetKey exchange. AesKeyParser.putKeyRequestParams fills a form
 * whose PublicKey field is decoded into RSA modulus and exponent. The key message is encrypted
 * with PKCS#1 padding. parseKey, given the same RsaEncryptor, must then recover Key, IV, TimeStamp
 * and Nonce into an AesKeyPair. A second test checks that AesCipher agrees with a plain JCE
 * AES/CBC/PKCS5Padding cipher, and that its decrypt returns null for bad or null input.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocol.AesKeyParser;

/** The GetKey exchange as the website's side does it, and the session cipher it yields. */
@RunWith(RobolectricTestRunner.class)
public class GetKeyExchangeTest {

    /** What the website does with the "PublicKey" field: the .NET-style XML, then RSA. */
    private static String encryptForClient(String publicKeyField, String text) throws Exception {
        // Spaces are turned back into '+' first, since form encoding can carry '+' as a space; the
        // MIME decoder also tolerates line breaks in the Base64.
        String xml = new String(Base64.getMimeDecoder().decode(publicKeyField.replace(' ', '+')), StandardCharsets.UTF_8);
        // Signum 1 reads the big-endian bytes as a positive number even when the top bit is set.
        BigInteger modulus = new BigInteger(1, Base64.getMimeDecoder().decode(tag(xml, "Modulus")));
        BigInteger exponent = new BigInteger(1, Base64.getMimeDecoder().decode(tag(xml, "Exponent")));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the text of the first element with that name. If none is found, find returns false
     * and group throws, which fails the test.
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        m.find();
        return m.group(1);
    }

    @Test
    public void theClientReadsTheKeyThePeerEncryptsWithItsPublicKey() throws Exception {
        RsaEncryptor rsa = new RsaEncryptor();
        java.util.Map<String, String> form = new java.util.HashMap<>();
        // putKeyRequestParams writes its entries into the form; only the PublicKey entry is used
        // here.
        AesKeyParser.putKeyRequestParams(rsa, form);
        String data = encryptForClient(form.get("PublicKey"),
                "{\"Key\":\"0123456789abcdef\",\"IV\":\"fedcba9876543210\",\"TimeStamp\":\"1700000000\",\"Nonce\":\"n1\"}");

        AesKeyParser.AesKeyPair pair = new AesKeyParser.AesKeyPair();
        AesKeyParser.parseKey(rsa, data, pair);
        assertEquals("0123456789abcdef", pair.aesKey);
        assertEquals("fedcba9876543210", pair.aesIv);
        assertEquals("1700000000", pair.timestamp);
        assertEquals("n1", pair.nonce);

        // another key pair can't read it: the pair stays empty
        AesKeyParser.AesKeyPair other = new AesKeyParser.AesKeyPair();
        // A new RsaEncryptor holds another key pair, so decryption fails and aesKey keeps the ""
        // asserted below.
        AesKeyParser.parseKey(new RsaEncryptor(), data, other);
        assertEquals("", other.aesKey);
    }

    @Test
    public void theSessionCipherIsAesCbcOfTheKeyAndIvAndFailsToNull() throws Exception {
        // The 16-character ASCII strings give a 16-byte key and IV, so this is AES-128.
        AesCipher cipher = new AesCipher("0123456789abcdef", "fedcba9876543210");
        byte[] plain = "{\"Code\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = cipher.encrypt(plain);

        Cipher peer = Cipher.getInstance("AES/CBC/PKCS5Padding");
        peer.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec("0123456789abcdef".getBytes(), "AES"),
                new javax.crypto.spec.IvParameterSpec("fedcba9876543210".getBytes()));
        assertArrayEquals(plain, peer.doFinal(encrypted));
        assertArrayEquals(plain, new AesCipher("0123456789abcdef", "fedcba9876543210").decrypt(encrypted));

        // "not ciphertext" is 14 bytes, not a multiple of the 16-byte block, so decryption fails
        // and null is expected.
        assertNull(cipher.decrypt("not ciphertext".getBytes(StandardCharsets.UTF_8)));
        assertNull(cipher.decrypt(null));
    }
}
