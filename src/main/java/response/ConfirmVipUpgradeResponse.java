/*
 * Only holds the reply's code and message; nothing here fills them.
 */
package response;

/** ConfirmVipUpgrade.ashx reply. */
public final class ConfirmVipUpgradeResponse {
    private ConfirmVipUpgradeResponse() {
    }

    public static class Data {
        public int code;
        public String message = "";
    }
}
