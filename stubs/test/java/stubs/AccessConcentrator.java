/*
 * Stand-in for the access concentrator behind pppd: it serves one interface, accepts one account
 * and hands out addresses from the documentation ranges (values only: nothing is contacted).
 * Once full, it refuses every account with a code that is neither a wrong user nor password.
 */
package stubs;

public final class AccessConcentrator {
    public static final String USER = "stb-user";
    public static final String PASSWORD = "stb-pass";
    static final String LOCAL_ADDR = "192.0.2.10";
    static final String REMOTE_ADDR = "192.0.2.1";
    static final String DNS1 = "198.51.100.1";
    static final String DNS2 = "198.51.100.2";
    static final String IPV6_LOCAL_ADDR = "2001:db8::10";
    static final String IPV6_REMOTE_ADDR = "2001:db8::1";
    private static final String WRONG_USER = "32:22102000";
    private static final String WRONG_PASSWORD = "32:22103000";
    private static final String NO_SESSION_FREE = "32:1";

    static volatile AccessConcentrator sOnLine;
    final String mIface;
    final boolean mIpv6;
    private volatile boolean mFull;

    AccessConcentrator(String iface, boolean ipv6) {
        mIface = iface;
        mIpv6 = ipv6;
    }

    /** Leaves the concentrator on the line no session free for any account. */
    public static void fill() {
        sOnLine.mFull = true;
    }

    /** Checks a pppd's account; null when it is accepted, else the event that refuses it. */
    String authenticate(String user, String password) {
        if (mFull) {
            return NO_SESSION_FREE;
        }
        if (!USER.equals(user)) {
            return WRONG_USER;
        }
        return PASSWORD.equals(password) ? null : WRONG_PASSWORD;
    }
}
