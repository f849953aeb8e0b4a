package signin.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * The Google sign-in API's client on a GoogleApiClient: binds Play services' sign-in service and
 * talks to it through SignInService, with the options the API was added with.
 */
public final class SignInClient extends GmsClient<SignInService> {
    /** Play services' id of the sign-in service. */
    private static final int SERVICE_ID = 91;

    static final Api.ClientKey<SignInClient> CLIENT_KEY = new Api.ClientKey<>();

    /** The sign-in API to add to a GoogleApiClient (GoogleApiClient.Builder.addApi). */
    public static final Api<GoogleSignInOptions> API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.AbstractClientBuilder<SignInClient, GoogleSignInOptions>() {
                @Override
                public SignInClient buildClient(Context context, Looper looper, ClientSettings settings,
                        GoogleSignInOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new SignInClient(context, looper, settings, options, callbacks, listener);
                }
            }, CLIENT_KEY);

    private final GoogleSignInOptions signInOptions;

    SignInClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        super(context, looper, SERVICE_ID, settings, callbacks, listener);
        this.signInOptions = options == null ? GoogleSignInOptions.DEFAULT_SIGN_IN : options;
    }

    public GoogleSignInOptions getSignInOptions() {
        return signInOptions;
    }

    @Override
    protected SignInService createServiceInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(getServiceDescriptor());
        return local instanceof SignInService ? (SignInService) local : new SignInServiceProxy(binder);
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }

    @Override
    public boolean providesSignIn() {
        return true;
    }
}
