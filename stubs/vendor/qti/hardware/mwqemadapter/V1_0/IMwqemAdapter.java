// Stand-in (stubs/): the vendor MWQEM adapter's HIDL V1_0 interface, written from its callers;
// the real one ships with the vendor image. MwqemAdapterHidlStandIn serves it under the host.
package vendor.qti.hardware.mwqemadapter.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

import vendor.qti.hardware.HalStandIn;

public interface IMwqemAdapter {
    String kInterfaceName = "vendor.qti.hardware.mwqemadapter@1.0::IMwqemAdapter";

    /** The service registered under serviceName; NoSuchElementException when there is none. */
    static IMwqemAdapter getService(String serviceName, boolean retry) throws RemoteException {
        return HalStandIn.getHidl(kInterfaceName, serviceName);
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    void registerMwqemEventCb(IMwqemAdapterCallback callback) throws RemoteException;

    void sendMwqemNwInfo(MwqemRatInfo info) throws RemoteException;
}
