/*
 * Wraps one joined Smack MultiUserChat as a chat session, and the constructor wires up the room's
 * listeners. Room messages that have a body are rewritten so their sender is a bare member jid,
 * turned into ChatMessage rows and passed to receive. Bodies that are not JSON are dropped.
 * Occupant joins, departures, kicks and bans go out to the inherited listeners along with the
 * occupant count, while this member's own kick or ban switches input off. Send, subject, invite
 * and ownership calls go straight to the MultiUserChat, and leave detaches the room from the
 * manager.
 */
package muc;

import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import sgt.o8app.main.InviteBlockList;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.Logger;
import history.ChatHistoryManager;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.xmpp.XmppManager;
import session.ChatSession;

/**
 * A joined group room. Each occupant's nickname is its IM account, so a room message's sender is
 * nickname@domain. Messages sent here come back from the room and are kept then. When this member
 * is removed from the room, input is switched off.
 */
public class MucRoom extends ChatSession {
    private final MultiUserChat muc;
    private final String domain;
    private volatile boolean inputEnabled = true;

    MucRoom(XMPPConnection connection, MultiUserChat muc) {
        super(muc.getRoom());
        this.muc = muc;
        this.domain = connection.getServiceName();
        muc.addMessageListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                // Bodiless stanzas have no row to build, so they stop here.
                if (message.getBody() == null) {
                    return;
                }
                // The room addresses senders as room@service/nick, and each nickname is an IM
                // account, so rewriting the sender to nick@domain lets the row match a member's
                // own jid.
                message.setFrom(memberJid(message.getFrom()));
                try {
                    receive(new ChatMessage(message));
                } catch (JSONException e) {
                    Logger.warn("MucRoom", "dropped a message that is not JSON in " + jid);
                }
            }
        });
        muc.addUserStatusListener(new DefaultUserStatusListener() {
            @Override
            public void kicked(String actor, String reason) {
                // This fires only for this member; other occupants' removals go through the
                // participant listener below.
                setInputEnabled(false);
            }

            @Override
            public void banned(String actor, String reason) {
                setInputEnabled(false);
            }
        });
        muc.addInvitationRejectionListener(new InvitationRejectionListener() {
            @Override
            public void invitationDeclined(String invitee, String reason) {
                InviteBlockList.add(invitee);
            }
        });
        muc.addParticipantStatusListener(new DefaultParticipantStatusListener() {
            @Override
            public void joined(String participant) {
                occupantsChanged("joined", participant);
            }

            @Override
            public void left(String participant) {
                occupantsChanged("left", participant);
            }

            @Override
            public void kicked(String participant, String actor, String reason) {
                // A kicked or banned occupant is reported to listeners as "left", the same as a
                // voluntary departure.
                occupantsChanged("left", participant);
            }

            @Override
            public void banned(String participant, String actor, String reason) {
                occupantsChanged("left", participant);
            }
        });
    }

    private String memberJid(String occupant) {
        return StringUtils.parseResource(occupant) + "@" + domain;
    }

    private void occupantsChanged(String event, String occupant) {
        for (MucRoomListener listener : listeners) {
            listener.onRoomEvent(event, memberJid(occupant));
            // Each listener gets the event and then the room's occupant count as Smack reports it
            // at that moment.
            listener.onMemberCountChanged(muc.getOccupantsCount());
        }
    }

    private void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        for (MucRoomListener listener : listeners) {
            listener.onInputStateChanged(enabled);
        }
    }

    public String getRoomJid() {
        return jid;
    }

    MultiUserChat getChat() {
        return muc;
    }

    public boolean isInputEnabled() {
        // Input is off after a kick or ban, and also whenever the room is no longer joined, even
        // if no removal was seen.
        return inputEnabled && muc.isJoined();
    }

    /** The bare jids of the members in the room now. */
    public List<String> getMemberJids() {
        List<String> jids = new ArrayList<>();
        for (Iterator<String> it = muc.getOccupants(); it.hasNext(); ) {
            // Occupant addresses are room@service/nick, so each one becomes a member jid the same
            // way message senders do.
            jids.add(memberJid(it.next()));
        }
        return jids;
    }

    public boolean isOwner() {
        // Looks this member up by its own occupant address, the room jid plus its current
        // nickname; if it is absent from the occupant list, it is not the owner.
        Occupant self = muc.getOccupant(jid + "/" + muc.getNickname());
        return self != null && "owner".equals(self.getAffiliation());
    }

    /** A room anyone may join (not members-only). */
    public boolean isPublic() {
        try {
            return !MultiUserChat.getRoomInfo(XmppManager.getInstance().getConnection(), jid).isMembersOnly();
        } catch (XMPPException e) {
            Logger.warn("MucRoom", "room info of " + jid + " failed: " + e);
            // A failed room-info query reports the room as not public.
            return false;
        }
    }

    /** Renames the room; false when the server refuses. */
    public boolean changeSubject(String subject) {
        try {
            muc.changeSubject(subject);
            return true;
        } catch (XMPPException e) {
            Logger.warn("MucRoom", "change subject of " + jid + " failed: " + e);
            return false;
        }
    }

    /** Sends the room an invitation for each "jid/nickname". */
    public void inviteMembers(List<String> members, String reason) {
        for (String member : members) {
            // parseBareAddress drops the "/nickname" part, so the invitation goes to the bare jid.
            muc.invite(StringUtils.parseBareAddress(member), reason);
        }
    }

    @Override
    public boolean sendGroupMessage(ChatMessage message) {
        // The room echoes the message to every occupant, this member included; it is kept then.
        return send(message, Message.Type.groupchat);
    }

    /** Leaves the room; its history stays. */
    @Override
    public void leave() {
        // close comes first, then the server-side leave. Removing the room from the manager
        // afterwards makes getRoom return null for it, and a later joinRoom starts from a new
        // MucRoom.
        close();
        muc.leave();
        MucManager rooms = ChatHistoryManager.getInstance().getMucManager();
        if (rooms != null) {
            rooms.remove(jid);
        }
    }

    @Override
    protected Message.Type messageType() {
        return Message.Type.groupchat;
    }
}
