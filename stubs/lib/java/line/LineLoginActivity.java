package line;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for LINE Login, the outside sign-in service (LINE's authorization page and its token
 * endpoint), which cannot be had here. The page asks the device's LINE user to allow the app and
 * answers on the app's redirect URI with a one-time authorization code; the website exchanges the
 * code (with the same redirect URI) for that user's id. The device's LINE user is set with
 * {@link #signIn}; with none, allowing cancels.
 */
public class LineLoginActivity extends Activity {
    private static final String EXTRA_REDIRECT_URI = "redirect_uri";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued codes: code -> {user id, redirect URI}. */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
    private static volatile String deviceUser;

    /** The LINE user signed in on this device (null: none). */
    public static void signIn(String userId) {
        deviceUser = userId;
    }

    /** The authorization page for the app, answering on redirectUri. */
    public static Intent authorize(Context context, String redirectUri) {
        return new Intent(context, LineLoginActivity.class).putExtra(EXTRA_REDIRECT_URI, redirectUri);
    }

    /** The token endpoint: the user id a code was issued for, once and only to its redirect URI; else null. */
    public static String redeem(String code, String redirectUri) {
        String[] issued = code == null ? null : CODES.remove(code);
        return issued != null && issued[1].equals(redirectUri) ? issued[0] : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> {
            String user = deviceUser;
            if (user == null) {
                setResult(RESULT_CANCELED);
            } else {
                String code = Long.toHexString(RANDOM.nextLong());
                String redirectUri = getIntent().getStringExtra(EXTRA_REDIRECT_URI);
                CODES.put(code, new String[] {user, redirectUri});
                setResult(RESULT_OK, new Intent().setData(Uri.parse(redirectUri).buildUpon()
                        .appendQueryParameter("code", code).build()));
            }
            finish();
        });
        setContentView(allow);
    }
}
