/*
 * Connects to the vendor SLM adapter HAL, which calls back here to track an OEM_PAID Wi-Fi network
 * and to install iptables rules that are forwarded as DpmRequest parcels to DpmService. slmPreInit
 * must run first: it creates the cached network record, the ConnectivityManager and a handler
 * thread, then queues a connect message. Connecting and disconnecting are done only on that
 * handler thread. Network callbacks update the cached record under this object's lock and push a
 * copy to the HAL. When the HAL dies, a disconnect message and then a connect message are queued,
 * and the handler processes them in that order.
 */
package com.cysara.slmservice;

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
import java.util.NoSuchElementException;

import vendor.qti.hardware.slmadapter.V1_0.ISlmAdapter;
import vendor.qti.hardware.slmadapter.V1_0.ISlmAdapterCallback;
import vendor.qti.hardware.slmadapter.V1_0.SlmIpTableInfo;
import vendor.qti.hardware.slmadapter.V1_0.SlmRatInfo;

/**
 * Until slmPreInit runs, cm, _slmRatInfo and the handler are null, so no member other than the
 * constructor should be used before it.
 */
public class SlmApp {

    private static final boolean DBG = false;
    /**
     * Used as the log tag for every log call in this class.
     */
    private static final String SUB_TYPE = "QSLMJ";
    private static final String ISERVICE_INTERFACE =
        "vendor.qti.hardware.slmadapter@1.0::ISlmAdapter";
    private static final int SECONDARY_STA = 2;
    private static final int TYPE_INVALID = 255;
    /**
     * Passed to linkToDeath; serviceDied receives it back but never reads it.
     */
    private final long mDeathBinderCookie = Integer.MAX_VALUE;
    /**
     * Null whenever no live adapter is held. It is set only by connect and cleared by disconnect,
     * by serviceDied and by any failed connect step; callers catch the NullPointerException that a
     * null value causes.
     */
    private ISlmAdapter mSlmAdapter = null;
    /**
     * Shared scratch field written by both connectToSlmAdapter and serviceDied; each message is
     * sent right after it is obtained and is not reused.
     */
    private Message mNotificationMsg = null;
    /**
     * Stays null if slmPreInit finds no looper, and connectToSlmAdapter then fails with a caught
     * NullPointerException.
     */
    private Handler mServerNotiHandler = null;
    private HandlerThread mHandlerThread;
    /**
     * True between onAvailable and onLost; onLinkPropertiesChanged reads it to pick the state it
     * reports.
     */
    private boolean mSlmConnected = false;
    private Context mContext;
    private DpmService mDpmService;
    private ConnectivityManager cm;
    private Network mNetwork;
    /**
     * Non-null once registerForNetwork has run, which tells the next call that the callback must
     * be unregistered first.
     */
    private NetworkRequest mOemWifiRequest;
    /**
     * The single cached network record; the callbacks change it in place and sendSlmRatInfo copies
     * it.
     */
    private SlmRatInfoApp _slmRatInfo;
    private ServerNotiHandlerCallback mServerNotiHdlrCb = null;

    /**
     * Slm iptable specific constants
     */
    static final int SLM_NW_STATE_UNKNOWN = -1;
    /**
     * States stored in networkState and sent to the HAL; UNKNOWN is only the starting value before
     * any network callback.
     */
    static final int SLM_NW_STATE_CONNECTED = 1;
    static final int SLM_NW_STATE_DISCONNECTED = 4;

    /**
     * Command codes sent by the HAL. Each processSlmIptableCmd overload maps its accepted codes to
     * a DpmRequest id of 100 plus the code, so CREATE_FW_MARK_CHAIN 3 becomes 103 and
     * SLS_SET_IFACE 12 becomes 112.
     */
    static final int SLM_IPTABLE_INIT = 1;
    static final int SLM_IPTABLE_DEINIT = 2;
    static final int SLM_IPTABLE_CREATE_FW_MARK_CHAIN = 3;
    static final int SLM_IPTABLE_REMOVE_FW_MARK_CHAIN = 4;
    static final int SLM_IPTABLE_SLS_CREATE_UID_CHAIN = 5;
    static final int SLM_IPTABLE_SLS_REMOVE_UID_CHAIN = 6;
    static final int SLM_IPTABLE_SLA_CREATE_UID_CHAIN = 7;
    static final int SLM_IPTABLE_SLA_REMOVE_UID_CHAIN = 8;
    static final int SLM_IPTABLE_SLA_CREATE_RATIO_CHAIN = 9;
    static final int SLM_IPTABLE_SLA_REMOVE_RATIO_CHAIN = 10;
    static final int SLM_IPTABLE_SLA_INITIALIZE_CHAIN = 11;
    static final int SLM_IPTABLE_SLS_SET_IFACE = 12;

