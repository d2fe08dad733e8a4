// Stand-in (stubs/): the vendor DPM HAL's HIDL V1_1 interface, written from its callers; the real
// one ships with the vendor image. DpmHidlHalStandIn serves it under the host.
package vendor.qti.hardware.dpmservice.V1_1;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.ArrayList;

import vendor.qti.hardware.HalStandIn;
import vendor.qti.hardware.dpmservice.V1_0.DdsSlotIdInfo;
import vendor.qti.hardware.dpmservice.V1_0.FdConfigParamsInfo;
import vendor.qti.hardware.dpmservice.V1_0.FdConfigParamsPerSub;
import vendor.qti.hardware.dpmservice.V1_0.ScreenStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.SuplStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.TetheringStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.WwanInfo;

public interface IDpmService {
    String kInterfaceName = "vendor.qti.hardware.dpmservice@1.1::IDpmService";

    /** The service registered under serviceName; NoSuchElementException when there is none. */
    static IDpmService getService(String serviceName, boolean retry) throws RemoteException {
        return HalStandIn.getHidl(kInterfaceName, serviceName);
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    void sendWwanInfo(WwanInfo wwanInfo) throws RemoteException;

    void sendScreenStateInfo(ScreenStateInfo screenStateInfo) throws RemoteException;

    void sendTetheringStateInfo(TetheringStateInfo tetheringStateInfo) throws RemoteException;

    void sendSuplStateInfo(SuplStateInfo suplStateInfo) throws RemoteException;

    void sendDdsChangeInfo(DdsSlotIdInfo ddsSlotIdInfo) throws RemoteException;

    void sendFdConfigParamsInfo(FdConfigParamsInfo fdConfigParamsInfo) throws RemoteException;

    void sendFdConfigParamsPerSub(FdConfigParamsPerSub fdConfigParamsPerSub)
            throws RemoteException;

    void sendSapClientsInfo(ArrayList<String> macAddrs) throws RemoteException;

    void sendRemovedIpAddressesInfo(ArrayList<String> ipAddrs) throws RemoteException;
}
