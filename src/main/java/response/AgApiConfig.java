package response;

/** The address the slot SDK last named for its AG api calls (CommonRequest.Env.AG). */
public final class AgApiConfig {
    private AgApiConfig() {
    }

    public static volatile String url = "";
}
