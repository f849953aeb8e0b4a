package sgt.utils.website.model;

/**
 * The keys of the app's model, by holder (read and written through ModelHelper), and the website
 * environments.
 */
public final class GlobalModel {
    private GlobalModel() {
    }

    /** The website environments {name, domain}; slot 0 of WebsiteFacade is taken from the first. */
    public static final String[][] ENVIRONMENTS = {
            {"Production", "https://www.game-portal.example"},
    };

    private static DataEntry session(String name) {
        return new DataEntry(name, false);
    }

    private static DataEntry persistent(String name) {
        return new DataEntry(name, true);
    }

    public static final class GameFields {
        public static final DataEntry REGISTER_SOURCE = session("REGISTER_SOURCE");
    }

    public static final class MemberFields {
        public static final DataEntry LOGIN_STATE = session("LOGIN_STATE");
        public static final DataEntry MEMBER_TYPE = session("MEMBER_TYPE");
    }

    /** The member's chat (XMPP) account, from the website's IM info. */
    public static final class ProfileKeys {
        public static final DataEntry imUserId = session("imUserId");
        public static final DataEntry imPassword = session("imPassword");
        public static final DataEntry imServer = session("imServer");
        public static final DataEntry imPort = session("imPort");
        /** The XMPP domain of members' jids; when unset, imServer. */
        public static final DataEntry chatDomain = session("chatDomain");
    }
}
