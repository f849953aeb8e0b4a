package protocol;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import codec.Base64Codec;
import crypto.RsaEncryptor;

/**
 * The GetKey.ashx exchange: the request carries the client's RSA public key (field "PublicKey",
 * RsaEncryptor's .NET-style XML); the reply's "Data" is the Base64 of that key's RSA ciphertext of
 * a JSON object {"Key", "IV", "TimeStamp", "Nonce"}: the session AES key and IV (at least 16
 * characters each), the server time and a one-time value for the login signature.
 */
public final class AesKeyParser {
    private AesKeyParser() {
    }

    public static final class AesKeyPair {
        public String aesKey = "";
        public String aesIv = "";
        public String timestamp = "";
        public String nonce = "";
    }

    public static void putKeyRequestParams(RsaEncryptor rsa, Map<String, ? super String> params) {
        params.put("PublicKey", rsa.getPublicKeyXml());
    }

    /** Leaves the pair empty when the data can't be decrypted or read. */
    public static void parseKey(RsaEncryptor rsa, String data, AesKeyPair pair) {
        byte[] plain = rsa.decrypt(Base64Codec.decode(data));
        if (plain == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            pair.aesKey = json.optString("Key");
            pair.aesIv = json.optString("IV");
            pair.timestamp = json.optString("TimeStamp");
            pair.nonce = json.optString("Nonce");
        } catch (JSONException e) {
            pair.aesKey = "";
            pair.aesIv = "";
        }
    }
}
