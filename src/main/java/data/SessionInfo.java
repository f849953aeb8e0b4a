package data;

/** The operation pages' part of a session: the links of the main, hot, bag and top-up pages (MainSetting.ashx's reply, OperationPageModel). */
public final class SessionInfo {
    private SessionInfo() {
    }

    public static class OpPageInfo {
        public String mainUrl = "";
        public String hotUrl = "";
        public String bagUrl = "";
        public String chargeUrl = "";
    }
}
