/*
 * Forwards device state to the vendor DPM service over its AIDL binder interface, implementing
 * DpmVndrInterface. connect must succeed before any send reaches the service. It waits for the
 * registered service, wraps the binder in an IDpmService proxy, and links a death recipient that
 * posts HAL_SERVER_DISCONNECT to the handler given at construction. Each send method builds the
 * matching AIDL parcelable from its arguments and makes one call on the proxy, logging instead of
 * throwing when the proxy is null or the remote call fails. All public methods synchronize on the
 * instance, so connect, disconnect and sends never overlap; the death callback runs outside that
 * lock and uses only the handler and logging.
 */
package com.cysara.dpmservice;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.cysara.dpm.DpmMsg;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.qti.hardware.dpmaidlservice.DdsSlotIdInfo;
import vendor.qti.hardware.dpmaidlservice.FdConfigParamsInfo;
import vendor.qti.hardware.dpmaidlservice.FdConfigParamsPerSub;
import vendor.qti.hardware.dpmaidlservice.IDpmService;
import vendor.qti.hardware.dpmaidlservice.RatInfo;
import vendor.qti.hardware.dpmaidlservice.ScreenStateInfo;
import vendor.qti.hardware.dpmaidlservice.SuplStateInfo;
import vendor.qti.hardware.dpmaidlservice.TetheringStateInfo;
import vendor.qti.hardware.dpmaidlservice.WwanInfo;

public final class DpmAidlVndrInterface implements DpmVndrInterface {
    private Context mContext;
    /**
     * Log tag passed to every log call in this class.
     */
    private static final String SUB_TYPE = "SERVICE";
    private static final boolean DBG = true;
    /**
     * Null before connect succeeds, after a failed connect and after disconnect. The send methods
     * dereference it directly and rely on their NullPointerException catch for the null case.
     */
    private IDpmService mDpmServiceAidl =  null;
    /**
     * Receives the HAL_SERVER_DISCONNECT message when the service dies; it may be null, which the
     * death callback tolerates.
     */
    private Handler mServerNotiHandler = null;

