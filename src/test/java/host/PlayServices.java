package host;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's Google Play services, as far as the app sees it: installed and up to date (the host answers
 * their sign-in itself, PhoneHost.googleSignIn). Used through @Config on PhoneHost and StartJob.
 */
@Implements(className = "com.google.android.gms.common.GoogleApiAvailability")
public class PlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
        return 0; // ConnectionResult.SUCCESS
    }
}
