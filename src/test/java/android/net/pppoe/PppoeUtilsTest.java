/*
 * Tests PppoeUtils end to end. setUp starts Device afresh on wlan0 with IPv6, so the
 * AccessConcentrator answers only there, then each test dials through RunPppoe and checks every
 * channel the result reaches: the files under /data/misc/ppp, the init.svc and pppoe.* properties
 * that ShadowInit and Pppd set, the DhcpResults filled in, the state broadcasts Robolectric
 * records, and the connected flags the listener pushes onto mConnected. Events after a dial are
 * injected with Pppd.send, which writes a line to the monitor's socket as the dialing pppd would.
 * RunPppoe only returns once the dial has settled, so tests that must act during a dial run it on
 * a second thread and poll with await.
 */
package android.net.pppoe;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.DhcpResults;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import stubs.AccessConcentrator;
import stubs.Device;
import stubs.NetworkManagementService;
import stubs.ShadowInit;

@RunWith(RobolectricTestRunner.class)
public class PppoeUtilsTest {
    private static final String USER = AccessConcentrator.USER;
    private static final String PASSWORD = AccessConcentrator.PASSWORD;
    /**
     * The exact toString of a DhcpResults holding the concentrator's IPv4 values: LOCAL_ADDR with
     * a /32 prefix, REMOTE_ADDR as gateway, then DNS1 and DNS2 in that order.
     */
    private static final String ADDRESSES =
            "DhcpResults: IP address 192.0.2.10/32 Gateway 192.0.2.1 DNS servers: [ 198.51.100.1 198.51.100.2 ]";
    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Unbounded, and fed from whatever thread PppoeUtils calls the listener on, so events that the
     * monitor reports after a dial are read with a timed poll rather than checked at once.
     */
    private final BlockingQueue<Boolean> mConnected = new LinkedBlockingQueue<>();
    private final DhcpResults mResults = new DhcpResults();
    /**
     * Kept so tests can report link changes to the observer that PppoeUtils registered with this
     * service.
     */
    private NetworkManagementService mNetworkManagement;
    private PppoeUtils mPppoe;

    @Before
    public void setUp() throws Exception {
        // Device.start hangs up any pppd left by the previous test and empties /data/misc/ppp, so
        // every test begins with no session; PppoeUtils is made afterwards so that it finds this
        // service registered.
        mNetworkManagement = Device.start("wlan0", true);
        mPppoe = new PppoeUtils(mContext);
        mPppoe.registerListener(mConnected::add);
    }

    private boolean dial(String password, String iface) {
        return mPppoe.RunPppoe(USER, password, iface, mResults);
    }

    private List<Intent> broadcasts() {
        return shadowOf(mContext).getBroadcastIntents();
    }

