package response;

import org.json.JSONObject;

/** Reply of GetEvoIdMappingRequest: the id mapping of a game type, kept as its JSON text. */
public class EvoIdMappingData {
    public static class Result {
        public int resultCode;
        public String resultMessage;
        public String mapping;
    }

    public static Result parse(JSONObject json) {
        Result result = new Result();
        result.resultCode = json.optInt("Code");
        result.resultMessage = json.optString("Message");
        result.mapping = json.optString("Mapping");
        return result;
    }
}
