package sgt.o8app.main;

/** The system settings text last sent by GetSysConfigSetting.ashx. */
public final class SysConfigManager {
    private static volatile String settings = "";

    private SysConfigManager() {
    }

    public static void set(String value) {
        settings = value == null ? "" : value;
    }
}
