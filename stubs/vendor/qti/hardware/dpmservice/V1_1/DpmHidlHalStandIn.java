// Stand-in (stubs/) for the vendor DPM HAL over HIDL: it registers itself as registerAsService
// does and records each message it receives, in order, with its values.
package vendor.qti.hardware.dpmservice.V1_1;

import java.util.ArrayList;

import vendor.qti.hardware.HalStandIn;
import vendor.qti.hardware.dpmservice.V1_0.DdsSlotIdInfo;
import vendor.qti.hardware.dpmservice.V1_0.FdConfigParamsInfo;
import vendor.qti.hardware.dpmservice.V1_0.FdConfigParamsPerSub;
import vendor.qti.hardware.dpmservice.V1_0.ScreenStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.SuplStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.TetheringStateInfo;
import vendor.qti.hardware.dpmservice.V1_0.WwanInfo;

public final class DpmHidlHalStandIn extends HalStandIn implements IDpmService {
    /**
     * HIDL's registerAsService hands the service to hwservicemanager; this one only stores it in
     * HalStandIn's in-process map, where IDpmService.getService finds it.
     */
    public void registerAsService(String serviceName) {
        registerHidl(kInterfaceName, serviceName, this);
    }

    @Override
    public void sendWwanInfo(WwanInfo wwanInfo) {
        record("sendWwanInfo", wwanInfo);
    }

    @Override
    public void sendScreenStateInfo(ScreenStateInfo screenStateInfo) {
        record("sendScreenStateInfo", screenStateInfo);
    }

    @Override
    public void sendTetheringStateInfo(TetheringStateInfo tetheringStateInfo) {
        record("sendTetheringStateInfo", tetheringStateInfo);
    }

    @Override
    public void sendSuplStateInfo(SuplStateInfo suplStateInfo) {
        record("sendSuplStateInfo", suplStateInfo);
    }

    @Override
    public void sendDdsChangeInfo(DdsSlotIdInfo ddsSlotIdInfo) {
        record("sendDdsChangeInfo", ddsSlotIdInfo);
    }

    @Override
    public void sendFdConfigParamsInfo(FdConfigParamsInfo fdConfigParamsInfo) {
        record("sendFdConfigParamsInfo", fdConfigParamsInfo);
    }

    @Override
    public void sendFdConfigParamsPerSub(FdConfigParamsPerSub fdConfigParamsPerSub) {
        record("sendFdConfigParamsPerSub", fdConfigParamsPerSub);
    }

    @Override
    public void sendSapClientsInfo(ArrayList<String> macAddrs) {
        record("sendSapClientsInfo", macAddrs);
    }

    @Override
    public void sendRemovedIpAddressesInfo(ArrayList<String> ipAddrs) {
        record("sendRemovedIpAddressesInfo", ipAddrs);
    }
}
