// Stand-in (stubs/) for the vendor MWQEM adapter over AIDL: it records each MwqemRatInfo it
// receives. The host's service manager serves it as IMwqemAdapter.DESCRIPTOR + "/MwqemAdapter".
package vendor.qti.hardware.mwqemadapteraidlservice;

import vendor.qti.hardware.HalStandIn;

public final class MwqemAdapterAidlStandIn extends IMwqemAdapter.Stub {
    public final HalStandIn hal = new HalStandIn();

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        hal.linkToDeath(recipient);
    }

    @Override
    public void sendMwqemNwInfo(MwqemRatInfo info) {
        hal.record("sendMwqemNwInfo", info);
    }
}
