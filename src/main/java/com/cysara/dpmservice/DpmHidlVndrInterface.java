/*
 * Forwards device state to the vendor DPM service over its HIDL interface, implementing
 * DpmVndrInterface with the same methods and failure handling as the AIDL variant. connect obtains
 * the V1_1 IDpmService proxy and registers a death recipient whose callback posts
 * HAL_SERVER_DISCONNECT to the handler passed at construction. The send methods fill V1_0 HIDL
 * structs from their arguments and issue one call each, logging when the proxy is null or the call
 * throws RemoteException. Every public method is synchronized on the instance, while the death
 * callback runs on its own and uses only the handler and logging.
 */
package com.cysara.dpmservice;

import android.content.Context;
import android.os.Handler;
import android.os.IHwBinder;
import android.os.Message;
import android.os.RemoteException;

import com.cysara.dpm.DpmMsg;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.qti.hardware.dpmservice.V1_0.DdsSlotIdInfo;
import vendor.qti.hardware.dpmservice.V1_0.FdConfigParamsInfo;
import vendor.qti.hardware.dpmservice.V1_0.FdConfigParamsPerSub;
import vendor.qti.hardware.dpmservice.V1_0.ScreenStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.SuplStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.TetheringStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.WwanInfo;
import vendor.qti.hardware.dpmservice.V1_1.IDpmService;

/**
 * {@hide}
 */
public final class DpmHidlVndrInterface implements DpmVndrInterface  {

    private Context mContext;
    /**
     * Log tag passed to every log call in this class.
     */
    private static final String SUB_TYPE = "SERVICE";
    private static final boolean DBG = true;
    /**
     * Null until connect succeeds, and again after a failed connect or disconnect. The send
     * methods dereference it directly and handle the null case through their NullPointerException
     * catch.
     */
    private IDpmService mDpmServiceHidl =  null;
    /**
     * Handed to linkToDeath and passed back to serviceDied, which ignores it; the long holds
     * Integer.MAX_VALUE, 2147483647.
     */
    private final long mDeathBinderCookie = Integer.MAX_VALUE;
    /**
     * Handler that receives the disconnect notification; a null value is tolerated by the death
     * callback.
     */
    private Handler mServerNotiHandler = null;
    /**
     * When the HAL process dies, the callback asks mServerNotiHandler for a message tagged
     * HAL_SERVER_DISCONNECT and sends it. With a null handler, obtainMessage throws
     * NullPointerException, which is logged, and no message goes out.
     */
    private IHwBinder.DeathRecipient mDeathRecipient =
        new IHwBinder.DeathRecipient() {
        @Override
        public void serviceDied(long cookie) {
            logd(SUB_TYPE, "DpmService HAL is down");
            try {
                Message notificationMsg = mServerNotiHandler.obtainMessage();
                notificationMsg.what = DpmVndrService.HAL_SERVER_DISCONNECT;
                mServerNotiHandler.sendMessage(notificationMsg);
            } catch (NullPointerException npe) {
                // Catch the NullPointerException to handle the hidl server
                // notification failure.
                loge(SUB_TYPE, "DpmService HAL  is DOWN: Null Pointer Exception: " + npe);
            } catch (Exception ex) {
                // Catch the Exception to handle the hidl server
                // notification failure.
                loge(SUB_TYPE, "DpmService HAL  is DOWN: Caught Unexpected Exception: " + ex);
                ex.printStackTrace();
            }
        }
    };

    /**
     * Only stores its arguments; the service is not contacted until connect.
     */
    public DpmHidlVndrInterface(Context context,Handler serverNotiHandler) {
        mContext = context;
        mServerNotiHandler = serverNotiHandler;
    }

    /**
     * getService with retry set to true waits for the instance registered as "DpmService" instead
     * of returning at once. NoSuchElementException or RemoteException clears the proxy. HIDL
     * linkToDeath reports failure by returning false rather than throwing, so that case is checked
     * separately and also clears the proxy. Returns true only when a linked proxy remains, and
     * logs the failure otherwise.
     */
    public synchronized boolean connect() {
        try {
            mDpmServiceHidl = IDpmService.getService("DpmService", true);
            if (mDpmServiceHidl != null) {
                boolean isLinkSuccessful = mDpmServiceHidl.linkToDeath(mDeathRecipient,
                        mDeathBinderCookie);
                if (!isLinkSuccessful) {
                    loge(SUB_TYPE, "Failed to linkToDeath");
                    mDpmServiceHidl = null;
                }
            }
        } catch (NoSuchElementException e) {
            loge(SUB_TYPE, "Failed to connect to mDpmService: " + e);
            mDpmServiceHidl = null;
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to connect to mDpmService: " + e);
            mDpmServiceHidl = null;
        }
        if (mDpmServiceHidl == null) {
            logi(SUB_TYPE, "Failed to Connect to mDpmService agent ");
            return false;
        }
        return true;
    }

