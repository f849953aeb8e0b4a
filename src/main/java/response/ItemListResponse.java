package response;

/** An item list reply's rows; StartupDialogFlow keeps a list of them and reads no field yet. */
public final class ItemListResponse {
    private ItemListResponse() {
    }

    public static class Data {
    }
}
