package response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reply of GetTransferMessageRequest: transfer notes, each from the sender's chat jid. */
public class TransferMessageData {
    public static class Message {
        public String jid;
        public String content;
    }

    public static class Result {
        public int resultCode;
        public List<Message> messages = new ArrayList<>();
    }

    /** domain: the chat domain the senders' Sid is completed with. */
    public static Result parse(JSONObject json, String domain) {
        Result result = new Result();
        result.resultCode = json.optInt("Code");
        JSONArray items = json.optJSONArray("Items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            Message message = new Message();
            message.jid = item.optString("Sid") + "@" + domain;
            message.content = item.optString("Content");
            result.messages.add(message);
        }
        return result;
    }
}
