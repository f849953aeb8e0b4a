/*
 * Models one chat message carried in an XMPP Message whose body is JSON with a "header" (type,
 * style, font color), "body" and "msg_id". Type and style are stored as enum-name strings, and
 * parseType and parseStyle map them back, falling back to NONE and TEXT. The Smack constructor
 * takes its timestamp from the delay extension and fills the fields through parseJson, which
 * relabels speech by comparing the sender with the user's own JID. toJson builds the outgoing
 * form. The Parcel form carries seven fields in a fixed order; font color and the parse result are
 * not carried.
 */
package sgt.o8app.message;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.sgt.apk.R;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.model.ModelHelper;

/**
 * 一則聊天訊息
 */
public class ChatMessage implements Parcelable {

    //<editor-fold desc="Enum">

    /**
     * 訊息類型
     */
    public enum ChatType {
        /**
         * NONE is also what parseType returns for null or unrecognised text.
         */
        NONE,
        SYSTEM,
        COMPOSITE,
        OTHER_SPEAK,//狀態:對方說話
        MY_SPEAK,//狀態:自己說話
        CS_SPEAK;// 狀態:CS 說話
    }

    public enum ChatStyle {
        TEXT, GIF, PICTURE, VOICE, UPLOAD_PROGRESS, CS_ADVERTISE,
        TRANSFER_CONFIRM, DELETED, TRANSFER_HINT, TIMESTAMP,
        FIRST_RESERVE_ADVERTISE,
        GDS_MESSAGE,
        FRAUD_QUESTIONS_ANSWERS;

        private ChatStyle style;
    }

    public enum ChatStyleWord {
        /**
         * Each entry links a style to its preview string resource. TEXT, TIMESTAMP and GDS_MESSAGE
         * have no entry, so they resolve to chat_error.
         */
        GIF(ChatStyle.GIF, R.string.chat_send_sticker),
        PICTURE(ChatStyle.PICTURE, R.string.chat_send_photo),
        VOICE(ChatStyle.VOICE, R.string.chat_send_audio),
        UPLOAD_PROGRESS(ChatStyle.UPLOAD_PROGRESS, R.string.chat_send_file),
        CS_ADVERTISE(ChatStyle.CS_ADVERTISE, R.string.chat_promotions),
        TRANSFER_CONFIRM(ChatStyle.TRANSFER_CONFIRM, R.string.chat_transfer_notify),
        DELETED(ChatStyle.DELETED, R.string.chatRoom_message_deleted),
        TRANSFER_HINT(ChatStyle.TRANSFER_HINT, R.string.chatRoom_transfer_unconfirmed_hint),
        FIRST_RESERVE_ADVERTISE(ChatStyle.FIRST_RESERVE_ADVERTISE, R.string.chat_promotions),
        FRAUD_QUESTIONS_ANSWERS(ChatStyle.FRAUD_QUESTIONS_ANSWERS, R.string.realTime_fraud_message),
        ;

        private final ChatStyle style;
        private final int resId;

        ChatStyleWord(ChatStyle style, int resId) {
            this.style = style;
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }

        public ChatStyle getStyle() {
            return style;
        }

        public static int getResIdForStyle(ChatStyle style) {
            for (ChatStyleWord chatStyleWord : ChatStyleWord.values()) {
                // For enums, compareTo returns 0 only for the same constant. The first match is
                // returned.
                if (chatStyleWord.getStyle().compareTo(style) == 0) {
                    return chatStyleWord.getResId();
                }
            }
            return R.string.chat_error;
        }

    }

