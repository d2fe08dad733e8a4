/*
 * Connects to the vendor MWQEM adapter HAL on a background handler thread and registers a callback
 * with it. Through that callback the HAL asks this code to watch OEM-paid Wi-Fi networks and to
 * install iptables rules, which are forwarded to the DPM service as numbered requests. Each
 * network event updates one cached network record (state, addresses, interface names, handle) and
 * pushes it to the HAL. mwqemPreInit must run first, since it creates the cache, the
 * ConnectivityManager and the handler that connecting and the network callbacks rely on. When the
 * HAL dies, the reference is dropped and a disconnect and then a reconnect are queued on the same
 * handler thread.
 */
package com.cysara.mwqemservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IHwBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cysara.dpm.DpmRequest;
import com.cysara.dpm.DpmService;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import vendor.qti.hardware.mwqemadapter.V1_0.IMwqemAdapter;
import vendor.qti.hardware.mwqemadapter.V1_0.IMwqemAdapterCallback;
import vendor.qti.hardware.mwqemadapter.V1_0.MwqemIpTableInfo;
import vendor.qti.hardware.mwqemadapter.V1_0.MwqemRatInfo;

/**
 * Keeps one HAL adapter reference and one cached network record, both written from the HAL
 * callback, the connectivity callbacks and the handler thread.
 */
public class MwqemApp {
    private static final boolean DBG = false;
    private static final String ISERVICE_INTERFACE = "vendor.qti.hardware.mwqemadapter@1.0::IMwqemAdapter";
    private static final String SUB_TYPE = "QMWQEMJ";
    private static final int SECONDARY_STA = 2;
    private static final int TYPE_INVALID = 0xFF;

    /**
     * Command codes the HAL passes to the installMwqemIpTableRules methods; each accepted code is
     * sent to DPM as 100 plus the code, e.g. MWQEM_IPTABLE_INIT (1) becomes request 101 and
     * MWQEM_IPTABLE_LQS_SET_IFACE (12) becomes 112.
     */
    static final int MWQEM_IPTABLE_INIT = 1;
    static final int MWQEM_IPTABLE_DEINIT= 2;
    static final int MWQEM_IPTABLE_CREATE_FW_MARK_CHAIN= 3;
    static final int MWQEM_IPTABLE_REMOVE_FW_MARK_CHAIN= 4;
    static final int MWQEM_IPTABLE_LQS_CREATE_UID_CHAIN= 5;
    static final int MWQEM_IPTABLE_LQS_REMOVE_UID_CHAIN= 6;
    static final int MWQEM_IPTABLE_LQA_CREATE_UID_CHAIN= 7;
    static final int MWQEM_IPTABLE_LQA_REMOVE_UID_CHAIN= 8;
    static final int MWQEM_IPTABLE_LQA_CREATE_RATIO_CHAIN= 9;
    static final int MWQEM_IPTABLE_LQA_REMOVE_RATIO_CHAIN= 10;
    static final int MWQEM_IPTABLE_LQA_INITIALIZE_CHAIN= 11;
    static final int MWQEM_IPTABLE_LQS_SET_IFACE = 12;


    /**
     * Values stored in the cached networkState; UNKNOWN is only the starting value, and network
     * events only ever write CONNECTED or DISCONNECTED.
     */
    static final int MWQEM_NW_STATE_UNKNOWN = -1;
    static final int MWQEM_NW_STATE_CONNECTED = 1;
    static final int MWQEM_NW_STATE_DISCONNECTED = 4;

    /**
     * Cookie given to linkToDeath and handed back to serviceDied, which does not read it.
     */
    private final long mDeathBinderCookie = Integer.MAX_VALUE;
    /**
     * Must exist before any network event; mwqemPreInit creates it before the HAL connects, and
     * network watching starts only when the connected HAL asks for it.
     */
    private MwqemRatInfoApp _mwqemRatInfo;

