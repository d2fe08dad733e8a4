// Stand-in (stubs/) for the vendor DPM HAL over AIDL: it records each message it receives, in
// order, with its values. The host's service manager serves it as IDpmService.DESCRIPTOR +
// "/default".
package vendor.qti.hardware.dpmaidlservice;

import vendor.qti.hardware.HalStandIn;

public final class DpmAidlHalStandIn extends IDpmService.Stub {
    public final HalStandIn hal = new HalStandIn();

    /**
     * Binder's own linkToDeath does nothing for a local object; this one keeps the recipient, so
     * hal.die() can call its binderDied.
     */
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        hal.linkToDeath(recipient);
    }

    @Override
    public void sendWwanInfo(WwanInfo wwanInfo) {
        hal.record("sendWwanInfo", wwanInfo);
    }

    @Override
    public void sendScreenStateInfo(ScreenStateInfo screenStateInfo) {
        hal.record("sendScreenStateInfo", screenStateInfo);
    }

    @Override
    public void sendTetheringStateInfo(TetheringStateInfo tetheringStateInfo) {
        hal.record("sendTetheringStateInfo", tetheringStateInfo);
    }

    @Override
    public void sendSuplStateInfo(SuplStateInfo suplStateInfo) {
        hal.record("sendSuplStateInfo", suplStateInfo);
    }

    @Override
    public void sendDdsChangeInfo(DdsSlotIdInfo ddsSlotIdInfo) {
        hal.record("sendDdsChangeInfo", ddsSlotIdInfo);
    }

    @Override
    public void sendFdConfigParamsInfo(FdConfigParamsInfo fdConfigParamsInfo) {
        hal.record("sendFdConfigParamsInfo", fdConfigParamsInfo);
    }

    @Override
    public void sendFdConfigParamsPerSub(FdConfigParamsPerSub fdConfigParamsPerSub) {
        hal.record("sendFdConfigParamsPerSub", fdConfigParamsPerSub);
    }

    @Override
    public void sendSapClientsInfo(String[] macAddrs) {
        hal.record("sendSapClientsInfo", macAddrs);
    }

    @Override
    public void sendRemovedIpAddressesInfo(String[] ipAddrs) {
        hal.record("sendRemovedIpAddressesInfo", ipAddrs);
    }
}