    /**
     * Only drops the proxy reference and always returns true; later sends then log through their
     * NullPointerException branch.
     */
    public synchronized boolean disconnect() {
        mDpmServiceHidl = null;
        logi(SUB_TYPE, "Disconnected from service");
        return true;
    }

    /**
     * Copies DpmWwanInfo into a V1_0 WwanInfo. No RatInfo is allocated here: HIDL Java structs
     * create their nested structs in their field initialisers, so the writes go into the
     * ret.ratInfo made by the WwanInfo constructor.
     */
    private WwanInfo convertNativeDpmServiceRatInfo(DpmWwanInfo dpmWwanInfo)
                                                   throws IllegalArgumentException {
        WwanInfo ret = new WwanInfo();
        ret.ratInfo.nwType = dpmWwanInfo.networkType;
        ret.ratInfo.nwState = dpmWwanInfo.networkState;
        ret.ratInfo.nwSubType = dpmWwanInfo.subType;
        ret.ratInfo.ipAddrV4 = dpmWwanInfo.ipAddrV4;
        ret.ratInfo.ipAddrV6 = dpmWwanInfo.ipAddrV6;
        ret.ratInfo.ifNameV4 = dpmWwanInfo.ifNameV4;
        ret.ratInfo.ifNameV6 = dpmWwanInfo.ifNameV6;
        ret.roaming = dpmWwanInfo.roaming;
        ret.mccMnc = dpmWwanInfo.mccMnc;
        ret.apnType = dpmWwanInfo.apn;
        return ret;
    }
    /**
     * A null dpmWwanInfo fails inside the conversion and is caught by the NullPointerException
     * branch, so it is logged with the null-service message.
     */
    public synchronized void sendWwanInfo(DpmWwanInfo dpmWwanInfo) {
        try {
            WwanInfo wwaninfo = convertNativeDpmServiceRatInfo(dpmWwanInfo);
            mDpmServiceHidl.sendWwanInfo(wwaninfo);
         } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendWwanStatus " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendWwanStatus with null mDpmService");
        }
    }
    public synchronized void sendScreenStateInfo(boolean state) {
        try{
            ScreenStateInfo info = new ScreenStateInfo();
            // true is sent as 1 and false as 0.
            info.screenState = state?1:0;
            // Logged at error level on every call, before the HAL call.
            loge(SUB_TYPE, "sendScreenState state  " + state
                                  + "and int value "+info.screenState);
            mDpmServiceHidl.sendScreenStateInfo(info);
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendScreenStateInfo " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendScreenStateInfo with null mDpmService");
        }
    }
    public synchronized void sendTetheringStateInfo(boolean state) {
        try{
            TetheringStateInfo info = new TetheringStateInfo();
            // Same 1/0 encoding as the screen state.
            info.tetheringState = state?1:0;
            mDpmServiceHidl.sendTetheringStateInfo(info);
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendTetheringStateInfo " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendTetheringStateInfo with null mDpmService");
        }
    }
    public synchronized void sendSuplStateInfo(boolean state) {
        try{
            SuplStateInfo info = new SuplStateInfo();
            info.suplState = state?1:0;
            mDpmServiceHidl.sendSuplStateInfo(info);
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendSuplStateInfo " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendSuplStateInfo with null mDpmService");
        }
    }
    public synchronized void sendDdsChangeInfo(int slotId) {
        try{
            DdsSlotIdInfo info = new DdsSlotIdInfo();
            // Passed through unchanged; no check is made that the slot exists.
            info.slotId = slotId;
            mDpmServiceHidl.sendDdsChangeInfo(info);
        } catch (RemoteException e) {
             loge(SUB_TYPE, "Failed to sendDdsChangeInfo " + e);
        } catch ( NullPointerException e) {
             loge(SUB_TYPE, "sendDdsChangeInfo with null mDpmService");
        }
    }

    /**
     * Returns true once the HAL call returns. It returns false after a RemoteException or when
     * there is no proxy, printing the stack trace in both cases. Example: arguments 10, 20, 30, 40
     * arrive as delayTime 10, screenOnTime 20, screenOffTime 30 and tetheringTime 40.
     */
    public synchronized boolean sendFdConfigParamsInfo(int delayTime, int screenOnTime,
                                                 int screenOffTime, int tetheringTime) {
        try {
            FdConfigParamsInfo info = new FdConfigParamsInfo();
            info.delayTime = delayTime;
            info.screenOnTime = screenOnTime;
            info.screenOffTime = screenOffTime;
            info.tetheringTime = tetheringTime;
            mDpmServiceHidl.sendFdConfigParamsInfo(info);
            return true;
        } catch (RemoteException e) {
             loge(SUB_TYPE, "Failed to sendFdConfigParamsInfo " + e);
             e.printStackTrace();
             return false;
        } catch ( NullPointerException e) {
             loge(SUB_TYPE, "sendFdConfigParamsInfo with null mDpmService");
             e.printStackTrace();
             return false;
        }
    }

    /**
     * Packs givenSlotId, curSlotId (stored as curDdsSlotId) and the four timers into one
     * FdConfigParamsPerSub. The result follows the same true/false rules as
     * sendFdConfigParamsInfo.
     */
    public synchronized boolean sendFdConfigParamsPerSub(int givenSlotId, int curSlotId,
             int delayTime, int screenOnTime, int screenOffTime, int tetheringTime) {
        try {
            FdConfigParamsPerSub info = new FdConfigParamsPerSub();
            info.givenSlotId = givenSlotId;
            info.curDdsSlotId = curSlotId;
            // configInfo is written in place through the nested struct the HIDL constructor
            // provides, whereas the AIDL variant allocates it first.
            info.configInfo.delayTime = delayTime;
            info.configInfo.screenOnTime = screenOnTime;
            info.configInfo.screenOffTime = screenOffTime;
            info.configInfo.tetheringTime = tetheringTime;
            mDpmServiceHidl.sendFdConfigParamsPerSub(info);
            return true;
        } catch (RemoteException e) {
             loge(SUB_TYPE, "Failed to sendFdConfigParamsPerSub " + e);
             e.printStackTrace();
             return false;
        } catch ( NullPointerException e) {
             loge(SUB_TYPE, "sendFdConfigParamsPerSub with null mDpmService");
             e.printStackTrace();
             return false;
        }
    }
    public synchronized void sendSapClientsInfo(ArrayList<String> wifiClientMacs) {
        try{
            // HIDL maps a vec of strings to ArrayList<String> in Java, so the list is passed
            // directly without the array copy the AIDL variant makes.
            mDpmServiceHidl.sendSapClientsInfo(wifiClientMacs);
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendSapClientsInfo " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendSapClientsInfo with null mDpmService");
        }
    }
    public synchronized void sendRemovedIpAddressesInfo(ArrayList<String> oldLinkProperties) {
        try{
            // Passed straight through as an ArrayList, like the SAP client list.
            mDpmServiceHidl.sendRemovedIpAddressesInfo(oldLinkProperties);
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendRemovedIpAddressesInfo " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendRemovedIpAddressesInfo with null mDpmService");
        }
    }
    /**
     * Each log helper delegates to DpmMsg with the given tag.
     */
    private static void logd(String tag, String s) {
        DpmMsg.logd(tag, s);
    }
    private static void logi(String tag, String s) {
        DpmMsg.logi(tag, s);
    }
    private static void loge(String tag, String s) {
        DpmMsg.loge(tag, s);
    }
    /**
     * DBG is fixed at true, so every dlog variant logs unconditionally.
     */
    private static void dlogd(String tag, String s) {
    if (DBG) {
       DpmMsg.logd(tag, s);
       }
    }

    private static void dlogi(String tag, String s) {
    if (DBG) {
       DpmMsg.logi(tag, s);
       }
    }

    private static void dloge(String tag, String s) {
    if (DBG) {
       DpmMsg.loge(tag, s);
       }
    }

    private static void rlog(String tag, String s) {
        DpmMsg.rlog(tag, s);
    }
}
