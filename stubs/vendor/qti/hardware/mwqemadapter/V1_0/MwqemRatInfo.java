// Stand-in (stubs/): a struct of the vendor MWQEM adapter's HIDL interface, written from its
// callers; the real one ships with the vendor image.
package vendor.qti.hardware.mwqemadapter.V1_0;

public final class MwqemRatInfo {
    public int netType;
    public int networkState;
    public String ipAddr = "";
    public String ipAddrV6 = "";
    public String iface = "";
    public String ifaceV6 = "";
    public long netHdl;
}