    /**
     * Registered with the adapter by registerServerCallback. The adapter calls these methods to
     * start network tracking and to request iptables changes.
     */
    private ISlmAdapterCallback _callback = new ISlmAdapterCallback.Stub() {

        public void registerForNetwork() {
            Log.d(SUB_TYPE, "SlmApp registerForNetwork oem capability");
            // Asks for a Wi-Fi network with the OEM_PAID capability. Its state and addresses are
            // reported through mWifiOemNetworkCallback. A callback that is already registered is
            // refused, so it is released from the earlier request first.
            if (mOemWifiRequest != null) {
                cm.unregisterNetworkCallback(mWifiOemNetworkCallback);
            }
            mOemWifiRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_OEM_PAID)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
            // No handler is given, so the network callbacks run on a ConnectivityManager thread
            // rather than on SlmHandler. The cache methods and sendSlmRatInfo are synchronized on
            // this object.
            cm.requestNetwork(mOemWifiRequest, mWifiOemNetworkCallback);
        }

        // Used for commands that carry no data: init, deinit, the remove-UID-chain codes,
        // remove-ratio and initialize.
        public void installSlmIpTableRulesWCmd(int cmd) {
            Log.d(SUB_TYPE, "SlmApp installSlmIpTableRules cmd=" + cmd);
            processSlmIptableCmd(cmd);
        }

        // Used for the two create-UID-chain codes, which carry a list of app UIDs.
        public void installSlmIpTableRulesWUidList(int cmd, ArrayList<Integer> arrayList) {
            Log.d(SUB_TYPE, "SlmApp installSlmIpTableRules cmd=" + cmd);
            processSlmIptableCmd(cmd, arrayList);
        }

