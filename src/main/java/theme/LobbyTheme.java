package theme;

import he.FestivalBgStore;

/**
 * The lobby's art for the season: the festival background (GetFestivalBg.ashx, FestivalBgStore)
 * while one is set; the top bar and settings icon keep the app's own (empty: no festival art).
 */
public final class LobbyTheme {

    public static final LobbyTheme INSTANCE = new LobbyTheme();

    private LobbyTheme() {
    }

    public String getBackgroundUrl() {
        return FestivalBgStore.INSTANCE.getUrl();
    }

    public String getTopBarUrl() {
        return "";
    }

    public String getSettingsIconUrl() {
        return "";
    }
}
