package push;

import org.json.JSONObject;

/** The jackpot levels pushed to the lobby (GameCodeObserver): {"Level1", "Level2", "Level3"}. */
public final class JpLevelPush {
    public static class Data {
        public String level1;
        public String level2;
        public String level3;
    }

    private JpLevelPush() {
    }

    public static Data parse(JSONObject json) {
        Data data = new Data();
        data.level1 = json.optString("Level1");
        data.level2 = json.optString("Level2");
        data.level3 = json.optString("Level3");
        return data;
    }
}
