/*
 * Dials PPPoE on an Ethernet or Wi-Fi interface and blocks the caller until the outcome is known.
 * RunPppoe writes the credentials file, copies an options template, starts a monitor thread, and
 * asks init to start the per-interface "pppd_<iface>" service. The monitor accepts one client on
 * the "pppoe.<iface>.localsocket" local socket and passes each event line through handleEvent to
 * setPppoeStatus. setPppoeStatus stores the state, sends broadcasts and wakes the
 * WaitForPppoeCallback that RunPppoe waits on. Link results are read from "pppoe.<iface>.*" system
 * properties, and StopPppoe releases any waiting dialup and tears down the service, monitor and
 * properties.
 */
package android.net.pppoe;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpResults;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.FileUtils;
import android.os.INetworkManagementService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.android.server.net.BaseNetworkObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class PppoeUtils {
    private static final String TAG = "PppoeUtils";
    /**
     * Each RunPppoe creates a new one and sets this back to null when it ends. Other threads
     * therefore copy it to a local and check for null before signalling it.
     */
    private WaitForPppoeCallback pppoecallback = null;
    private PppoeStatusListener mListener = null;
    /**
     * This is 60000 ms. It bounds each wait in WaitForPppoeCallback, and RunPppoe divides it by
     * 1000 to get a 60 s limit that separates a timeout from an earlier failure.
     */
    private static final int PPPOE_DIAUP_TIMEOUT = (60*1000);
    /**
     * The code uses these values: 1 after a link-up or IPCP event, 2 when idle or stopped (also
     * the constructor's value), 3 while dialing, 5 on authentication failure and 6 on timeout.
     */
    private int mPppoeState;
    /**
     * Holds the last numeric code from an authentication-failure event. It is sent only in the
     * status-5 broadcast.
     */
    private int mPppoeErrorCode = 0;
    private Context mContext = null;
    /**
     * Always used with "." and the interface appended, for example /data/misc/ppp/pwd.eth0, so
     * each interface has its own file.
     */
    public static final String PPPD_PASSWORD_PATH = "/data/misc/ppp/pwd";
    /**
     * RunPppoe overwrites this file on every dialup with one of the three system templates below.
     */
    public static final String PPPD_CONFIG_PATH = "/data/misc/ppp/options.conf";
    public static final String SYSTEM_CONFIG_PATH = "/system/etc/ppp/options.conf";
    public static final String SYSTEM_CONFIG_V4_PATH = "/system/etc/ppp/options-v4.conf";
    public static final String SYSTEM_CONFIG_V6_PATH = "/system/etc/ppp/options-v6.conf";
    public static final String SYSTEM_CONFIG_DUAL_PATH = "/system/etc/ppp/options-dual.conf";
    /**
     * Only "ipv4-only" and "ipv6-only" are matched exactly. Any other value, including an unset
     * property, selects the dual-stack template.
     */
    public static final String PROP_PPPOE_MODE = "persist.stbs.pppoe.mode";
    public static final String PROP_PPPOE_MODE_IPV4 = "ipv4-only";
    public static final String PROP_PPPOE_MODE_IPV6 = "ipv6-only";
    public static final String PROP_PPPOE_MODE_DUAL = "dual-stack";
    /**
     * These are the first words of the lines that writeSettingToFile writes, and
     * readSettingFromFile matches them as tags.
     */
    public static final String USER_NAME = "user";
    public static final String PASSWORD = "password";
    /**
     * Written as "nic-<iface>" with a dash, for example "nic-eth0".
     */
    private static final String NET_INTERFACE = "nic";
    /**
     * Receives false when a dialup fails or is stopped, and true when an IPCP event arrives.
     */
    public interface PppoeStatusListener {
       void PppoeConnected(boolean isConnected); 
    }
    /**
     * Set by RunPppoe and never cleared. Every property name, the service name and the socket name
     * are built from it.
     */
    private String mIface = null;
    /**
     * Set by a timeout, a config timeout or an authentication failure that is not a credential
     * error. While it is set, StopPppoe skips its own broadcast and listener call.
     */
    private boolean mNeedReconnect = false;
    private boolean mUp = false;
    /**
     * The monitor loop checks this after each event and exits when it is true. startMonitor resets
     * it to false before starting a thread.
     */
    private boolean mQuit = false;
    private InterfaceObserver mInterfaceObserver;
    private INetworkManagementService mNMService;
    /**
     * These values are matched against the second colon-separated field of each event line in
     * handleEvent.
     */
    private static final int LINK_UP = 30;
    private static final int LINK_DOWN = 31;    
    private static final int LINK_AUTH_FAIL = 32;
    private static final int LINK_TIME_OUT = 33;
    private static final int LINK_PPP_FAIL = 34;
    private static final int LINK_PPP_IPCP = 35;
    private static final int LINK_CONFIG_TIME_OUT = 36;
    private static final int LINK_DISCONNECTING = 35;
    private static final int LINK_CONNECTING = 36;

    /**
     * These are the only authentication error codes reported to receivers. Any other code marks a
     * reconnect and is not broadcast.
     */
    private static final int Account_Error = 22102000;
    private static final int Password_Error = 22103000;
    /**
     * The monitor stops on the sixth null readLine, because the check is greater-than.
     */
    private static final int CONNECT_MAX_TIMES = 5;
    /**
     * stopPppd writes this text, with no newline, to the accepted client socket.
     */
    private static final String PPPD_DISCONNECT_MSG = "disconnect";
    
    /**
     * The monitor thread opens these sockets and closes and nulls them in its finally block.
     * stopPppd closes mServer from outside the thread.
     */
    private LocalServerSocket mServer = null;
    private LocalSocket mReceiver = null;
    private Thread mListenThread = null;

 /**
  * Registered once in the constructor, so it keeps reporting link changes for the lifetime of this
  * object.
  */
 private class InterfaceObserver extends BaseNetworkObserver {
        @Override
        public void interfaceLinkStateChanged(String iface, boolean up) {
            updateInterfaceState(iface, up);
        }
    }

   /**
    * Acts only on the interface of the current dialup, and only when its name starts with "eth".
    * Link down sets "pppd.<iface>.PADT" to "1" and clears mUp, and setPppoeStatus(1) later resets
    * the property to "0". Wi-Fi and other interfaces are only logged.
    */
   private void updateInterfaceState(String iface, boolean mLinkUp) {
         if (mIface != null && mIface.equals(iface)  && iface.startsWith("eth") && mLinkUp == false ) {
               Log.d(TAG, "updateInterface: " + iface + " link " + (mLinkUp ? "up" : "down"));

               Log.d(TAG, "need send PADT");
               SystemProperties.set("pppd." + mIface + ".PADT", "1");
               mUp = false;
               return;
         }

        if (mIface != null && mIface.equals(iface)  && iface.startsWith("eth") && mLinkUp == true) {
               Log.d(TAG, "updateInterface: " + iface + " link " + (mLinkUp ? "up" : "down"));
               mUp = true;
               return;
       }


     Log.e(TAG, "ignore interface change");
   }


    /**
     * If registering the observer throws RemoteException, the object still works but receives no
     * link changes.
     */
    public PppoeUtils(Context context) {
        mContext = context;
        mPppoeState = 2;

        mNMService = INetworkManagementService.Stub.asInterface(ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
        mInterfaceObserver = new InterfaceObserver();
        try {
            mNMService.registerObserver(mInterfaceObserver);
        } catch (RemoteException e) {
            Log.e(TAG, "Could not register InterfaceObserver " + e);
        }
       

    }

    public void registerListener(PppoeStatusListener listener) {
        mListener = listener;
    }

    /**
     * Leaves result unchanged for any property that is empty, and logs it. The IPv4 address is
     * stored with a 32-bit prefix and the remote address becomes the gateway. The IPv6 values are
     * only logged and never stored in result.
     */
    public void getPppoeDhcpResults(DhcpResults result) {
       String ipaddr, gateway, dns1, dns2;
       String ipv6ipaddr, ipv6gateway;

       if (result == null) {
            Log.e(TAG, "pppoe results dhcpinfo is null");
            return;
       }

       ipaddr = SystemProperties.get("pppoe." + mIface + ".local.addr", "");
       if (!TextUtils.isEmpty(ipaddr )) {
             result.setIpAddress(ipaddr, 32);
        } else {
             Log.e(TAG, "ipaddr is empty");
        }

       gateway = SystemProperties.get("pppoe." + mIface + ".remote.addr", "");
        if (!TextUtils.isEmpty(gateway )) {
             result.setGateway(gateway);
        } else {
             Log.e(TAG, "gateway is empty");
        }

       dns1 = SystemProperties.get("pppoe." + mIface + ".dns1", "");
       if (!TextUtils.isEmpty(dns1)) {
             result.addDns(dns1);
        } else {
             Log.e(TAG, "dns1 is empty");
        }

       dns2 = SystemProperties.get("pppoe." + mIface + ".dns2", "");
       if (!TextUtils.isEmpty(dns2)) {
             result.addDns(dns2);
        } else {
             Log.e(TAG, "dns2 is empty");
        }

       Log.d(TAG,"print dhcp of pppoe:" + result);

       ipv6ipaddr = SystemProperties.get("pppoe." + mIface + ".ipv6.local.addr", "");
       if (!TextUtils.isEmpty(ipv6ipaddr)) {
             Log.d(TAG, "ipv6IpAddr=" + ipv6ipaddr);
       } else {
             Log.e(TAG, "ipv6IpAddr is empty");
       }

       ipv6gateway = SystemProperties.get("pppoe." + mIface + ".ipv6.remote.addr", "");
       if (!TextUtils.isEmpty(ipv6gateway)) {
             Log.d(TAG, "ipv6Gateway=" + ipv6gateway);
       } else {
             Log.e(TAG, "ipv6Gateway is empty");
       }

   }


    /**
     * Returns true only if a link-up event arrives within 60 s. Setup runs under the lock, but the
     * wait runs outside it so StopPppoe can enter meanwhile. The callback is created before
     * connect, so an early success is never signalled to a stale or null callback.
     */
    public boolean RunPppoe(String username, String password, String iface, DhcpResults result) {
          synchronized(this) {
             //initialize status
             pppoecallback = new WaitForPppoeCallback();
             mNeedReconnect = false;
             mIface = iface;

                  Log.d(TAG, "pppoe connect");
           
                   // Interfaces named anything other than eth* or wlan* are rejected before any
                   // state changes except mIface.
                   if (!iface.startsWith("eth") && !iface.startsWith("wlan")) {
                       Log.e(TAG, "interface is error, so can`t dialup");
                       return false;
                   }
             
                   // ethernetCableConnected always returns true for wlan interfaces, so this check
                   // only blocks Ethernet interfaces that have no carrier.
                   if(!ethernetCableConnected()) {
                         Log.d(TAG, "ethernet cable is disconnect, so can`t dialup");
                         mPppoeState = 2;
                         return false;
                   }
             
                  // stop a pppd that is still running for this interface
                  if (!SystemProperties.get("init.svc.pppd_"+mIface, "stopped").equals("stopped")) {
                      disconnect();
                   }
                   // The monitor is started before the service, so the named socket exists before
                   // pppd is launched.
                   startMonitor();

                   mPppoeState = 3;
                   // The credentials file is written before connect, so it is in place when the
                   // service starts.
                   writeSettingToFile(username, password, mIface);
                   String mode = SystemProperties.get(PROP_PPPOE_MODE, PROP_PPPOE_MODE_DUAL);
                   if (mode.equals(PROP_PPPOE_MODE_IPV4)) {
                                Log.d(TAG, "Use config file for IPv4");
                                copyFile(SYSTEM_CONFIG_V4_PATH, PPPD_CONFIG_PATH);
                   } else if (mode.equals(PROP_PPPOE_MODE_IPV6)) {
                                Log.d(TAG, "Use config file for IPv6");
                                copyFile(SYSTEM_CONFIG_V6_PATH, PPPD_CONFIG_PATH);
                   } else {
                                Log.d(TAG, "Use config file for Dual-Stack");
                                copyFile(SYSTEM_CONFIG_DUAL_PATH, PPPD_CONFIG_PATH);
                   }
                   connect();
             
              }

              long startTime = System.currentTimeMillis();

              //Wait for callback
             pppoecallback.waitForPppoeDiaup();
 
 
             // The wait ends early when the callback is signalled. If pppd fails after 12 s, then
             // 12 < 60 and the early-failure branch runs. Only a wait that ran its full 60 s is
             // treated as a timeout.
             long finalTime = System.currentTimeMillis();
             //get how long for pppoe dialup, time expressed with seconds
             long timeTotal_s = (finalTime - startTime) / 1000;

             boolean ok;
             synchronized(this) {
                 // Calling setPppoeStatus(1) here sends the connected broadcast again and clears
                 // the PADT flag. Its success signal does nothing because the callback already
                 // holds true.
                 if (pppoecallback.getPppoeStatus() == true) {
                       getPppoeDhcpResults(result);
                       setPppoeStatus(1, true);
                       ok = true;
                   } else {
                       mQuit = true;
                           // On timeout a reconnect is marked and status 6 is reported, which goes
                           // out as pppoe_state 5 with a timeout message.
                           if (timeTotal_s >= PPPOE_DIAUP_TIMEOUT / 1000) {
                                mNeedReconnect = true;
                                setPppoeStatus(6, true);
                           } else {
                                // After an authentication failure that will be retried, this waits
                                // up to another 60 s while holding the lock. StopPppoe signals the
                                // callback before it takes the lock so it can cut this pause
                                // short.
                                if(mPppoeState == 5 && mNeedReconnect){
                                    Log.d(TAG, "PPPOE connects too much and delays a few seconds to reconnect" );
                                    pppoecallback.waitForPppoeDiaup();
                          }
                          mPppoeState = 2;
                          sendPppBroadcast(2);
                          // Only early failures stop the service here. In the timeout branch, the
                          // service is stopped only when the status becomes 2.
                          SystemProperties.set("ctl.stop", "pppd_" + mIface);
                      }
                  // Every failure ends with state 2 and no callback, so a later StopPppoe finds
                  // nothing to release.
                  pppoecallback = null;
                  mPppoeState = 2;
                  ok = false;
             }
       }

            // The state is checked again outside the lock, so no listener call is made if another
            // RunPppoe has already moved the state away from 2.
            if(!ok && mPppoeState == 2 && mListener != null) {
                 mListener.PppoeConnected(false);

             }

            return ok;
     }


     public boolean isNeedReconnect() {
        return mNeedReconnect;
     }

    /**
     * The permissions are applied even when the copy fails. A failure is only logged, and the
     * caller still goes on to start pppd.
     */
    public void copyFile(String srcFile, String destFile) {

         File src = new File(srcFile);
         File dst = new File(destFile);

         boolean ok = FileUtils.copyFile(src, dst);
         setReadOnlyForOthers(dst);

         if (ok == false) {
                Log.e(TAG, "copy file failure");
         }
    }


    /**
     * Reads the first line of /sys/class/net/<iface>/carrier and treats exactly "1" as connected.
     * A missing file, an empty file, any other value or a read error gives false. Interfaces not
     * starting with "eth" skip the read and count as connected.
     */
    private boolean ethernetCableConnected() {
          String state_path;

         if (mIface != null) {
               if (!mIface.startsWith("eth")) {
                    Log.e(TAG, mIface + " isn`t ethernet interface");
                    return true;
              }
         
        }

          state_path = "/sys/class/net/" + mIface + "/carrier";
          Log.d(TAG, "iface carrier path:" + state_path);
         
           try {
                   File state_file = new File(state_path);
                   if(!state_file.exists()) {
                            return false;
                  }

               FileInputStream fin = new FileInputStream(state_file);
               BufferedReader read = new BufferedReader(new InputStreamReader(fin));
               String line = read.readLine();
         
               if (line == null) {
                    fin.close();
                    read.close();
                    return false;
               }
               if (line.equals("1")) {
                   Log.d(TAG, "ethernet cable is connected");
                   fin.close();
                   read.close();
                   return true;
               } else {
                   Log.d(TAG, "ethernet cable is disconnected");
                   fin.close();
                   read.close();
                   return false;
             }

       } catch(Exception e) {
                  Log.e(TAG, "read file failed");
       }

      return false;
     }

    /**
     * Returns as soon as the property is set. The outcome arrives later as monitor events.
     */
    private void connect() {
           // ask init to start the pppd service for this interface
           SystemProperties.set("ctl.start", "pppd_" + mIface);
           Log.d(TAG, "connect:" + mIface);

    }

    /**
     * Stops the monitor and pppd, then polls the service state every 100 ms up to 20 times, about
     * 2 s. It then issues ctl.stop whether or not the service stopped, and waits up to 2 s for the
     * old monitor thread to end.
     */
    private void disconnect() {

    if (mIface == null) {
               Log.e(TAG, "interface == null");
			   return;
    }

    int i=20;
    // The thread is captured before stopPppd because stopPppd sets mListenThread to null.
    Thread monitor = mListenThread;

    Log.d(TAG, "disconnect:" + mIface);
    stopPppd();

    while (i > 0) {
		   String ppp_Status = SystemProperties.get("init.svc.pppd_"+mIface, "stopped");
           Log.d(TAG, "ppp Status:" + ppp_Status);
           if (ppp_Status.equals("stopped")) {
                    break;
           }
           i--;
        try {
                   Log.i(TAG, "waiting pppoe quit....");
                   Thread.sleep(100);

        } catch(InterruptedException e) {
                   e.printStackTrace();
        }
    }

    if (i<=0) {
            Log.e(TAG, "wait pppd quit failed");
    }
	/* Stop this service by OS in order to stop pppd_XXX */
	SystemProperties.set("ctl.stop", "pppd_" + mIface);
    waitForMonitor(monitor);
  }

    // let a monitor close its sockets before a new one takes their name
    private static void waitForMonitor(Thread monitor) {
        // Waits at most 2 s. If the thread is still running after that, the caller continues
        // anyway, and an interrupt is only printed.
        if (monitor != null) {
            try {
                monitor.join(2000);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the file with three lines, for example "user u1", "password p1" and "nic-eth0".
     * It then limits the file to owner read and write. A write failure is only printed, so dialing
     * continues with whatever the file holds.
     */
    public synchronized void writeSettingToFile(String name, String passwd, String iface) {
       FileWriter w = null;
       try {
        w = new FileWriter(PPPD_PASSWORD_PATH + "." + iface);
        w.write("user "+name+"\n");
        w.write("password "+passwd+"\n");
        w.write(NET_INTERFACE+ "-" + iface+"\n");
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
         File dst = new File(PPPD_PASSWORD_PATH + "." + iface);
         FileUtils.setPermissions(dst.getPath(), FileUtils.S_IRUSR | FileUtils.S_IWUSR, -1, -1);
  }

    /**
     * Gives mode 0644: the owner can read and write, and group and others can only read.
     */
    private static void setReadOnlyForOthers(File file) {
        FileUtils.setPermissions(file.getPath(),
                FileUtils.S_IRUSR | FileUtils.S_IWUSR | FileUtils.S_IRGRP | FileUtils.S_IROTH,
                -1, -1);
    }
    
  /**
   * Runs on the monitor thread through handleEvent and on the RunPppoe thread, and the method is
   * not synchronized. It stores the state and broadcasts first, then acts on the status. Status 1
   * wakes the dialup with success. Status 5 and 6 stop the monitor after this event and wake the
   * dialup with failure. Status 2 stops the service and tells the listener false. Status 3 is only
   * stored and broadcast.
   */
  public void setPppoeStatus(int status, boolean needNotify) {
    mPppoeState = status;
    Log.i(TAG, "setPppoeStatus: " + status);

    if (needNotify) {
       sendPppBroadcast(mPppoeState);
    }

    if (status == 1) {
      WaitForPppoeCallback callback = pppoecallback;
      if(callback != null) {
            callback.PppoeDialupSuccess();
            Log.d(TAG, "PppoeDialupSuccess");
      }
     //when status is connected, we clear the PADT property that the cable watch sets
     SystemProperties.set("pppd." + mIface + ".PADT", "0");
    }

    if (status == 5 || status == 6) {
      mQuit = true;
      WaitForPppoeCallback callback = pppoecallback;
      if(callback != null) {
            callback.PppoeDialupFail();
            Log.d(TAG, "PppoeDialupFail");
      }
     
     }

    if (status == 2) {
      mQuit = true;
      SystemProperties.set("ctl.stop", "pppd_" + mIface);

      if (mListener != null) {  
           mListener.PppoeConnected(false);
      }
    }

  }
  

/**
 * Every broadcast uses the same action and carries pppoe_state, and the flag limits delivery to
 * registered receivers before boot completes. Status 5 adds a message and mPppoeErrorCode. Status
 * 6 is sent as state 5 with a timeout message and no code.
 */
private void sendPppBroadcast(int status) {
    Log.d(TAG, "sendPppBroadcast: " + status);
    if (status == 1 ) {
        Intent intent = new Intent();
        intent.setAction("tw.com.chttl.chtmodsdk.PPPOE_STATE_CHANGED");
        intent.putExtra("pppoe_state", 1);
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
        mContext.sendBroadcast(intent);
   } else if (status == 5) {
        Intent intent = new Intent();
        intent.setAction("tw.com.chttl.chtmodsdk.PPPOE_STATE_CHANGED");

        intent.putExtra("pppoe_state", 5);
	    intent.putExtra("pppoe_errmsg", "Authentication failed");
        intent.putExtra("pppoe_errcode", mPppoeErrorCode);
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
        mContext.sendBroadcast(intent);
 
   } else if (status == 6) {
        Intent intent = new Intent();
        intent.setAction("tw.com.chttl.chtmodsdk.PPPOE_STATE_CHANGED");

        intent.putExtra("pppoe_state", 5);
	    intent.putExtra("pppoe_errmsg", "Connect timeout");
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
        mContext.sendBroadcast(intent);
  } else {
    	    Intent intent = new Intent();
            intent.setAction("tw.com.chttl.chtmodsdk.PPPOE_STATE_CHANGED");

            intent.putExtra("pppoe_state", status);
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
            mContext.sendBroadcast(intent);

    
      }
}

    /**
     * Signals the callback before taking the lock, because RunPppoe may be holding the lock during
     * its retry pause. If mIface is null it returns early without any broadcast or listener call.
     * The listener is called after the lock is released.
     */
    public void StopPppoe() {
     boolean ok = false;

     // release a dialup that waits holding the lock before it retries
     WaitForPppoeCallback callback = pppoecallback;
     if (callback != null) {
           callback.PppoeDialupFail();
     }

     synchronized(this) {
        Log.i(TAG, "pppoe disconnect");

         if (mIface == null) {
                 Log.e(TAG, "interface is null");
                 return ;
         }

       // release a dialup that is still waiting
        if (pppoecallback != null) {
              pppoecallback.PppoeDialupFail();
        }
    
       // When a reconnect is pending, or the state is already 2, no broadcast or listener call is
       // made, but the service is still torn down below.
       if (mPppoeState != 2 && mNeedReconnect != true) {
              mPppoeState = 2;
              sendPppBroadcast(2);
              mQuit = true;
              SystemProperties.set("ctl.stop", "pppd_" + mIface);
         
              ok = true;
       }

        // Always runs, even when the state was already idle, so any leftover service and monitor
        // are stopped.
        disconnect();
        clearProperty();
      }

    if (ok && mListener != null) {
        mListener.PppoeConnected(false);
    }
   
  }


   /**
    * Empties every per-interface property, so a later getPppoeDhcpResults cannot read values from
    * an earlier session.
    */
   public void clearProperty() {
       SystemProperties.set("pppoe." + mIface + ".local.addr", "");
       SystemProperties.set("pppoe." + mIface + ".remote.addr", "");
       SystemProperties.set("pppoe." + mIface + ".dns1", "");
       SystemProperties.set("pppoe." + mIface + ".dns2", "");
       SystemProperties.set("pppoe." + mIface + ".mask", "");
       SystemProperties.set("pppoe." + mIface + ".interface", "");
       SystemProperties.set("pppoe." + mIface + ".pid", "");

       SystemProperties.set("pppoe." + mIface + ".ipv6.local.addr", "");
       SystemProperties.set("pppoe." + mIface + ".ipv6.remote.addr", "");
   }
    

/**
 * Returns an empty string when the property is unset or has been cleared by clearProperty.
 */
public String getPppoeInterface() {
       return SystemProperties.get("pppoe." + mIface + ".interface", "");
} 


/**
 * Only one client is ever accepted per monitor, and its lines are read until an exit condition is
 * met. The previous thread is joined first, so its server socket with the same name is closed
 * before the new one binds.
 */
private void startMonitor() {
        Runnable runnable = new Runnable() {

            public void run() {
		
                    String event;
                    InputStream ins = null;
                    BufferedReader mEventReader = null;
                    int error_cnt = 0;
     
                  try {
                        // If a socket with this name is still open, this throws IOException and
                        // the monitor ends without reading any events.
                        mServer = new LocalServerSocket("pppoe."+ mIface +".localsocket");
                        Log.d(TAG, "start ppp monitor....");
                        mReceiver = mServer.accept();
           
                        ins = mReceiver.getInputStream();
                        Log.d(TAG, "pppoe client is connecting....");
			mEventReader = new BufferedReader(new InputStreamReader(ins), 256);
                  
                  while (true) {  

                        if (mReceiver == null) {
                              Log.e(TAG, "can not accept socket");
                              break;
                        }

                       if (mEventReader != null) {
                              event = mEventReader.readLine();
                              // At end of stream readLine returns null on every call, so the loop
                              // ends after six iterations. Each null still goes to handleEvent,
                              // which ignores it.
                              if (event == null) {
                                      Log.e(TAG, "read pppd event error");
                                      error_cnt++;
                                      if (error_cnt > CONNECT_MAX_TIMES) {
                                           Log.d(TAG, "pppoe monitor quit");
                                           break;
                                       }
                              }
                             
                              Log.d(TAG, "socket event = " + event);
                              handleEvent(event);
                       }
                       // Status 2, 5 and 6 set mQuit, so the monitor exits right after handling
                       // that event.
                       if (mQuit) {
                              Log.d(TAG, "pppoe monitor quit");
                              break;
                        }

                   }
	           } catch (IOException e) {
	                e.printStackTrace();
	           } catch (Exception e){
	            	Log.e(TAG, "Monitor Thread need to quit~");
	            } finally {
	        	    // Closes each stream and sets it to null so stopPppd does not write to a
	        	    // closed client. One IOException skips the closes after it.
	        	    try{
	        	    	if (mServer != null) {
	        	    		mServer.close();
	        	    		mServer = null;
	        	       }
	        	       if (ins != null) {
	        	    	   ins.close();
	        	    	   ins = null;
	        	       }
	        	       if (mEventReader != null) {
	        	    	   mEventReader.close();
	        	    	   mEventReader = null;
	        	       }
	        	       if (mReceiver != null) {
	        	    	   mReceiver.close();
	        	    	   mReceiver = null;
	        	       }
	        	    }catch(IOException e) {
	        	    	Log.e(TAG, "Exception: " + e);
	        	    }
	            }
            }
	    };
	    // a monitor that quit by itself, not through disconnect
	    waitForMonitor(mListenThread);
	    mListenThread = new Thread(runnable);
	    mQuit = false;
            mListenThread.start();
      }

	/**
	 * Sets mQuit, interrupts the monitor thread and forgets it, and closes the server socket. It
	 * then writes the disconnect text to pppd over the accepted connection, if there is one.
	 */
	private void stopPppd () {

	    mQuit = true;
	    try {
	        if (mListenThread != null) {
	        	mListenThread.interrupt();
	            Log.d(TAG, "interrupt monitor Thread to exit");
	            mListenThread = null;	
	        }
	        LocalServerSocket server = mServer;
	        if (server != null) {
	            server.close();
	        }
	        if (mReceiver != null) {
               OutputStream os = mReceiver.getOutputStream();
                if (os != null) {
                os.write(PPPD_DISCONNECT_MSG.getBytes());
               }
            }
        } catch (IOException e) {
                Log.e(TAG, "Exception:" + e);
        }
	}

	/**
	 * Expects lines of the form "<x>:<code>[:<errcode>]", and the first field is ignored. For
	 * example, "x:32:22103000" gives status 5 with a notification, while "x:32:123" marks a
	 * reconnect and suppresses the broadcast. Codes not handled by the switch, such as
	 * LINK_PPP_FAIL, keep status 2, which stops the service.
	 */
	private void handleEvent(String event) {

	    if (null == event) {
	       Log.e(TAG, "event == null");
	       return;
	    }
      
	    int pppstatus = 2;
	    boolean notify =true;

            String [] tokens = event.split(":");
	    if (tokens.length < 2) {
	       Log.e(TAG, "pppoe event error");
	       return;
	    }
      
          switch(Integer.parseInt(tokens[1])) {
             case LINK_UP:
                    pppstatus = 1;
                 break;

              case LINK_DOWN:
                    pppstatus = 2;
                 break;

              case LINK_AUTH_FAIL:
                    pppstatus = 5;
                    // The code is parsed only when the third field is all digits. Otherwise the
                    // previous mPppoeErrorCode is kept and the notification still goes out.
                    if (tokens.length > 2 && !TextUtils.isEmpty(tokens[2]) && TextUtils.isDigitsOnly(tokens[2]) ) {
                         mPppoeErrorCode = Integer.parseInt(tokens[2]);
                         Log.e(TAG, "error code:" + mPppoeErrorCode);
                         // errors other than a wrong account or password are retried without notifying
                         if ( mPppoeErrorCode != Account_Error  && mPppoeErrorCode != Password_Error) {
                                 mNeedReconnect = true;
                                 notify = false;   
                         }
                 }
                 break;

              case LINK_TIME_OUT:
                  pppstatus = 6;
                  mNeedReconnect = true;
                 break;

              case LINK_PPP_IPCP:
                  pppstatus = 1;
                  if (mListener != null) {
                        mListener.PppoeConnected(true);
                  }
                 break;
                   
              case LINK_CONFIG_TIME_OUT:
                  // A config timeout after a successful connection keeps status 1, which only
                  // sends the connected broadcast again.
                  if (getPppoeStatus() != 1) {
                        Log.e(TAG, "PPPoE is not connect need to reconnect");
                        pppstatus = 6;
                        mNeedReconnect = true;
                  }else {
                         Log.d(TAG, "PPPoE was already connected just ignore");
                         pppstatus = 1;
                   }
                 break;

                 default:
                 break;
          }  

        Log.d(TAG, "pppstatus:"+ pppstatus);
        setPppoeStatus(pppstatus, notify);
        
   }


          
    
    /**
     * A one-shot latch with a timeout. A success recorded before the wait makes the wait return at
     * once, a failure clears the flag and wakes the waiter, and RunPppoe reads the flag after the
     * wait returns.
     */
    private static class WaitForPppoeCallback {
        private boolean pppoeStatus = false;


        public void waitForPppoeDiaup() {
            synchronized(this) {
                try {
                    Log.d(TAG, "waitForPppoeDiaup");
                    // a success that came before the wait is not waited for
                    if (pppoeStatus == false) {
                        wait(PPPOE_DIAUP_TIMEOUT);
                    }
                } catch(Exception e) {
                    Log.e(TAG, "waitForPppoeDiaup failed");
                }
            }
        }

        /**
         * Only the first success notifies, so repeated link-up events are harmless.
         */
        public void PppoeDialupSuccess() {
            synchronized(this) {
                Log.d(TAG, "PppoeDialupSuccess");
                if (pppoeStatus == false) {
                    notify();
                    pppoeStatus = true;
                    Log.d(TAG, "Notify pppoe dialup success");
                }
            }
        }

        /**
         * Always clears the flag, even after a success, so a late failure signal turns the result
         * into a failure.
         */
        public void PppoeDialupFail() {
            synchronized(this) {
               pppoeStatus = false;
               Log.d(TAG, "Notify pppoe interrupt connect");
                notify();
            }
        }

        public boolean getPppoeStatus() {
            return pppoeStatus;
        }
    }


    /**
     * Returns null when no credentials file exists for the current interface or it has no "user"
     * line.
     */
    public String PppoeGetUserName() {
        return readSettingFromFile(USER_NAME, mIface);
    }
    public String PppoeGetPassword() {
        return readSettingFromFile(PASSWORD, mIface);
    }

    public String PppoeGetInterface() {
        return mIface;
    }


    public int getPppoeStatus() {
        return  mPppoeState;
    }


    /**
     * Splits each line at its first space into a tag and a value, so a value that contains spaces
     * comes back whole. For example, "password a b" gives "a b". The first matching line wins, and
     * a null tag, a missing file or no match gives null.
     */
    public String readSettingFromFile(String tag, String iface) {
        String ret = null;
        if (null == tag) {
            return ret;
        }
       
        File file = new File(PPPD_PASSWORD_PATH + "." + iface);
        if (!file.exists()) {
            return ret;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line = null;
            String[] tokens = null;
         
            while ((line=br.readLine()) != null) {
                tokens = line.split(" ", 2);
                if (tokens != null && tokens.length == 2) {
                    if (tag.equals(tokens[0])) {
                        ret = tokens[1];
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (br != null) {
                try {
                    br.close();
                    br = null;
                } catch (IOException e) {
                    Log.e(TAG, "fail to close BufferedReader");

                }
            }
        }
        return ret;
    }

}
