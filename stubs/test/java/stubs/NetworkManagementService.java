/*
 * Stand-in for Android's NetworkManagementService: it keeps the observers that registerObserver
 * hands it and tells them of an interface's link going up or down. Device registers it with
 * ServiceManager before PppoeUtils is made.
 */
package stubs;

import android.net.INetworkManagementEventObserver;
import android.os.INetworkManagementService;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkManagementService extends INetworkManagementService.Default {
    private final List<INetworkManagementEventObserver> mObservers = new CopyOnWriteArrayList<>();

    /**
     * Adds without the permission check that Android's service makes, and keeps duplicates, which
     * Android's callback list would not.
     */
    @Override
    public void registerObserver(INetworkManagementEventObserver observer) {
        mObservers.add(observer);
    }

    public void interfaceLinkStateChanged(String iface, boolean up) throws RemoteException {
        for (INetworkManagementEventObserver observer : mObservers) {
            observer.interfaceLinkStateChanged(iface, up);
        }
    }
}
