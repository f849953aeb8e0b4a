package response;

import org.json.JSONObject;

/** Reply of BonusPointRequest: Code 301 = the bonus of the asked flag was given. */
public class BonusPointData {
    public static class Result {
        public int resultCode;
        public String resultMessage;
    }

    public static Result parse(JSONObject json) {
        Result result = new Result();
        result.resultCode = json.optInt("Code");
        result.resultMessage = json.optString("Message");
        return result;
    }
}
