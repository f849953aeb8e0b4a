package upload;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;

/**
 * The website's upload address and its reply: {"Result": 0 on success, "Message", "Url": the
 * stored file as a path under the media address (URL slot 2)}.
 */
public class UploadResponseParser {
    public static class UploadResult {
        public int code = -1;
        public String message = "";
        public String url = "";
    }

    public static String getUploadUrl(int memberType) {
        return WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/UploadFile.ashx?MemberType=" + memberType;
    }

    public static void parse(String response, UploadResult result) throws JSONException {
        JSONObject json = new JSONObject(response);
        result.code = json.getInt("Result");
        result.message = json.optString("Message");
        result.url = json.optString("Url");
    }
}
