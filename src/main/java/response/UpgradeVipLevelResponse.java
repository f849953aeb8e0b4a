package response;

import org.json.JSONObject;

/** GetUpgradeVipLevel.ashx reply: Result 1 = a new level to show, its card (LevelImages) and the ConfirmParameter. */
public final class UpgradeVipLevelResponse {
    private UpgradeVipLevelResponse() {
    }

    public static class Data {
        public int result;
        public String confirmParameter = "";
        /** The level whose card images are shown. */
        public int levelImages;
    }

    public static void parse(JSONObject json, Data data) {
        data.result = json.optInt("Result");
        data.confirmParameter = json.optString("ConfirmParameter");
        data.levelImages = json.optInt("LevelImages");
    }
}
