package vd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sgt.o8app.xmpp.XmppManager;

/**
 * The member's own chat groups kept on this device (room id to its members, comma separated), read
 * at login. InitializeActivity takes a room the roster lacks back into the roster when this device
 * knows its members.
 */
public final class ChatGroupHelper {
    private static String owner = "";

    private ChatGroupHelper() {
    }

    public static synchronized void loadGroups(String userId) {
        owner = userId;
    }

    public static synchronized List<String> getGroupMembers(String roomId) {
        Context context = XmppManager.getInstance().getContext();
        String members = context.getSharedPreferences("chat_groups_" + owner, Context.MODE_PRIVATE).getString(roomId, "");
        return members.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(members.split(",")));
    }
}
