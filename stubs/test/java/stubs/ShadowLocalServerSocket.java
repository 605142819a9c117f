/*
 * Stand-in for Android's local sockets, which Robolectric cannot make: a Robolectric shadow of
 * android.net.LocalServerSocket. Each named socket listens on a loopback TCP port that the system
 * picks, and ShadowLocalSocket finds that port by the socket's name.
 */
package stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();
    private String mName;
    private ServerSocket mServer;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        mName = name;
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A name already bound is silently taken over here, whereas Android's LocalServerSocket
        // throws IOException when the name is in use.
        PORTS.put(name, mServer.getLocalPort());
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket accepted = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(accepted)).mSocket = mServer.accept();
        return accepted;
    }

    @Implementation
    protected void close() throws IOException {
        PORTS.remove(mName, mServer.getLocalPort());
        mServer.close();
    }
}
