package app.chat;

import roster.ChatRoster;

/** The chat tab's badge count: the unread messages of every chat contact. */
public final class UnreadCounter {
    private UnreadCounter() {
    }

    public static int getTotalUnread() {
        int total = 0;
        for (ChatRoster.ChatContact contact : ChatRoster.getContacts()) {
            total += contact.unreadCount;
        }
        return total;
    }
}
