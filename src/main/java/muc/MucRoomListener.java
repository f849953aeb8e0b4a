package muc;

/**
 * Events of a chat session or room, called on the thread that saw them.
 */
public interface MucRoomListener {
    /** A message arrived; duration is the voice length in seconds, else 0. */
    void onMessageReceived(String style, String from, String body, long duration);

    void onAvatarUpdated(String jid, String url);

    /** Another occupant joined ("joined") or left ("left"); data is its jid. */
    void onRoomEvent(String event, String data);

    void onSubjectChanged(String subject);

    void onMemberCountChanged(int count);

    /** False once this member can no longer talk here (removed from the room, room left). */
    void onInputStateChanged(boolean enabled);
}
