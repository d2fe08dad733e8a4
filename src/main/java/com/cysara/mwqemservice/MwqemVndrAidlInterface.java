/*
 * Connects to the vendor MWQEM adapter over an AIDL binder and forwards network state records to
 * it. connect() waits for the service registered under the interface descriptor plus
 * "/MwqemAdapter", keeps the proxy and links a death recipient. sendMwqemRatInfo converts the
 * app-side record field by field and makes the remote call. When the binder dies, the recipient
 * posts HAL_SERVER_DISCONNECT to the handler given at construction, and in MwqemVndrApp that
 * handler calls disconnect() and then connect(). connect, send and disconnect are synchronized on
 * this object, so they never interleave.
 */
package com.cysara.mwqemservice;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.NoSuchElementException;

import vendor.qti.hardware.mwqemadapteraidlservice.IMwqemAdapter;
import vendor.qti.hardware.mwqemadapteraidlservice.MwqemRatInfo;

public class MwqemVndrAidlInterface implements MwqemVndrInterface {

    private static final String SUB_TYPE = "QMWQEMVNDRJ";
    private Handler mServerNotiHandler = null;
    private IMwqemAdapter mMwqemAdapter = null;

    /**
     * Runs on a binder thread rather than the handler thread, so it only posts a message and
     * leaves mMwqemAdapter set until disconnect() clears it.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            Log.d(SUB_TYPE, "Mwqem Adapter AIDL is down");
            try {
                // Inform the MwqemVndrApp that the mMwqemAdapter died
                Message notificationMsg = mServerNotiHandler.obtainMessage();
                notificationMsg.what = MwqemVndrApp.HAL_SERVER_DISCONNECT;
                mServerNotiHandler.sendMessage(notificationMsg);
            } catch (NullPointerException npe) {
                Log.e(SUB_TYPE,"MwqemAdapter is DOWN: Null Pointer Exception: " + npe);
            } catch (Exception ex) {
                Log.e(SUB_TYPE,"MwqemAdapter is DOWN: Caught Unexpected Exception: " + ex);
                ex.printStackTrace();
            }
        }
    };

    public MwqemVndrAidlInterface(Handler serverNotiHandler) {
        Log.d(SUB_TYPE, "MwqemVndrAidlInterface Constructor");
        mServerNotiHandler = serverNotiHandler;
    }

    /**
     * Copies each field one to one under a different name, for example networkType to netType,
     * ifNameV4 to iface and netHandle to netHdl, with no range checks.
     */
    private MwqemRatInfo convertNativeMwqemRatInfo(MwqemRatInfoApp mwqemRatInfoApp) throws IllegalArgumentException {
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
     * Returns false when the remote call throws RemoteException, or when no proxy is held, because
     * the null proxy then surfaces as the caught NullPointerException.
     */
    public synchronized boolean sendMwqemRatInfo(MwqemRatInfoApp mwqemRatInfo) {
        MwqemRatInfo aidlMwqemRatInfo = convertNativeMwqemRatInfo(mwqemRatInfo);
        try {
            mMwqemAdapter.sendMwqemNwInfo(aidlMwqemRatInfo);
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
     * A null proxy returns false and leaves mMwqemAdapter unchanged.
     */
    private boolean createMwqemAdapterAgent(IMwqemAdapter mwqemAdapter) {
        if (mwqemAdapter != null) {
            mMwqemAdapter = mwqemAdapter;
            return true;
        }
        return false;
    }

    public synchronized boolean connect() {
        // Check if we already have a instance.
        if (mMwqemAdapter == null) {
            try {
                // MwqemVndrApp checks this same name with isDeclared to choose the AIDL path over
                // the HIDL path.
                String fqName = IMwqemAdapter.DESCRIPTOR + "/MwqemAdapter";
                // waitForService blocks until the service is registered, which is why MwqemVndrApp
                // runs connect on its handler thread.
                IBinder binder = ServiceManager.waitForService(fqName);
                IMwqemAdapter mwqemAdapter = IMwqemAdapter.Stub.asInterface(binder);
                Log.e(SUB_TYPE, "createMwqemAdapterAgent " + mwqemAdapter);
                if (!createMwqemAdapterAgent(mwqemAdapter)) {
                    Log.e(SUB_TYPE, "createMwqemAdapterAgent failed");
                    mMwqemAdapter = null;
                }
                if (mMwqemAdapter != null) {
                    // Linking the recipient lets a service crash reach the handler as
                    // HAL_SERVER_DISCONNECT. If the service is already dead, the RemoteException
                    // is caught below and the instance stays unconnected.
                    mMwqemAdapter.asBinder().linkToDeath(mDeathRecipient, 0);
                }
                Log.i(SUB_TYPE, "Connected to MwqemAdapter agent " + (mMwqemAdapter == null ? "FAILED" : "SUCC"));
            } catch (NoSuchElementException e) {
                Log.e(SUB_TYPE, "Failed to connect to mMwqemAdapter: " + e);
                mMwqemAdapter = null;
            } catch (RemoteException e) {
                Log.e(SUB_TYPE, "Failed to connect to mMwqemAdapter: " + e);
                mMwqemAdapter = null;
            }
        }

        // A second call while connected skips the lookup and returns true.
        return mMwqemAdapter != null;
    }

    /**
     * Only drops the proxy reference, so the next connect() performs a fresh lookup; always
     * returns true.
     */
    public synchronized boolean disconnect() {
        mMwqemAdapter  = null;
        Log.i(SUB_TYPE, "Disconnected from service");
        return true;
    }
}
