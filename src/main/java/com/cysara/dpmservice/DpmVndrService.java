/*
 * Collects device and network state and forwards it to a vendor data-path service, while also
 * serving as the binder implementation of IDpmServiceApi. The tracked state covers the default
 * mobile network's addresses and radio type, screen on/off, tethering, the default-data slot, soft
 * AP clients and upstream IPv4 addresses. The constructor registers the receiver, subscription
 * listener and network callbacks, then starts a handler thread and posts HAL_SERVER_CONNECT. On
 * that thread, connect picks an AIDL or HIDL interface and replays the cached state, and a
 * disconnect message reconnects. Every send goes through mVndIface and catches the
 * NullPointerException raised before a connection exists, so early events are only logged.
 * Feature-gated configuration calls check a bitmask system property before forwarding.
 */
package com.cysara.dpmservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.TetheringManager;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerExecutor;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cysara.dpm.DpmMsg;
import com.cysara.dpm.IDpmServiceApi;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vendor.qti.hardware.dpmaidlservice.IDpmService;

public final class DpmVndrService extends IDpmServiceApi.Stub {
  private final static String SUB_TYPE = "SERVICE";
  /**
   * Default for the feature property: with no property set the value is 0, so checkFeatureEnabled
   * reports every feature as disabled.
   */
  private static final int DPM_VENDOR_ENABLE_PROPERTY_MASK = 0x0000;
  public static final int CT_FEATURE = 0x2;
  public static final int FD_FEATURE = 0x1;
  public static final int TCM_FEATURE = 0x4;
  /**
   * Bits tested against persist.vendor.dpm.vndr.feature; for example a value of 0x9 has bit 0x1
   * (FD) and bit 0x8 (TCM) set.
   */
  private final static int DPM_CONFIG_FEATURE_MASK_FD = 0x0001;
  private final static int DPM_CONFIG_FEATURE_MASK_CT = 0x0002;
  private final static int DPM_CONFIG_FEATURE_MASK_NSRM = 0x0004;
  private final static int DPM_CONFIG_FEATURE_MASK_TCM = 0x0008;
  public static final String DPM_PREFERENCE_CHANGED_ACTION =
          "com.cysara.dpmframework.DPM_PREFERENCE_CHANGED";
  public static final String EXTRA_FEATURE_ID = "dpmFeatureId";
  public static final String EXTRA_FEATURE_PARAMETER = "dpmFeatureParameter";
  public static final String EXTRA_PARAMETER_VALUE = "dpmParameterValue";

  /**
   * Last screen and tethering states seen by mIntentReceiver; postDpmdUpInit resends them after
   * each connect, so the vendor side also learns changes that happened while it was unreachable.
   */
  private static boolean SCREEN_STATE_INFO;
  private static boolean TETHER_STATE_INFO;
  private static int PID_INDEX = 0;
  private static int UID_INDEX = 1;
  private static int ELAPSED_TIME_INDEX = 2;
  /**
   * Slot of the default data subscription from the last DDS broadcast; stays -1 until one arrives
   * and is replayed unchanged by postDpmdUpInit.
   */
  private static int SLOT_ID_INFO = -1;

  static boolean isDpmdUp = false;
  static boolean isDpmdDisconnected = false;
  static boolean  isDispatched = false;

  private boolean mScreenOn;
  private Context mContext;
  private ConnectivityManager mConnectivityManager;
  private TelephonyManager mTelephonyManager;
  /**
   * The single mutable WWAN record; getWwanInfo returns this same object, so every sendWwanStatus
   * call sends the live, shared fields.
   */
  private DpmWwanInfo _dpmWwanInfo;
  /**
   * Values kept in persist.vendor.dpm.vndr.tcm; getTCMFeatureEnabled returns the ON value 2 when
   * the property is unset.
   */
  private static final int DPM_TCM_RUN_TIME_ON  = 2;
  private static final int DPM_TCM_RUN_TIME_OFF = 1;

  /**
   * Stays null until connect runs on the handler thread; each send helper catches the resulting
   * NullPointerException if called earlier.
   */
  private DpmVndrInterface mVndIface = null;
  private Handler mServerNotiHandler = null;
  private ServerNotiHandlerCallback mServerNotiHdlrCb = null;

  /**
   * Message codes handled by ServerNotiHandlerCallback; the same handler is also passed to the
   * vendor interface when it is created.
   */
  public static final int HAL_SERVER_DISCONNECT = 1;
  public static final int HAL_SERVER_CONNECT = 2;

  private final static String CLAT_INTERFACE_NAME = "clat4";
  private final static int MAX_DNS_ADDRS = 2;

  private boolean wifiTethered = false;
  private boolean usbTethered = false;
  private boolean bluetoothTethered = false;

  private HandlerThread mHandlerThread;
  private Handler mHandler;
  private SubscriptionManager mSubscriptionManager;

  Map<String, int[]> processesMap = new HashMap<String, int[]>();
  int mRequestMessagesPending = 0;
  // define events
  public static final int EVENT_SEND = 1;
  public static final int EVENT_TOGGLE_WIFI = 2;
  public static final int EVENT_POSTDPMDINIT = 3;
  // network states
  public static final int NETWORK_STATE_CONNECTED = 1;
  public static final int NETWORK_STATE_DISCONNECTED = 4;

  boolean DPM_EVENT_STATE_ON = true;
  boolean DPM_EVENT_STATE_OFF = false;