    public static ChatStyle parseStyle(String s) {
        // Matching is exact and case-sensitive against enum names, so "gif", null and "TEXT" all
        // end up as TEXT.
        if (ChatStyle.GIF.toString().equals(s)) {
            return ChatStyle.GIF;
        } else if (ChatStyle.PICTURE.toString().equals(s)) {
            return ChatStyle.PICTURE;
        } else if (ChatStyle.VOICE.toString().equals(s)) {
            return ChatStyle.VOICE;
        } else if (ChatStyle.UPLOAD_PROGRESS.toString().equals(s)) {
            return ChatStyle.UPLOAD_PROGRESS;
        } else if (ChatStyle.CS_ADVERTISE.toString().equals(s)) {
            return ChatStyle.CS_ADVERTISE;
        } else if (ChatStyle.TRANSFER_CONFIRM.toString().equals(s)) {
            return ChatStyle.TRANSFER_CONFIRM;
        } else if (ChatStyle.DELETED.toString().equals(s)) {
            return ChatStyle.DELETED;
        } else if (ChatStyle.TRANSFER_HINT.toString().equals(s)) {
            return ChatStyle.TRANSFER_HINT;
        } else if (ChatStyle.TIMESTAMP.toString().equals(s)) {
            return ChatStyle.TIMESTAMP;
        } else if (ChatStyle.FIRST_RESERVE_ADVERTISE.toString().equals(s)) {
            return ChatStyle.FIRST_RESERVE_ADVERTISE;
        } else if (ChatStyle.GDS_MESSAGE.toString().equals(s)) {
            return ChatStyle.GDS_MESSAGE;
        } else if (ChatStyle.FRAUD_QUESTIONS_ANSWERS.toString().equals(s)) {
            return ChatStyle.FRAUD_QUESTIONS_ANSWERS;
        }
        return ChatStyle.TEXT;
    }

    public static ChatType parseType(String s) {
        // Null, "NONE" and any unknown text fall through to NONE.
        if (ChatType.SYSTEM.toString().equals(s)) {
            return ChatType.SYSTEM;
        } else if (ChatType.COMPOSITE.toString().equals(s)) {
            return ChatType.COMPOSITE;
        } else if (ChatType.OTHER_SPEAK.toString().equals(s)) {
            return ChatType.OTHER_SPEAK;
        } else if (ChatType.MY_SPEAK.toString().equals(s)) {
            return ChatType.MY_SPEAK;
        } else if (ChatType.CS_SPEAK.toString().equals(s)) {
            return ChatType.CS_SPEAK;
        }
        return ChatType.NONE;
    }
    //</editor-fold>

    //<editor-fold desc="CREATOR">
    public static final Creator<ChatMessage> CREATOR
            = new Creator<ChatMessage>() {
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
    //</editor-fold>

    private final long time;
    private String from = null;
    private final String to;
    String body = null;
    /**
     * type and style hold enum names as strings, so header text from JSON can be stored before it
     * is parsed.
     */
    private String type = ChatType.NONE.toString();
    private String style = ChatStyle.TEXT.toString();
    private String msgId = "";
    private String fontColor = "";
    /**
     * Field initialisers run for the Parcel constructor too, so an unparceled message has this
     * default result and an empty fontColor.
     */
    private MessageParser.ParseResult parseResult = new MessageParser.ParseResult();

    //<editor-fold desc="Parcelable">
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor.
        out.writeLong(time);
        out.writeString(from);
        out.writeString(to);
        out.writeString(body);
        out.writeString(type);
        out.writeString(style);
        out.writeString(msgId);
    }

    private ChatMessage(Parcel in) {
        time = in.readLong();
        from = in.readString();
        to = in.readString();
        body = in.readString();
        type = in.readString();
        style = in.readString();
        msgId = in.readString();
    }
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public ChatMessage(String from, String to, String body, ChatType type, ChatStyle style) {
        // The current time is used, and the empty id makes the other constructor generate one.
        this(from, to, body, type, style, System.currentTimeMillis(), "");
    }

    public ChatMessage(String from, String to, String body, ChatType type, ChatStyle style, long time, String msgId) {
        this.time = time;
        this.from = from;
        this.to = to;

        this.body = body;
        this.type = type.toString();
        this.style = style.toString();
        // An empty id is replaced by the sender's local part, "_" and the time. For example,
        // "user@host/res" at time 1000 gives "user_1000".
        this.msgId = (msgId.isEmpty() ? buildMsgId() : msgId);
    }

    /**
     * @throws JSONException when the json body is invalid.
     */
    public ChatMessage(Message message) throws JSONException {
        // The "jabber:x:delay" extension carries the original send time of delayed messages;
        // without it the receive time is used.
        PacketExtension delayExt = message.getExtension("x", "jabber:x:delay");
        if (delayExt instanceof DelayInformation) {
            time = ((DelayInformation) delayExt).getStamp().getTime();
        } else {
            time = System.currentTimeMillis();
        }
        from = message.getFrom();
        to = message.getTo();
        parseJson(message.getBody());
    }

