/*
 * Checks the bodies that the post request classes build from a parameter map. FormPostRequest with
 * no cipher URL-encodes the parameters in map order. EncryptedPostRequest sends a single Data
 * field, which is decoded here by undoing each layer: URL-decoding, Base64-decoding, AES
 * decryption with the same cipher, and JSON parsing.
 */
package sgt.utils.website.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import codec.Base64Codec;
import crypto.AesCipher;

@RunWith(RobolectricTestRunner.class)
public class RequestBodyTest {
    /**
     * A LinkedHashMap keeps insertion order, so the encoded form is always Account before Amount.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    public RequestBodyTest() {
        // The space and the ampersand test the escaping: "a b&c" becomes a+b%26c.
        params.put("Account", "a b&c");
        params.put("Amount", 12);
    }

    @Test
    public void withoutACipherTheFormIsUrlEncoded() throws Exception {
        FormPostRequest request = new FormPostRequest(Request.Method.POST, "http://127.0.0.1/x", r -> { }, e -> { }, params, null);
        assertEquals("Account=a+b%26c&Amount=12", new String(request.getBody(), StandardCharsets.UTF_8));
        assertTrue(request.getBodyContentType().startsWith("application/x-www-form-urlencoded"));
        // An ArrayPostRequest built without parameters has a null body.
        assertNull(new ArrayPostRequest(Request.Method.POST, "http://127.0.0.1/x", r -> { }, e -> { }).getBody());
    }

    @Test
    public void withACipherTheFormIsOneEncryptedJsonField() throws Exception {
        AesCipher cipher = new AesCipher("0123456789abcdef", "fedcba9876543210");
        EncryptedPostRequest request = new EncryptedPostRequest(Request.Method.POST, "http://127.0.0.1/x", r -> { }, e -> { }, params, cipher);
        String body = new String(request.getBody(), StandardCharsets.UTF_8);
        assertTrue(body.startsWith("Data="));
        // substring(5) skips the "Data=" prefix.
        String data = URLDecoder.decode(body.substring(5), "UTF-8");
        JSONObject fields = new JSONObject(new String(cipher.decrypt(Base64Codec.decode(data)), StandardCharsets.UTF_8));
        assertEquals("a b&c", fields.getString("Account"));
        assertEquals(12, fields.getInt("Amount"));
    }
}
