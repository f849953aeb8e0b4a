package response;

/** GetVipPoint.ashx reply: Result 1 = points given now, with the VIP name and the points. */
public final class VipPointResponse {
    private VipPointResponse() {
    }

    public static class Data {
        public int result;
        public String vip = "";
        public int point;
    }
}
