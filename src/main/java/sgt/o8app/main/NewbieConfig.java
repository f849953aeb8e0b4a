package sgt.o8app.main;

/**
 * The newbie rules the remote config sets: below both limits a member is new (the menu asks the
 * website which tab to open first, and one-to-one games need a bound phone); the free points a
 * phone binding gives.
 */
public final class NewbieConfig {

    private NewbieConfig() {
    }

    public static int getPointLimit() {
        return RemoteConfig.getInt("newbie_point_limit", 1000);
    }

    public static int getLevelLimit() {
        return RemoteConfig.getInt("newbie_level_limit", 5);
    }

    public static int getFreePlayPoint() {
        return RemoteConfig.getInt("newbie_free_play_point", 500);
    }
}
