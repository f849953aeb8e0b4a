package sgt.o8app.main;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/** Members who declined a group-chat invitation of this member (MucRoom records each decline). */
public final class InviteBlockList {
    private static final Set<String> declined = new HashSet<>();

    private InviteBlockList() {
    }

    public static synchronized void add(String jid) {
        declined.add(StringUtils.parseBareAddress(jid));
    }

    public static synchronized boolean isInviteBlocked(String jid) {
        return declined.contains(StringUtils.parseBareAddress(jid));
    }
}
