/*
 * Stand-in for pppd, which ShadowInit starts for one interface. It reads its account and options
 * as PppoeUtils writes them, takes a moment to dial the AccessConcentrator that serves its nic,
 * sets pppoe.<iface>.* for what it negotiated and tells PppoeUtils' monitor on
 * pppoe.<iface>.localsocket, in lines <iface>:<code>. It hangs up on "disconnect" or when init
 * stops it.
 */
package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class Pppd extends Thread {
    private static final String PPP_DIR = "/data/misc/ppp/";
    private static final long DIAL_MS = 200;
    private static final long RETRY_MS = 20;
    private static final String LINK_TIME_OUT = "33";
    private static final String LINK_PPP_IPCP = "35";
    private static final String LINK_CONFIG_TIME_OUT = "36";
    final String mIface;
    private volatile LocalSocket mSocket;
    private String mUser;
    private String mPassword;
    private String mNic;

    Pppd(String iface) {
        super("pppd_" + iface);
        mIface = iface;
    }

    @Override
    public void run() {
        try {
            for (String line : Files.readAllLines(Paths.get(PPP_DIR + "pwd." + mIface))) {
                if (line.startsWith("user ")) {
                    mUser = line.substring("user ".length());
                } else if (line.startsWith("password ")) {
                    mPassword = line.substring("password ".length());
                } else if (line.startsWith("nic-")) {
                    mNic = line.substring("nic-".length());
                }
            }
            List<String> options = Files.readAllLines(Paths.get(PPP_DIR + "options.conf"));
            mSocket = connect();
            Thread.sleep(DIAL_MS);
            send(mIface + ":" + dial(options));
            InputStream in = mSocket.getInputStream();
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (new String(buffer, 0, n).contains("disconnect")) {
                    break;
                }
            }
        } catch (IOException | InterruptedException e) {
            // hung up, or nothing to dial with
        } finally {
            close();
            ShadowInit.exited(this);
        }
    }

    /** Sends PppoeUtils' monitor an event line, as pppd does when the line changes. */
    public synchronized void send(String event) throws IOException {
        mSocket.getOutputStream().write((event + "\n").getBytes());
    }

    void hangUp() {
        interrupt();
        close();
        try {
            join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private LocalSocket connect() throws InterruptedException {
        while (true) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress("pppoe." + mIface + ".localsocket"));
                return socket;
            } catch (IOException e) {
                Thread.sleep(RETRY_MS); // the monitor does not listen yet
            }
        }
    }

    private String dial(List<String> options) {
        AccessConcentrator concentrator = AccessConcentrator.sOnLine;
        if (concentrator == null || !concentrator.mIface.equals(mNic)) {
            return LINK_TIME_OUT; // no concentrator answered the discovery
        }
        String refusal = concentrator.authenticate(mUser, mPassword);
        if (refusal != null) {
            return refusal;
        }
        boolean ipv4 = true;
        boolean ipv6 = false;
        // Only these three options are acted on and every other line is ignored, whereas pppd
        // applies each option it knows and exits on one it does not.
        for (String option : options) {
            switch (option.trim()) {
                case "noip": ipv4 = false; break;
                case "+ipv6": ipv6 = true; break;
                case "noipv6": ipv6 = false; break;
                default: break;
            }
        }
        ipv6 &= concentrator.mIpv6;
        if (!ipv4 && !ipv6) {
            return LINK_CONFIG_TIME_OUT; // no network protocol came up
        }
        String prefix = "pppoe." + mIface + ".";
        if (ipv4) {
            SystemProperties.set(prefix + "local.addr", AccessConcentrator.LOCAL_ADDR);
            SystemProperties.set(prefix + "remote.addr", AccessConcentrator.REMOTE_ADDR);
            SystemProperties.set(prefix + "dns1", AccessConcentrator.DNS1);
            SystemProperties.set(prefix + "dns2", AccessConcentrator.DNS2);
        }
        if (ipv6) {
            SystemProperties.set(prefix + "ipv6.local.addr", AccessConcentrator.IPV6_LOCAL_ADDR);
            SystemProperties.set(prefix + "ipv6.remote.addr", AccessConcentrator.IPV6_REMOTE_ADDR);
        }
        SystemProperties.set(prefix + "interface", "ppp0");
        return LINK_PPP_IPCP;
    }

    private void close() {
        LocalSocket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
