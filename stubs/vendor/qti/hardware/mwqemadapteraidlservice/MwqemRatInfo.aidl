// Stand-in (stubs/): a parcelable of the vendor MWQEM adapter's AIDL interface, written from its
// callers; the real one ships with the vendor image.
package vendor.qti.hardware.mwqemadapteraidlservice;

parcelable MwqemRatInfo {
    int netType;
    int networkState;
    String ipAddr;
    String ipAddrV6;
    String iface;
    String ifaceV6;
    long netHdl;
}
