/*
 * Stand-in for Android's local sockets, which Robolectric cannot make: a Robolectric shadow of
 * android.net.LocalSocket that carries the stream over the loopback TCP connection of the
 * ShadowLocalServerSocket that listens under the same name.
 */
package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    Socket mSocket;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Only the name is matched and the address's namespace is ignored, unlike Android, where
        // each namespace is separate.
        Integer port = ShadowLocalServerSocket.PORTS.get(endpoint.getName());
        if (port == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        mSocket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (mSocket != null) {
            mSocket.close();
        }
    }
}
