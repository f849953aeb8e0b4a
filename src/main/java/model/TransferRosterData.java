package model;

/** The transfer roster: the members the player can send points to (friends and others), each checkable in the picker. */
public final class TransferRosterData {
    private TransferRosterData() {
    }

    public static class RosterItem {
        public String nickname = "";
        public int memberId;
        public String avatarUrl = "";
        public boolean checked;
        /** How the member is related to the player (e.g. friend). */
        public String relationType = "";
    }
}
