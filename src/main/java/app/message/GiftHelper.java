package app.message;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.xmpp.XmppManager;
import sgt.utils.website.WebsiteFacade;

/**
 * Body of a gift (virtual treasure) message: title, message, type (where its link leads: 1 info,
 * 2/3 box, 4 card, 6 gift, 8 top-up, 10/11 bag), icon (the item type whose picture the website
 * serves) or image (the name of the app's drawable to show), and the link's text.
 */
public final class GiftHelper {
    public static class GiftInfo {
        public String title = "";
        public String message = "";
        public int type = 0;
        /** The item type of the picture, or the drawable when isLocal. */
        public int iconRes = 0;
        public boolean isLocal = false;
        public String linkText = "";
    }

    private GiftHelper() {
    }

    /** Null when the body is not such JSON. */
    public static GiftInfo parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            GiftInfo info = new GiftInfo();
            info.title = json.optString("title");
            info.message = json.optString("message");
            info.type = json.getInt("type");
            info.iconRes = json.optInt("icon");
            info.linkText = json.optString("linkText");
            if (json.has("image")) {
                Context context = XmppManager.getInstance().getContext();
                info.isLocal = true;
                info.iconRes = context.getResources().getIdentifier(json.optString("image"), "drawable", context.getPackageName());
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getImageUrl(int itemType) {
        return getImageUrl(itemType, false);
    }

    /** The item type's picture under slot 2's gift folder; the thumbnail ends in "_s". */
    public static String getImageUrl(int itemType, boolean thumbnail) {
        return WebsiteFacade.getInstance().getUrl(2) + "/Html/UploadFiles/VTSGift/ItemType" + itemType
                + (thumbnail ? "_s" : "") + ".png";
    }
}
