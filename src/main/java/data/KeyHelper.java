package data;

/**
 * Upload keys: the name a member's upload gets on the website, the member id and the time it was
 * made, so two uploads of one member never share a name.
 */
public class KeyHelper {
    private static long last = 0;

    public static synchronized String fromMemberId(int memberId) {
        last = Math.max(last + 1, System.currentTimeMillis());
        return memberId + "_" + last;
    }
}
