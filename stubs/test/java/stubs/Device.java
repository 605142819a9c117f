/*
 * Stand-in for the set-top box that PppoeUtils runs on: it stops any pppd left running, lays out
 * /data/misc/ppp and /system/etc/ppp with the options files from stubs/etc/ppp, puts an
 * AccessConcentrator on the line and registers a NetworkManagementService with ServiceManager.
 */
package stubs;

import android.content.Context;
import android.os.INetworkManagementService;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Device {
    private Device() {
    }

    /** Starts the stand-ins with a concentrator that serves iface, with IPv6 or without. */
    public static NetworkManagementService start(String iface, boolean ipv6) throws IOException {
        ShadowInit.stopAll();
        File data = new File("/data/misc/ppp");
        File system = new File("/system/etc/ppp");
        data.mkdirs();
        system.mkdirs();
        for (File old : data.listFiles()) {
            old.delete();
        }
        for (File options : new File("stubs/etc/ppp").listFiles()) {
            Files.copy(options.toPath(), new File(system, options.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        AccessConcentrator.sOnLine = new AccessConcentrator(iface, ipv6);
        NetworkManagementService service = new NetworkManagementService();
        ShadowServiceManager.addBinderService(Context.NETWORKMANAGEMENT_SERVICE,
                INetworkManagementService.class, service);
        return service;
    }
}
