package data;

/** Where the arcade fishing event's pages are on the API server (slot 1). */
public final class ArcadeFishingEventUrls {
    private ArcadeFishingEventUrls() {
    }

    public static final String rankPath = "/MobileApp/GetArcadeFishingEventRank.ashx";
}
