package response;

/** The address the slot SDK last named for its operation api calls (CommonRequest.Env.OP). */
public final class OpApiConfig {
    private OpApiConfig() {
    }

    public static volatile String url = "";
}
