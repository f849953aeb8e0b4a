package model;

/** The campaigns shown in the operation bar's swipe list. */
public final class CampaignData {
    private CampaignData() {
    }

    public static class Item {
        public String imageUrl = "";
        /** A small tag over the image (e.g. "new"); empty for none. */
        public String tagImageUrl = "";
    }
}