    /**
     * Every recorded broadcast must carry the state-change action; one that lacks pppoe_state
     * shows up as 0.
     */
    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : broadcasts()) {
            assertEquals("tw.com.chttl.chtmodsdk.PPPOE_STATE_CHANGED", intent.getAction());
            states.add(intent.getIntExtra("pppoe_state", 0));
        }
        return states;
    }

    /** Dials wlan0 with the account the concentrator accepts, then forgets what the dial told. */
    private void dialUp() {
        assertTrue(dial(PASSWORD, "wlan0"));
        // Clearing both records means the assertions that follow see only what comes after the
        // dial.
        mConnected.clear();
        shadowOf(mContext).clearBroadcastIntents();
    }

    /** Dials wlan0 on another thread, which hands what RunPppoe returns to the queue. */
    private Thread dialInBackground(BlockingQueue<Boolean> returned) {
        Thread dial = new Thread(() -> returned.add(dial(PASSWORD, "wlan0")));
        dial.start();
        return dial;
    }

    /** Waits up to five seconds for the condition to hold. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 checks 10 ms apart, about five seconds; it returns quietly when time runs
        // out, leaving the caller's next assertion to report the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void dialsUp() throws Exception {
        assertTrue(dial(PASSWORD, "wlan0"));

        // The account file holds exactly three lines, and its nic- line names the interface; Pppd
        // reads the same lines back to pick the concentrator.
        assertEquals("user " + USER + "\npassword " + PASSWORD + "\nnic-wlan0\n",
                read("/data/misc/ppp/pwd.wlan0"));
        // Only the owner may read or write it; ShadowChmod applies the mode so this can be
        // checked.
        assertEquals(PosixFilePermissions.fromString("rw-------"),
                Files.getPosixFilePermissions(new File("/data/misc/ppp/pwd.wlan0").toPath()));
        assertEquals("running", SystemProperties.get("init.svc.pppd_wlan0"));
        assertEquals(ADDRESSES, mResults.toString());
        assertEquals(1, mPppoe.getPppoeStatus());
        // Compared as a set: every broadcast must carry state 1, however many come.
        assertEquals(singleton(1), new HashSet<>(states()));
        assertEquals(asList(true), new ArrayList<>(mConnected));
        assertEquals("0", SystemProperties.get("pppd.wlan0.PADT"));
    }

    @Test
    public void eachModeCopiesItsOptionsAndNegotiatesItsProtocols() throws Exception {
        // Columns: mode, the options file expected to be copied to PPPD_CONFIG_PATH, and the IPv4
        // and IPv6 local addresses Pppd should set; an empty string means the property stays
        // unset. Pppd sets the IPv4 one unless the options say noip, and the IPv6 one only with
        // +ipv6, so these columns check what each file asks for.
        String[][] modes = {
            {"ipv4-only", "options-v4.conf", "192.0.2.10", ""},
            {"ipv6-only", "options-v6.conf", "", "2001:db8::10"},
            {"dual-stack", "options-dual.conf", "192.0.2.10", "2001:db8::10"},
        };
        for (String[] mode : modes) {
            SystemProperties.set(PppoeUtils.PROP_PPPOE_MODE, mode[0]);
            assertTrue(mode[0], dial(PASSWORD, "wlan0"));
            assertEquals(mode[0], read("/system/etc/ppp/" + mode[1]), read(PppoeUtils.PPPD_CONFIG_PATH));
            assertEquals(mode[0], mode[2], SystemProperties.get("pppoe.wlan0.local.addr"));
            assertEquals(mode[0], mode[3], SystemProperties.get("pppoe.wlan0.ipv6.local.addr"));
            mPppoe.StopPppoe();
        }
    }

    @Test
    public void wrongPasswordIsRefused() {
        // Pppd sends wlan0:32:22103000 here, which the test expects to become a state-5 broadcast
        // with the text and the code, then a state-2 one.
        assertFalse(dial("wrong", "wlan0"));

        assertEquals(asList(5, 2), states());
        assertEquals("Authentication failed", broadcasts().get(0).getStringExtra("pppoe_errmsg"));
        assertEquals(22103000, broadcasts().get(0).getIntExtra("pppoe_errcode", 0));
        assertEquals(asList(false), new ArrayList<>(mConnected));
        assertEquals("stopped", SystemProperties.get("init.svc.pppd_wlan0"));
        assertEquals(2, mPppoe.getPppoeStatus());
    }

    @Test
    public void dialThatNoConcentratorAnswersTimesOut() {
        // The concentrator serves only wlan0, so the pppd on wlan1 sends wlan1:33, expected as a
        // time-out that leaves a reconnect pending.
        assertFalse(dial(PASSWORD, "wlan1"));

        assertEquals(asList(5, 2), states());
        assertEquals("Connect timeout", broadcasts().get(0).getStringExtra("pppoe_errmsg"));
        assertTrue(mPppoe.isNeedReconnect());
    }

    @Test
    public void noDialOnAnInterfaceThatCannotCarryIt() {
        // Both must be refused before anything is started: no pppd, no account file and no
        // broadcast.
        assertFalse(dial(PASSWORD, "usb0"));
        assertFalse(dial(PASSWORD, "eth99")); // no /sys/class/net/eth99/carrier

        for (String iface : new String[] {"usb0", "eth99"}) {
            assertNull(ShadowInit.running(iface));
            assertFalse(new File("/data/misc/ppp/pwd." + iface).exists());
        }
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void hangsUp() throws Exception {
        // Hanging up with no session must be silent: neither a broadcast nor a listener call.
        mPppoe.StopPppoe();
        assertTrue(broadcasts().isEmpty());
        assertTrue(mConnected.isEmpty());

        dialUp();
        mPppoe.StopPppoe();

        // A single state-2 broadcast and a single false flag for the hang-up.
        assertEquals(asList(2), states());
        assertEquals(asList(false), new ArrayList<>(mConnected));
        assertEquals("stopped", SystemProperties.get("init.svc.pppd_wlan0"));
        assertEquals("", SystemProperties.get("pppoe.wlan0.local.addr"));
        assertEquals("", mPppoe.getPppoeInterface());
        assertEquals(2, mPppoe.getPppoeStatus());

        // a dial that waits, holding the lock, to retry a refusal is freed at once
        AccessConcentrator.fill();
        // The dial blocks, so it runs on its own thread and hands its result here.
        BlockingQueue<Boolean> returned = new LinkedBlockingQueue<>();
        dialInBackground(returned);
        // Status 5 shows that the refusal wlan0:32:1 has been reported.
        await(() -> mPppoe.getPppoeStatus() == 5);
        Thread.sleep(200); // the refusal has woken the dial, which waits again
        long start = System.currentTimeMillis();
        mPppoe.StopPppoe();
        // Loose bound: StopPppoe must not wait out the retry delay.
        assertTrue(System.currentTimeMillis() - start < 10_000);
        assertEquals(false, returned.poll(5, SECONDS));

        // a dial whose pppd cannot start, so never joins the monitor: its socket is released
        new File("/system/etc/ppp/options-dual.conf").delete();
        // Both copies are removed so Pppd finds no options.conf to read and exits before it ever
        // connects to the monitor.
        new File(PppoeUtils.PPPD_CONFIG_PATH).delete();
        Thread dial = dialInBackground(returned);
        // TIMED_WAITING shows the dial thread is in a timed wait, holding on for a pppd that will
        // never report.
        await(() -> dial.getState() == Thread.State.TIMED_WAITING);
        mPppoe.StopPppoe();
        assertEquals(false, returned.poll(5, SECONDS));
        try {
            // ShadowLocalServerSocket.close removes the name, so a connect that still succeeds
            // means StopPppoe left the monitor's socket open.
            new LocalSocket().connect(new LocalSocketAddress("pppoe.wlan0.localsocket"));
            fail("the monitor still listens");
        } catch (IOException released) {
            // nothing listens
        }
    }

    @Test
    public void linkDownEndsTheSession() throws Exception {
        dialUp();
        // Code 31 on the line: the session must end with one false flag and one state-2 broadcast,
        // and pppd must be stopped.
        ShadowInit.running("wlan0").send("wlan0:31");

        assertEquals(false, mConnected.poll(5, SECONDS));
        assertEquals(asList(2), states());
        assertEquals(2, mPppoe.getPppoeStatus());
        assertEquals("stopped", SystemProperties.get("init.svc.pppd_wlan0"));

        // a dial while pppd still runs hangs that pppd up and follows the new one
        dialUp();
        // ShadowInit starts a Pppd only when none runs for the interface, so this second dial can
        // reach a new one only after PppoeUtils has stopped the first.
        dialUp();
        // The event must reach the monitor through the new pppd's connection.
        ShadowInit.running("wlan0").send("wlan0:31");
        assertEquals(false, mConnected.poll(5, SECONDS));
    }

    @Test
    public void laterEventCodes() throws Exception {
        dialUp();
        for (String event : new String[] {"wlan0", "wlan0:36", "wlan0:30", "wlan0:34"}) {
            ShadowInit.running("wlan0").send(event);
        }
        // no code: ignored; 36 while connected: stays 1; 30: 1; 34, unknown: 2
        assertEquals(false, mConnected.poll(5, SECONDS));
        // Three broadcasts: 36 and 30 each give state 1, 34 gives state 2; the bare wlan0 line
        // gives none.
        assertEquals(asList(1, 1, 2), states());
        assertFalse(mPppoe.isNeedReconnect());

        // 36 before the line is up: no network protocol came up, which is a time-out
        Device.start("wlan0", false);
        shadowOf(mContext).clearBroadcastIntents();
        SystemProperties.set(PppoeUtils.PROP_PPPOE_MODE, PppoeUtils.PROP_PPPOE_MODE_IPV6);
        assertFalse(dial(PASSWORD, "wlan0"));
        assertEquals(asList(5, 2), states());
        assertEquals("Connect timeout", broadcasts().get(0).getStringExtra("pppoe_errmsg"));
        assertTrue(mPppoe.isNeedReconnect());
    }

    @Test
    public void cableWatchAsksForPadtWhenTheDialingEthernetGoesDown() throws Exception {
        // The dial fails for lack of carrier, yet eth99 is expected to be remembered as the
        // interface the cable watch follows.
        assertFalse(dial(PASSWORD, "eth99"));

        // Neither another interface going down nor eth99 coming up may ask for a PADT.
        mNetworkManagement.interfaceLinkStateChanged("eth0", false);
        mNetworkManagement.interfaceLinkStateChanged("eth99", true);
        assertEquals("", SystemProperties.get("pppd.eth0.PADT"));
        assertEquals("", SystemProperties.get("pppd.eth99.PADT"));

        mNetworkManagement.interfaceLinkStateChanged("eth99", false);
        assertEquals("1", SystemProperties.get("pppd.eth99.PADT"));
    }

    @Test
    public void readsBack() {
        dialUp();

        // PppoeGetInterface gives the interface that was dialed, while getPppoeInterface gives the
        // ppp interface Pppd reported in pppoe.wlan0.interface.
        assertEquals(USER, mPppoe.PppoeGetUserName());
        assertEquals(PASSWORD, mPppoe.PppoeGetPassword());
        assertEquals("wlan0", mPppoe.PppoeGetInterface());
        assertEquals("ppp0", mPppoe.getPppoeInterface());
        assertEquals(1, mPppoe.getPppoeStatus());
        assertFalse(mPppoe.isNeedReconnect());
        DhcpResults results = new DhcpResults();
        // Copies the negotiated addresses into the object passed in, here a fresh one, so the
        // comparison shows what was kept from the dial.
        mPppoe.getPppoeDhcpResults(results);
        assertEquals(ADDRESSES, results.toString());
    }
}
