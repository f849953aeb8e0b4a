/*
 * Holds an RSA key pair created in the constructor, encrypts with its public key and decrypts with
 * its private key using PKCS#1 v1.5 padding, and exports the public key as Base64 text of an XML
 * element. Every method reads keyPair. If generation fails, keyPair stays null, so encrypt and
 * decrypt return null and getPublicKeyXml throws.
 */
package crypto;

import android.util.Base64;

import app.util.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;

public class RsaEncryptor implements Encryptor {

    private KeyPair keyPair;

    public RsaEncryptor() {
        keyPair = null;
        generateKeyPair();
    }

    @Override
    public byte[] encrypt(byte[] data) {
        try {
            // With a 1024-bit key and this padding, one call takes at most 117 bytes (128 minus
            // 11); longer input makes doFinal throw, so null is returned.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());

            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());

            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Calling it again replaces the pair, so data encrypted under the old public key no longer
     * decrypts.
     */
    public void generateKeyPair() {
        try {
            RSAKeyGenParameterSpec keySpec = new RSAKeyGenParameterSpec(
                    1024, RSAKeyGenParameterSpec.F4);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(keySpec);
            keyPair = kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    public String getPublicKeyXml() {
        // toByteArray is two's complement, so the 1024-bit modulus, whose top bit is set, gives
        // 129 bytes with a leading zero, and exponent 65537 gives 01 00 01; Base64.DEFAULT also
        // wraps lines with newlines.
        String modulus = Base64.encodeToString(getPublicKey().getModulus()
                .toByteArray(), Base64.DEFAULT);
        String exp = Base64.encodeToString(getPublicKey()
                .getPublicExponent().toByteArray(), Base64.DEFAULT);

        StringBuilder sb = new StringBuilder(1024);
        sb.append("<RSAKeyValue>");
        sb.append("<Modulus>");
        sb.append(modulus);
        sb.append("</Modulus>");
        sb.append("<Exponent>");
        sb.append(exp);
        sb.append("</Exponent>");
        sb.append("</RSAKeyValue>");

        String xml = sb.toString();
        Logger.error("RSA Encryptor", "PublicKey = " + xml);

        String encoded = Base64.encodeToString(xml.getBytes(), Base64.DEFAULT);

        // Every '+' in the Base64 text becomes a space.
        return encoded.replace("+", " ");
    }

    private RSAPrivateKey getPrivateKey() {
        return (RSAPrivateKey) keyPair.getPrivate();
    }

    private RSAPublicKey getPublicKey() {
        return (RSAPublicKey) keyPair.getPublic();
    }
}
