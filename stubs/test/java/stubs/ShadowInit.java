/*
 * Stand-in for Android's init, as a Robolectric shadow of android.os.SystemProperties: it notices
 * ctl.start and ctl.stop of pppd_<iface>, starts or stops a Pppd for that interface and keeps
 * init.svc.pppd_<iface> at running or stopped. Every other property is kept as Robolectric keeps it.
 */
package stubs;

import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class ShadowInit extends ShadowSystemProperties {
    private static final String SERVICE = "pppd_";
    private static final Map<String, Pppd> RUNNING = new ConcurrentHashMap<>();

    @Implementation
    protected static void native_set(String key, String val) {
        if (val == null || !val.startsWith(SERVICE) || !key.startsWith("ctl.")) {
            ShadowSystemProperties.native_set(key, val);
            return;
        }
        String iface = val.substring(SERVICE.length());
        Pppd pppd = RUNNING.get(iface);
        // Any pppd_<iface> starts here, unlike init, which starts only services its rc files
        // declare.
        if (key.equals("ctl.start") && pppd == null) {
            pppd = new Pppd(iface);
            RUNNING.put(iface, pppd);
            ShadowSystemProperties.native_set("init.svc." + val, "running");
            pppd.start();
        } else if (key.equals("ctl.stop") && pppd != null) {
            // Blocks up to two seconds until the Pppd ends; init handles ctl.stop without waiting
            // for the process to exit.
            pppd.hangUp();
        }
    }

    /** The pppd that runs for this interface, or null. */
    public static Pppd running(String iface) {
        return RUNNING.get(iface);
    }

    static void exited(Pppd pppd) {
        if (RUNNING.remove(pppd.mIface, pppd)) {
            ShadowSystemProperties.native_set("init.svc." + SERVICE + pppd.mIface, "stopped");
        }
    }

    static void stopAll() {
        for (Pppd pppd : RUNNING.values()) {
            pppd.hangUp();
        }
    }
}
