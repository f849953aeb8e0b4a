package data;

/** The app's remote config: name and value pairs (RemoteConfig and LocalConfigCache keep them). */
public final class AppConfigData {
    private AppConfigData() {
    }

    public static class ConfigItem {
        public String key = "";
        public String value = "";
    }
}
