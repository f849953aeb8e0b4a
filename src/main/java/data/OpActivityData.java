package data;

/** The operation activities of the lobby's float bar (OpActivityBar), from the operation page's activity list. */
public final class OpActivityData {
    private OpActivityData() {
    }

    public static class FloatItem {
        public String title = "";
        public String content = "";
        public String imageUrl = "";
        public String url = "";
        /** 1: opens in PurchaseDialog; otherwise in WebViewActivity. 999 marks the blank tail item. */
        public int linkType;
        /** 1: shown in the bar. */
        public int displayFlag;
    }
}