  //Ret values
  public static final int DPM_RET_SUCCESS     =  1000;
  public static final int DPM_RET_ERROR       =  -1;
  public static final int DPM_RET_BUSY        =  -2;
  public static final int DPM_RET_INVALID_ARGS = -3;
  public static final int DPM_RET_FEATURE_UNSUPPORTED = -4;
  public static final int DPM_RET_FILE_SIZE_TOO_LARGE = -5;
  public static final int DPM_RET_PATH_ACCESS_DENIED = -6;
  public static final int DPM_RET_PATH_NAME_TOO_LONG = -7;
  public static final int DPM_RET_INVALID_VERSION = -8;
  public static final int DPM_RET_INVALID_TRIGGER_TYPE =-9;
  public static final int DPM_RET_TRIGGER_OPERATION_UNSUPPORTED = -10;
  public static final int DPM_RET_NO_MEMORY = -11;
  public static final int DPM_RET_MAX_NO_TRIGGERS = -12;

  static final int RESPONSE_SOLICITED = 0;
  static final int RESPONSE_UNSOLICITED = 1;

  private int hashSize = 0;
  private boolean bDpmdCmd = true;

  private int id = 0;
  /**
   * When true, upstream addresses come from mDunNetworkCallback; otherwise the default network
   * callback feeds cacheUpstreamLinkProperties.
   */
  private boolean isDunRequired = false;
  private boolean isDunConfigUpdated = false;
  /**
   * Set while soft AP has at least one client; removed upstream addresses are reported only while
   * this is true.
   */
  private boolean isTetheredClientActive = false;
  private boolean isFactoryAidl = false;
  /**
   * Current and previous non-link-local IPv4 upstream addresses; cacheUpstreamLinkProperties diffs
   * them to find removed addresses.
   */
  private ArrayList<String> mCurrentLinkProperties = new ArrayList<String>();
  private ArrayList<String> mOldLinkProperties = new ArrayList<String>();

  final NetworkRequest dunUpstreamRequest;
  ApnTypeToInt apnToInt = new ApnTypeToInt();

  private static final String DPM_APN_TYPE_DEFAULT = "default";
  private static final int DPM_APN_TYPE_DEFAULT_INT = 0x00;


  /**
   * Last active default-data subscription id seen by the listener; -1 until then, and passed to
   * updateDunConfiguration.
   */
  private int currDDSId = -1;

  /**
   * Acts only when the DDS id differs from the cached one and is active, so repeated notifications
   * for the same DDS send nothing. It sends the slot first, then caches the id and re-evaluates
   * DUN.
   */
  private final SubscriptionManager.OnSubscriptionsChangedListener mOnSubscriptionsChangedListener =
          new SubscriptionManager.OnSubscriptionsChangedListener() {
    @Override
    public void onSubscriptionsChanged() {
      int ddsId = SubscriptionManager.getDefaultDataSubscriptionId();
      int slotId = SubscriptionManager.getSlotIndex(ddsId);
      logd(SUB_TYPE,
      "On sub change currDDSId:" + currDDSId + " new DDS " + ddsId + " slotId " + slotId);
      if ((ddsId != currDDSId) &&
          SubscriptionManager.from(mContext).isActiveSubId(ddsId)) {
        sendDdsChangeId(slotId);
        currDDSId = ddsId;
        updateDunConfiguration(currDDSId);
      }
    }
  };

  static final int DPM_DEFAULT_LOGLEVEL = 0;
  /**
   * Either of these values in persist.vendor.dpm.vndr.loglevel turns on DpmMsg.ADDTL_MSG; any
   * other value leaves it as it was.
   */
  static final int DPM_DEBUG_LOGLEVEL = 3974;
  static final int DPM_VERBOSE_LOGLEVEL = 7825;
  static final int DPM_MAX_COMMAND_BYTES = (8 * 1024);

  public static final String systemPath = "/vendor/etc/dpm_vndr/";
  public static final String dataPath = "/data/vendor/dpm_vndr/";

  public enum FeatureType  {
    FD,
    CONNTRACK,
    TCM
  };

  /**
   * Tracks the system default network; only mobile networks update _dpmWwanInfo, but any network
   * can feed the upstream address cache when DUN is not required.
   */
  private ConnectivityManager.NetworkCallback mDefaultNetworkCallback =
          new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(Network network) {
      logd(SUB_TYPE, "mDefaultNetworkCallback: network available: " + network);

      NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);

      if (networkInfo == null) {
        logw(SUB_TYPE, "mDefaultNetworkCallback: networkinfo is null");
        return;
      }

      // Mobile default is marked connected with the default APN code 0 before the addresses are
      // compared, so the record sent below carries the new state.
      if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        logd(SUB_TYPE, "mDefaultNetworkCallback: mobile network available : " + network);
        _dpmWwanInfo.subType = mTelephonyManager.getDataNetworkType();
        _dpmWwanInfo.networkState = NETWORK_STATE_CONNECTED;
        _dpmWwanInfo.apn = DPM_APN_TYPE_DEFAULT_INT;
        LinkProperties lp = mConnectivityManager.getLinkProperties(network);
        if (lp == null) {
          logw(SUB_TYPE, "mDefaultNetworkCallback: Lp is null");
          return;
        }
        // Sends only when an interface name or address changed, so repeated callbacks with the
        // same addresses produce no duplicate WWAN status.
        boolean isLpChanged = updateLinkPropertiesIfChanged(lp);

