// Stand-in (stubs/) for the vendor MWQEM adapter over HIDL: it registers itself as
// registerAsService does, records each MwqemRatInfo it receives and keeps the callback that its
// client registered, through which it calls the client as the adapter would.
package vendor.qti.hardware.mwqemadapter.V1_0;

import vendor.qti.hardware.HalStandIn;

public final class MwqemAdapterHidlStandIn extends HalStandIn implements IMwqemAdapter {
    private volatile IMwqemAdapterCallback mCallback;

    public void registerAsService(String serviceName) {
        registerHidl(kInterfaceName, serviceName, this);
    }

    /** The callback registered last, or null before any. */
    public IMwqemAdapterCallback callback() {
        return mCallback;
    }

    @Override
    public void registerMwqemEventCb(IMwqemAdapterCallback callback) {
        received.add("registerMwqemEventCb");
        mCallback = callback;
    }

    @Override
    public void sendMwqemNwInfo(MwqemRatInfo info) {
        record("sendMwqemNwInfo", info);
    }
}
