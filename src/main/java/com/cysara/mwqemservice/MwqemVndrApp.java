/*
 * Tracks an OEM_PAID Wi-Fi network and reports its addresses, interface names, network handle and
 * connection state to the vendor MWQEM adapter. mwqemPreInit must run first: it creates the shared
 * record, registers the network request and starts a handler thread that receives
 * HAL_SERVER_CONNECT and HAL_SERVER_DISCONNECT. Network callbacks update the record through the
 * synchronized cache methods and push it out through the current interface. The handler builds an
 * AIDL or a HIDL interface, depending on whether the AIDL service is declared, and on a disconnect
 * message drops the link and reconnects. A state cached before the first connection is sent once
 * that connection succeeds.
 */
package com.cysara.mwqemservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
import android.util.Log;

import com.cysara.dpmservice.DpmVndrService;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import vendor.qti.hardware.mwqemadapteraidlservice.IMwqemAdapter;

public class MwqemVndrApp {

    private static final String SUB_TYPE = "QMWQEMVNDRJ";

    /**
     * Message codes for mServerNotiHandler: this class posts HAL_SERVER_CONNECT, and the AIDL and
     * HIDL death recipients post HAL_SERVER_DISCONNECT.
     */
    static final int HAL_SERVER_DISCONNECT          = 1;
    static final int HAL_SERVER_CONNECT             = 2;

    /**
     * Values stored in mwqemRatInfo.networkState. connect() treats any value other than UNKNOWN as
     * a cached state worth sending.
     */
    static final int MWQEM_NW_STATE_UNKNOWN          = -1;
    static final int MWQEM_NW_STATE_CONNECTED        =  1;
    static final int MWQEM_NW_STATE_DISCONNECTED     =  4;

    private MwqemVndrInterface mMwqemInterface = null;
    private ConnectivityManager cm;
    private HandlerThread mHandlerThread;
    private Handler mServerNotiHandler = null;
    private ServerNotiHandlerCallback mServerNotiHdlrCb = null;
    private NetworkRequest mOemWifiRequest;
    private Context mContext;
    /**
     * Set true in onAvailable and false in onLost. onLinkPropertiesChanged carries no connection
     * state, so it uses this flag to choose the state it records.
     */
    private boolean mMwqemConnected = false;

    private DpmVndrService mDpmVndrService;
    /**
     * The single record shared by the callbacks and connect(). Each update overwrites fields in
     * place, so a send carries the latest value of every field.
     */
    private MwqemRatInfoApp mwqemRatInfo;

    public MwqemVndrApp(Context ctx, DpmVndrService dpm) {

        Log.d(SUB_TYPE, "MwqemVndrApp Constructor");
        mContext = ctx;
        mDpmVndrService = dpm;
    }

    /**
     * Returns false while connect() has not yet created the interface, since the network callback
     * can run first; otherwise the interface's result is not passed on and this returns true.
     */
    private synchronized boolean sendMwqemRatInfo() {
        if (mMwqemInterface == null) {
            return false;
        }
        mMwqemInterface.sendMwqemRatInfo(mwqemRatInfo);
        return true;
    }

