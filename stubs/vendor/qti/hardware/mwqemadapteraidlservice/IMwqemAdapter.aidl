// Stand-in (stubs/): the vendor MWQEM adapter's AIDL interface, written from its callers; the real
// one ships with the vendor image. MwqemAdapterAidlStandIn serves it under the host.
package vendor.qti.hardware.mwqemadapteraidlservice;

import vendor.qti.hardware.mwqemadapteraidlservice.MwqemRatInfo;

interface IMwqemAdapter {
    const String DESCRIPTOR = "vendor.qti.hardware.mwqemadapteraidlservice.IMwqemAdapter";

    void sendMwqemNwInfo(in MwqemRatInfo info);
}