    private void parseJson(String messageBody) throws JSONException {
        // The body is parsed here first, so invalid JSON throws before MessageParser runs.
        JSONObject mainRoot = new JSONObject(messageBody);
        parseResult = MessageParser.parse(messageBody);

        // On a nonzero status, body stays null, msgId stays "", and type and style keep their
        // defaults, NONE and TEXT.
        if (parseResult.statusCode != 0) {
            // get json status error
            return;
        }
        //獲取訊息種類 (SPEAK, TIMESTAMP, ...)
        JSONObject headerJSON = new JSONObject(mainRoot.getString("header"));
        body = mainRoot.optString("body");
        msgId = mainRoot.optString("msg_id");
        // optString gives "" for absent keys, which parseType and parseStyle map to NONE and TEXT.
        type = headerJSON.optString("type");
        style = headerJSON.optString("style");
        fontColor = headerJSON.optString("font_color");

        // 如果 type 是打字聊天訊息，才需要再修改
        ChatType type = parseType(this.type);
        if (type == ChatType.SYSTEM || type == ChatType.COMPOSITE || type == ChatType.NONE) {
            return;
        }

        // Type 設定打字聊天的 UI 狀態
        String fUserID = ModelHelper.getSelfJid();
        // CS_SPEAK is kept as is. Other speech becomes MY_SPEAK only when the full sender address
        // equals the self JID, otherwise OTHER_SPEAK.
        if (!this.type.equals(ChatType.CS_SPEAK.toString())) {
            if (from.equals(fUserID)) {
                this.type = ChatType.MY_SPEAK.toString();
            } else {
                this.type = ChatType.OTHER_SPEAK.toString();
            }
        }
    }

    public int getFontColorInt() {
        if (fontColor != null && !fontColor.isEmpty()) {
            // fontColor holds six hex digits without "#", so "FF0000" parses to opaque red
            // 0xFFFF0000. Text that is not valid hex makes parseColor throw
            // IllegalArgumentException.
            return Color.parseColor("#" + fontColor);
        } else {
            return 0;
        }
    }
    //</editor-fold>

    public String toJson() {
        JSONObject json = new JSONObject();
        JSONObject header = new JSONObject();
        try {
            header.put("type", type);
            header.put("style", style);
            if (fontColor != null && !fontColor.isEmpty()) {
                header.put("font_color", fontColor);
            }

            json.put("header", header);
            json.put("body", body);
            // The id is rebuilt from from and time, not taken from the msgId field.
            json.put("msg_id", buildMsgId());
        } catch (JSONException e) {
            // On failure, whatever was added before the exception is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    public void applyHeader(JSONObject json) {
        try {
            // Only type and style are taken. If the header is missing, the exception is caught and
            // both keep their old values.
            JSONObject header = new JSONObject(json.getString("header"));
            type = header.optString("type");
            style = header.optString("style");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String buildMsgId() {
        return String.format("%s_%d", StringUtils.parseName(from), time);
    }

    //<editor-fold desc="Getter and Setter">

    /**
     * 設定字體顏色，參數為int型態的顏色
     *
     * @param color 字體顏色
     */
    public void setFontColor(int color) {
        if (color != 0) {
            // The alpha byte is masked off and six uppercase hex digits are kept, so 0xFF00FF00
            // becomes "00FF00". A color of 0 is ignored, leaving the previous color in place.
            fontColor = String.format("%06X", (0xffffff & color));
        }
    }

    public int getStatusCode() {
        // A null result reports 0, the same as success.
        return parseResult == null ? 0 : parseResult.statusCode;
    }

    public JSONObject getResultExtra() {
        return parseResult == null ? null : parseResult.extra;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setType(ChatType type) {
        this.type = type.toString();
    }

    public String getFromBareAddress() {
        // The resource is stripped, so "user@host/res" becomes "user@host".
        return StringUtils.parseBareAddress(from);
    }

    public String getFromResource() {
        return StringUtils.parseResource(from);
    }

    public String getFrom() {
        return this.from;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public ChatStyle getStyle() {
        // The stored string is parsed on every call, so unknown text reads back as TEXT.
        return parseStyle(style);
    }

    public void setStyle(ChatStyle style) {
        this.style = style.toString();
    }

    public long getTime() {
        return time;
    }

    public String getToBareAddress() {
        return StringUtils.parseBareAddress(to);
    }

    public ChatType getType() {
        return parseType(type);
    }

    public boolean hasStatusError() {
        // Only positive codes count here, while parseJson stops on any nonzero code.
        return parseResult != null && parseResult.statusCode > 0;
    }
    //</editor-fold>
}