        if (isLpChanged) {
          DpmWwanInfo dpmWwanInfo = getWwanInfo();
          if (dpmWwanInfo != null) {
            sendWwanStatus(dpmWwanInfo);
          }
        }
      }

      // Without DUN, the default network is the tethering upstream, so its IPv4 addresses are
      // cached here.
      if (!isDunRequired) {
        LinkProperties lp = mConnectivityManager.getLinkProperties(network);
        cacheUpstreamLinkProperties(lp);
      }
    }

    @Override
    public void onLost(Network network) {
      logd(SUB_TYPE, "mDefaultNetworkCallback: network lost: " + network);

      // A null argument empties the cache, which reports every previously cached address as
      // removed.
      if (!isDunRequired) cacheUpstreamLinkProperties(null);

      // The lost default network was mobile while its connected state is cached; the active
      // network is already none or its replacement.
      if (_dpmWwanInfo.networkState == NETWORK_STATE_CONNECTED) {
        logd(SUB_TYPE, "mDefaultNetworkCallback: mobile network lost: " + network);

        // The record is sent with DISCONNECTED and its last addresses before reset clears them;
        // reversing the order would send empty addresses.
        _dpmWwanInfo.subType = mTelephonyManager.getDataNetworkType();
        _dpmWwanInfo.networkState = NETWORK_STATE_DISCONNECTED;

        DpmWwanInfo dpmWwanInfo = getWwanInfo();
        if (dpmWwanInfo != null) {
          sendWwanStatus(dpmWwanInfo);
        }

        // Clearing the addresses makes the next onAvailable see a change and send a fresh
        // connected status.
        reset();
      }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
      if (lp == null || network == null){
        logd(SUB_TYPE, "Invalid Parameters for onLinkPropertiesChanged" );
        return;
      }

      NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);

      if (networkInfo == null) {
        logw(SUB_TYPE, "mDefaultNetworkCallback: networkinfo is null " + network);
        return;
      }

      if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        logd(SUB_TYPE,"mDefaultNetworkCallback: onLinkPropertiesChanged: " + network + lp);

        // Only changed addresses trigger a send; after a send while the cached state is
        // DISCONNECTED, the addresses are cleared again.
        if (updateLinkPropertiesIfChanged(lp)) {
          DpmWwanInfo dpmWwanInfo = getWwanInfo();
          if (dpmWwanInfo != null) {
            sendWwanStatus(dpmWwanInfo);

            if (_dpmWwanInfo.networkState == NETWORK_STATE_DISCONNECTED) {
              reset();
            }
          }
        }
      }

      if (!isDunRequired) cacheUpstreamLinkProperties(lp);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {

      if (networkCapabilities == null || network == null){
        logw(SUB_TYPE, "Invalid Parameters for onCapabilitiesChanged" );
        return;
      }

      NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);

      if (networkInfo == null) {
        logw(SUB_TYPE, "mDefaultNetworkCallback: networkinfo is null " + network);
        return;
      }

      if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

        logd(SUB_TYPE,"mDefaultNetworkCallback: onCapabilitiesChanged: " +
                network + " " + networkCapabilities);

        // Reads the radio type for the current default-data subscription rather than through the
        // shared TelephonyManager instance.
        final int curDdsId =  SubscriptionManager.getDefaultDataSubscriptionId();
        logd(SUB_TYPE, "mDefaultNetworkCallback: subId is " + curDdsId);

        TelephonyManager tm =
                mTelephonyManager.createForSubscriptionId(curDdsId);

        if (tm == null) {
          return;
        }

        int networkType = tm.getDataNetworkType();
        logd(SUB_TYPE, "mDefaultNetworkCallback: cached networkType " +
                _dpmWwanInfo.subType + " new networkType " + networkType );

        // UNKNOWN readings are ignored so they do not overwrite the cached type. The subtype is
        // updated before sending, and because dpmWwanInfo is the same object, the sent record
        // carries the new type.
        if (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
          if (networkType != _dpmWwanInfo.subType) {
            DpmWwanInfo dpmWwanInfo = getWwanInfo();
            if (dpmWwanInfo != null) {
              _dpmWwanInfo.subType = networkType;
              logd(SUB_TYPE, "Sending updated n/w type "+ networkType);
              sendWwanStatus(dpmWwanInfo);
            }
          }
        }
      }
    }
  };

  /**
   * Registered only while isDunRequired is true; it feeds DUN upstream addresses into the same
   * cache the default callback uses.
   */
  private ConnectivityManager.NetworkCallback mDunNetworkCallback =
          new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(Network network) {
      logd(SUB_TYPE, "network available: " + network);
      LinkProperties lp = mConnectivityManager.getLinkProperties(network);
      cacheUpstreamLinkProperties(lp);
    }
    @Override
    public void onLost(Network network) {
      logd(SUB_TYPE, "network lost: " + network);
      cacheUpstreamLinkProperties(null);
    }
    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
      if(lp == null || network == null) {
        logd(SUB_TYPE,"Invalid Parameters for onLinkPropertiesChanged" );
        return;
      }
      logd(SUB_TYPE,"onLinkPropertiesChanged: " + network + lp);
      cacheUpstreamLinkProperties(lp);
    }
  };

  BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        loge(SUB_TYPE, "received null intent");
        return;
      }

      String action = intent.getAction();

      if (action == null) {
        loge(SUB_TYPE, "received null intent action");
        return;
      }

      logd(SUB_TYPE,"DPM received action " + action);

      if (action.equals(Intent.ACTION_SCREEN_ON)) {
        sendScreenState(DPM_EVENT_STATE_ON);
        // Cached after sending so postDpmdUpInit can replay the latest state after a reconnect.
        SCREEN_STATE_INFO = DPM_EVENT_STATE_ON;
      } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
        sendScreenState(DPM_EVENT_STATE_OFF);
        SCREEN_STATE_INFO = DPM_EVENT_STATE_OFF;
      } else if (action.equals(ConnectivityManager.ACTION_TETHER_STATE_CHANGED)) {
        ArrayList<String> available =
                intent.getStringArrayListExtra(ConnectivityManager.EXTRA_AVAILABLE_TETHER);
        ArrayList<String> active =
                intent.getStringArrayListExtra(ConnectivityManager.EXTRA_ACTIVE_TETHER);
        ArrayList<String> errored =
                intent.getStringArrayListExtra(ConnectivityManager.EXTRA_ERRORED_TETHER);

        logd(SUB_TYPE, "available = " + available.size() + " active = " + active.size() +
                        " errored = " + errored.size());

        TetheringManager tm =
                (TetheringManager) mContext.getSystemService(Context.TETHERING_SERVICE);
        final String[] wifiRegexs = tm.getTetherableWifiRegexs();
        final String[] usbRegexs = tm.getTetherableUsbRegexs();
        final String[] bluetoothRegexs = tm.getTetherableBluetoothRegexs();

        // Each active interface name is matched against each regex of each tether type. A match
        // only sets the flag true; flags are cleared only when the active list is empty. For
        // example, an active list matching a Wi-Fi regex sets wifiTethered.
        for (String s:active) {

          for (String wregex: wifiRegexs) {

            if (s.matches(wregex)) {
              logd(SUB_TYPE,"wifi tethered");
              wifiTethered = true;
            }
          }
        }

        for (String s:active) {
          for (String uregex: usbRegexs) {
            if (s.matches(uregex)) {
              logd(SUB_TYPE,"usb tethered");
              usbTethered = true;
            }
          }
        }

        for (String s:active) {
          for (String bregex: bluetoothRegexs) {
            if (s.matches(bregex)) {
              logd(SUB_TYPE,"bluetooth tethered");
              bluetoothTethered = true;
            }
          }
        }

        // An empty active list means no tethering at all, so all three flags are cleared before
        // the combined state is computed.
        if (active.size() == 0) {
          wifiTethered = false;
          usbTethered = false;
          bluetoothTethered = false;
          logd(SUB_TYPE,"Tethering disabled");
        }

        // Any tethered type counts as tethering on; the combined boolean is both sent and cached
        // for replay.
        if (wifiTethered || usbTethered || bluetoothTethered) {
          sendTetheringState(DPM_EVENT_STATE_ON);
          TETHER_STATE_INFO = DPM_EVENT_STATE_ON;
        } else {
          sendTetheringState(DPM_EVENT_STATE_OFF);
          TETHER_STATE_INFO = DPM_EVENT_STATE_OFF;
        }

      } else if (action.equals("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED")) {
        // Unlike the subscription listener, this path sends the slot even when it has not changed,
        // and caches it in SLOT_ID_INFO for replay.
        logi(SUB_TYPE,"Default Data Subscription changed");
        int ddsId = SubscriptionManager.getDefaultDataSubscriptionId();
        int slotId = SubscriptionManager.getSlotIndex(ddsId);
        logd(SUB_TYPE, "On sub change new DDS " + ddsId + " slotId " + slotId);
        sendDdsChangeId(slotId);
        SLOT_ID_INFO = slotId;
      } else {
        logw(SUB_TYPE,"DPM received unexpected action: "+ action);
      }
    }
  };

  DpmWwanInfo getWwanInfo() {
    return _dpmWwanInfo;
  }

  /**
   * Runs after every connect. It resends the WWAN record and the cached screen, tethering and slot
   * values so the vendor side starts with current state.
   */
  private void postDpmdUpInit() {
    logd(SUB_TYPE,"starting initialization of components that require dpmd to have started");
    DpmWwanInfo dpmWwanInfo = getWwanInfo();
    if (dpmWwanInfo != null) {
        sendWwanStatus(dpmWwanInfo);
    }
    sendScreenState(SCREEN_STATE_INFO);
    sendTetheringState(TETHER_STATE_INFO);
    sendDdsChangeId(SLOT_ID_INFO);
  }

  /**
   * Registers or unregisters the DUN callback only when the requirement flips. Two consecutive
   * true results therefore never register mDunNetworkCallback twice, and two false results never
   * unregister it twice.
   */
  private void updateDunConfiguration(int ddsId) {
    boolean currentDunRequired = isDunRequired;
    isDunRequired = mTelephonyManager.isTetheringApnRequired(ddsId);

    if (currentDunRequired != isDunRequired) {
      logd(SUB_TYPE, "isDunRequired: " + isDunRequired);
      if (isDunRequired) {
        mConnectivityManager.registerNetworkCallback(dunUpstreamRequest, mDunNetworkCallback);
      }
      else {
        if(mDunNetworkCallback != null) {
          mConnectivityManager.unregisterNetworkCallback(mDunNetworkCallback);
        }
      }
    }
  }

  private void updateConnectedClients(List<WifiClient> wifiClients) {
    if (wifiClients.size() < 0) {
      return;
    }
    // The first non-empty client list triggers a single DUN re-evaluation; later client changes do
    // not repeat it.
    if (wifiClients.size() > 0 && isDunConfigUpdated == false) {
      isDunConfigUpdated = true;
      updateDunConfiguration(currDDSId);
    }
    ArrayList<String> wifiClientMacs = new ArrayList<String>();
    // An empty client list sends an empty MAC list and clears isTetheredClientActive, which stops
    // removed-address reports.
    if (wifiClients.size() != 0) {
      wifiClientMacs = getClientMacs(wifiClients);
      isTetheredClientActive = true;
    }else {
      isTetheredClientActive = false;
    }
    try {
      mVndIface.sendSapClientsInfo(wifiClientMacs);
    } catch (NullPointerException  e) {
      loge(SUB_TYPE, "sendSapClientsInfo mVndIface service is not initialized");
    }
  }

  /**
   * Converts each client's MAC address to its string form, keeping the order and any duplicates of
   * the input list.
   */
  private ArrayList<String> getClientMacs(List<WifiClient> clients) {
    ArrayList<String> macs = new ArrayList<String>();
    for (WifiClient c: clients) {
      macs.add(c.getMacAddress().toString());
    }
    return macs;
  }
  /**
   * The constructor registers the listeners before the vendor interface exists; events that arrive
   * first are sent to a null interface and only logged until connect runs.
   */
  public DpmVndrService(Context context) {
    int val;
    mContext = context;
    int featureval = SystemProperties.getInt("persist.vendor.dpm.vndr.feature",
      DPM_VENDOR_ENABLE_PROPERTY_MASK);
    val = SystemProperties.getInt("persist.vendor.dpm.vndr.loglevel", DPM_DEFAULT_LOGLEVEL);
    // Either debug level enables extra DpmMsg output; any other value leaves it as it was.
    if (val == DPM_DEBUG_LOGLEVEL || val == DPM_VERBOSE_LOGLEVEL) {
      DpmMsg.ADDTL_MSG = true;
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(ConnectivityManager.ACTION_TETHER_STATE_CHANGED);
    filter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");

    loge(SUB_TYPE, "DPM SERVICE REGISTER SERVICE FOR NETWORK CHANGE.");
    context.registerReceiver(mIntentReceiver, filter);
    mSubscriptionManager = SubscriptionManager.from(mContext);
    mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    mConnectivityManager = (ConnectivityManager)mContext.getSystemService(
            Context.CONNECTIVITY_SERVICE);

    // Must be created before the subscription listener and default network callback are
    // registered, since both dereference it.
    _dpmWwanInfo = new DpmWwanInfo();
    mSubscriptionManager.addOnSubscriptionsChangedListener(
        mOnSubscriptionsChangedListener);
    mConnectivityManager.registerDefaultNetworkCallback(mDefaultNetworkCallback);
    mHandlerThread = new HandlerThread("dpmservicethread");
    mHandlerThread.start();

    // Matches cellular networks with the DUN capability and drops the NOT_RESTRICTED requirement,
    // so restricted DUN networks also match.
    dunUpstreamRequest = new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_DUN)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .build();

    Looper looper = mHandlerThread.getLooper();
    // A null looper ends construction early: no handler, no connection and no soft AP callback are
    // set up.
    if (looper == null) {
      loge(SUB_TYPE,"Looper obj is NULL.");
      return;
    } else {
      mServerNotiHdlrCb = new ServerNotiHandlerCallback();
      mServerNotiHandler = new Handler(looper, mServerNotiHdlrCb);
    }

    // Only posts the connect message; the connection itself happens later on the handler thread.
    boolean retVal = connectToDpmService();
    if (retVal == false) {
      logi(SUB_TYPE,"DpmVndrService Interface: connectToDpmService failed");
      return;
    }

    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    if (wifiManager != null) {
      // Handler bound to the looper of the constructing thread, so soft AP client callbacks run
      // there, not on dpmservicethread.
      mHandler = new Handler();
      wifiManager.registerSoftApCallback(new HandlerExecutor(mHandler),
              new DpmSoftApCallback());
    }
  }

  /**
   * Runs on dpmservicethread and always returns true, so no message falls through to other
   * handling.
   */
  private class ServerNotiHandlerCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case HAL_SERVER_CONNECT: {
          logi(SUB_TYPE,"handling DPM_SERVICE HAL CONNECT");
          connect();
          break;
        }

        case HAL_SERVER_DISCONNECT: {
          logi(SUB_TYPE,"handling DPM_SERVICE HAL DISCONNECT");
          disconnect();
          break;
        }

        default: {
          logi(SUB_TYPE,"Invalid message obtained");
          break;
        }
      }
      return true;
    }
  }

  private class DpmSoftApCallback implements WifiManager.SoftApCallback {
    @Override
    public void onConnectedClientsChanged(List<WifiClient> clients) {
      logd(SUB_TYPE, "DpmVndrService: Received clientsconnected changed event");
      updateConnectedClients(clients);
    }
  }

  /**
   * Returning true means the message was posted, not that the vendor service is reachable.
   */
  private boolean connectToDpmService() {
    logi(SUB_TYPE,"connectToDpmService");
    try {
      Message notificationMsg = mServerNotiHandler.obtainMessage();
      notificationMsg.what = HAL_SERVER_CONNECT;
      mServerNotiHandler.sendMessage(notificationMsg);
      return true;
    } catch (NullPointerException npe) {
      logi(SUB_TYPE,"DPM_SERVICE_HAL_CONNECT: Null Pointer Exception: " + npe);
      return false;
    } catch (Exception ex) {
      logi(SUB_TYPE,"DPM_SERVICE_HAL_CONNECT: Caught Unexpected Exception: " + ex);
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Checks whether the AIDL service is declared and falls back to HIDL if not, or if the check
   * throws. The interface is created once and reused by later reconnects, and every connect is
   * followed by a state replay.
   */
  private boolean connect() {
    if (mVndIface == null) {
      try {
        isFactoryAidl = ServiceManager.isDeclared(IDpmService.DESCRIPTOR + "/default");
      } catch (Exception e) {
        loge(SUB_TYPE, " Exception- Unable to get AIDL Factory object : " + e);
      }
      if (isFactoryAidl) {
        loge(SUB_TYPE, "connecting to DpmAidlVndrInterface ");
        mVndIface = new DpmAidlVndrInterface(mContext, mServerNotiHandler);
      } else {
         loge(SUB_TYPE,"connecting to DpmHidlVndrInterface ");
         mVndIface = new DpmHidlVndrInterface(mContext, mServerNotiHandler);
      }
    }
    mVndIface.connect();
    postDpmdUpInit();
    return true;
  }

  /**
   * A disconnect is followed at once by connect on the same thread, which reuses the existing
   * interface and replays the cached state.
   */
  private boolean disconnect() {
    try {
        mVndIface.disconnect();
    } catch (NullPointerException  e) {
        loge(SUB_TYPE, "disconnect mVndIface service is not initialized");
    }
    logi(SUB_TYPE,"Disconnected from service");
    connect();
    return true;
  }

  /**
   * Codes 1 and 4 match NETWORK_STATE_CONNECTED and NETWORK_STATE_DISCONNECTED; any unrecognised
   * string maps to 5.
   */
  private int NetworkStateStringToInt(String state) {
    int networkState = -1;

    switch (state) {
      case "CONNECTING":
        networkState = 0;
      break;
      case "CONNECTED":
        networkState = 1;
      break;
      case "SUSPENDED":
        networkState = 2;
      break;
      case "DISCONNECTING":
        networkState = 3;
      break;
      case "DISCONNECTED":
        networkState = 4;
      break;
      default:
        networkState = 5;
      break;
    }
    return networkState;
  }

  /**
   * Same mapping for the enum; because it switches on state, a null argument throws
   * NullPointerException.
   */
  private int NetworkStateToInt(NetworkInfo.State state) {
    int networkState = -1;

    switch (state) {
      case CONNECTING:
        networkState = 0;
        break;
      case CONNECTED:
        networkState = 1;
        break;
      case SUSPENDED:
        networkState = 2;
        break;
      case DISCONNECTING:
        networkState = 3;
        break;
      case DISCONNECTED:
        networkState = 4;
        break;
      case UNKNOWN:
        networkState = 5;
        break;
    }
    return networkState;
  }

  private void sendWwanStatus(DpmWwanInfo dpmWwanInfo) {
    try {
        mVndIface.sendWwanInfo(dpmWwanInfo);
    } catch (NullPointerException  e) {
        loge(SUB_TYPE, "sendWwanStatus mVndIface service is not initialized");
    }
  }

  private void sendScreenState (boolean screenState) {
    try {
        mVndIface.sendScreenStateInfo(screenState);
    } catch (NullPointerException  e) {
        loge(SUB_TYPE, "sendScreenState mVndIface service is not initialized");
    }
  }

  private void sendTetheringState (boolean tetheringState) {
    try {
        mVndIface.sendTetheringStateInfo(tetheringState);
    } catch (NullPointerException  e) {
        loge(SUB_TYPE, "sendTetheringState mVndIface service is not initialized");
    }
  }

  private void sendSuplState (boolean suplState) {
    try {
        mVndIface.sendSuplStateInfo(suplState);
    } catch (NullPointerException  e) {
        loge(SUB_TYPE, "sendSuplState mVndIface service is not initialized");
    }
  }

  private void sendDdsChangeId (int slotId) {
    try {
        mVndIface.sendDdsChangeInfo(slotId);
    } catch (NullPointerException  e) {
        loge(SUB_TYPE, "sendDdsChangeId mVndIface service is not initialized");
    }
  }

  /**
   * Rereads the property on every call, so a runtime change takes effect immediately. For example,
   * 0x8 enables TCM but not FD; CONNTRACK always falls to the default and is reported as disabled.
   */
  public boolean checkFeatureEnabled(FeatureType feature) {
    boolean retVal = false;

    int value = SystemProperties.getInt("persist.vendor.dpm.vndr.feature",
      DPM_VENDOR_ENABLE_PROPERTY_MASK);
    switch (feature) {
      case TCM:
        retVal = ((value & DPM_CONFIG_FEATURE_MASK_TCM) == DPM_CONFIG_FEATURE_MASK_TCM);
        break;
      case FD:
        retVal = ((value & DPM_CONFIG_FEATURE_MASK_FD) == DPM_CONFIG_FEATURE_MASK_FD);
        break;
      default:
        retVal = false;
        break;
    }
    if (!retVal) {
      DpmMsg.loge(SUB_TYPE, "Feature " + feature +" is not enabled");
      return false;
    }

    return true;
  }

  /**
   * Returns false only when the vendor interface is not yet connected.
   */
  public boolean updateFdConfigParamsInt(int delayTime, int screenOnTime,
    int screenOffTime, int tetheringTime) {
    try {
        mVndIface.sendFdConfigParamsInfo(delayTime, screenOnTime, screenOffTime,
                                          tetheringTime);
        return true;
    } catch (NullPointerException  e) {
        loge(SUB_TYPE, "sendFdConfigParamsInfo mVndIface service is not initialized");
        return false;
    }
  }

  /**
   * Forwards slotId before curSlotId, the reverse of this method's parameter order.
   */
  public boolean updateFdConfigParamsInt(int curSlotId, int slotId, int delayTime,
    int screenOnTime, int screenOffTime, int tetheringTime) {

    try {
        mVndIface.sendFdConfigParamsPerSub(slotId, curSlotId, delayTime, screenOnTime,
                                          screenOffTime, tetheringTime);
        return true;
    } catch (NullPointerException  e) {
    loge(SUB_TYPE, "sendFdConfigParamsPerSub mVndIface service is not initialized");
    return false;
    }
  }

  /**
   * Returns true whenever SystemProperties.set returns normally; failures surface as exceptions
   * rather than as false.
   */
  public boolean setDpmPropValue(String property, String  value) {
    SystemProperties.set(property, value);
    DpmMsg.logd(SUB_TYPE, "setDpmPropValue() return success");

    return true;
  }

  /**
   * Stores the value as the TCM run-time property, where 1 means off and 2 means on.
   */
  public int setTCMFeature(int value){
    DpmMsg.logd(SUB_TYPE, "setTCMFeature() tcmSetType " + value);
    synchronized (this) {
        if (!checkFeatureEnabled(FeatureType.TCM)) {
          return DPM_RET_FEATURE_UNSUPPORTED;
        }
        boolean ret = setDpmPropValue("persist.vendor.dpm.vndr.tcm", Integer.toString(value));
        if(false == ret) {
          return DPM_RET_ERROR;
        }else {
          return DPM_RET_SUCCESS;
        }
    }
  }

  /**
   * Returns either the stored run-time value or the negative feature-unsupported code, so callers
   * must tell -4 apart from 1 and 2.
   */
  public int getTCMFeatureEnabled(){
    DpmMsg.logd(SUB_TYPE, "getTCMFeatureEnabled()");
    synchronized (this) {
        if (!checkFeatureEnabled(FeatureType.TCM)) {
          return DPM_RET_FEATURE_UNSUPPORTED;
        }
        /**Default TCM feature set as ON**/
        int tcmruntime = SystemProperties.getInt("persist.vendor.dpm.vndr.tcm",
                     DPM_TCM_RUN_TIME_ON);
        DpmMsg.logd(SUB_TYPE, "getTCMFeatureEnabled() returning " + tcmruntime);
        return tcmruntime;
    }
  }

  /**
   * Maps the boolean result to the service codes: 1000 on success, -1 when the interface is
   * missing, -4 when FD is disabled.
   */
  public int updateFdConfigParams(int delayTime, int screenOnTime,
    int screenOffTime, int tetheringTime) {
      synchronized (this) {
          if (!checkFeatureEnabled(FeatureType.FD)) {
            return DPM_RET_FEATURE_UNSUPPORTED;
          }
          boolean retVal = updateFdConfigParamsInt(delayTime, screenOnTime, screenOffTime,
                  tetheringTime);
          if (retVal == false) {
            return DPM_RET_ERROR;
          } else {
            return DPM_RET_SUCCESS;
          }
      }
  }

  public int updateFdConfigParamsXSlot(int slotId, int delayTime, int screenOnTime,
    int screenOffTime, int tetheringTime) {
      synchronized (this) {
          if (!checkFeatureEnabled(FeatureType.FD)) {
            return DPM_RET_FEATURE_UNSUPPORTED;
          }
          // The current default-data slot is resolved at call time and passed along with the
          // target slot.
          final int curDdsId =  SubscriptionManager.getDefaultDataSubscriptionId();
          final int curSlotId = SubscriptionManager.getSlotIndex(curDdsId);
          boolean retVal = updateFdConfigParamsInt(curSlotId, slotId, delayTime,
                               screenOnTime, screenOffTime, tetheringTime);
          if (retVal == false) {
            return DPM_RET_ERROR;
          } else {
            return DPM_RET_SUCCESS;
          }
      }
  }

  /**
   * Sends a sticky preference-change broadcast only if the caller or this process holds
   * BROADCAST_STICKY; otherwise the SecurityException is logged and nothing is sent.
   */
  public synchronized void sendPrefChangedBroadcast(int featureId,
                                       int featureParameter, int value) {

      Intent intent = new Intent(DPM_PREFERENCE_CHANGED_ACTION);
      intent.putExtra(EXTRA_FEATURE_ID, featureId);
      intent.putExtra(EXTRA_FEATURE_PARAMETER, featureParameter);
      intent.putExtra(EXTRA_PARAMETER_VALUE, value);
      try {
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BROADCAST_STICKY,
                                            "DPM sendPrefChangedBroadcast()");
        mContext.sendStickyBroadcast(intent);
      } catch (SecurityException se) {
        loge(SUB_TYPE, "sendPrefChangedBroadcast() SecurityException: " +se);
      }
  }

  /**
   * Compares each global IPv4 and IPv6 address with the cached interface name and address,
   * overwriting the cache on any difference. With several addresses of one family, the last one
   * processed stays cached. A family with no address is cleared, but clearing alone does not count
   * as a change, so removing IPv6 while IPv4 is unchanged returns false. The method is
   * synchronized because several callbacks call it.
   */
  private synchronized boolean updateLinkPropertiesIfChanged(LinkProperties lp) {
    if (lp == null) {
      dloge(SUB_TYPE, "update link properties given null lp");
      return false;
    }
    boolean ipV4Present = false;
    boolean ipV6Present = false;
    boolean lp_changed = false;

    for (LinkAddress linkAddress: lp.getLinkAddresses()) {
      InetAddress addr = linkAddress.getAddress();

      if (addr instanceof Inet4Address) {
        if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()){
          if (_dpmWwanInfo.ifNameV4.equals(lp.getInterfaceName()) &&
            _dpmWwanInfo.ipAddrV4.equals(addr.getHostAddress())) {
            logd(SUB_TYPE, "dpm: ipv4 link properties are not changed");
          } else {
            _dpmWwanInfo.ifNameV4 = lp.getInterfaceName();
            _dpmWwanInfo.ipAddrV4 = addr.getHostAddress();
            logd(SUB_TYPE, "dpm: ipv4 link properties are changed");
            lp_changed = true;
          }
          ipV4Present = true;
        }
      } else if (addr instanceof Inet6Address) {
        if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()){
          if (_dpmWwanInfo.ifNameV6.equals(lp.getInterfaceName()) &&
                  _dpmWwanInfo.ipAddrV6.equals(addr.getHostAddress())) {
            logd(SUB_TYPE, "dpm: ipv6 link properties are not changed");
          } else {
            _dpmWwanInfo.ifNameV6 = lp.getInterfaceName();
            _dpmWwanInfo.ipAddrV6 = addr.getHostAddress();
            logd(SUB_TYPE, "dpm: ipv6 link properties are changed");
            lp_changed = true;
          }
          ipV6Present = true;
        }
      }
    }

    if (!ipV4Present) {
      _dpmWwanInfo.ifNameV4 = "";
      _dpmWwanInfo.ipAddrV4 = "";
    }

    if (!ipV6Present) {
      _dpmWwanInfo.ifNameV6 = "";
      _dpmWwanInfo.ipAddrV6 = "";
    }

    return lp_changed;
  }

  private synchronized void cacheUpstreamLinkProperties(LinkProperties lp) {
    mOldLinkProperties = (ArrayList<String>) mCurrentLinkProperties.clone();

    mCurrentLinkProperties.clear();

    if (lp != null) {
      logd(SUB_TYPE, "cacheUpstreamLinkProperties : " +lp.toString());
      for (LinkAddress linkAddress: lp.getLinkAddresses()) {

        if (linkAddress.isIpv4()) {
          InetAddress addr = linkAddress.getAddress();

          if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()){
            String hostAddr = addr.getHostAddress();

            if (!hostAddr.equals("")) {
              mCurrentLinkProperties.add(hostAddr);
            }
          }
        }
      }
    }

    mOldLinkProperties.removeAll(mCurrentLinkProperties);

    if (mOldLinkProperties.size() > 0 && isTetheredClientActive) {
      try {
        mVndIface.sendRemovedIpAddressesInfo(mOldLinkProperties);
      } catch (NullPointerException  e) {
        loge(SUB_TYPE, "sendRemovedIpAddressesInfo mVndIface service is not initialized");
      }
    }
  }

  /**
   * Clears only the addresses and interface names; networkState and subType keep their values.
   */
  private void reset() {
    _dpmWwanInfo.ifNameV4 = "";
    _dpmWwanInfo.ipAddrV4 = "";
    _dpmWwanInfo.ifNameV6 = "";
    _dpmWwanInfo.ipAddrV6 = "";
  }

  /**
   * Maps APN type names to small integer codes; getApnIntValue returns DPM_APN_TYPE_INVALID (9)
   * for any name not yet placed in apnCodes by constructApnMap.
   */
  private class ApnTypeToInt {
    final static int DPM_APN_TYPE_MIN = 0x00;
    final static int DPM_APN_TYPE_DEFAULT = 0x00;
    final static int DPM_APN_TYPE_MMS = 0x01;
    final static int DPM_APN_TYPE_SUPL = 0x02;
    final static int DPM_APN_TYPE_DUN = 0x03;
    final static int DPM_APN_TYPE_HIPRI = 0x04;
    final static int DPM_APN_TYPE_FOTA = 0x05;
    final static int DPM_APN_TYPE_IMS = 0x06;
    final static int DPM_APN_TYPE_CBS = 0x07;
    final static int DPM_APN_TYPE_IA = 0x08;
    final static int DPM_APN_TYPE_INVALID = 0x09;
    final static int DPM_APN_TYPE_MAX = 0x09;

    private final Map<String, Integer> apnCodes = new HashMap<String, Integer>();

    private void constructApnMap() {
      apnCodes.put("default", DPM_APN_TYPE_DEFAULT);
      apnCodes.put("mms", DPM_APN_TYPE_MMS);
      apnCodes.put("sulp", DPM_APN_TYPE_SUPL);
      apnCodes.put("dun", DPM_APN_TYPE_DUN);
      apnCodes.put("hipri", DPM_APN_TYPE_HIPRI);
      apnCodes.put("fota", DPM_APN_TYPE_FOTA);
      apnCodes.put("ims", DPM_APN_TYPE_IMS);
      apnCodes.put("cbs", DPM_APN_TYPE_CBS);
      apnCodes.put("ia", DPM_APN_TYPE_IA);
    }

    private int getApnIntValue(String apn) {
      Integer value = apnCodes.get(apn);
      if (value == null) return DPM_APN_TYPE_INVALID;
      return value;
    }
  }

  /**
   * Thin wrappers over DpmMsg; the d-prefixed variants below forward to the same DpmMsg methods as
   * their plain counterparts.
   */
  private static void logd(String subtype, String message) {
    DpmMsg.logd(subtype, message);
  }

  private static void logv(String subtype, String message) {
    DpmMsg.logv(subtype, message);
  }

  private static void logi(String subtype, String message) {
    DpmMsg.logi(subtype, message);
  }

  private static void logw(String subtype, String message) {
    DpmMsg.logw(subtype, message);
  }

  private static void loge(String subtype, String message) {
    DpmMsg.loge(subtype, message);
  }

  private static void dlogd(String subtype, String message) {
    DpmMsg.logd(subtype, message);
  }

  private static void dlogv(String subtype, String message) {
    DpmMsg.logv(subtype, message);
  }

  private static void dlogi(String subtype, String message) {
    DpmMsg.logi(subtype, message);
  }

  private static void dlogw(String subtype, String message) {
    DpmMsg.logw(subtype, message);
  }

  private static void dloge(String subtype, String message) {
    DpmMsg.loge(subtype, message);
  }

  private static void rlog(String subtype, String message) {
    DpmMsg.rlog(subtype, message);
  }
}