    /**
     * Runs when the service process dies. It posts HAL_SERVER_DISCONNECT to the handler given at
     * construction. If that handler is null, the NullPointerException is caught and logged, and
     * nothing is posted.
     */
    private IBinder.DeathRecipient mDeathRecipientAidl = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            logd(SUB_TYPE, "DpmService AIDL is down");
            try {
                Message notificationMsg = mServerNotiHandler.obtainMessage();
                notificationMsg.what = DpmVndrService.HAL_SERVER_DISCONNECT;
                mServerNotiHandler.sendMessage(notificationMsg);
            } catch (NullPointerException npe) {
                // Catch the NullPointerException to handle the aidl server
                // notification failure.
                loge(SUB_TYPE, "DpmService HAL  is DOWN: Null Pointer Exception: " + npe);
            } catch (Exception ex) {
                // Catch the Exception to handle the aidl server
                // notification failure.
                loge(SUB_TYPE, "DpmService HAL  is DOWN: Caught Unexpected Exception: " + ex);
                ex.printStackTrace();
            }
        }
    };
    /**
     * Only stores its arguments; no connection is attempted until connect is called.
     */
    public DpmAidlVndrInterface(Context context,Handler serverNotiHandler) {
        mContext = context;
        mServerNotiHandler = serverNotiHandler;
    }


    /**
     * waitForService blocks until the instance named by the interface descriptor plus "/default"
     * is registered. asInterface turns a null binder into a null proxy, which returns false
     * without linking. linkToDeath throws RemoteException if the binder is already dead; that
     * clears the proxy and also yields false. Calling connect again replaces the proxy and links
     * the same recipient to the new binder.
     */
    public synchronized boolean connect() {
        boolean connected = false;
        try {
            IBinder binder = ServiceManager.waitForService(IDpmService.DESCRIPTOR + "/default");
            mDpmServiceAidl = IDpmService.Stub.asInterface(binder);
            if (mDpmServiceAidl!=null) {
                mDpmServiceAidl.asBinder().linkToDeath(mDeathRecipientAidl,0);
            }
         } catch (NoSuchElementException e) {
            loge(SUB_TYPE, "Failed to connect to mDpmService: " + e);
            mDpmServiceAidl = null;
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to connect to mDpmService: " + e);
            mDpmServiceAidl = null;
        }
        if(mDpmServiceAidl != null) {
            connected = true;
            }
        return connected;
    }

    /**
     * Only drops the proxy reference and always returns true. Later sends then take their
     * NullPointerException branch and log instead of calling the service.
     */
    public synchronized boolean disconnect() {
        mDpmServiceAidl = null;
        logi(SUB_TYPE, "Disconnected from service");
        return true;
    }

    /**
     * Copies each DpmWwanInfo field into a new WwanInfo. Network type, state, subtype, addresses
     * and interface names go into the nested RatInfo; roaming, mccMnc and apn stay at the top
     * level, with the apn int landing in apnType. A null argument throws NullPointerException on
     * the first read.
     */
    private WwanInfo convertNativeDpmServiceAidlRatInfo(DpmWwanInfo dpmWwanInfo)
                                                   throws IllegalArgumentException {
        WwanInfo ret = new WwanInfo();
        // An AIDL parcelable field of parcelable type starts out null, so the nested RatInfo is
        // allocated before the writes below go through it.
        ret.ratInfo = new RatInfo();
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
     * The NullPointerException branch also catches a null dpmWwanInfo, which fails inside the
     * conversion, so that case is logged with the same null-service message.
     */
    public synchronized void sendWwanInfo(DpmWwanInfo dpmWwanInfo) {
        try {
            WwanInfo wwaninfo = convertNativeDpmServiceAidlRatInfo(dpmWwanInfo);
            mDpmServiceAidl.sendWwanInfo(wwaninfo);
         } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendWwanStatus " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendWwanStatus with null mDpmService");
        }
    }

    public synchronized void sendScreenStateInfo(boolean state) {
        try{
            ScreenStateInfo info = new ScreenStateInfo();
            // The boolean travels as an int: true becomes 1 and false becomes 0.
            info.screenState = state?1:0;
            // Logged at error level on every call, before the remote call is made.
            loge(SUB_TYPE, "sendScreenState state  " + state
                                  + "and int value "+info.screenState);
            mDpmServiceAidl.sendScreenStateInfo(info);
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
            mDpmServiceAidl.sendTetheringStateInfo(info);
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
            mDpmServiceAidl.sendSuplStateInfo(info);
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendSuplStateInfo " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendSuplStateInfo with null mDpmService");
        }
    }

    public synchronized void sendDdsChangeInfo(int slotId) {
        try{
            DdsSlotIdInfo info = new DdsSlotIdInfo();
            // Passed through unchanged, with no range check on the slot number.
            info.slotId = slotId;
            mDpmServiceAidl.sendDdsChangeInfo(info);
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendDdsChangeInfo " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendDdsChangeInfo with null mDpmService");
        }
    }

    /**
     * Unlike the void senders, this reports the outcome: true once the remote call returns, false
     * after a RemoteException or when there is no proxy, in both failure cases after printing the
     * stack trace. Example: arguments 10, 20, 30, 40 become one FdConfigParamsInfo with delayTime
     * 10, screenOnTime 20, screenOffTime 30 and tetheringTime 40.
     */
    public synchronized boolean sendFdConfigParamsInfo(int delayTime, int screenOnTime,
                                                 int screenOffTime, int tetheringTime) {
        try {
            FdConfigParamsInfo info = new FdConfigParamsInfo();
            info.delayTime = delayTime;
            info.screenOnTime = screenOnTime;
            info.screenOffTime = screenOffTime;
            info.tetheringTime = tetheringTime;
            mDpmServiceAidl.sendFdConfigParamsInfo(info);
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
     * Wraps the same four timers in an FdConfigParamsInfo nested inside FdConfigParamsPerSub,
     * together with givenSlotId and curSlotId; curSlotId is stored in the field curDdsSlotId.
     * Returns true or false on the same terms as sendFdConfigParamsInfo.
     */
    public synchronized boolean sendFdConfigParamsPerSub(int givenSlotId, int curSlotId,
             int delayTime, int screenOnTime, int screenOffTime, int tetheringTime) {
            try {
                FdConfigParamsPerSub info = new FdConfigParamsPerSub();
                    info.givenSlotId = givenSlotId;
                    info.curDdsSlotId = curSlotId;
                    // Allocated before the four timer writes, which all go through
                    // info.configInfo.
                    info.configInfo = new FdConfigParamsInfo();
                    info.configInfo.delayTime = delayTime;
                    info.configInfo.screenOnTime = screenOnTime;
                    info.configInfo.screenOffTime = screenOffTime;
                    info.configInfo.tetheringTime = tetheringTime;
                    mDpmServiceAidl.sendFdConfigParamsPerSub(info);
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
            // The AIDL call takes a String array, so the list is copied into one of its exact
            // size. An empty list sends an empty array; a null list fails in size() and is logged
            // as a null service.
            mDpmServiceAidl.sendSapClientsInfo(
                    wifiClientMacs.toArray(new String[wifiClientMacs.size()]));
        } catch (RemoteException e) {
            loge(SUB_TYPE, "Failed to sendSapClientsInfo " + e);
        } catch ( NullPointerException e) {
            loge(SUB_TYPE, "sendSapClientsInfo with null mDpmService");
        }
    }

    public synchronized void sendRemovedIpAddressesInfo(ArrayList<String> oldLinkProperties) {
        try{
            // Same list-to-array copy as the SAP client list, with the same empty and null
            // behaviour.
            mDpmServiceAidl.sendRemovedIpAddressesInfo(
                    oldLinkProperties.toArray(new String[oldLinkProperties.size()]));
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
     * DBG is fixed at true, so the dlog variants always log, just like the plain ones.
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