        // Used for the fwmark, ratio and set-interface codes, which carry interface, mark, table
        // and ratio fields.
        public void installSlmIpTableRulesWRuleInfo(int cmd, SlmIpTableInfo slmRuleInfo) {
            Log.d(SUB_TYPE, "SlmApp installSlmIpTableRules cmd=" + cmd);
            processSlmIptableCmd(cmd, slmRuleInfo);
        }

    };

    private ConnectivityManager.NetworkCallback mWifiOemNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
        /**
         * Called when new network comes up
         */
        @Override
        public void onAvailable(Network network) {
            Log.d(SUB_TYPE, "network available: " + network);
            // The flag is set before the null check, so it reads true even when no link properties
            // exist and nothing is sent.
            mSlmConnected = true;
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) {
                Log.d(SUB_TYPE, "Lp is null");
                return;
            }
            cacheSlmNetworkState(SLM_NW_STATE_CONNECTED);
            cacheSlmLinkProperties(lp);
            // The handle identifies the network to the HAL. If the adapter is gone, sendSlmRatInfo
            // just returns false and the update is lost.
            _slmRatInfo.netHandle = network.getNetworkHandle();
            sendSlmRatInfo();
        }

        /**
         * Called when a network disconnects or otherwise no longer satisfies this request or
         * callback.
         */
        @Override
        public void onLost(Network network) {
            Log.e(SUB_TYPE, "mWifiOemNetworkCallback network lost: network "
                         + network );
            mSlmConnected = false;
            // Addresses and interface names are left in the cache, so the HAL receives the last
            // known addresses together with the DISCONNECTED state.
            _slmRatInfo.netHandle = network.getNetworkHandle();
            cacheSlmNetworkState(SLM_NW_STATE_DISCONNECTED);
            sendSlmRatInfo();
        }

        /**
         * Called when the link properties of the network change.
         */
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            Log.d(SUB_TYPE, "onLinkPropertiesChanged: " + network + linkProperties);
            if (linkProperties == null) {
                Log.d(SUB_TYPE, "Lp is null");
                return;
            }
            // Link changes can arrive on their own, so the state is restated from the flag rather
            // than assumed to be connected.
            if (mSlmConnected)
                cacheSlmNetworkState(SLM_NW_STATE_CONNECTED);
            else
                cacheSlmNetworkState(SLM_NW_STATE_DISCONNECTED);
            cacheSlmLinkProperties(linkProperties);
            _slmRatInfo.netHandle = network.getNetworkHandle();
            sendSlmRatInfo();
        }
    };

    // Callback for SlmAdapter Death
    private IHwBinder.DeathRecipient mDeathRecipient =
        new IHwBinder.DeathRecipient() {
        @Override
        public void serviceDied(long cookie) {
        Log.d(SUB_TYPE, "Cnd HAL is down");
        // Cleared at once, so any sendSlmRatInfo before the reconnect hits the null catch and
        // returns false.
        mSlmAdapter = null;
        try {
               // The disconnect is queued before connectToSlmAdapter queues the connect, so the
               // handler drops the old reference before it calls getService again.
               mNotificationMsg = mServerNotiHandler.obtainMessage();
               mNotificationMsg.what = ServerNotiHandlerCallback.HAL_SERVER_DISCONNECT;
               mServerNotiHandler.sendMessage(mNotificationMsg);
        } catch (NullPointerException npe) {
               Log.e(SUB_TYPE, "SlmAdapter is DOWN: Null Pointer Exception: " + npe);
        } catch (Exception ex) {
               Log.e(SUB_TYPE, "SlmAdapter is DOWN: Caught Unexpected Exception: " + ex);
               ex.printStackTrace();
        }
        // The result only says whether the connect message was queued, not whether the adapter was
        // reached.
        boolean retVal = connectToSlmAdapter();
        if(!retVal) {
               Log.i(SUB_TYPE, "SlmApp Interface: connectToSlmAdapter failed");
               return;
        }
        }
    };

    /**
     * Registered in slmPreInit for screen on and off broadcasts; apart from logging the action it
     * takes no action.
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

        Log.d(SUB_TYPE, "SLM received action " + action);
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
        }
    }
    };

    /**
     * Java-side copy of the fields sent to the HAL as SlmRatInfo. Empty strings mean no usable
     * address has been seen for that family yet.
     */
    private class SlmRatInfoApp {

        String ipAddrV4;
        String ipAddrV6;
        String ifNameV4;
        String ifNameV6;
        int networkType;
        int networkState;
        long netHandle;
        public SlmRatInfoApp() {
            ipAddrV4 ="";
            ipAddrV6 ="";
            ifNameV4 ="";
            ifNameV6 ="";
            // No shown code changes this, so every report gives the Wi-Fi transport.
            networkType = NetworkCapabilities.TRANSPORT_WIFI;
            networkState = SlmApp.SLM_NW_STATE_UNKNOWN;
            // Stays -1 until the first network callback supplies a real handle.
            netHandle = -1;
        }
    }

    /**
     * Only stores the collaborators; all setup that needs a running system is left to slmPreInit.
     */
    public SlmApp(Context context, DpmService dpm) {

        Log.d(SUB_TYPE, "SlmApp Constructor");
        mContext = context;
        mDpmService = dpm;
    }

    /**
     * Copies each field into a new HAL struct. The HAL gets a snapshot, and later cache changes do
     * not alter a value already sent.
     */
    private SlmRatInfo convertNativeSlmRatInfo(SlmRatInfoApp slmRatInfoApp)
                      throws IllegalArgumentException {
        SlmRatInfo ret = new SlmRatInfo();
        ret.netType = slmRatInfoApp.networkType;
        ret.networkState = slmRatInfoApp.networkState;
        ret.ipAddr = slmRatInfoApp.ipAddrV4;
        ret.ipAddrV6 = slmRatInfoApp.ipAddrV6;
        ret.iface = slmRatInfoApp.ifNameV4;
        ret.ifaceV6 = slmRatInfoApp.ifNameV6;
        ret.netHdl = slmRatInfoApp.netHandle;
        return ret;
    }

    /**
     * Synchronized with the two cache methods, so the copy never mixes fields from two updates.
     * Returns false on a remote failure or a null adapter; the shown callers ignore the result.
     */
    private synchronized boolean sendSlmRatInfo() {

        SlmRatInfo slmRatInfo = convertNativeSlmRatInfo(_slmRatInfo);
        try {
            mSlmAdapter.sendSlmNwInfo(slmRatInfo);
        } catch (RemoteException e) {
            Log.e(SUB_TYPE, "Failed to sendSlmRatInfo " + e);
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            Log.e(SUB_TYPE, "sendSlmRatInfo with null mSlmAdapter");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Accepts codes 1, 2, 6, 8, 10 and 11. Any other code, including one meant for a different
     * overload, is only logged.
     */
    private void processSlmIptableCmd(int cmd) {
        Log.d(SUB_TYPE, "SlmApp processSlmIptableCmd cmd=" + cmd);
        switch (cmd) {
            case SLM_IPTABLE_INIT:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_INIT");
                sendSlmIpTableCmd(101);
            break;
            case SLM_IPTABLE_DEINIT:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_DEINIT");
                sendSlmIpTableCmd(102);
            break;
            case SLM_IPTABLE_SLS_REMOVE_UID_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_SLS_REMOVE_UID_CHAIN");
                sendSlmIpTableCmd(106);
            break;
            case SLM_IPTABLE_SLA_REMOVE_UID_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_SLA_REMOVE_UID_CHAIN");
                sendSlmIpTableCmd(108);
            break;
            case SLM_IPTABLE_SLA_REMOVE_RATIO_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_SLA_REMOVE_RATIO_CHAIN");
                sendSlmIpTableCmd(110);
            break;
            case SLM_IPTABLE_SLA_INITIALIZE_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_SLA_INITIALIZE_CHAIN");
                sendSlmIpTableCmd(111);
            break;
            default:
                Log.w(SUB_TYPE,"SlmApp INVALID");
            break;
        }
    }
    /**
     * Accepts only codes 5 and 7; the list is passed on unchanged.
     */
    private void processSlmIptableCmd(int cmd, ArrayList<Integer> uidList) {
        Log.d(SUB_TYPE, "SlmApp processSlmIptableCmd cmd=" + cmd);
        switch (cmd) {
            case SLM_IPTABLE_SLS_CREATE_UID_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_SLS_CREATE_UID_CHAIN");
                sendSlmIpTableCmdUidInfo(105,
                                              uidList);
            break;
            case SLM_IPTABLE_SLA_CREATE_UID_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_SLA_CREATE_UID_CHAIN");
                sendSlmIpTableCmdUidInfo(107,
                                              uidList);
            break;
            default:
                Log.w(SUB_TYPE,"SlmApp INVALID");
            break;
        }
    }
    /**
     * Accepts codes 3, 4, 9 and 12, which all share the same four-field payload.
     */
    private void processSlmIptableCmd(int cmd, SlmIpTableInfo slmRuleInfo) {
        Log.d(SUB_TYPE, "SlmApp processSlmIptableCmd cmd=" + cmd);
        switch (cmd) {
            case SLM_IPTABLE_CREATE_FW_MARK_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_CREATE_FW_MARK_CHAIN");
                sendSlmIpTableCmdAndInfo(103,
                                         slmRuleInfo);
            break;
            case SLM_IPTABLE_REMOVE_FW_MARK_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_REMOVE_FW_MARK_CHAIN");
                sendSlmIpTableCmdAndInfo(104,
                                         slmRuleInfo);
            break;
            case SLM_IPTABLE_SLA_CREATE_RATIO_CHAIN:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_SLA_CREATE_RATIO_CHAIN");
                sendSlmIpTableCmdAndInfo(109,
                                         slmRuleInfo);
            break;
            case SLM_IPTABLE_SLS_SET_IFACE:
                Log.d(SUB_TYPE, "SlmApp SLM_IPTABLE_SLS_SET_IFACE");
                sendSlmIpTableCmdAndInfo(112,
                                         slmRuleInfo);
            break;
            default:
                Log.w(SUB_TYPE,"SlmApp INVALID");
            break;
        }
    }
    /**
     * The payload is a count of 1 followed by the request id itself; for INIT the parcel holds the
     * ints 1 and 101.
     */
    private void sendSlmIpTableCmd(int request) {

        // A null request drops the command after a warning, and the HAL is not told.
        DpmRequest rr = DpmRequest.obtain(request);
        if (rr == null) {
            Log.w(SUB_TYPE, "sendSlmIpTableCmd: rr = NULL");
            return;
        }
        rr.mp.writeInt(1);
        rr.mp.writeInt(request);
        Log.i(SUB_TYPE, "sendSlmIpTableCmd: request: " + request);
        mDpmService.send(rr);
    }

    /**
     * A null rule info drops the command. Fields are written as three strings and then a float,
     * and the reading side must use the same order.
     */
    private void sendSlmIpTableCmdAndInfo(int request, SlmIpTableInfo slmRuleInfo) {
        if (slmRuleInfo != null) {
            DpmRequest rr = DpmRequest.obtain(request);
            if (rr == null) {
                Log.w(SUB_TYPE, "sendSlmIpTableCmdAndInfo: rr = NULL");
            return;
            }
            Log.i(SUB_TYPE, "sendSlmIpTableCmdAndInfo: request : " + request +
                                   "ifName " + slmRuleInfo.ifName +
                                   "fwmark" + slmRuleInfo.fwmark +
                                   "routetable" + slmRuleInfo.routeTable +
                                   "ifaceRatio" + slmRuleInfo.ifaceRatio);
            rr.mp.writeString(slmRuleInfo.ifName);
            rr.mp.writeString(slmRuleInfo.fwmark);
            rr.mp.writeString(slmRuleInfo.routeTable);
            rr.mp.writeFloat(slmRuleInfo.ifaceRatio);
            mDpmService.send(rr);
        } else {
            Log.w(SUB_TYPE, "sendSlmIpTableCmdAndInfo: slmRuleInfo = NULL");
        }
    }

    /**
     * uidList must be non-null because size() is called on it, and an empty list drops the
     * command. The count comes first, then one int per UID: [10050, 10060] gives 2, 10050, 10060.
     */
    private void sendSlmIpTableCmdUidInfo(int request, ArrayList<Integer> uidList) {
        if (uidList.size() != 0) {
            DpmRequest rr = DpmRequest.obtain(request);
            if (rr == null) {
                Log.w(SUB_TYPE, "sendSlmIpTableCmdUidInfo: rr = NULL");
                return;

            }
            Log.i(SUB_TYPE, "sendSlmIpTableCmdUidInfo: request : " + request +
                                  "uidListSize" + uidList.size());
            rr.mp.writeInt(uidList.size());
            for (int i = 0; i < uidList.size(); i++) {
                Log.i(SUB_TYPE, "sendSlmIpTableCmdUidInfo: index : " + i +
                                  "uidContent" + String.valueOf(uidList.get(i)));
            rr.mp.writeInt(uidList.get(i).intValue());
            }
            mDpmService.send(rr);
        } else {
            Log.w(SUB_TYPE, "sendSlmIpTableCmdUidInfo: uidList size is zero");
        }
    }

    /**
     * Must be called once before any other use. If the looper is null it returns early, leaving
     * the handler and receiver unset and the adapter unconnected.
     */
    public void slmPreInit() {
        Log.d(SUB_TYPE, "start slmApp onCreate application");
        _slmRatInfo = new SlmRatInfoApp();
        cm =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mHandlerThread = new HandlerThread("SlmHandler");
        mHandlerThread.start();
        // getLooper waits for the started thread to prepare its looper and returns null only if
        // the thread has already ended.
        Looper looper = mHandlerThread.getLooper();

        if (looper == null) {
           Log.e(SUB_TYPE, "Looper obj is NULL.");
           return;
        }
        mServerNotiHdlrCb = new ServerNotiHandlerCallback();
        mServerNotiHandler = new Handler(looper, mServerNotiHdlrCb);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mIntentReceiver, filter);
        boolean retVal = connectToSlmAdapter();
        if(!retVal) {
               Log.i(SUB_TYPE, "SlmApp Interface: connectToSlmAdapter failed");
               return;
        }
    }
    /**
     * Only queues HAL_SERVER_CONNECT; the real connect runs later on SlmHandler. Returns false
     * only when the message could not be queued, for example with a null handler.
     */
    private boolean connectToSlmAdapter() {
           Log.i(SUB_TYPE,"connectToSlmAdapter");
           try {
                mNotificationMsg = mServerNotiHandler.obtainMessage();
                mNotificationMsg.what = ServerNotiHandlerCallback.HAL_SERVER_CONNECT;
                mServerNotiHandler.sendMessage(mNotificationMsg);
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

    /**
     * Stores the adapter only when it is non-null; a null adapter leaves mSlmAdapter as it was.
     */
    private boolean createSlmAdapterAgent(ISlmAdapter slmAdapter) {
        boolean ret = true;
        if (slmAdapter != null) {
            mSlmAdapter = slmAdapter;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Depends on mSlmAdapter already being set; a null adapter surfaces as the caught
     * NullPointerException and a false result.
     */
    private boolean registerServerCallback() {
        boolean ret = true;

        try {
            mSlmAdapter.registerSlmEventCb(_callback);
        } catch (RemoteException e) {
            Log.e(SUB_TYPE, "Failed to register server callback: " + e);
            e.printStackTrace();
            ret = false;
        } catch (NullPointerException e) {
            Log.e(SUB_TYPE, "Asked to register server callback with null mSlmAdapter");
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
    /**
     * Does nothing if an adapter is already held. Each failed step nulls mSlmAdapter, so later
     * steps fail or are skipped. A null getService result fails createSlmAdapterAgent, and
     * registerServerCallback then fails on the null adapter.
     */
    private boolean connect() {
        if (mSlmAdapter == null) {
            try {
                boolean isLinkSuccessful;
                // With retry set to true, getService waits for the registered service to be
                // available instead of returning at once.
                ISlmAdapter slmAdapter = ISlmAdapter.getService("SlmAdapter", true);
                Log.e(SUB_TYPE, "createSlmAdapterAgent " + slmAdapter);

                if (!createSlmAdapterAgent(slmAdapter)) {
                    Log.e(SUB_TYPE, "createSlmAdapterAgent failed");
                    mSlmAdapter = null;
                }
                if (!registerServerCallback()) {
                    Log.e(SUB_TYPE, "registerServerCallback failed");
                    mSlmAdapter = null;
                }

                if (mSlmAdapter != null) {
                    // Links to death only after the callback is registered, so a HAL restart from
                    // this point on triggers serviceDied and a reconnect.
                    isLinkSuccessful = mSlmAdapter.linkToDeath(mDeathRecipient, mDeathBinderCookie);
                    if (!isLinkSuccessful) {
                       Log.e(SUB_TYPE, "Failed to linkToDeath");
                       mSlmAdapter = null;
                    }
                }

                Log.i(SUB_TYPE, "Connected to SlmAdapter agent " +
                      ((mSlmAdapter == null) ? "FAILED" : "SUCC"));

            } catch (NoSuchElementException e) {
                // getService throws this when no such adapter service is available; the adapter
                // stays null and no retry is queued from here.
                Log.e(SUB_TYPE, "Failed to connect to mSlmAdapter: " + e);
                mSlmAdapter = null;
            } catch (RemoteException e ) {
                Log.e(SUB_TYPE, "Failed to connect to mSlmAdapter: " + e);
                mSlmAdapter = null;
            }
        }

        return mSlmAdapter != null;
    }

    /**
     * Only drops the reference; it neither unlinks the death recipient nor unregisters the
     * callback.
     */
    private boolean disconnect() {
            mSlmAdapter = null;
            Log.i(SUB_TYPE, "Disconnected from service");
            return true;
    }

    /**
     * Runs on the SlmHandler thread, so connect and disconnect never run at the same time.
     * Returning true marks every message as handled, including unknown ones.
     */
    private class ServerNotiHandlerCallback implements Handler.Callback {
            static final int HAL_SERVER_DISCONNECT = 1;
            static final int HAL_SERVER_CONNECT = 2;
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case HAL_SERVER_DISCONNECT:
                        Log.i(SUB_TYPE, "handling SLM_ADAPTER HAL_SERVER_DISCONNECT");
                        disconnect();
                        break;
                    case HAL_SERVER_CONNECT:
                        Log.i(SUB_TYPE, "handling SLM_ADAPTER HAL_SERVER_CONNECT");
                        connect();
                        break;
                    default:
                        Log.i(SUB_TYPE, "Invalid message obtained");
                        break;
            }
            return true;
        }
    }
    private synchronized void cacheSlmNetworkState(int state) {

        // The record is null before slmPreInit, and a state update then is only logged.
        if (_slmRatInfo == null) {
            Log.e(SUB_TYPE, "cacheSlmNetworkState null POINTER");
            return;
        }
        _slmRatInfo.networkState = state;
        Log.i(SUB_TYPE, "cacheSlmNetworkState update successful " + state);
    }

    private synchronized void cacheSlmLinkProperties(final LinkProperties lp) {

        if (lp == null) {
                Log.e(SUB_TYPE, "update link properties given null lp");
                return;
        }

        for (LinkAddress linkAddress : lp.getLinkAddresses()) {
            InetAddress addr = linkAddress.getAddress();
            if (addr instanceof Inet4Address) {
                if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
                    _slmRatInfo.ifNameV4 = lp.getInterfaceName();
                    _slmRatInfo.ipAddrV4 = addr.getHostAddress();
                }
            } else if (addr instanceof Inet6Address) {
                if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
                    _slmRatInfo.ifNameV6 = lp.getInterfaceName();
                    _slmRatInfo.ipAddrV6 = addr.getHostAddress();
                }
            }
        }
        Log.d(SUB_TYPE, "Updating link properties: " + lp);
    }

}
