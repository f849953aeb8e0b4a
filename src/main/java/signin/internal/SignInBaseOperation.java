package signin.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;

/** Base of the sign-in API's calls (sign in, revoke): run on the GoogleApiClient's SignInClient, the result set by their callbacks. */
abstract class SignInBaseOperation extends BaseImplementation.ApiMethodImpl<Result, Api.AnyClient> {

    SignInBaseOperation(GoogleApiClient apiClient) {
        super(SignInClient.API, apiClient);
    }
}