    /**
     * These callbacks arrive on a ConnectivityManager thread, while connect() and disconnect() run
     * on the MwqemHandler thread.
     */
    private ConnectivityManager.NetworkCallback mWifiOemNetworkCallback =
        new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.d(SUB_TYPE, "network available: " + network);
            mMwqemConnected = true;
            // When link properties are unavailable, nothing is cached or sent, even though
            // mMwqemConnected is already true.
            LinkProperties lp = cm.getLinkProperties(network);
            if(lp != null){
                cacheMwqemNetworkState(MWQEM_NW_STATE_CONNECTED);
                cacheMwqemLinkProperties(lp);
                mwqemRatInfo.netHandle = network.getNetworkHandle();
                sendMwqemRatInfo();
            }else{
                Log.d(SUB_TYPE, "Lp is null");
            }
        }

        @Override
        public void onLost(Network network) {
            Log.e(SUB_TYPE, "mWifiOemNetworkCallback network lost: network " + network);
            mMwqemConnected = false;
            // Addresses and interface names from the last update stay in the record and are sent
            // along with the DISCONNECTED state.
            mwqemRatInfo.netHandle = network.getNetworkHandle();
            cacheMwqemNetworkState(MWQEM_NW_STATE_DISCONNECTED);
            sendMwqemRatInfo();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
            Log.d(SUB_TYPE, "onLinkPropertiesChanged: " + network + lp);
            if(lp != null){
                // Example: a change that arrives after onLost records DISCONNECTED (4) but still
                // refreshes the addresses and sends them.
                if(mMwqemConnected) {
                    cacheMwqemNetworkState(MWQEM_NW_STATE_CONNECTED);
                } else {
                    cacheMwqemNetworkState(MWQEM_NW_STATE_DISCONNECTED);
                }
                cacheMwqemLinkProperties(lp);
                mwqemRatInfo.netHandle = network.getNetworkHandle();
                sendMwqemRatInfo();

            }else{
                Log.d(SUB_TYPE, "Lp is null");
            }
        }
    };

    public void mwqemPreInit() {
        Log.d(SUB_TYPE, "start mwqemVndrApp onCreate application");

        // Created before requestNetwork so that no callback can find a null record.
        mwqemRatInfo = new MwqemRatInfoApp();

        cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Request the OEM_PAID Wi-Fi network; its updates arrive through mWifiOemNetworkCallback
        Log.d(SUB_TYPE, "MwqemApp registerForNetwork oem capability");

        mOemWifiRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_OEM_PAID)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        // From here on, callbacks may run before the handler or interface exists. sendMwqemRatInfo
        // then returns false, and connect() sends the cached state later.
        cm.requestNetwork(mOemWifiRequest, mWifiOemNetworkCallback);


        mHandlerThread = new HandlerThread("MwqemHandler");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();

        // getLooper returns null if the thread is no longer alive; with no looper, no handler is
        // built and no connection is attempted.
        if (looper == null) {
            Log.e(SUB_TYPE, "Looper obj is NULL.");
            return;
        }

        mServerNotiHdlrCb = new ServerNotiHandlerCallback();
        mServerNotiHandler = new Handler(looper, mServerNotiHdlrCb);

        // The result only selects a log line; the method returns either way.
        boolean retVal = connectToMwqemAdapter();
        if (!retVal) {
            Log.i(SUB_TYPE, "MwqemApp Interface: connectToMwqemAdapter failed");
            return;
        }
    }

    // Posts HAL_SERVER_CONNECT so the connection is made on the handler thread
    private boolean connectToMwqemAdapter() {
        Log.i(SUB_TYPE, "connectToMwqemAdapter");
        try {
            // A null handler throws NullPointerException here, which is caught and reported as
            // false.
            Message notificationMsg = mServerNotiHandler.obtainMessage();
            notificationMsg.what = HAL_SERVER_CONNECT;
            mServerNotiHandler.sendMessage(notificationMsg);
        } catch (NullPointerException npe) {
            Log.i(SUB_TYPE, "HAL_SERVER_CONNECT: Null Pointer Exception: " + npe);
            return false;
        } catch (Exception ex) {
            Log.i(SUB_TYPE, "HAL_SERVER_CONNECT: Caught Unexpected Exception: " + ex);
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean connect() {
        // Recorded before the interface is created, so the cached state is sent only on the call
        // that builds the interface, not on reconnects after HAL_SERVER_DISCONNECT.
        boolean firstConnect = mMwqemInterface == null;
        if (mMwqemInterface == null) {
            String fqName = IMwqemAdapter.DESCRIPTOR + "/MwqemAdapter";
            // True when the AIDL instance is declared on the device; otherwise the HIDL binding is
            // used.
            if (ServiceManager.isDeclared(fqName)) {
                Log.e(SUB_TYPE, "handling AIDL MWQEM SERVICE");
                // The interface gets the same handler so that its death recipient can post
                // HAL_SERVER_DISCONNECT back here.
                mMwqemInterface = new MwqemVndrAidlInterface(mServerNotiHandler);
            } else {
                Log.e(SUB_TYPE, "handling HIDL MWQEM SERVICE");
                mMwqemInterface = new MwqemVndrHidlInterface(mServerNotiHandler);
            }
        }

        // On the AIDL path this blocks in waitForService until the adapter appears; on the HIDL
        // path it calls getService with retry enabled.
        boolean connected = mMwqemInterface.connect();
        // A network state cached before the first connect could not be sent then.
        if (firstConnect && connected && mwqemRatInfo.networkState != MWQEM_NW_STATE_UNKNOWN) {
            sendMwqemRatInfo();
        }
        return connected;
    }

    /**
     * Handles HAL_SERVER_DISCONNECT. It drops the proxy and reconnects at once on the handler
     * thread, reusing the same interface object, so the binding type chosen at the first connect
     * stays.
     */
    private boolean disconnect() {
        Log.i(SUB_TYPE, "Disconnected from service");
        mMwqemInterface.disconnect();
        connect();
        return true;
    }

    /**
     * Synchronized on the same lock as sendMwqemRatInfo, so a state write does not interleave with
     * a send.
     */
    private synchronized void cacheMwqemNetworkState(int state) {
        // Null only when called before mwqemPreInit.
        if (mwqemRatInfo == null) {
            Log.e(SUB_TYPE, "cacheMwqemNetworkState null POINTER");
            return;
        }
        mwqemRatInfo.networkState = state;
        Log.i(SUB_TYPE, "cacheMwqemNetworkState update successful " + state);
        return;
    }

    private synchronized void cacheMwqemLinkProperties(LinkProperties lp) {
        if (lp == null) {
            Log.e(SUB_TYPE, "update link properties given null lp");
            return;
        }

        for (LinkAddress linkAddress : lp.getLinkAddresses()) {
            InetAddress addr = linkAddress.getAddress();

            if (addr instanceof Inet4Address) {
                if (addr.isLinkLocalAddress() || addr.isLoopbackAddress()) {
                    continue;
                }
                mwqemRatInfo.ifNameV4 = lp.getInterfaceName();
                mwqemRatInfo.ipAddrV4 = addr.getHostAddress();

            } else if (addr instanceof Inet6Address) {
                if (addr.isLinkLocalAddress() || addr.isLoopbackAddress()) {
                    continue;
                }
                mwqemRatInfo.ifNameV6 = lp.getInterfaceName();
                mwqemRatInfo.ipAddrV6 = addr.getHostAddress();
            }
        }

        Log.d(SUB_TYPE, "Updating link properties: " + lp);
    }

    /**
     * Runs on the MwqemHandler thread, so connect() and disconnect() are serialized there.
     * Returning true marks every message as handled, including unknown codes.
     */
    private class ServerNotiHandlerCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HAL_SERVER_DISCONNECT:
                    Log.i(SUB_TYPE, "handling MWQEM_ADAPTER HAL_SERVER_DISCONNECT");
                    disconnect();
                    break;
                case HAL_SERVER_CONNECT:
                    Log.i(SUB_TYPE, "handling MWQEM_ADAPTER HAL_SERVER_CONNECT");
                    connect();
                    break;
                default:
                    Log.i(SUB_TYPE, "Invalid message obtained");
                    break;
            }
            return true;
        }
    }
}