    /**
     * Shared scratch slot for the last message posted by connectToMwqemAdapter or the death
     * recipient.
     */
    private Message mNotificationMsg = null;

    private Context mContext;
    private HandlerThread mHandlerThread;
    private Handler mServerNotiHandler = null;
    private ServerNotiHandlerCallback mServerNotiHdlrCb = null;
    /**
     * Null while not connected; connect() only contacts the HAL when this is null, and both
     * disconnect() and serviceDied clear it.
     */
    private IMwqemAdapter mMwqemAdapter = null;
    /**
     * Set by onAvailable and cleared by onLost; onLinkPropertiesChanged reads it to choose the
     * state it reports.
     */
    private boolean mMwqemConnected = false;
    private Network mNetwork;
    /**
     * Non-null once a request has been issued, which tells registerForNetwork to release the
     * callback before issuing another.
     */
    private NetworkRequest mOemWifiRequest;
    private ConnectivityManager cm;
    private DpmService mDpmService;

    /**
     * Only stores its arguments; all setup happens in mwqemPreInit.
     */
    public MwqemApp(Context context, DpmService dpm) {
        Log.d(SUB_TYPE, "MwqemApp Constructor");
        mContext = context;
        mDpmService = dpm;

    }

    /**
     * Copies the cache field by field into the HAL struct; netType stays TRANSPORT_WIFI because
     * nothing assigns networkType, and addresses not yet seen go out as empty strings.
     */
    private MwqemRatInfo convertNativeMwqemRatInfo(MwqemRatInfoApp mwqemRatInfoApp)
                                                throws IllegalArgumentException {
        MwqemRatInfo ret = new MwqemRatInfo();
        ret.netType = mwqemRatInfoApp.networkType;
        ret.networkState = mwqemRatInfoApp.networkState;
        ret.ipAddr = mwqemRatInfoApp.ipAddrV4;
        ret.ipAddrV6 = mwqemRatInfoApp.ipAddrV6;
        ret.iface = mwqemRatInfoApp.ifNameV4;
        ret.ifaceV6 = mwqemRatInfoApp.ifNameV6;
        ret.netHdl = mwqemRatInfoApp.netHandle;

        return ret;
    }

