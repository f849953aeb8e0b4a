package sgt.o8app.xmpp.chat;

/**
 * The other side of a one-to-one chat: its bare jid and the avatar shown for it.
 */
public class Contact {
    private final String jid;
    private String avatarUrl = "";

    public Contact(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
