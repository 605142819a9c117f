/*
 * The library's start: it does the calling framework's part, under Robolectric as the host, with
 * the device's stand-ins from stubs/. It dials with -Dpppoe.user, -Dpppoe.password and
 * -Dpppoe.iface (wlan0 when not given), in the mode -Dpppoe.mode when given, then hangs up:
 *   mvn -q test -Dtest=PppoeExample -Dpppoe.user=stb-user -Dpppoe.password=stb-pass
 */
package android.net.pppoe;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpResults;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class PppoeExample {
    @Test
    public void dialAndHangUp() throws Exception {
        // The same interface is handed to Device and to RunPppoe; the concentrator answers only on
        // the interface Device was started with, and true lets it offer IPv6 when the options ask
        // for it.
        String iface = System.getProperty("pppoe.iface", "wlan0");
        Device.start(iface, true);
        Context context = RuntimeEnvironment.getApplication();
        // The receiver runs on the main looper, so its lines print only when the looper is idled
        // below.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                StringBuilder extras = new StringBuilder();
                for (String key : intent.getExtras().keySet()) {
                    extras.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                System.out.println("broadcast " + intent.getAction() + extras);
            }
        }, new IntentFilter("tw.com.chttl.chtmodsdk.PPPOE_STATE_CHANGED"), Context.RECEIVER_EXPORTED);

        PppoeUtils pppoe = new PppoeUtils(context);
        // Per PppoeUtilsTest, the listener gets true after a successful dial and false after a
        // refusal, time-out or hang-up.
        pppoe.registerListener(connected -> System.out.println("PppoeConnected(" + connected + ")"));
        String mode = System.getProperty("pppoe.mode");
        // Set before the dial, since the mode chooses which options file the dial copies; without
        // the property, whatever mode is already set is used.
        if (mode != null) {
            SystemProperties.set(PppoeUtils.PROP_PPPOE_MODE, mode);
        }
        DhcpResults results = new DhcpResults();
        // Blocks until the dial has settled, and fills results only when it succeeds.
        boolean ok = pppoe.RunPppoe(System.getProperty("pppoe.user"),
                System.getProperty("pppoe.password"), iface, results);
        // Delivers the state broadcasts queued on the main looper, so they print before the return
        // value.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("RunPppoe returned " + ok);
        System.out.println(results);
        System.out.println("PppoeGetUserName " + pppoe.PppoeGetUserName()
                + ", PppoeGetPassword " + pppoe.PppoeGetPassword()
                + ", getPppoeInterface " + pppoe.getPppoeInterface()
                + ", getPppoeStatus " + pppoe.getPppoeStatus());

        System.out.println("StopPppoe");
        // Expected to send one state-2 broadcast, delivered by the idle that follows, after which
        // getPppoeStatus reads 2.
        pppoe.StopPppoe();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getPppoeStatus " + pppoe.getPppoeStatus());
    }
}