    /**
     * Sends a snapshot of the cache to the HAL and returns false if the call fails or no adapter
     * is held (the null reference shows up as NullPointerException); callers ignore the result. It
     * is synchronized on this instance, like the cache setters.
     */
    private synchronized boolean sendMwqemRatInfo() {
        MwqemRatInfo mwqemRatInfo = convertNativeMwqemRatInfo(_mwqemRatInfo);
        try {
            mMwqemAdapter.sendMwqemNwInfo(mwqemRatInfo);
        } catch (RemoteException e) {
            Log.e(SUB_TYPE, "Failed to sendMwqemRatInfo " + e);
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            Log.e(SUB_TYPE, "sendMwqemRatInfo with null mMwqemAdapter");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Handles commands with no payload: INIT, DEINIT, the LQS and LQA UID chain removals, the LQA
     * ratio chain removal and the LQA chain initialize. Other codes, including those that need a
     * UID list or rule info, are only logged.
     */
    private void processMwqemIptableCmd(int cmd) {
        Log.d(SUB_TYPE, "MwqemApp processMwqemIptableCmd cmd=" + cmd);
        switch(cmd) {
            case MWQEM_IPTABLE_INIT:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_INIT");
                sendMwqemIpTableCmd(101);
                break;

            case MWQEM_IPTABLE_DEINIT:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_DEINIT");
                sendMwqemIpTableCmd(102);
                break;

            case MWQEM_IPTABLE_LQS_REMOVE_UID_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_LQS_REMOVE_UID_CHAIN");
                sendMwqemIpTableCmd(106);
                break;

            case MWQEM_IPTABLE_LQA_REMOVE_UID_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_LQA_REMOVE_UID_CHAIN");
                sendMwqemIpTableCmd(108);
                break;

            case MWQEM_IPTABLE_LQA_REMOVE_RATIO_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_LQA_REMOVE_RATIO_CHAIN");
                sendMwqemIpTableCmd(110);
                break;

            case MWQEM_IPTABLE_LQA_INITIALIZE_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_LQA_INITIALIZE_CHAIN");
                sendMwqemIpTableCmd(111);
                break;

            default:
                Log.w(SUB_TYPE, "MwqemApp INVALID");
                break;
        }
    }

    /**
     * Handles the two create-UID-chain commands, whose payload is a UID list; e.g. cmd 5 with UIDs
     * [10050, 10051] becomes request 105 carrying those UIDs. Any other code is logged and
     * dropped.
     */
    private void processMwqemIptableCmd(int cmd, ArrayList<Integer> list) {
        Log.d(SUB_TYPE, "MwqemApp processMwqemIptableCmd cmd=" + cmd);
        switch(cmd) {
            case MWQEM_IPTABLE_LQS_CREATE_UID_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_LQS_CREATE_UID_CHAIN");
                sendMwqemIpTableCmdUidInfo(105, list);
                break;

            case MWQEM_IPTABLE_LQA_CREATE_UID_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_LQA_CREATE_UID_CHAIN");
                sendMwqemIpTableCmdUidInfo(107, list);
                break;

            default:
                Log.w(SUB_TYPE, "MwqemApp INVALID");
                break;
        }
    }

    /**
     * Handles commands carrying rule info: fwmark chain create and remove, LQA ratio chain create
     * and LQS interface set.
     */
    private void processMwqemIptableCmd(int cmd, MwqemIpTableInfo mwqemRuleInfo) {
        Log.d(SUB_TYPE, "MwqemApp processMwqemIptableCmd cmd=" + cmd);
        switch(cmd) {
            case MWQEM_IPTABLE_CREATE_FW_MARK_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_CREATE_FW_MARK_CHAIN");
                sendMwqemIpTableCmdAndInfo(103, mwqemRuleInfo);
                break;

            case MWQEM_IPTABLE_REMOVE_FW_MARK_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_REMOVE_FW_MARK_CHAIN");
                sendMwqemIpTableCmdAndInfo(104, mwqemRuleInfo);
                break;

            case MWQEM_IPTABLE_LQA_CREATE_RATIO_CHAIN:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_LQA_CREATE_RATIO_CHAIN");
                sendMwqemIpTableCmdAndInfo(109, mwqemRuleInfo);
                break;

            case MWQEM_IPTABLE_LQS_SET_IFACE:
                Log.d(SUB_TYPE, "MwqemApp MWQEM_IPTABLE_LQS_SET_IFACE");
                sendMwqemIpTableCmdAndInfo(112, mwqemRuleInfo);
                break;

            default:
                Log.w(SUB_TYPE, "MwqemApp INVALID");
                break;
        }
    }

    /**
     * Sends nothing when DpmRequest.obtain gives null; otherwise writes the integer 1 and then the
     * request code, in that order, and hands the request to the DPM service.
     */
    private void sendMwqemIpTableCmd(int request) {
        DpmRequest rr = DpmRequest.obtain(request);
        if (rr == null) {
            Log.w(SUB_TYPE, "sendMwqemIpTableCmd: rr = NULL");
            return;
        }

        rr.mp.writeInt(1);
        rr.mp.writeInt(request);
        Log.i(SUB_TYPE,"sendMwqemIpTableCmd: request: " + request);

        mDpmService.send(rr);
    }

    /**
     * A null rule info sends nothing. Otherwise ifName, fwmark and routeTable are written as
     * strings and then ifaceRatio as a float, and this order fixes the layout the DPM side
     * receives.
     */
    private void sendMwqemIpTableCmdAndInfo(int request, MwqemIpTableInfo mwqemRuleInfo) {
        if (mwqemRuleInfo != null) {
            DpmRequest rr = DpmRequest.obtain(request);
            if (rr == null) {
                Log.w(SUB_TYPE, "sendMwqemIpTableCmdAndInfo: rr = NULL");
                return;
            }
            Log.i(SUB_TYPE,"sendMwqemIpTableCmdAndInfo: request : " + request
                 + "ifName " + mwqemRuleInfo.ifName + "fwmark" + mwqemRuleInfo.fwmark
                 + "routetable" + mwqemRuleInfo.routeTable + "ifaceRatio" + mwqemRuleInfo.ifaceRatio);

            rr.mp.writeString(mwqemRuleInfo.ifName);
            rr.mp.writeString(mwqemRuleInfo.fwmark);
            rr.mp.writeString(mwqemRuleInfo.routeTable);
            rr.mp.writeFloat(mwqemRuleInfo.ifaceRatio);
            mDpmService.send(rr);
        } else {
            Log.w(SUB_TYPE, "sendMwqemIpTableCmdAndInfo: mwqemRuleInfo = NULL");
        }
    }

    /**
     * An empty list sends nothing; otherwise the count is written and then each UID, e.g. [10050,
     * 10051] writes 2, 10050, 10051. A null list throws NullPointerException at size().
     */
    private void sendMwqemIpTableCmdUidInfo(int request, ArrayList<Integer> uidList) {
        if (uidList.size() != 0) {
            DpmRequest rr = DpmRequest.obtain(request);
            if (rr == null) {
                Log.w(SUB_TYPE, "sendMwqemIpTableCmdUidInfo: rr = NULL");
                return;
            }
            Log.i(SUB_TYPE,"sendMwqemIpTableCmdUidInfo: request : " + request
                 + "uidListSize" + uidList.size());

            rr.mp.writeInt(uidList.size());//number of uid
            for (int i = 0; i < uidList.size(); i++) {
                Log.i(SUB_TYPE,"sendMwqemIpTableCmdUidInfo: index : " + i
                 + "uidContent" + String.valueOf(uidList.get(i)));

                rr.mp.writeInt(uidList.get(i));//uid
            }

            mDpmService.send(rr);
        } else {
            Log.w(SUB_TYPE, "sendMwqemIpTableCmdUidInfo: uidList size is zero");
        }
    }

    /**
     * Callback for the OEM-paid Wi-Fi request; each event updates the cache and pushes the whole
     * record to the HAL.
     */
    private ConnectivityManager.NetworkCallback mWifiOemNetworkCallback =
              new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.d(SUB_TYPE, "network available: " + network);
            // Set before the null check, so later link property changes still report CONNECTED
            // even if this first lookup returns nothing.
            mMwqemConnected = true;

            // Null when the network is already gone; the method then returns without caching or
            // pushing anything.
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) {
                Log.d(SUB_TYPE, "Lp is null");
                return;
            }

            // State and addresses are cached first and the handle last, so the pushed record holds
            // all three from this event.
            cacheMwqemNetworkState(MWQEM_NW_STATE_CONNECTED);
            cacheMwqemLinkProperties(lp);
            _mwqemRatInfo.netHandle = network.getNetworkHandle();
            sendMwqemRatInfo();
        }
        @Override
        public void onLost(Network network) {
            Log.e(SUB_TYPE, "mWifiOemNetworkCallback network lost: network " + network);
            mMwqemConnected = false;
            // Addresses and interface names keep their last cached values; only the handle and
            // state change, so the HAL receives the old addresses with DISCONNECTED.
            _mwqemRatInfo.netHandle = network.getNetworkHandle();
            cacheMwqemNetworkState(MWQEM_NW_STATE_DISCONNECTED);
            sendMwqemRatInfo();
        }
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
            Log.d(SUB_TYPE, "onLinkPropertiesChanged: " + network + lp);
            if (lp == null) {
                Log.d(SUB_TYPE, "Lp is null");
                return;
            }
            // No connection state comes with this event, so the flag set by onAvailable and onLost
            // decides it.
            if (mMwqemConnected)
                cacheMwqemNetworkState(MWQEM_NW_STATE_CONNECTED);
            else
                cacheMwqemNetworkState(MWQEM_NW_STATE_DISCONNECTED);
            cacheMwqemLinkProperties(lp);
            _mwqemRatInfo.netHandle = network.getNetworkHandle();
            sendMwqemRatInfo();
        }
    };

    /**
     * Methods the HAL calls once registerServerCallback has registered this object with it.
     */
    private IMwqemAdapterCallback _callback = new IMwqemAdapterCallback.Stub() {
        @Override
        public void registerForNetwork() {
            Log.d(SUB_TYPE, "MwqemApp registerForNetwork oem capability");
            // Only Wi-Fi networks with the OEM_PAID capability match. Every call issues a new
            // request with the same callback object, released first from the earlier request,
            // since the platform refuses a callback that is already registered.
            if (mOemWifiRequest != null) {
                cm.unregisterNetworkCallback(mWifiOemNetworkCallback);
            }
            mOemWifiRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_OEM_PAID)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
            cm.requestNetwork(mOemWifiRequest, mWifiOemNetworkCallback);
        }

        @Override
        public void installMwqemIpTableRulesWCmd(int cmd) {
            Log.d(SUB_TYPE, "MwqemApp installMwqemIpTableRules cmd=" + cmd);
            processMwqemIptableCmd(cmd);
        }

        @Override
        public void installMwqemIpTableRulesWUidList(int cmd, ArrayList<Integer> list) {
            Log.d(SUB_TYPE, "MwqemApp installMwqemIpTableRules cmd=" + cmd);
            processMwqemIptableCmd(cmd, list);
        }

        @Override
        public void installMwqemIpTableRulesWRuleInfo(int cmd, MwqemIpTableInfo mwqemRuleInfo) {
            Log.d(SUB_TYPE, "MwqemApp installMwqemIpTableRules cmd=" + cmd);
            processMwqemIptableCmd(cmd, mwqemRuleInfo);
        }
    };

    /**
     * Runs connect and disconnect on the MwqemHandler thread, so HAL setup and teardown happen one
     * at a time in the order the messages were posted. It returns true for every message, unknown
     * ones included, marking each as handled.
     */
    private class ServerNotiHandlerCallback
         implements Handler.Callback{
        static final int HAL_SERVER_DISCONNECT = 1;
        static final int HAL_SERVER_CONNECT = 2;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

            case HAL_SERVER_CONNECT:
                Log.i(SUB_TYPE, "handling MWQEM_ADAPTER HAL_SERVER_CONNECT");
                connect();
                break;

            case HAL_SERVER_DISCONNECT:
                Log.i(SUB_TYPE, "handling MWQEM_ADAPTER HAL_SERVER_DISCONNECT");
                disconnect();
                break;

            default:
                Log.i(SUB_TYPE, "Invalid message obtained");
                break;
            }
            return true;
        }
    }

    /**
     * On HAL death this clears the adapter, posts DISCONNECT and then posts CONNECT through
     * connectToMwqemAdapter. Both go to the same looper, so the disconnect runs before the
     * reconnect.
     */
    private IHwBinder.DeathRecipient mDeathRecipient = new IHwBinder.DeathRecipient() {
        @Override
        public void serviceDied(long cookie) {
            Log.d(SUB_TYPE, "Cnd HAL is down");
            // Cleared at once rather than only in the queued disconnect, so sends made before the
            // handler runs find no adapter and return false.
            mMwqemAdapter = null;
            try {
                mNotificationMsg = mServerNotiHandler.obtainMessage();
                mNotificationMsg.what = ServerNotiHandlerCallback.HAL_SERVER_DISCONNECT;
                mServerNotiHandler.sendMessage(mNotificationMsg);
            } catch (NullPointerException npe){
                Log.e(SUB_TYPE, "MwqemAdapter is DOWN: Null Pointer Exception: " + npe);
            } catch (Exception ex){
                Log.e(SUB_TYPE, "MwqemAdapter is DOWN: Caught Unexpected Exception: " + ex);
                ex.printStackTrace();
            }

            boolean retVal = connectToMwqemAdapter();
            if (!retVal) {
                Log.i(SUB_TYPE, "MwqemApp Interface: connectToMwqemAdapter failed");
                return;
            }
        }
    };

    /**
     * Registered in mwqemPreInit for screen on and off; it logs the action and otherwise takes no
     * action.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(SUB_TYPE, "received null intent");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.e(SUB_TYPE, "received null intent action");
                return;
            }

            Log.d(SUB_TYPE, "MWQEM received action " + action);
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            } else {
            }
        }
    };

    /**
     * Must be called once before anything else. It creates the cache, the ConnectivityManager and
     * the handler thread, registers the screen receiver, then queues the first HAL connect. If no
     * looper is available it returns before registering or connecting.
     */
    public void mwqemPreInit() {
        Log.d(SUB_TYPE, "start mwqemApp onCreate application");
        _mwqemRatInfo = new MwqemRatInfoApp();
        cm = (ConnectivityManager)
            mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getLooper waits until the started thread has created its looper, and gives null only if
        // the thread is no longer alive.
        mHandlerThread = new HandlerThread("MwqemHandler");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        if (null != looper) {
            mServerNotiHdlrCb = new ServerNotiHandlerCallback();
            mServerNotiHandler =
                new Handler(looper, mServerNotiHdlrCb);
        } else {
            Log.e(SUB_TYPE, "Looper obj is NULL.");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mIntentReceiver, filter);

        boolean retVal = connectToMwqemAdapter();
        if (!retVal) {
            Log.i(SUB_TYPE, "MwqemApp Interface: connectToMwqemAdapter failed");
            return;
        }
    }

    /**
     * Only queues a CONNECT message; the real work runs later on the handler thread, so true means
     * queued, not connected. With no handler yet, the NullPointerException path returns false.
     */
    private boolean connectToMwqemAdapter() {
        Log.i(SUB_TYPE, "connectToMwqemAdapter");
        try {
            mNotificationMsg = mServerNotiHandler.obtainMessage();
            mNotificationMsg.what = ServerNotiHandlerCallback.HAL_SERVER_CONNECT;
            mServerNotiHandler.sendMessage(mNotificationMsg);
        } catch (NullPointerException npe){
            Log.i(SUB_TYPE, "HAL_SERVER_CONNECT: Null Pointer Exception: " + npe);
            return false;
        } catch (Exception ex){
            Log.i(SUB_TYPE, "HAL_SERVER_CONNECT: Caught Unexpected Exception: " + ex);
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stores the adapter only when it is non-null; otherwise mMwqemAdapter is left as it was,
     * which is null when called from connect().
     */
    private boolean createMwqemAdapterAgent(IMwqemAdapter mwqemAdapter) {
        boolean ret = false;
        if (mwqemAdapter != null) {
            mMwqemAdapter = mwqemAdapter;
            ret = true;
        }
        return ret;
    }

    /**
     * Registers _callback so the HAL can ask for network watching and rule installs; a null
     * adapter makes it return false.
     */
    private boolean registerServerCallback() {
        boolean ret = true;
        try {
            mMwqemAdapter.registerMwqemEventCb(_callback);
        } catch (RemoteException e) {
            Log.e(SUB_TYPE, "Failed to register server callback: " + e);
            e.printStackTrace();
            ret = false;
        } catch (NullPointerException e) {
            Log.e(SUB_TYPE, "Asked to register server callback with null mMwqemAdapter");
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Steps run in order: fetch the service, store it, register the callback, link to death. Any
     * failure sets the adapter back to null, so the method returns false and a later CONNECT
     * message starts over. When an adapter is already held, nothing is done and true is returned.
     */
    private boolean connect() {
        if (null == mMwqemAdapter) {
            try {
                IMwqemAdapter mwqemAdapter =
                    IMwqemAdapter.getService("MwqemAdapter", true);
                Log.e(SUB_TYPE, "createMwqemAdapterAgent " + mwqemAdapter);
                if (!createMwqemAdapterAgent(mwqemAdapter)) {
                    Log.e(SUB_TYPE, "createMwqemAdapterAgent failed");
                    mMwqemAdapter = null;
                }

                // Runs even after a failed store; with no adapter it fails as well and only logs
                // again.
                if (!registerServerCallback()) {
                    Log.e(SUB_TYPE, "registerServerCallback failed");
                    mMwqemAdapter = null;
                }

                if (mMwqemAdapter != null) {
                    boolean isLinkSuccessful = mMwqemAdapter.linkToDeath(mDeathRecipient,
                                             mDeathBinderCookie);
                    if (!isLinkSuccessful) {
                        Log.e(SUB_TYPE, "Failed to linkToDeath");
                        mMwqemAdapter = null;
                    }
                }

                Log.i(SUB_TYPE, "Connected to MwqemAdapter agent " +
                      ((mMwqemAdapter == null)? "FAILED" : "SUCC"));
            } catch (NoSuchElementException e) {
                Log.e(SUB_TYPE, "Failed to connect to mMwqemAdapter: " + e);
                mMwqemAdapter = null;
            } catch (RemoteException e) {
                Log.e(SUB_TYPE, "Failed to connect to mMwqemAdapter: " + e);
                mMwqemAdapter = null;
            }
        }
        return null != mMwqemAdapter;
    }

    /**
     * Only drops the reference; the network request and its callback stay registered, and a later
     * connect() registers _callback with the new HAL again.
     */
    private boolean disconnect() {
        mMwqemAdapter = null;
        Log.i(SUB_TYPE, "Disconnected from service");
        return true;
    }

    /**
     * The null check covers calls made before mwqemPreInit has created the cache.
     */
    private synchronized void cacheMwqemNetworkState(int state) {
        if (_mwqemRatInfo == null) {
            Log.e(SUB_TYPE, "cacheMwqemNetworkState null POINTER");
            return;
        }
        _mwqemRatInfo.networkState = state;
        Log.i(SUB_TYPE, "cacheMwqemNetworkState update successful " + state);
        return;
    }

    private synchronized void cacheMwqemLinkProperties(LinkProperties lp) {
        if (lp == null) {
            Log.e(SUB_TYPE, "update link properties given null lp");
            return;
        }

        Iterator<LinkAddress> iter = lp.getLinkAddresses().iterator();
        while (iter.hasNext()) {
            LinkAddress linkAddress = iter.next();
            InetAddress addr = linkAddress.getAddress();
            // Link local and loopback addresses are skipped.
            if (addr instanceof Inet4Address) {
                if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
                    _mwqemRatInfo.ifNameV4 = lp.getInterfaceName();
                    _mwqemRatInfo.ipAddrV4 = addr.getHostAddress();
                }
            } else if (addr instanceof Inet6Address) {
                if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
                    _mwqemRatInfo.ifNameV6 = lp.getInterfaceName();
                    _mwqemRatInfo.ipAddrV6 = addr.getHostAddress();
                }
            }
        }
        Log.d(SUB_TYPE, "Updating link properties: " + lp);
        return;
    }

    /**
     * Record that backs every push to the HAL; it starts with empty strings, UNKNOWN state and
     * handle -1 until network events fill it.
     */
    private class MwqemRatInfoApp {
        String ipAddrV4 = "";
        String ipAddrV6 = "";
        String ifNameV4 = "";
        String ifNameV6 = "";
        int networkType = NetworkCapabilities.TRANSPORT_WIFI;
        int networkState = MWQEM_NW_STATE_UNKNOWN;
        long netHandle = -1;

        public MwqemRatInfoApp() {}
    }
}
