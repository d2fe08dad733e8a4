/*
 * Connects to the MWQEM adapter through HIDL version 1.0 and forwards network state records to it.
 * connect() fetches the "MwqemAdapter" instance and keeps it only if the death recipient links.
 * sendMwqemRatInfo converts the record and sends it. When the HAL process dies, serviceDied clears
 * the proxy and posts HAL_SERVER_DISCONNECT to the handler from the constructor, which
 * MwqemVndrApp answers with disconnect() and then connect(). The connect, send and disconnect
 * methods are synchronized on this object.
 */
package com.cysara.mwqemservice;

import android.os.Handler;
import android.os.IHwBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.NoSuchElementException;

import vendor.qti.hardware.mwqemadapter.V1_0.IMwqemAdapter;
import vendor.qti.hardware.mwqemadapter.V1_0.MwqemRatInfo;

public final class MwqemVndrHidlInterface implements MwqemVndrInterface {

    private static final String SUB_TYPE = "QMWQEMVNDRJ";
    private Handler mServerNotiHandler = null;
    private IMwqemAdapter mMwqemAdapter = null;

    public MwqemVndrHidlInterface(Handler serverNotiHandler) {
        Log.d(SUB_TYPE, "MwqemVndrHidlInterface Constructor");
        mServerNotiHandler = serverNotiHandler;
    }

    /**
     * Clears mMwqemAdapter itself, so sends between the crash and the reconnect return false
     * through the caught NullPointerException.
     */
    public IHwBinder.DeathRecipient mDeathRecipient = new IHwBinder.DeathRecipient() {
         // Aware of hal crash
         public void serviceDied(long cookie) {
             Log.d(SUB_TYPE, "Cnd HAL is down");
             mMwqemAdapter = null;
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

    /**
     * Copies each field to its renamed HIDL counterpart, for example ipAddrV4 to ipAddr and
     * netHandle to netHdl, with no range checks.
     */
    public MwqemRatInfo convertNativeMwqemRatInfo(MwqemRatInfoApp mwqemRatInfoApp) throws IllegalArgumentException {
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
     * Returns false when the HAL call throws RemoteException, or when no proxy is held, because
     * the null proxy surfaces as the caught NullPointerException.
     */
    public synchronized boolean sendMwqemRatInfo(MwqemRatInfoApp mwqemRatInfo) {
        MwqemRatInfo hidlMwqemRatInfo = convertNativeMwqemRatInfo(mwqemRatInfo);
        try {
            mMwqemAdapter.sendMwqemNwInfo(hidlMwqemRatInfo);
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
     * Stores a non-null proxy and returns true; a null proxy returns false and leaves the field
     * unchanged.
     */
    public boolean createMwqemAdapterAgent(IMwqemAdapter mwqemAdapter) {
        if (mwqemAdapter != null) {
            mMwqemAdapter = mwqemAdapter;
            return true;
        }
        return false;
    }

    public synchronized boolean connect() {
        // Check if we already have a instance
        if (mMwqemAdapter == null) {
            try {
                // With retry set to true, getService waits for the instance to register. A missing
                // service raises NoSuchElementException, which is caught below.
                IMwqemAdapter mwqemAdapter = IMwqemAdapter.getService("MwqemAdapter", true);
                Log.e(SUB_TYPE, "createMwqemAdapterAgent " + mwqemAdapter);
                if (!createMwqemAdapterAgent(mwqemAdapter)) {
                    Log.e(SUB_TYPE, "createMwqemAdapterAgent failed");
                    mMwqemAdapter = null;
                }
                if (mMwqemAdapter != null) {
                    // A false result means the service is already gone, so the proxy is discarded
                    // and connect() reports failure.
                    boolean isLinkSuccessful = mMwqemAdapter.linkToDeath(mDeathRecipient, 0);
                    if (!isLinkSuccessful) {
                        Log.e(SUB_TYPE, "Failed to linkToDeath");
                        mMwqemAdapter = null;
                    }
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

        // A call while a proxy is already held skips the lookup and returns true.
        return mMwqemAdapter != null;
    }

    /**
     * Clears the reference so the next connect() fetches the service again; always returns true.
     */
    public synchronized boolean disconnect() {
        mMwqemAdapter  = null;
        Log.i(SUB_TYPE, "Disconnected from service");
        return true;
    }
}
