package server.website;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the stand-in website: its form fields (a plain form post, or the form of an
 * encrypted post once decrypted with the session key that fits it), the session and member it
 * comes from, and the answer (JSON object, JSON array, or Base64 of the AES ciphertext of JSON).
 */
public final class WebCall {

    /** Ends a call with an HTTP error status. */
    public static final class Refused extends RuntimeException {
        final int status;

        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpExchange exchange;
    private final WebsiteState state;
    private final Map<String, String> form = new LinkedHashMap<>();
    private WebsiteState.Session session;
    private final String body;

    WebCall(HttpExchange exchange, WebsiteState state) throws IOException {
        this.exchange = exchange;
        this.state = state;
        body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        parseForm(exchange.getRequestURI().getRawQuery());
        parseForm(body);
        String plain = form.size() == 1 ? decrypt(form.get("Data")) : null;
        if (plain != null) {
            form.clear();
            parseForm(plain);
        }
    }

    public WebsiteState state() {
        return state;
    }

    /** This server's own address, e.g. "http://127.0.0.1:40123". */
    public String baseUrl() {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The request's body as sent (e.g. the app's log lines). */
    public String body() {
        return body;
    }

    public Map<String, String> form() {
        return form;
    }

    public String param(String name) {
        String value = form.get(name);
        return value == null ? "" : value;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public long longParam(String name, long fallback) {
        try {
            return Long.parseLong(param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The key-exchange session the call belongs to (the one whose key decrypts it, else the newest). */
    public WebsiteState.Session session() {
        if (session == null) {
            session = state.newestSession();
        }
        if (session == null) {
            throw new Refused(401, "no key exchange yet");
        }
        return session;
    }

    /** The logged-in member making the call; HTTP 401 when nobody is logged in. */
    public WebsiteState.Member member() {
        WebsiteState.Member member = session != null && session.member != null
                ? session.member : state.loggedInMember();
        if (member == null) {
            throw new Refused(401, "not logged in");
        }
        return member;
    }

    public void reply(JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    public void reply(JSONArray json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    /** Base64 of the AES ciphertext of the JSON, under the key of the call's session. */
    public void replyEncrypted(Object json) throws IOException {
        byte[] cipherText = session().cipher(true, json.toString().getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, "text/plain; charset=utf-8", Base64.getEncoder().encodeToString(cipherText));
    }

    /** {"Code": code, "Message": message}: the common answer (1 = done). */
    public static JSONObject result(int code, String message) {
        return obj("Code", code, "Message", message);
    }

    /** A JSON object from name/value pairs. */
    public static JSONObject obj(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    /** Adds name/value pairs to a JSON object. */
    public static JSONObject put(JSONObject json, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** Raw bytes, e.g. a file the app downloads. */
    public void reply(String type, byte[] bytes) throws IOException {
        send(exchange, 200, type, bytes);
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An encrypted post sends its fields as JSON, AES-encrypted, Base64, in the one form field
     * "Data"; the session whose key decrypts it is the caller's. Null for a plain form post.
     */
    private String decrypt(String data) {
        if (data == null || !data.matches("[A-Za-z0-9+/\\s]+=*")) {
            return null;
        }
        byte[] cipherText = Base64.getMimeDecoder().decode(data);
        if (cipherText.length == 0 || cipherText.length % 16 != 0) {
            return null;
        }
        for (WebsiteState.Session candidate : state.sessionsNewestFirst()) {
            byte[] plain = candidate.cipher(false, cipherText);
            String text = plain == null ? "" : new String(plain, StandardCharsets.UTF_8);
            // another session's key may still leave valid padding; only the caller's gives the JSON
            if (text.startsWith("{") && text.endsWith("}")) {
                session = candidate;
                return text;
            }
        }
        return null;
    }

    /** "a=1&b=2" or a JSON object's members. */
    private void parseForm(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    form.put(key, json.optString(key));
                }
                return;
            } catch (JSONException e) {
                // not JSON: read as a form
            }
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
