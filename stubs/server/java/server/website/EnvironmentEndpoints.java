package server.website;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Stand-in website: the environment lookup (slot 0, answered with this server's own address for
 * every URL slot, and the app's newest version), that version's APK (a placeholder file) and the
 * GetKey.ashx key exchange (a session AES key and IV, sent encrypted with the RSA public key the
 * app posts as .NET-style XML).
 */
final class EnvironmentEndpoints {

    private static final Pattern XML_FIELD = Pattern.compile("<(Modulus|Exponent)>([^<]*)</\\1>");

    private EnvironmentEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/", call -> {
            String base = call.baseUrl();
            call.reply(WebCall.obj("DataInfoUrl", base, "Rn", base, "ETag", String.valueOf(call.state().games.size()),
                    "Slot3Url", base, "Slot4Url", base, "Slot5Url", base, "Slot6Url", base, "Slot8Url", base,
                    "AppVersionCode", call.state().appVersionCode));
        });
        // the newest version's APK (the remote config's playstore_url): a placeholder of an APK's size, named for its version
        server.handle("/MobileApp/App.apk", call -> {
            if (call.state().appVersionCode == 0) {
                throw new WebCall.Refused(404, "No version of the app offered");
            }
            call.reply("application/vnd.android.package-archive",
                    Arrays.copyOf(("APK, version code " + call.state().appVersionCode).getBytes(StandardCharsets.UTF_8), 1024 * 1024));
        });
        server.handle("/MobileApp/GetKey.ashx", call -> {
            PublicKey publicKey = readXmlKey(call.param("PublicKey"));
            if (publicKey == null) {
                call.reply(WebCall.result(0, "No RSA public key in the request"));
                return;
            }
            WebsiteState.Session session = call.state().newSession();
            JSONObject keys = WebCall.obj("Key", session.key, "IV", session.iv,
                    "TimeStamp", String.valueOf(session.timestamp), "Nonce", session.nonce);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] sealed = rsa.doFinal(keys.toString().getBytes(StandardCharsets.UTF_8));
            call.reply(WebCall.put(WebCall.result(1, ""), "Data", Base64.getEncoder().encodeToString(sealed)));
        });
    }

    /** The app sends Base64 of "<RSAKeyValue><Modulus>..</Modulus><Exponent>..</Exponent></RSAKeyValue>", '+' as ' '. */
    private static PublicKey readXmlKey(String value) {
        try {
            String xml = new String(Base64.getMimeDecoder().decode(value.replace(' ', '+')), StandardCharsets.UTF_8);
            if (!xml.contains("<RSAKeyValue>")) {
                return null;
            }
            BigInteger modulus = null;
            BigInteger exponent = null;
            Matcher field = XML_FIELD.matcher(xml);
            while (field.find()) {
                BigInteger number = new BigInteger(1, Base64.getMimeDecoder().decode(field.group(2).trim()));
                if (field.group(1).equals("Modulus")) {
                    modulus = number;
                } else {
                    exponent = number;
                }
            }
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (Exception e) {
            return null;
        }
    }
}
