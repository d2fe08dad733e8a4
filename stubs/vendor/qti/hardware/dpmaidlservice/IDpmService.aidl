// Stand-in (stubs/): the vendor DPM HAL's AIDL interface, written from its callers; the real one
// ships with the vendor image. DpmAidlHalStandIn serves it under the host.
package vendor.qti.hardware.dpmaidlservice;

import vendor.qti.hardware.dpmaidlservice.DdsSlotIdInfo;
import vendor.qti.hardware.dpmaidlservice.FdConfigParamsInfo;
import vendor.qti.hardware.dpmaidlservice.FdConfigParamsPerSub;
import vendor.qti.hardware.dpmaidlservice.ScreenStateInfo;
import vendor.qti.hardware.dpmaidlservice.SuplStateInfo;
import vendor.qti.hardware.dpmaidlservice.TetheringStateInfo;
import vendor.qti.hardware.dpmaidlservice.WwanInfo;

interface IDpmService {
    const String DESCRIPTOR = "vendor.qti.hardware.dpmaidlservice.IDpmService";

    void sendWwanInfo(in WwanInfo wwanInfo);
    void sendScreenStateInfo(in ScreenStateInfo screenStateInfo);
    void sendTetheringStateInfo(in TetheringStateInfo tetheringStateInfo);
    void sendSuplStateInfo(in SuplStateInfo suplStateInfo);
    void sendDdsChangeInfo(in DdsSlotIdInfo ddsSlotIdInfo);
    void sendFdConfigParamsInfo(in FdConfigParamsInfo fdConfigParamsInfo);
    void sendFdConfigParamsPerSub(in FdConfigParamsPerSub fdConfigParamsPerSub);
    void sendSapClientsInfo(in String[] macAddrs);
    void sendRemovedIpAddressesInfo(in String[] ipAddrs);
}
