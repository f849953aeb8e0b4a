package data;

/** Items of the member's bag that expired (coupons, extra quotas): shown in ActivityDialog's expired list. */
public final class ExpiredItemResponse {
    private ExpiredItemResponse() {
    }

    public static class ExpiredItem {
        public String name = "";
        public int count;
        public String iconUrl = "";
        /** When it expired, as the website writes it. */
        public String date = "";
    }
}
